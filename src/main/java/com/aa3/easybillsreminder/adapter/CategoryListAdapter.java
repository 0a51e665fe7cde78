/*
 * Feeds an ExpandableListView with parent categories as groups and their sub-categories as
 * children, finding each child list by the parent's ID written as a decimal string. Group and
 * child rows share one cell layout and differ only in left padding set at inflation. Built-in
 * categories that have not been edited show a localized name taken from two string arrays by ID
 * offset, while custom or edited ones show their stored name. After calling either setter the
 * owner must notify the list itself, since neither setter does so.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<Category> _listDataHeader; // parent categories
    // child categories keyed by the parent category ID
    private HashMap<String, List<Category>> _listDataChild;

    /**
     * Localized names for built-in parent and sub-categories, loaded once in the constructor and
     * indexed by category ID minus a base constant.
     */
    private String[] _categories;
    private String[] _subCategories;

    /**
     * Replaces the groups with a shallow copy, so later changes to the caller's list do not reach
     * the adapter; unlike the constructor, a null argument throws NullPointerException here.
     */
    public void setListDataHeader(List<Category> listDataHeader) {
        this._listDataHeader = new ArrayList<Category>(listDataHeader);
    }

    /**
     * Shallow copy: the map is new, but each child list is still the caller's own object.
     */
    public void setDataChild(HashMap<String, List<Category>> listChildData) {
        this._listDataChild = new HashMap<String, List<Category>>(listChildData);
    }

    public CategoryListAdapter(Context context, List<Category> listDataHeader,
                               HashMap<String, List<Category>> listChildData) {
        this._context = context;
        // Null inputs become empty collections, so getGroupCount returns 0 and no row is drawn.
        this._listDataHeader = listDataHeader == null ? new ArrayList<Category>() : new ArrayList<Category>(listDataHeader);
        this._listDataChild = listChildData == null ? new HashMap<String, List<Category>>() : new HashMap<String, List<Category>>(listChildData);

        _categories = _context.getResources().getStringArray(R.array.category);
        _subCategories = _context.getResources().getStringArray(R.array.sub_category);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        Category group = this._listDataHeader.get(groupPosition);
        // A group with ID 7 reads the list stored under key "7"; the child position must lie
        // within that list.
        return this._listDataChild.get(Integer.toString(group.getID())).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Category IDs serve as row IDs, which together with hasStableIds returning true lets the
        // list match rows by category rather than by position when the data changes.
        return ((Category)getChild(groupPosition, childPosition)).getID();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final Category child = (Category) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.cell_category_detail, null);
            // Padding is applied only when the row is inflated, so a reused view keeps the padding
            // it was created with; the left inset of 100, against 20 for groups, is what indents
            // children.
            convertView.setPadding(100, 30, 10, 30);
        }

        ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
        // getIcon and getColor are indexes into the EasyConstants arrays, not resource IDs, so
        // they must fall within those arrays.
        imageViewIcon.setImageResource(EasyConstants.CATEGORY_ICONS[child.getIcon()]);
        EasyBillsHelper.SetCircleColor(_context, imageViewIcon, true, EasyConstants.CATEGORY_COLORS[child.getColor()]);
        TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
        // Children only ever look up the sub-category array: an unedited built-in child with ID
        // OTHER_PAYABLE_SUB_CATEGORY_ID + 3 shows _subCategories[3].
        if (child.getID() < EasyConstants.CUSTOM_CATEGORY_FIRST_ID && !child.getUpdated())
            textViewName.setText(_subCategories[child.getID() - EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID]);
        else
            textViewName.setText(child.getName());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Category group = this._listDataHeader.get(groupPosition);
        // A parent with no entry in the map reports zero children and shows with nothing beneath
        // it.
        return this._listDataChild.get(Integer.toString(group.getID())) == null ?
                0 : this._listDataChild.get(Integer.toString(group.getID())).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return ((Category)getGroup(groupPosition)).getID();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Category category = (Category) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.cell_category_detail, null);
            convertView.setPadding(20, 30, 10, 30);
        }

        ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
        imageViewIcon.setImageResource(EasyConstants.CATEGORY_ICONS[category.getIcon()]);
        EasyBillsHelper.SetCircleColor(_context, imageViewIcon, true, EasyConstants.CATEGORY_COLORS[category.getColor()]);
        TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
        // Three-way choice: custom or edited categories show their stored name; built-in IDs below
        // OTHER_PAYABLE_SUB_CATEGORY_ID index _categories from OTHER_PAYABLE_CATEGORY_ID, so ID
        // OTHER_PAYABLE_CATEGORY_ID + 2 shows _categories[2]; remaining built-in IDs index
        // _subCategories.
        if (category.getID() < EasyConstants.CUSTOM_CATEGORY_FIRST_ID && !category.getUpdated()) {
            if (category.getID() < EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID)
                textViewName.setText(_categories[category.getID() - EasyConstants.OTHER_PAYABLE_CATEGORY_ID]);
            else
                textViewName.setText(_subCategories[category.getID() - EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID]);
        } else
            textViewName.setText(category.getName());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on sub-categories reach the list's child click listener.
        return true;
    }
}
