/*
 * Holds one drawer entry: an integer id, a label, an icon resource and a premium flag, each with a
 * getter and setter. Ids can come straight from an enum's ordinal. executeAction turns the id back
 * into a DrawerItemKeys value, so the id must be a DrawerItemKeys position.
 */
package com.aa3.easybillsreminder.support;

import android.content.Context;

public class DrawerItem {

    /**
     * Ids are these positions, 0 to 8 (DATA_EMAIL is 3), so reordering the constants changes every
     * id built from them.
     */
    public enum DrawerItemKeys {
        CATEGORIES,
        DATA_BACKUP,
        DATA_RESTORE,
        DATA_EMAIL,
        TASKS_PURGE,
        SETTINGS,
        TUTORIAL,
        ABOUT_US,
        RATE_THIS_APP;
    }

    private int _id;
    private String _text;
    private int _icon;
    private boolean _isPremium;

    public DrawerItem(int id, String text, int icon, boolean isPremium) {
        _id = id;
        _text = text;
        _icon = icon;
        _isPremium = isPremium;
    }

    /**
     * Any enum is accepted, but executeAction always reads the stored ordinal as a DrawerItemKeys
     * position.
     */
    public DrawerItem(Enum<?> key, String text, int icon, boolean isPremium) {
        this(key.ordinal(), text, icon, isPremium);
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public void setId(Enum<?> key) {
        _id = key.ordinal();
    }

    public String getLabelText() {
        return _text;
    }

    public void setLabelText(String text) {
        _text = text;
    }

    public int getIcon() {
        return _icon;
    }

    public void setIcon(int icon) {
        _icon = icon;
    }

    public boolean getIsPremium() {
        return _isPremium;
    }

    public void setIsPremium(boolean isPremium) {
        _isPremium = isPremium;
    }

    public void executeAction(Context context) {

        // An id outside 0 to 8 throws ArrayIndexOutOfBoundsException here.
        switch (DrawerItemKeys.values()[_id]) {
            case CATEGORIES:
                break;
            case DATA_BACKUP:
                break;
            case DATA_RESTORE:
                break;
            case DATA_EMAIL:
                break;
            case ABOUT_US:
                break;
            case RATE_THIS_APP:
            default:
                break;
        }
    }


}
