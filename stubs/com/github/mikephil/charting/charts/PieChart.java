// Stand-in for MPAndroidChart's PieChart. The pie fills the largest circle centred in the view;
// slices follow the entries clockwise from twelve o'clock, each as wide as its share of the sum.
// A tap inside the circle selects the slice under it; the highlight x is that entry's index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    private CharSequence mCenterText = "";
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private int mTransparentCircleColor;
    private int mHoleColor = 0xFFFFFFFF;
    private int mCenterTextColor;
    private int mEntryLabelColor;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    /**
     * The transparent-circle radius and colour and the entry label colour are only stored here;
     * MPAndroidChart draws a translucent ring round the hole and labels on the slices, and this
     * drawing draws neither.
     */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    private float getSum(PieDataSet dataSet) {
        float sum = 0;
        for (int i = 0; i < dataSet.getEntryCount(); i++)
            sum += Math.max(dataSet.getEntryForIndex(i).getY(), 0);
        return sum;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet dataSet = mData.getDataSet();
        float sum = getSum(dataSet);
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        if (sum <= 0 || Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 2f)
            return null;
        // Clockwise from twelve o'clock, in degrees 0..360.
        double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
        float start = 0;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float sweep = Math.max(dataSet.getEntryForIndex(i).getY(), 0) / sum * 360f;
            if (sweep > 0 && angle >= start && angle < start + sweep)
                return new Highlight(i, dataSet.getEntryForIndex(i).getY(), 0);
            start += sweep;
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        return mData.getDataSet().getEntryForIndex((int) highlight.getX());
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet dataSet = mData.getDataSet();
        float sum = getSum(dataSet);
        if (sum <= 0)
            return;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float start = -90f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float sweep = Math.max(dataSet.getEntryForIndex(i).getY(), 0) / sum * 360f;
            mPaint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, start, sweep, true, mPaint);
            start += sweep;
        }
        mPaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
        mPaint.setColor(mCenterTextColor);
        // The centre text size follows the radius, one sixth of it, and cannot be set here.
        mPaint.setTextSize(radius / 6f);
        mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        canvas.drawText(mCenterText.toString(), cx, cy, mPaint);
        mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
    }
}
