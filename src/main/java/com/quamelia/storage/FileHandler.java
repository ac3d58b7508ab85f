/*
 * Stores downloaded files in the app's data directory and parses property-list files kept there
 * into Screen objects. saveFile streams a Retrofit TypedInput into <data
 * dir>/data/<package>/<name>, and fileExists and getFileLocation resolve names against the same
 * folder. getScreen parses a saved plist: a dictionary with a "Home" key becomes the home screen
 * with an optional banner, and a top-level array becomes a landing page. Any other shape, and any
 * parse or cast failure, yields null.
 */
package com.quamelia.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import retrofit.mime.TypedInput;

public class FileHandler {
    private static final String TAG = FileHandler.class.getSimpleName();
    private Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    public File getFileLocation(String fileName) {
        // The same folder and join as saveFile and fileExists, so a name saved there resolves
        // here.
        return new File(getRootFolder() + File.separator + fileName);
    }

    /**
     * Overwrites any existing file of the same name; on an IOException the partial file is removed
     * and the exception is passed on.
     */
    public void saveFile(TypedInput response, String fileName) throws IOException {
        String rootFolder = getRootFolder();
        File rootDirectory = new File(rootFolder);
        // mkdir creates only the last folder level and its result is not checked; a failure
        // surfaces when the output stream is opened.
        if (!rootDirectory.exists()) {
            rootDirectory.mkdir();
        }

        InputStream is = null;
        OutputStream os = null;
        File file = new File(rootFolder + File.separator + fileName);
        try {
            os = new FileOutputStream(file);
            is = new BufferedInputStream(response.in());


            // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the
            // bytes each read filled.
            byte[] buffer = new byte[1024];
            int bytesReaded = 0;
            while ((bytesReaded = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesReaded);
            }
            os.flush();
            os.close();
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
            // leave no partial file behind, and let the caller know
            file.delete();
            throw e;
        } finally {
            // Closes whatever was opened if the copy failed before the closes inside the try.
            if (os != null) os.close();
            if (is != null) is.close();
        }
    }

    private String getRootFolder() {
        // With the usual data directory "/data" and package com.quamelia this gives
        // "/data/data/com.quamelia".
        return Environment.getDataDirectory() + File.separator + "data" + File.separator + context.getPackageName();
    }

    /**
     * Returns null for a missing file, an unparseable file, a dictionary without "Home", or any
     * other top-level type.
     */
    public Screen getScreen(String filename) {
        File file = getFileLocation(filename);
        try {
            NSObject object = PropertyListParser.parse(file);
            if (object instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary) object;
                HashMap<String, NSObject> map = dict.getHashMap();

                if (map.containsKey("Home")) {
                    return getHomeScreen(map);
                }
            } else if (object instanceof NSArray) {
                NSArray array = (NSArray) object;
                return getLandingPageScreen(array.getArray());
            }

        } catch (Exception e) {
            // Any Exception, including a ClassCastException from the parsing helpers, ends here
            // and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Strings in the array set the screen fields by their position, and each dictionary becomes
     * one ScreenElement in array order.
     */
    private Screen getLandingPageScreen(NSObject[] data) {
        Screen screen = new Screen();

        // The leading strings are the screen name and two images; dictionaries are screen elements
        int i = 0;
        // i counts every entry, not just strings, so a string sets a field only at index 0, 1 or
        // 2; for ["Main", "a.png", {…}, "b.png"] the name is "Main", image2 is "a.png", one
        // element is added, and "b.png" at index 3 is ignored.
        for (NSObject object : data) {
            if (object instanceof NSString) {
                NSString value = (NSString) object;
                if (i == 0) {
                    screen.setName(value.getContent());
                } else if (i == 1) {
                    screen.setImage2(value.getContent());
                } else if (i == 2) {
                    screen.setImage3(value.getContent());
                }
            } else if (object instanceof NSDictionary) {
                ScreenElement element = new ScreenElement();
                NSDictionary item = (NSDictionary) object;

                // Keys match case-insensitively and unknown keys are skipped; each value is taken
                // as its toString form.
                for (String key : item.allKeys()) {
                    String value = item.get(key).toString();
                    if (key.equalsIgnoreCase("icon")) {
                        element.setIcon(value);
                    } else if (key.equalsIgnoreCase("title")) {
                        element.setTitle(value);
                    } else if (key.equalsIgnoreCase("type")) {
                        element.setType(value);
                    } else if (key.equalsIgnoreCase("plist") || key.equalsIgnoreCase("url")) {
                        // "plist" and "url" fill the same field, so if a dictionary has both,
                        // whichever comes later in key order wins.
                        element.setTypeExtra(value);
                    } else if (key.equalsIgnoreCase("protectedpage")) {
                        // Only "Y" or "y" marks the page as protected; any other value stores
                        // false.
                        element.setProtected(value.equalsIgnoreCase("Y"));
                    } else if (key.equalsIgnoreCase("custom")) {
                        element.setCustomProperty(value);
                    } else if (key.equalsIgnoreCase("counter")) {
                        // The counter URL stored here is what ScreenAdapter fetches and uses as
                        // its preference key.
                        element.setCounter(value);
                    }
                }

                screen.addScreenElement(element);
            }
            i++;
        }

        return screen;
    }

    /**
     * Builds the screen named "Home" from the "Home" array of dictionaries, then reads banner
     * links from the "Banner" array if present.
     */
    private Screen getHomeScreen(HashMap<String, NSObject> map) {
        Screen screen = new Screen();
        /*
            First item is //Home
            Second item is //Banner
         */
        screen.setName("Home");

        // toJavaObject turns an NSArray into Object[] and each NSDictionary into a HashMap; any
        // other shape throws ClassCastException, which getScreen turns into null.
        Object[] list = (Object[]) map.get("Home").toJavaObject();
        for (Object obj : list) {
            ScreenElement element = new ScreenElement();
            HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;

            for (String key : hashMap.keySet()) {

                String value = hashMap.get(key).toString();
                // Logs every key and value under the tag "VALUE".
                Log.i("VALUE", "Key=" + key + " Value: " + value);
                if (key.equalsIgnoreCase("icon")) {
                    element.setIcon(value);
                } else if (key.equalsIgnoreCase("title")) {
                    element.setTitle(value);
                } else if (key.equalsIgnoreCase("type")) {
                    element.setType(value);
                } else if (key.equalsIgnoreCase("plist") || key.equalsIgnoreCase("url")) {
                    element.setTypeExtra(value);
                } else if (key.equalsIgnoreCase("protectedpage")) {
                    element.setProtected(value.equalsIgnoreCase("Y"));
                } else if (key.equalsIgnoreCase("custom")) {
                    element.setCustomProperty(value);
                }
            }

            screen.addScreenElement(element);
        }

        // Without a "Banner" key the banner and forgot-password URLs stay unset.
        if (map.containsKey("Banner")) {
            Object[] bannerArray = (Object[]) map.get("Banner").toJavaObject();
            // Index 0 holds the banner URL and index 2 the forgot-password URL; index 1 is not
            // read, and an array with fewer than three entries throws, so getScreen returns null
            // for the whole screen.
            screen.setBannerUrl(bannerArray[0].toString());
            screen.setForgotPasswordUrl(bannerArray[2].toString());
        }

        return screen;
    }

    /**
     * True only if a file with this name is in the same folder that saveFile writes to.
     */
    public boolean fileExists(String fileName) {
        File file = new File(getRootFolder() + File.separator + fileName);
        return file.exists();
    }
}
