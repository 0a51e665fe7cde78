// Stand-in for MPAndroidChart's Entry: one chart value (x, y) with the object the app attached.
package com.github.mikephil.charting.data;

public class Entry {
    private float mX;
    private final float mY;
    private final Object mData;

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public Object getData() {
        return mData;
    }
}
