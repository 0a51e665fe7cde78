// Stand-in for MPAndroidChart's AxisBase: the settings shared by the x and y axes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
    private ValueFormatter mValueFormatter = new ValueFormatter();
    private boolean mDrawGridLines = true;

    public void setValueFormatter(ValueFormatter formatter) {
        // A null formatter is stored; MPAndroidChart substitutes a default one.
        mValueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }
}
