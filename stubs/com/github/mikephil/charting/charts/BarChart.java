// Stand-in for MPAndroidChart's BarChart. Each entry index gets one equal-width column across the view;
// inside it the data sets stand side by side in their order (set 0 on the left). A tap anywhere in
// a column selects the entry of the data set whose part of the column was tapped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class BarChart extends Chart<BarData> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * This method and the next two ignore their argument here, unlike MPAndroidChart, where they
     * change zooming, bar shadows and the grid background.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Entry i of every data set goes to group i: groups of groupSpace + sets * (barWidth + barSpace)
     * follow each other from fromX, and inside a group the bars stand side by side, set 0 first.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int sets = mData.getDataSetCount();
        float barWidth = mData.getBarWidth();
        float groupWidth = groupSpace + sets * (barWidth + barSpace);
        for (int s = 0; s < sets; s++) {
            BarDataSet dataSet = mData.getDataSetByIndex(s);
            for (int i = 0; i < dataSet.getEntryCount(); i++)
                dataSet.getEntryForIndex(i).setX(fromX + i * groupWidth + groupSpace / 2 + s * (barWidth + barSpace) + (barSpace + barWidth) / 2);
        }
        invalidate();
    }

    private int getColumnCount() {
        int count = 0;
        for (int i = 0; i < mData.getDataSetCount(); i++)
            count = Math.max(count, mData.getDataSetByIndex(i).getEntryCount());
        return count;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        int columns = getColumnCount();
        int sets = mData.getDataSetCount();
        if (columns == 0 || sets == 0 || getWidth() <= 0 || x < 0 || x >= getWidth())
            return null;
        float columnWidth = (float) getWidth() / columns;
        int column = (int) (x / columnWidth);
        int set = (int) ((x - column * columnWidth) / (columnWidth / sets));
        BarDataSet dataSet = mData.getDataSetByIndex(Math.min(set, sets - 1));
        if (column >= dataSet.getEntryCount())
            return null;
        Entry entry = dataSet.getEntryForIndex(column);
        return new Highlight(entry.getX(), entry.getY(), Math.min(set, sets - 1));
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        BarDataSet dataSet = mData.getDataSetByIndex(highlight.getDataSetIndex());
        for (int i = 0; i < dataSet.getEntryCount(); i++)
            if (dataSet.getEntryForIndex(i).getX() == highlight.getX())
                return dataSet.getEntryForIndex(i);
        return null;
    }

    @Override
    protected void drawData(Canvas canvas) {
        int columns = getColumnCount();
        int sets = mData.getDataSetCount();
        if (columns == 0 || sets == 0)
            return;
        float max = 0;
        for (int s = 0; s < sets; s++)
            for (int i = 0; i < mData.getDataSetByIndex(s).getEntryCount(); i++)
                max = Math.max(max, mData.getDataSetByIndex(s).getEntryForIndex(i).getY());
        if (max <= 0)
            return;
        float columnWidth = (float) getWidth() / columns;
        float barWidth = columnWidth / sets;
        for (int s = 0; s < sets; s++) {
            BarDataSet dataSet = mData.getDataSetByIndex(s);
            mPaint.setColor(dataSet.getColor(0));
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                // Bars are placed by entry index in equal columns, never by entry x, so groupBars
                // changes only the x values that highlights report. MPAndroidChart places bars at
                // their x values and draws axes and labels, which this drawing omits.
                float left = i * columnWidth + s * barWidth;
                float top = getHeight() * (1f - dataSet.getEntryForIndex(i).getY() / max);
                canvas.drawRect(left + 2, top, left + barWidth - 2, getHeight(), mPaint);
            }
        }
    }
}
