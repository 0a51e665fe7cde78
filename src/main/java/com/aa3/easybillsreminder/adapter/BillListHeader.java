package com.aa3.easybillsreminder.adapter;

/**
 * One group of the bill list. The name is the key of its bills in the adapter's child map and
 * appears in the section title. The position is reported as the group id, and the background color
 * is a color resource id.
 */
public class BillListHeader {
    private String _name;
    private int _position;
    private int _backgroundColor;

    /**
     * Gets the position.
     *
     * @return the position
     */
    public int getPosition() {
        return _position;
    }

    /**
     * Sets the position.
     *
     * @param position the new position
     */
    public void setPosition(int position) {
        this._position = position;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Gets the background color.
     *
     * @return the background color
     */
    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Sets the background color.
     *
     * @param backgroundColor the new background color
     */
    public void setBackgroundColor(int backgroundColor) {
        this._backgroundColor = backgroundColor;
    }

    /**
     * Instantiates a new bill list header.
     *
     * @param name          the name
     * @param position      the position
     * @param backgroundColor the background color
     */
    public BillListHeader(String name, int position, int backgroundColor) {
        this._name = name;
        this._position = position;
        this._backgroundColor = backgroundColor;
    }
}
