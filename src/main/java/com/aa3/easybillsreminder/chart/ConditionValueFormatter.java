/*
 * Turns pie slice values, which are already percentages, into one-decimal labels.
 */
package com.aa3.easybillsreminder.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

class ConditionValueFormatter extends ValueFormatter {


    /**
     * The int cast truncates, so 4.9 gives no label and labels begin at 5.0.
     */
    @Override
    public String getFormattedValue(float value) {

        // Only label slices above 4 percent
        return (int) value > 4 ? String.format("%.1f", value) + "%" : "";
    }


}
