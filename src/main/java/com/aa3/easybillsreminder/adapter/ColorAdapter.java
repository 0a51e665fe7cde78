/*
 * Supplies a grid of round colour swatches, one per entry of the given array of colour resource
 * IDs. Each cell is a square image view whose circle background is recoloured on every bind.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.support.SquareImageView;
import com.aa3.easybillsreminder.R;

public class ColorAdapter extends BaseAdapter {
    private int[] _colors;
    private Context _context;

    public ColorAdapter(int[] colors, Context context) {
        this._colors = colors;
        this._context = context;
    }

    @Override
    public int getCount() {
        // Only the array length drives the grid; items carry no object or ID, so callers map a
        // clicked position back to _colors themselves.
        return _colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SquareImageView iconView;
        if (convertView == null) {
            iconView = new SquareImageView(_context);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            float scale = _context.getResources().getDisplayMetrics().density;
            // 46 dp converted to pixels with rounding: at density 2.0, 46 * 2.0 + 0.5 = 92.5,
            // truncated to 92 px.
            int pxWidth  = (int) (46 * scale + 0.5f);
            iconView.setLayoutParams(new ViewGroup.LayoutParams(pxWidth, pxWidth));
            iconView.setBackground(ContextCompat.getDrawable(_context, R.drawable.full_circle));
        } else {
            iconView = (SquareImageView) convertView;
        }

        // The cast relies on full_circle being a shape drawable; the colour is set on every bind
        // because a reused view still shows the previous position's colour.
        GradientDrawable bgShape = (GradientDrawable)iconView.getBackground();
        bgShape.setColor(ContextCompat.getColor(_context, _colors[position]));
        // A zero-width stroke leaves the swatch without a border.
        bgShape.setStroke(0, 0);

        return iconView;
    }
}
