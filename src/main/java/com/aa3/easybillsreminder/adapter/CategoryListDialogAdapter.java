/*
 * Backs an expandable category picker shown in a dialog: groups are parent categories, and each
 * group's children are the sub-categories stored under that parent's ID as a string. Each row
 * binds the dialog cell layout with a name, an icon and a circle in the category colour, and group
 * and child rows differ only in the left padding set on every bind. Unedited built-in categories
 * take their names from two localized string arrays by ID offset; custom or edited ones use their
 * own name. The setters copy their input but leave notifying the list to the caller.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryListDialogAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<Category> _listDataHeader; // parent categories
    // child categories keyed by the parent category ID
    private HashMap<String, List<Category>> _listDataChild;

    /**
     * Built-in names read from resources once per adapter; a row's index is its category ID minus
     * the matching base constant.
     */
    private String[] _categories;
    private String[] _subCategories;

    public void setListDataHeader(List<Category> listDataHeader) {
        // Builds a new list from the argument, so the caller may keep changing its own; passing
        // null throws NullPointerException.
        this._listDataHeader = new ArrayList<Category>(listDataHeader);
    }

    public void setDataChild(HashMap<String, List<Category>> listChildData) {
        // Shallow copy: a new map, while the child lists remain the caller's objects.
        this._listDataChild = new HashMap<String, List<Category>>(listChildData);
    }

    public CategoryListDialogAdapter(Context context, List<Category> listDataHeader,
                               HashMap<String, List<Category>> listChildData, Category.CATEGORY_TYPE type) {
        this._context = context;
        // Null inputs become empty collections, giving zero groups.
        this._listDataHeader = listDataHeader == null ? new ArrayList<Category>() : new ArrayList<Category>(listDataHeader);
        this._listDataChild = listChildData == null ? new HashMap<String, List<Category>>() : new HashMap<String, List<Category>>(listChildData);

        _categories = _context.getResources().getStringArray(R.array.category);
        _subCategories = _context.getResources().getStringArray(R.array.sub_category);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        Category group = this._listDataHeader.get(groupPosition);
        // The key is the group's ID as decimal text, e.g. "12" for ID 12; the child index must lie
        // within that list.
        return this._listDataChild.get(Integer.toString(group.getID())).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Row IDs are category IDs, consistent with hasStableIds returning true.
        return ((Category)getChild(groupPosition, childPosition)).getID();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final Category child = (Category) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.cell_category_dialog_detail, null);
        }

        LinearLayout linearLayoutCategory = (LinearLayout) convertView.findViewById(R.id.linearLayoutCategory);
        // Padding goes on the inner layout on every bind, so a reused view always gets the child
        // indent of 100 whatever row it was inflated for.
        linearLayoutCategory.setPadding(100, 30, 10, 30);

        TextView categoryName = convertView.findViewById(R.id.textViewCategoryName);
        ImageView categoryIcon = convertView.findViewById(R.id.imageViewCategory);
        // Unedited built-in children always map into _subCategories: ID
        // OTHER_PAYABLE_SUB_CATEGORY_ID + 1 shows _subCategories[1].
        if (child.getID() < EasyConstants.CUSTOM_CATEGORY_FIRST_ID && !child.getUpdated())
            categoryName.setText(_subCategories[child.getID() - EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID]);
        else
            categoryName.setText(child.getName());
        // Icon and colour values are indexes into the EasyConstants arrays and must be in range.
        categoryIcon.setImageResource(EasyConstants.CATEGORY_ICONS[child.getIcon()]);
        EasyBillsHelper.SetCircleColor(_context, categoryIcon, true, EasyConstants.CATEGORY_COLORS[child.getColor()]);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Category group = this._listDataHeader.get(groupPosition);
        // A parent without an entry in the map counts as having zero children.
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
            convertView = infalInflater.inflate(R.layout.cell_category_dialog_detail, null);
        }

        LinearLayout linearLayoutCategory = (LinearLayout) convertView.findViewById(R.id.linearLayoutCategory);
        // Groups get a left inset of 20 against 100 for children, also reapplied on each bind.
        linearLayoutCategory.setPadding(20, 30, 10, 30);

        TextView categoryName = convertView.findViewById(R.id.textViewCategoryName);
        ImageView categoryIcon = convertView.findViewById(R.id.imageViewCategory);
        // Without braces, the first else pairs with the inner if and the last else with the outer
        // one: custom or edited shows the stored name; built-in below
        // OTHER_PAYABLE_SUB_CATEGORY_ID shows _categories[ID − OTHER_PAYABLE_CATEGORY_ID]; any
        // other built-in shows _subCategories[ID − OTHER_PAYABLE_SUB_CATEGORY_ID].
        if (category.getID() < EasyConstants.CUSTOM_CATEGORY_FIRST_ID && !category.getUpdated())
            if (category.getID() < EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID)
                categoryName.setText(_categories[category.getID() - EasyConstants.OTHER_PAYABLE_CATEGORY_ID]);
            else
                categoryName.setText(_subCategories[category.getID() - EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID]);
        else
            categoryName.setText(category.getName());

        categoryIcon.setImageResource(EasyConstants.CATEGORY_ICONS[category.getIcon()]);
        EasyBillsHelper.SetCircleColor(_context, categoryIcon, true, EasyConstants.CATEGORY_COLORS[category.getColor()]);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // True so a tap on a sub-category reaches the list's child click listener.
        return true;
    }
}
