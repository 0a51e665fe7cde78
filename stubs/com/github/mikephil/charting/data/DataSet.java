// Stand-in for MPAndroidChart's DataSet: the entries of one series, in the order given, with its
// label and colours.
package com.github.mikephil.charting.data;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    private final List<T> mEntries;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<>();
    private float mValueTextSize = 17f;
    private int mValueTextColor;

    public DataSet(List<T> entries, String label) {
        // A null list is kept, so later calls throw; MPAndroidChart replaces null with an empty
        // list.
        mEntries = entries;
        mLabel = label;
        mColors.add(0xFF8CEAFF);
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public String getLabel() {
        return mLabel;
    }

    /** One resolved colour for every entry. */
    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    /** Colour resource ids, resolved here; entry i takes colour i (repeating). */
    public void setColors(int[] colorResIds, Context context) {
        mColors.clear();
        for (int id : colorResIds)
            mColors.add(ContextCompat.getColor(context, id));
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setValueTextSize(float size) {
        // Stored as given; MPAndroidChart converts the size from dp to pixels.
        mValueTextSize = size;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }
}
