/*
 * Lets the user pick one icon from EasyConstants.CATEGORY_ICONS and one color from
 * EasyConstants.CATEGORY_COLORS, each by its grid position. newInstance stores the starting
 * indices and the listener, and onCreateDialog reads them back and builds both grids. Each click
 * updates the selected index field and the icon adapter, so the icon grid previews the icons in
 * the current color. Only OK reports the two indices through IIconListListener.onDialogIconSet;
 * Cancel dismisses without a call.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.ColorAdapter;
import com.aa3.easybillsreminder.adapter.IconAdapter;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class IconListDialog extends AppCompatDialogFragment
{
    /**
     * Set directly by newInstance; in a recreated dialog it is null until onCreateDialog takes it
     * from the target fragment.
     */
    private IIconListListener _iconListListener;
    /**
     * Position in the icon grid; it starts from the "Icon" argument and follows each icon click.
     */
    private int _selectedIcon = 0;
    private int _selectedColor = 0;

    public interface IIconListListener
    {
        /**
         * Called once, on OK, with the grid positions chosen last, e.g. (3, 0) after tapping the
         * fourth icon and then the first color.
         */
        void onDialogIconSet(int iconIndex, int colorIndex);
    }

    /**
     * Indices travel in the arguments under "Icon" and "Color". The listener, a fragment, is kept on
     * the returned dialog and is its target fragment, which a recreated dialog takes it from.
     */
    public static IconListDialog newInstance(IIconListListener iconListListener, int iconIndex, int colorIndex)
    {
        IconListDialog iconListDialog = new IconListDialog();
        iconListDialog._iconListListener = iconListListener;
        // The cast means the listener must also be a Fragment; any other implementation throws
        // ClassCastException here.
        iconListDialog.setTargetFragment((Fragment) iconListListener, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("Icon", iconIndex);
        bundle.putInt("Color", colorIndex);
        iconListDialog.setArguments(bundle);

        return iconListDialog;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_icon_list,null);
        // The buttons get null listeners here and real ones in the show listener, so a click does
        // not close the dialog by itself.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()))
                .setView(dialogView)
                .setTitle(R.string.choose_icon)
                .setPositiveButton(android.R.string.ok,null)
                .setNegativeButton(android.R.string.cancel, null)
        .create();

        _selectedIcon = getArguments().getInt("Icon");
        _selectedColor = getArguments().getInt("Color");
        if (_iconListListener == null)
            _iconListListener = (IIconListListener) getTargetFragment();

        final int[] iconArray = EasyConstants.CATEGORY_ICONS;

        GridView gridViewIcons = (GridView) dialogView.findViewById(R.id.gridViewIcons);
        // The adapter gets both indices so it can draw the selected icon in the selected color.
        final IconAdapter iconAdapter = new IconAdapter(getActivity(), iconArray, true, _selectedIcon, _selectedColor);
        gridViewIcons.setAdapter(iconAdapter);

        // Brings the preselected icon into view when the grid is longer than the screen.
        gridViewIcons.smoothScrollToPosition(_selectedIcon);

        gridViewIcons.setOnItemClickListener((parent, view, position, id) ->
        {
            _selectedIcon = position;
            iconAdapter.SetSelectedIcon(position);
            iconAdapter.notifyDataSetChanged();
        });

        GridView gridViewColors = (GridView) dialogView.findViewById(R.id.gridViewColors);
        gridViewColors.setAdapter(new ColorAdapter(EasyConstants.CATEGORY_COLORS, getActivity()));

        gridViewColors.setOnItemClickListener((parent, view, position, id) ->
        {
            _selectedColor = position;
            // A color click changes only the icon adapter's color; the color grid keeps its
            // adapter unchanged.
            iconAdapter.SetSelectedColor(position);
            iconAdapter.notifyDataSetChanged();
        });

        // getButton returns the buttons only once the dialog is showing, so their click handlers
        // are replaced here.
        dialog.setOnShowListener(dialogInterface ->
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            {
                _iconListListener.onDialogIconSet(_selectedIcon, _selectedColor);
                dialog.dismiss();
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());

        });

        return dialog;
    }
}
