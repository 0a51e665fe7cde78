// Stand-in for MPAndroidChart's Legend (settings only; not drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private float mYEntrySpace;

    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }
}
