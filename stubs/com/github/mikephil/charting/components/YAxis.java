// Stand-in for MPAndroidChart's YAxis.
package com.github.mikephil.charting.components;

/**
 * Only stores the top-space percentage and never applies it, unlike MPAndroidChart, which uses it
 * to pad the axis maximum.
 */
public class YAxis extends AxisBase {
    private float mSpaceTop = 10f;

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }
}
