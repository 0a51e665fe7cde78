/*
 * Lists actions in a dropdown, each row showing an action's name in the theme text colour beside
 * its icon tinted white in a dark theme and black otherwise. The constructor copies the given
 * objects into a typed EntityAction array, which every row bind reads by position.
 */
package com.aa3.easybillsreminder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class SubCategoryActionAdapter extends ArrayAdapter<Object> {
    private EntityAction[] _actions;

    public SubCategoryActionAdapter(Context context, int textViewResourceId, Object[] objects) {
        super(context, textViewResourceId, objects);
        // Each element must be an EntityAction, or construction fails with ClassCastException; the
        // array keeps the adapter's item order.
        _actions = new EntityAction[objects.length];
        for (int i = 0; i < objects.length; i++) {
            _actions[i] = (EntityAction)objects[i];
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context must be an Activity, since its inflater is obtained by cast; reused rows
            // skip inflation.
            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.sub_category_action_item, parent, false);
        }

        TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
        textViewName.setText(_actions[position].getName());
        // Text colour is reapplied on each bind so reused rows follow the current theme.
        textViewName.setTextColor(ThemeHelper.GetThemeTextColor(getContext()));
        ImageView iamgeViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);

        Drawable icon = getContext().getResources().getDrawable(_actions[position].getIcon());
        // White on a dark theme and black otherwise keeps the icon in contrast with the
        // background.
        DrawableCompat.setTint(icon, ContextCompat.getColor(getContext(), ThemeHelper.IsDarkTheme(getContext()) ? R.color.white : R.color.black));
        iamgeViewIcon.setBackground(icon);

        return convertView;
    }
}
