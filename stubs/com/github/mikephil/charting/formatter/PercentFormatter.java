// Stand-in for MPAndroidChart's PercentFormatter: a value shown as a percentage with one decimal.
package com.github.mikephil.charting.formatter;

public class PercentFormatter extends ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        // No thousands grouping here; MPAndroidChart's pattern groups digits.
        return String.format("%.1f %%", value);
    }
}
