package com.aa3.easybillsreminder.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Custom X Axis value formatter that maps whole axis values to the given labels
 */
class CustomXAxisValueFormatter extends ValueFormatter {

    private String[] values;

    public CustomXAxisValueFormatter(String[] values) {
        this.values = values;
    }

    @Override
    public String getFormattedValue(float value) {
        // Only whole indexes inside the array get a label. For example, 1.5, -1 or an index past
        // the end shows "_".
        return (value >= 0 && value < values.length && Math.round(value) == value) ? values[(int) value] : "_";
    }
}
