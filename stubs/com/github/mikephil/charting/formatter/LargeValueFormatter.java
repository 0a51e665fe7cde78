// Stand-in for MPAndroidChart's LargeValueFormatter: large values shortened with k / m / b.
package com.github.mikephil.charting.formatter;

public class LargeValueFormatter extends ValueFormatter {
    private static final String[] SUFFIX = { "", "k", "m", "b", "t" };

    @Override
    public String getFormattedValue(float value) {
        int index = 0;
        while (Math.abs(value) >= 1000 && index < SUFFIX.length - 1) {
            value /= 1000;
            index++;
        }
        return new java.text.DecimalFormat("###.#").format(value) + SUFFIX[index];
    }
}
