/*
 * Holds one list entry of a screen: its label, icon, type, target, whether it is protected, and an
 * optional counter kept as text.
 */
package com.quamelia.entity;

public class ScreenElement {
    private String icon;
    private String title;
    private String type;
    /**
     * Either the name of another screen file ending in ".plist" or a page URL; HomeActivity
     * chooses between the two by that suffix.
     */
    private String typeExtra;
    /**
     * False unless set.
     */
    private boolean isProtected;
    private String customProperty;
    private String counter;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public void setTypeExtra(String typeExtra) {
        this.typeExtra = typeExtra;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void setCustomProperty(String customProperty) {
        this.customProperty = customProperty;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }
}
