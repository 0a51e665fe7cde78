/*
 * Makes a GridView measure tall enough for all of its rows instead of a bounded height, by
 * replacing the height spec in onMeasure.
 */
package com.aa3.easybillsreminder.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

public class DynamicGridView extends GridView
{

    public DynamicGridView(Context context)
    {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument View constructor exists only from API 21, which the annotation records.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A MeasureSpec holds its size in 30 bits, so Integer.MAX_VALUE shifted right by 2 is the
        // largest size it can carry. AT_MOST lets GridView add up its rows' heights up to that
        // limit.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
