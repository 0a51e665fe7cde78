/*
 * Shows categories in a spinner-style list, each row with a name, an icon and a coloured circle,
 * using the same custom row for the closed view and the dropdown. Names come straight from each
 * Category, with no lookup of built-in names.
 */
package com.aa3.easybillsreminder.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.List;

public class ParentCategoryListDialogAdapter extends ArrayAdapter<Category> {

    private List<Category> _categories;

    public ParentCategoryListDialogAdapter(Context context, List<Category> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
        // The same list handed to ArrayAdapter, read here by position when binding.
        this._categories = categories;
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
            // The context given to the constructor must be an Activity, since its inflater is
            // obtained by cast; reused rows skip inflation and each bind resets name, icon and
            // colour.
            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.cell_category_dialog_detail, parent, false);
        }

        Category category = _categories.get(position);
        TextView categoryName = convertView.findViewById(R.id.textViewCategoryName);
        ImageView categoryIcon = convertView.findViewById(R.id.imageViewCategory);
        categoryName.setText(category.getName());
        // Icon and colour are indexes into the EasyConstants arrays and must be in range.
        categoryIcon.setImageResource(EasyConstants.CATEGORY_ICONS[category.getIcon()]);
        EasyBillsHelper.SetCircleColor(getContext(), categoryIcon, true, EasyConstants.CATEGORY_COLORS[category.getColor()]);
        return convertView;
    }
}
