/*
 * Holds one parsed screen: its name, image and banner values, its entries in order, and a
 * forgot-password URL shared by every screen.
 */
package com.quamelia.entity;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    // set from the home screen's Banner, read wherever a login fails
    private static String forgotPasswordUrl;

    private String name;
    private String image2;
    private String image3;
    private String bannerUrl;
    private List<ScreenElement> screenElements = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public void setForgotPasswordUrl(String url) {
        forgotPasswordUrl = url;
    }

    /**
     * Returns the live list, so changes made through it change this screen.
     */
    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    public void addScreenElement(ScreenElement element) {
        screenElements.add(element);
    }
}
