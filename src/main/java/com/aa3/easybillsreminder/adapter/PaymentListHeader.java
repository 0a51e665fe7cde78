/*
 * Holds the display data for one header in a payment list: a name, a position, a background
 * colour, an optional icon and a total with an optional percentage. Three constructors cover the
 * combinations with and without icon and percentage.
 */
package com.aa3.easybillsreminder.adapter;

public class PaymentListHeader {
    private String _name;
    public String getName() { return _name; }
    public void setName(String name) { this._name = name; }

    private int _position;
    public int getPosition() { return _position; }
    public void setPosition(int position) { this._position = position; }

    private int _backgroundColor;
    public int getBackgroundColor() { return _backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { this._backgroundColor = backgroundColor; }

    private int _icon;
    public int getIcon() { return _icon; }
    public void setIcon(int icon) { this._icon = icon; }

    private double _total;
    public double getTotal() { return _total; }
    public void setTotal(double total) { this._total = total; }

    /**
     * No setter exists, so the percentage is fixed at construction; the four-argument constructor
     * leaves it at 0.
     */
    private double _percentage;
    public double getPercentage() { return _percentage; }

    public PaymentListHeader(String name, int position, int backgroundColor, double total) {
        this._name = name;
        this._position = position;
        this._backgroundColor = backgroundColor;
        // -1 marks a header without an icon, as in the five-argument constructor; only the
        // six-argument one stores a real icon.
        this._icon = -1;
        this._total = total;
    }

    public PaymentListHeader(String name, int position, int backgroundColor, int icon, double total, double percentage) {
        this._name = name;
        this._position = position;
        this._backgroundColor = backgroundColor;
        this._icon = icon;
        this._total = total;
        this._percentage = percentage;
    }

    public PaymentListHeader(String name, int position, int backgroundColor, double total, double percentage) {
        this._name = name;
        this._position = position;
        this._backgroundColor = backgroundColor;
        this._icon = -1;
        this._total = total;
        this._percentage = percentage;
    }
}
