/*
 * Shows a grid of icon choices as square image views on circular backgrounds, painting the cell at
 * the selected position in the selected category colour and the rest in colorDivider. The setters
 * only store the new choice; the grid reflects it after the owner notifies the adapter.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.support.SquareImageView;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

public class IconAdapter extends BaseAdapter {
    private int[] _icons;
    /**
     * Passed unchanged to SetCircleColor for every cell.
     */
    private boolean _isFull;

    /**
     * Position in _icons, compared with each cell's position during binding.
     */
    private int _selectedIcon;
    public void SetSelectedIcon(int selectedIcon) {
        this._selectedIcon = selectedIcon;
    }

    /**
     * Index into EasyConstants.CATEGORY_COLORS, not a colour resource, used only for the selected
     * cell.
     */
    private int _selectedColor;
    public void SetSelectedColor(int selectedColor) {
        this._selectedColor = selectedColor;
    }

    private Context _context;

    public IconAdapter(Context context, int[] icons, boolean isFull, int selectedIcon, int selectedColor) {
        this._icons = icons;
        this._isFull = isFull;
        this._selectedIcon = selectedIcon;
        this._selectedColor = selectedColor;
        this._context = context;
    }

    @Override
    public int getCount() {
        return _icons.length;
    }

    @Override
    public Object getItem(int position) {
        // Boxed drawable resource ID at this position.
        return _icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SquareImageView iconView;
        if (convertView == null) {
            iconView = new SquareImageView(_context);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            float scale = _context.getResources().getDisplayMetrics().density;
            // 46 dp in pixels, rounded: at density 1.5, 46 * 1.5 + 0.5 = 69.5, truncated to 69 px.
            int pxWidth  = (int) (46 * scale + 0.5f);
            iconView.setLayoutParams(new ViewGroup.LayoutParams(pxWidth, pxWidth));
            iconView.setBackground(ContextCompat.getDrawable(_context, R.drawable.full_circle));
        } else {
            iconView = (SquareImageView) convertView;
        }
        iconView.setImageResource(_icons[position]);
        // With _selectedIcon 2, only cell 2 gets the category colour; every other cell gets
        // colorDivider.
        EasyBillsHelper.SetCircleColor(_context, iconView, _isFull, _selectedIcon == position ? EasyConstants.CATEGORY_COLORS[_selectedColor] : R.color.colorDivider);

        return iconView;
    }
}
