/*
 * Shows payments in an expandable list, one group per PaymentListHeader, with each header's name
 * used as the key into a map of ChartPayment rows. The constructor and the setters copy the given
 * list and map, but the inner payment lists are shared with the caller. getGroupView and
 * getChildView fill recycled rows from the header and payment fields. getChild and
 * getChildrenCount both resolve a group position to a header and then to that header's payment
 * list by name.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.ChartPayment;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class paymentListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<PaymentListHeader> _listDataHeader;
    /**
     * Keyed by PaymentListHeader.getName(); every header in _listDataHeader needs an entry here,
     * because getChild and getChildrenCount use the looked-up list directly.
     */
    private HashMap<String, List<ChartPayment>> _listDataChild;

    /**
     * Replaces the groups with a copy of the given list; the setter does not refresh the view, so
     * the list only redraws once notifyDataSetChanged is called.
     */
    public void setListDataHeader(List<PaymentListHeader> listDataHeader) {
        this._listDataHeader = new ArrayList<>(listDataHeader);
    }

    /**
     * Copies only the map itself, so the payment lists inside it are the caller's own lists.
     */
    public void setDataChild(HashMap<String, List<ChartPayment>> listDataChild) {
        this._listDataChild = new HashMap<String, List<ChartPayment>>(listDataChild);
    }

    public paymentListAdapter(Context context, List<PaymentListHeader> listDataHeader,
                              HashMap<String, List<ChartPayment>> listChildData) {
        this._context = context;

        // A null header list or child map becomes an empty collection, so getGroupCount returns 0
        // for a new adapter built with nulls.
        this._listDataHeader = listDataHeader == null ?
                new ArrayList<PaymentListHeader>() : new ArrayList<>(listDataHeader);

        this._listDataChild = listChildData == null ?
                new HashMap<String, List<ChartPayment>>() : new HashMap<>(listChildData);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        PaymentListHeader header = _listDataHeader.get(groupPosition);
        return _listDataChild.get(header.getName()).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is the payment's own ID rather than its position, so a payment keeps its id
        // when the list is reordered.
        ChartPayment payment = (ChartPayment)getChild(groupPosition, childPosition);
        return payment.getID();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ChartPayment payment = (ChartPayment) getChild(groupPosition, childPosition);
        // A non-null convertView is a recycled row, so every field below is set again on each call
        // to overwrite the values of the earlier payment.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the row, which the list does itself.
            convertView = infalInflater.inflate(R.layout.cell_chart_payment_detail, parent, false);
        }

        TextView textViewName = convertView.findViewById(R.id.textViewName);
        textViewName.setText(payment.getName());

        TextView textViewNote = convertView.findViewById(R.id.textViewNote);
        textViewNote.setText(payment.getNote());

        TextView textViewAmount = convertView.findViewById(R.id.textViewAmount);
        textViewAmount.setText(EasyBillsHelper.DisplayDoubleWithCurrency(payment.getAmount(),_context));

        TextView textViewDate = convertView.findViewById(R.id.textViewDate);
        // A null date writes an empty string rather than skipping the field, so a recycled row
        // never keeps an earlier payment's date.
        textViewDate.setText(payment.getDate() == null ? "" : EasyBillsHelper.GetDisplayDate(payment.getDate().getTime(),_context));


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        PaymentListHeader header = _listDataHeader.get(groupPosition);
        return _listDataChild.get(header.getName()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        PaymentListHeader header = (PaymentListHeader) getGroup(groupPosition);
        // The group id is the header's own position value, not the index in _listDataHeader.
        return header.getPosition();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        PaymentListHeader header = (PaymentListHeader) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The header row is inflated with no parent.
            convertView = infalInflater.inflate(R.layout.cell_chart_payment_header, null);
        }

        RelativeLayout relativeLayoutContainer = convertView.findViewById(R.id.relativeLayoutContainer);
        relativeLayoutContainer.setBackgroundColor(header.getBackgroundColor());

        ImageView imageViewCategory = convertView.findViewById(R.id.imageViewCategory);
        // -1 means the header has no category icon
        if (header.getIcon() != -1) {
            imageViewCategory.setVisibility(View.VISIBLE);
            // getIcon() is used as an index into CATEGORY_ICONS, so any value other than -1 must
            // lie within that array.
            imageViewCategory.setImageResource(EasyConstants.CATEGORY_ICONS[header.getIcon()]);
        }
        else
            imageViewCategory.setVisibility(View.GONE);

        TextView textViewTitle = convertView.findViewById(R.id.textViewSectionTitle);
        String countStr = Integer.toString(getChildrenCount(groupPosition));
        // With a nonzero percentage a header named Rent with 3 payments reads "Rent [p%](3)",
        // where p is what DisplayDouble returns. A percentage of 0 gives "Rent (3)".
        textViewTitle.setText(header.getName() + (header.getPercentage() != 0 ? " [" + EasyBillsHelper.DisplayDouble(header.getPercentage()) + "%](" : " (") + countStr + ")");

        TextView textViewAmount = convertView.findViewById(R.id.textViewTotal);
        // The amount shown is the header's stored total, not a sum of the child rows.
        textViewAmount.setText(EasyBillsHelper.DisplayDoubleWithCurrency(header.getTotal(),_context));


        ((ExpandableListView) parent).expandGroup(groupPosition);

        // Every group is expanded each time its header is drawn, which requires parent to be an
        // ExpandableListView.
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Returning true tells the list that the ids from getGroupId and getChildId keep naming
        // the same items across data changes.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
