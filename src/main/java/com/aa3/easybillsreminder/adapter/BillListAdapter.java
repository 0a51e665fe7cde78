/*
 * Feeds an ExpandableListView with bills grouped under headers: each group is a BillListHeader,
 * and its name is the key into a map of bill lists whose entries become the child cells. Every
 * child lookup goes group position → header → header name → map entry, so each header name must
 * have a list in the map. The setters and constructor copy the outer list and map, but the bill
 * lists inside the map and the Bill objects stay shared with the caller. Group views also show
 * per-group totals chosen by a shared preference, and they keep every group expanded.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BillListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Indexed by groupPosition; its order is the order in which groups are shown.
     */
    private List<BillListHeader> _listDataHeader; // header titles
    // child data: bills keyed by header name
    private HashMap<String, List<Bill>> _listDataChild;
    /**
     * Localized repeat-period names, indexed by the repeat period's ordinal; only the first
     * character of each is shown, as a suffix to the repeat frequency.
     */
    private String[] repeat_periods;

    /**
     * Sets the list data header.
     *
     * @param billListHeaderList the new list data header
     */
    public void setListDataHeader(List<BillListHeader> billListHeaderList) {
        // Besides copying the headers, this reloads the period names from the adapter's context
        // resources.
        _listDataHeader = new ArrayList<>(billListHeaderList);
        repeat_periods =_context.getResources().getStringArray(R.array.repeat_period);
    }

    /**
     * Sets the data child.
     *
     * @param listDataChild the new data child
     */
    public void setDataChild(HashMap<String, List<Bill>> listDataChild) {
        // Only the map is copied; each list value is the caller's own list, so later edits to
        // those lists are seen here.
        _listDataChild = new HashMap<>(listDataChild);
    }

    /**
     * Instantiates a new bill list adapter.
     *
     * @param context     the context
     * @param listDataHeader the list data header
     * @param listChildData  the list child data
     */
    public BillListAdapter(Context context, List<BillListHeader> listDataHeader, HashMap<String, List<Bill>> listChildData) {
        this._context = context;
        // Null inputs become empty collections, so getGroupCount returns 0 instead of throwing.
        this._listDataHeader = (listDataHeader == null) ? new ArrayList<BillListHeader>() : new ArrayList<>(listDataHeader);
        this._listDataChild = (listChildData == null) ? new HashMap<String, List<Bill>>() : new HashMap<>(listChildData);
        this.repeat_periods = context.getResources().getStringArray(R.array.repeat_period);
    }

    /**
     * Gets the child.
     *
     * @param groupPosition the group position
     * @param childPosition the child position
     * @return the child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The header's name must be a key in the child map; if it is missing, get returns null and
        // the chained get throws.
        BillListHeader header = this._listDataHeader.get(groupPosition);
        return this._listDataChild.get(header.getName()).get(childPosition);
    }

    /**
     * Gets the child id.
     *
     * @param groupPosition the group position
     * @param childPosition the child position
     * @return the child id
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the bill's own ID, not its position, so the id follows the bill when the
        // lists are reordered.
        Bill bill = (Bill) getChild(groupPosition, childPosition);
        return bill.getID();
    }

    /**
     * Gets the bill color.
     *
     * @param bill    the bill
     * @return the bill color
     */
    private int GetBillColor(Bill bill) {

        // Calendar.before compares instants, so a due date earlier than this moment counts as
        // overdue, even one earlier the same day.
        Calendar cal = Calendar.getInstance();
        int color = 0;
        // check if bill is overdue only for unpaid bills
        if (bill.getDueDate().before(cal) && bill.getStatus() == EasyConstants.BILL_STATUS.UNPAID.ordinal()) {
            color = _context.getResources().getColor(R.color.bill_overdue);

        } else { // the rest will have the adjusted text color (light or dark).
            // Paid and partially paid bills, and unpaid bills not yet due, all get the
            // theme-dependent color.
            color = _context.getResources().getColor((ThemeHelper.IsDarkTheme(_context)) ? R.color.bill_unpaid_dark : R.color.bill_unpaid);
        }

        return color;
    }

    /**
     * Gets the child view.
     *
     * @param groupPosition the group position
     * @param childPosition the child position
     * @param isLastChild   the is last child
     * @param convertView   the convert view
     * @param parent        the parent
     * @return the child view
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Bill bill = (Bill) getChild(groupPosition, childPosition);

        ChildViewHolderItem viewHolder = null;
        // Only newly inflated cells get a holder; a recycled cell brings back the holder stored in
        // its tag.
        if (convertView == null){

            LayoutInflater inflater = (LayoutInflater)this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_bill_detail, parent, false);

            //Cache the ChildViewHolderItem for this tag
            viewHolder = new ChildViewHolderItem();
            viewHolder.TextViewBillName = convertView.findViewById(R.id.textViewBillName);
            viewHolder.ImageViewCategory = convertView.findViewById(R.id.imageViewCategory);

            viewHolder.TextViewNote = convertView.findViewById(R.id.textViewNote);
            viewHolder.TextViewAmount = convertView.findViewById(R.id.textViewAmount);
            viewHolder.TextViewDueDate = convertView.findViewById(R.id.textViewDueDate);
            viewHolder.ImageViewType = convertView.findViewById(R.id.imageViewType);
            viewHolder.LinearLayoutRepeat = convertView.findViewById(R.id.linearLayoutRepeat);
            viewHolder.ImageViewStatus = convertView.findViewById(R.id.imageViewStatus);
            viewHolder.RelativeLayoutPaid = convertView.findViewById(R.id.relativeLayoutPaid);
            viewHolder.TextViewPaidDate = convertView.findViewById(R.id.textViewPaidDate);
            viewHolder.TextViewPaidAmount = convertView.findViewById(R.id.textViewPaidAmount);
            viewHolder.RelativeLayoutPaymentDue = convertView.findViewById(R.id.relativeLayoutPaymentDue);
            viewHolder.TextViewPaymentDueValue = convertView.findViewById(R.id.textViewPaymentDueValue);

            viewHolder.textViewFrequency = convertView.findViewById(R.id.textViewFrequency);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ChildViewHolderItem)convertView.getTag();
        }

        // On this early return, a recycled cell keeps whatever the previous bill wrote into it.
        if (bill == null || viewHolder == null)
            return convertView;

        viewHolder.TextViewBillName.setText(bill.getName());
        viewHolder.TextViewBillName.setTextColor(ThemeHelper.GetThemeTextColor(_context));
        // The category's icon and color values are used as array indexes, so they must be within
        // CATEGORY_ICONS and CATEGORY_COLORS.
        viewHolder.ImageViewCategory.setImageResource(EasyConstants.CATEGORY_ICONS[bill.getCategory().getIcon()]);

        EasyBillsHelper.SetCircleColor(_context, viewHolder.ImageViewCategory, true, EasyConstants.CATEGORY_COLORS[bill.getCategory().getColor()]);

        viewHolder.TextViewNote.setText(bill.getNote());
        // The note row is hidden only when the note is empty and the bill is not auto-pay.
        viewHolder.TextViewNote.setVisibility((bill.getNote().isEmpty() && !bill.getAutoPay()) ? View.GONE : View.VISIBLE);

        viewHolder.TextViewAmount.setTextColor(GetBillColor(bill));
        // Receivables get a leading "+"; payables get no sign.
        viewHolder.TextViewAmount.setText(((bill.getType() == EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal()) ? "+" : "") + EasyBillsHelper.DisplayDoubleWithCurrency(bill.getAmount(), _context));

        viewHolder.TextViewDueDate.setTextColor(GetBillColor(bill));
        viewHolder.TextViewDueDate.setText(bill.getDueDate() != null ? EasyBillsHelper.GetDisplayDate(bill.getDueDate().getTime(), _context) : "");

        viewHolder.ImageViewType.setVisibility((bill.getType() == EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal()) ? View.VISIBLE : View.GONE);

        // The frequency label joins the number and the first letter of the period name: a
        // frequency of 2 with a period name starting with "W" shows "2W".
        if (bill.getRepeatedBill() == null){
            viewHolder.LinearLayoutRepeat.setVisibility(View.GONE);
        } else {
            viewHolder.LinearLayoutRepeat.setVisibility(View.VISIBLE);
            viewHolder.textViewFrequency.setText(Integer.toString(bill.getRepeatedBill().getRepeatFrequency()) + repeat_periods[bill.getRepeatedBill().getRepeatPeriod().ordinal()].subSequence(0, 1));
        }

        viewHolder.ImageViewStatus.setVisibility(bill.getAutoPay() ? View.VISIBLE : View.GONE);

        // These two views are not in the holder, so they are looked up again on each bind.
        LinearLayout linearLayoutAttachment = convertView.findViewById(R.id.linearLayoutAttachment);
        TextView textViewAttachment = convertView.findViewById(R.id.textViewAttachment);

        if (bill.getBillAttachments().size() == 0) {
            linearLayoutAttachment.setVisibility(View.GONE);
        } else {
            linearLayoutAttachment.setVisibility(View.VISIBLE);
            textViewAttachment.setText(Integer.toString(bill.getBillAttachments().size()));
            textViewAttachment.setTextColor(ThemeHelper.GetThemeTextColor(_context));
        }

        // Any status other than UNPAID shows the paid block; the status also indexes
        // paymentStatusColor, and the bill must have a paid date here.
        if (bill.getStatus() != EasyConstants.BILL_STATUS.UNPAID.ordinal()) {

            viewHolder.RelativeLayoutPaid.setVisibility(View.VISIBLE);

            viewHolder.TextViewPaidDate.setTextColor(_context.getResources().getColor(EasyConstants.paymentStatusColor[bill.getStatus()]));
            viewHolder.TextViewPaidDate.setText(_context.getResources().getText((bill.getType() == EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal()) ? R.string.last_received : R.string.last_paid) + " " + EasyBillsHelper.GetDisplayDate(bill.getPaidDate().getTime(), _context));


            viewHolder.TextViewPaidAmount.setTextColor(_context.getResources().getColor(EasyConstants.paymentStatusColor[bill.getStatus()]));
            viewHolder.TextViewPaidAmount.setText(EasyBillsHelper.DisplayDoubleWithCurrency(bill.getPaidAmount(), _context));
        } else {
            viewHolder.RelativeLayoutPaid.setVisibility(View.GONE);
        }

        // Only partially paid bills show the remaining amount: an amount of 100 with 40 paid shows
        // 60.
        if (bill.getStatus() == EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal()) {

            viewHolder.RelativeLayoutPaymentDue.setVisibility(View.VISIBLE);

            viewHolder.TextViewPaymentDueValue.setText(EasyBillsHelper.DisplayDoubleWithCurrency(bill.getAmount() - bill.getPaidAmount(), _context));
        } else {
            viewHolder.RelativeLayoutPaymentDue.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Gets the children count.
     *
     * @param groupPosition the group position
     * @return the children count
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Same precondition as getChild: the header name must map to a list.
        BillListHeader header = this._listDataHeader.get(groupPosition);
        return this._listDataChild.get(header.getName()).size();
    }

    /**
     * Gets the group.
     *
     * @param groupPosition the group position
     * @return the group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    /**
     * Gets the group count.
     *
     * @return the group count
     */
    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    /**
     * Gets the group id.
     *
     * @param groupPosition the group position
     * @return the group id
     */
    @Override
    public long getGroupId(int groupPosition) {
        BillListHeader header = (BillListHeader) getGroup(groupPosition);
        // The group id is the header's stored position, not groupPosition, so with stable ids each
        // header needs its own distinct position value.
        return header.getPosition();
    }

    /**
     * Gets the group view.
     *
     * @param groupPosition the group position
     * @param isExpanded    the is expanded
     * @param convertView   the convert view
     * @param parent        the parent
     * @return the group view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        BillListHeader header = (BillListHeader) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_bill_header, parent, false);
        }

        // If the cell has no container view, it is returned without any header data.
        RelativeLayout relativeLayoutContainer = convertView.findViewById(R.id.relativeLayoutContainer);
        if (relativeLayoutContainer != null) {
            relativeLayoutContainer.setBackgroundColor(ContextCompat.getColor(_context, header.getBackgroundColor()));
            TextView lblListHeader = convertView.findViewById(R.id.textViewSectionTitle);
            // The title shows the bill count, e.g. "Overdue (3)".
            lblListHeader.setText(header.getName() + " (" + Integer.toString(getChildrenCount(groupPosition)) + ")");
            // Density converts dp to pixels, with +0.5 for rounding: at density 2.0, 5dp gives
            // 10.5, cast to 10 pixels.
            float scale = _context.getResources().getDisplayMetrics().density;

            TextView textViewPayableTotal = convertView.findViewById(R.id.textViewPayableTotal);
            TextView textViewReceivableTotal = convertView.findViewById(R.id.textViewReceivableTotal);

            // The mode is stored as a string with default "1"; a non-numeric value makes parseInt
            // throw.
            int sectionTotal = Integer.parseInt(EasyBillsHelper.GetSharedPreferencesString("sectionHeaderTotals", "1", _context));

            switch (sectionTotal) {
                // Mode 0 shows the payable and receivable totals side by side, with the payable
                // icon.
                case 0:
                    textViewPayableTotal.setPadding(0, 0, (int) (5 * scale + 0.5f), 0);
                    textViewPayableTotal.setTextSize(14);
                    textViewPayableTotal.setText(EasyBillsHelper.DisplayDoubleWithCurrency(getChildrenTotal(groupPosition, EasyConstants.ENTITY_TYPE.PAYABLE), _context));
                    textViewPayableTotal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_type_payable, 0, 0, 0);
                    textViewPayableTotal.setVisibility(View.VISIBLE);
                    textViewReceivableTotal.setVisibility(View.VISIBLE);

                    textViewReceivableTotal.setText(EasyBillsHelper.DisplayDoubleWithCurrency(getChildrenTotal(groupPosition, EasyConstants.ENTITY_TYPE.RECEIVABLE), _context));
                    break;
                // Mode 1 shows one net figure, receivables minus payables: 300 receivable and 120
                // payable show 180.
                case 1:
                    int pixels = (int) (10 * scale + 0.5f);
                    textViewPayableTotal.setPadding(0, pixels, (int) (5 * scale + 0.5f), pixels);
                    textViewPayableTotal.setTextSize(16);
                    textViewPayableTotal.setText(EasyBillsHelper.DisplayDoubleWithCurrency(getChildrenTotal(groupPosition, EasyConstants.ENTITY_TYPE.RECEIVABLE) - getChildrenTotal(groupPosition, EasyConstants.ENTITY_TYPE.PAYABLE), _context));
                    // This clears the icon that mode 0 may have left on a recycled header view.
                    textViewPayableTotal.setCompoundDrawables(null, null, null, null);
                    textViewPayableTotal.setVisibility(View.VISIBLE);

                    textViewReceivableTotal.setVisibility(View.GONE);
                    break;
                // Any other mode value hides both totals.
                default:
                    textViewPayableTotal.setVisibility(View.GONE);
                    textViewReceivableTotal.setVisibility(View.GONE);
                    break;
            }

            // The parent must be an ExpandableListView. Because the group is expanded on each
            // draw, a collapse by the user is undone the next time the header is drawn.
            ExpandableListView eLV = (ExpandableListView) parent;
            eLV.expandGroup(groupPosition);
        }
        return convertView;
    }

    /**
     * Sums bills of one type in a group; paid bills count what was paid, and all others count what
     * is still owed. Example: an unpaid 50, a partially paid 100 with 40 paid, and a paid bill
     * with 95 paid total 50 + 60 + 95 = 205.
     */
    private double getChildrenTotal(int groupPosition, EasyConstants.ENTITY_TYPE type) {
        BillListHeader header = this._listDataHeader.get(groupPosition);
        double total = 0;
        for (Bill bill : this._listDataChild.get(header.getName())) {
            if (bill.getType() == type.ordinal()) {
                if (bill.getStatus() == EasyConstants.BILL_STATUS.PAID.ordinal())
                    total += bill.getPaidAmount();
                else
                    total += bill.getAmount() - bill.getPaidAmount();
            }
        }

        return total;

    }

    /**
     * Checks for stable ids.
     *
     * @return true, if successful
     */
    @Override
    public boolean hasStableIds() {
        // This lets the list view match rows across data changes by the ids from getGroupId and
        // getChildId.
        return true;
    }

    /**
     * Checks if is child selectable.
     *
     * @param groupPosition the group position
     * @param childPosition the child position
     * @return true, if is child selectable
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the views found in a bill cell so a recycled cell skips the findViewById lookups;
     * stored in the cell's tag.
     */
    static class ChildViewHolderItem {
        //Keep references to the views of the bill cell
        TextView TextViewBillName;
        ImageView ImageViewCategory;
        TextView TextViewNote;
        TextView TextViewAmount;
        TextView TextViewDueDate;
        ImageView ImageViewType;
        LinearLayout LinearLayoutRepeat;
        TextView textViewFrequency;
        ImageView ImageViewStatus;
        RelativeLayout RelativeLayoutPaid;
        TextView TextViewPaidDate;
        TextView TextViewPaidAmount;
        RelativeLayout RelativeLayoutPaymentDue;
        TextView TextViewPaymentDueValue;
    }
}
