/*
 * Drives an expandable help list in which each title string is a group and also the key of its
 * child strings in the map. Each child string is loaded as a URL into a WebView row, and each
 * title into a text row. Both lists are held as given, not copied, so the caller's later changes
 * show once the list is notified.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.HashMap;
import java.util.List;

public class HelpAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _expandableListTitle;
    /**
     * Every title must have an entry here, because getChild and getChildrenCount use the lookup
     * result directly; duplicate titles share one detail list.
     */
    private HashMap<String, List<String>> _expandableListDetail;

    public HelpAdapter(Context context, List<String> expandableListTitle,
                       HashMap<String, List<String>> expandableListDetail) {
        this._context = context;
        this._expandableListTitle = expandableListTitle;
        this._expandableListDetail = expandableListDetail;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Resolves the group's title first, then uses it as the map key.
        return this._expandableListDetail.get(this._expandableListTitle.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child IDs are just positions within the group.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String expandedListText = (String) getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching keeps the layout parameters declared
            // by the cell's root.
            convertView = layoutInflater.inflate(R.layout.cell_help_detail, parent, false);
        }

        WebView webView = (WebView) convertView.findViewById(R.id.webViewContent);
        // Background is set on each bind so the page area follows the current theme.
        webView.setBackgroundColor(ThemeHelper.GetThemeBackgroundColor(_context));
        // The page is loaded on every bind, including when a reused view is bound again to the
        // same child.
        webView.loadUrl(expandedListText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return this._expandableListDetail.get(this._expandableListTitle.get(listPosition))
                .size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this._expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this._expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        // Group IDs are positions as well.
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.cell_help_header, parent, false);
        }
        TextView listTitleTextView = (TextView) convertView
                .findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, so they move when items are added or removed and are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
}
