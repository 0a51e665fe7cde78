// Stand-in for MPAndroidChart's ComponentBase: the settings shared by the chart's description,
// legend and axes. Kept but not drawn.
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor;
    protected float mTextSize = 10f;
    protected float mYOffset;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        // Stored as given; MPAndroidChart clamps it to 6–24 and converts dp to pixels.
        mTextSize = size;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }
}
