/*
 * Holds the data for one bar of a bar chart: a start and end date, a color, an entity type and a
 * total amount. Each value can be read and replaced through its getter and setter.
 */
package com.aa3.easybillsreminder.chart;

import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.Calendar;

class BarChartItem {

    private Calendar _startDate;
    private Calendar _endDate;
    private int _color;
    private EasyConstants.ENTITY_TYPE _entityType;
    /**
     * The constructor does not set this, so it reads 0.0 until setTotalAmount is called.
     */
    private double _totalAmount;

    public BarChartItem(Calendar startDate, Calendar endDate, int color, EasyConstants.ENTITY_TYPE type) {
        this._startDate = startDate;
        this._endDate = endDate;
        this._color = color;
        this._entityType = type;
    }

    public Calendar getStartDate() {
        return this._startDate;
    }

    public void setStartDate(Calendar startDate) {
        this._startDate = startDate;
    }

    public Calendar getEndDate() {
        return this._endDate;
    }

    public void setEndDate(Calendar endDate) {
        this._endDate = endDate;
    }

    public int getColor() {
        return this._color;
    }

    public void setColor(int color) {
        this._color = color;
    }

    public EasyConstants.ENTITY_TYPE getEntityType() {
        return this._entityType;
    }

    /**
     * Replaces the value that getEntityType returns.
     */
    public void setType(EasyConstants.ENTITY_TYPE type) {
        this._entityType = type;
    }

    public double getTotalAmount() {
        return this._totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this._totalAmount = totalAmount;
    }
}
