// Stand-in for MPAndroidChart's Chart base view (com.github.mikephil.charting), which no registry
// here serves. A ViewGroup inflated from XML that keeps the data it is given, draws it plainly and,
// on a tap, tells the registered OnChartValueSelectedListener which entry lies under the finger.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {
    protected T mData;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    private String mNoDataText = "No chart data available.";
    private float mExtraTopOffset;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /**
     * The description, the legend and the extra top offset are only stored here; unlike
     * MPAndroidChart, nothing draws them or lays out around them.
     */
    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void notifyDataSetChanged() {
        // Here this only schedules a redraw.
        invalidate();
    }

    /** No animation here: the chart is drawn at its final state. */
    public void animateY(int durationMillis) {
    }

    /** The chart as currently drawn (at least 1 x 1 pixel). */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The highlight of the entry drawn at (x, y), or null when none is there. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract Entry getEntryForHighlight(Highlight highlight);

    protected abstract void drawData(Canvas canvas);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mSelectionListener != null) {
            Highlight highlight = mData == null ? null : getHighlightByTouchPoint(event.getX(), event.getY());
            if (highlight == null)
                mSelectionListener.onNothingSelected();
            else
                mSelectionListener.onValueSelected(getEntryForHighlight(highlight), highlight);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            mPaint.setColor(0xFF888888);
            mPaint.setTextSize(30f);
            canvas.drawText(mNoDataText, getPaddingLeft(), getHeight() / 2f, mPaint);
        } else {
            drawData(canvas);
        }
    }

    /**
     * Children are never laid out here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
