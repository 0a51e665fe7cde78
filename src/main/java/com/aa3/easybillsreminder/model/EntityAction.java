/*
 * Holds one row of an action list. The constructor sets all three fields, and only the name and
 * icon have getters.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

/**
 * One entry of an action list: an id, the text shown and an icon resource.
 */
public class EntityAction implements Serializable {
    private int _id;
    private String _name;
    private int _icon;

    public EntityAction(int id, String name, int icon) {
        _id = id;
        _name = name;
        _icon = icon;
    }

    public String getName() {
        return _name;
    }

    public int getIcon() {
        return _icon;
    }
}
