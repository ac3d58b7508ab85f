/*
 * Wraps a private SharedPreferences file named "prefs" holding setup and registration flags, the
 * messaging token, a generated device id, login details and various keyed values. Every setter
 * writes with commit(), so the value is on disk when the call returns, and the calling thread
 * waits until it is. Getters return defaults for missing keys: false for flags, "" for the token
 * and etags, Integer.MIN_VALUE for the registered version, null for username, password and member
 * number, and "0" for other keys read through getValueForKey.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

public class AppPreferences {
    private SharedPreferences preferences;
    private static final String FILE = "prefs";
    private static final String KEY_SETUP_DONE = "key_setup_done";
    private static final String KEY_REG_ID = "key_reg_id";

    private static final String KEY_DEVICE_REGISTERED = "key_device_registered";
    private static final String KEY_REG_VERSION = "key_reg_version";
    private static final String KEY_DEVICE_ID = "key_device_id";

    private static final String KEY_USERNAME = "key_username";
    private static final String KEY_PASSWORD = "key_password";
    private static final String KEY_MEMBER_NUMBER = "key_member_number";
    private static final String KEY_WINNER = "key_winner";
    private static final String KEY_EMERGENCY_CONTACT_NUMBER = "key_emergency_contact_number";


    public AppPreferences(Context context) {
        // Each instance opens the same named file, so values written through one instance are seen
        // by any other.
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isSetupDone() {
        return preferences.getBoolean(KEY_SETUP_DONE, false);
    }

    public void setupDone() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SETUP_DONE, true);
        editor.commit();
    }

    /**
     * The URL itself is the key, in the same namespace as the fixed keys and setKeyValue, so a URL
     * equal to one of those keys would overwrite it.
     */
    public void setEtag(String keyUrl, String etag) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyUrl, etag);
        editor.commit();
    }

    /**
     * An empty string means no etag was stored for this URL.
     */
    public String getEtag(String keyUrl) {
        return preferences.getString(keyUrl, "");
    }

    public String getRegId() {
        return preferences.getString(KEY_REG_ID, "");
    }

    public void setRegId(String regId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_REG_ID, regId);
        editor.commit();
    }

    public void setDeviceRegistered() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DEVICE_REGISTERED, true);
        editor.commit();
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean(KEY_DEVICE_REGISTERED, false);
    }

    /**
     * The flag is set to false rather than removed; isDeviceRegistered reads the same result
     * either way.
     */
    public void invalidateDeviceRegistration() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DEVICE_REGISTERED, false);
        editor.commit();
    }

    public int getRegisteredVersion() {
        // The MIN_VALUE default lets callers tell a version never stored apart from any real one.
        return preferences.getInt(KEY_REG_VERSION, Integer.MIN_VALUE);
    }

    public void setRegisteredVersion(int v) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_REG_VERSION, v);
        editor.commit();
    }

    /**
     * Generated once and persisted, so every later call returns the same id.
     */
    public String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            SecureRandom sr = new SecureRandom();
            // 130 random bits written in base 32 (5 bits per digit) give at most 26 digits, since
            // 32^26 equals 2^130; letters are then upper-cased.
            deviceId = new BigInteger(130, sr).toString(32).toUpperCase();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.commit();
        }
        return deviceId;
    }

    /**
     * Username and password are written in one commit, so they are stored together; the second
     * argument is kept as given and returned unchanged by getPassword.
     */
    public void updateUsernamePassword(String username, String passwordMD5) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PASSWORD, passwordMD5);
        editor.commit();
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, null);
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    /**
     * Arbitrary keys share the file with the fixed ones; ScreenAdapter uses counter URLs as keys
     * here.
     */
    public void setKeyValue(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as "0", which ScreenAdapter treats as no count to show.
     */
    public String getValueForKey(String key) {
        return preferences.getString(key, "0");
    }

    public String getMemberNumber() {
        return preferences.getString(KEY_MEMBER_NUMBER, null);
    }

    public void setMemberNumber(String memberNumber) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_MEMBER_NUMBER, memberNumber);
        editor.commit();
    }

    public String getEmergencyContactNumber() {
        // Returns "5555" when no number was stored.
        return preferences.getString(KEY_EMERGENCY_CONTACT_NUMBER, "5555");
    }

    public void setEmergencyContactNumber(String emergencyNumber) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_EMERGENCY_CONTACT_NUMBER, emergencyNumber);
        editor.commit();
    }

    public String getWinnerValue() {
        // Returns "N" when no value was stored.
        return preferences.getString(KEY_WINNER, "N");
    }

    public void setWinnerValue(String winnerValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_WINNER, winnerValue);
        editor.commit();
    }
}
