/*
 * Searches bills as the user types and shows the matches in an expandable list grouped by status
 * and due date. Each text change runs RefreshBillList, which fetches matches from BillRepository,
 * sorts them into sections in BuildBillList and hands the sections to DisplayBillList.
 * DisplayBillList builds the adapter once and reuses it afterwards. Tapping a bill opens an action
 * dialog; edits, deletes, payments and unpaying go through BillManager, and the list is refreshed
 * with the current search text after payment, deletion, unpaying and on every resume. Activity and
 * permission results are forwarded to the open PaymentDialog.
 */
package com.aa3.easybillsreminder;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.aa3.easybillsreminder.adapter.BillListAdapter;
import com.aa3.easybillsreminder.adapter.BillListHeader;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dialog.BillActionListDialog;
import com.aa3.easybillsreminder.dialog.PaymentDialog;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.servicelayer.BillManager;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the dialog and BillManager listener interfaces so those objects can call back into
 * this screen.
 */
public class SearchActivity extends BaseActivity implements BillActionListDialog.IBillActionListListener, PaymentDialog.IPaymentListener, BillManager.IBillManagerListener {

    private BillManager _billManager;
    private LinearLayout _adsLayout;
    private AdView _adView;
    private TextView _textViewEmptyList;
    private EditText _editTextSearch;
    /**
     * Created on the first refresh and kept; later refreshes swap its data instead of building a
     * new adapter.
     */
    private BillListAdapter _listAdapter;
    BillRepository _billRepository = new BillRepository(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        //Set toolbar and its title
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.search);
        setSupportActionBar(toolbar);

        //Set toolbar's back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Instantiate BillManager instance for managing the bills
        _billManager = new BillManager(this);

        //Get textview reference for displaying empty list message
        _textViewEmptyList = findViewById(R.id.textViewEmptyList);

        _editTextSearch = findViewById(R.id.editTextSearch);
        // Colours follow the current theme: the box takes the theme background, and the hint uses
        // a different colour on the dark theme.
        _editTextSearch.setBackgroundColor(ThemeHelper.GetThemeBackgroundColor(this));
        _editTextSearch.setHintTextColor(getResources().getColor(ThemeHelper.IsDarkTheme(this) ? R.color.iconColor : R.color.hint_color));
        _editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including clearing the box, re-runs the search with the full
                // current text.
                RefreshBillList(s.toString());
            }
        });

        //Instantiate the Ads object and set it to LinearLayout object
        _adView = new AdView(this);
        _adsLayout = findViewById(R.id.linearLayoutAds);
        EasyBillsHelper.DisplayAds(this, _adView, _adsLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // get the PaymentDialog
        PaymentDialog dialog = (PaymentDialog) getSupportFragmentManager().findFragmentByTag("PaymentDialog");
        // The tag matches the one used when the payment dialog is shown in onActionClicked; if no
        // such dialog is open, the result is dropped.
        if (dialog != null) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == EasyConstants.PERMISSIONS_ATTACHMENT_REQUEST) { //Request code of 1 = permission request
            // get the PaymentDialog
            PaymentDialog dialog = (PaymentDialog) getSupportFragmentManager().findFragmentByTag("PaymentDialog");
            if (dialog != null) {
                dialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    //This method handles the toolbar button's action
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void RefreshBillList(String searchTerm) {

        List<Bill> allBills;

        // An empty search term shows no bills and no empty-list message, so the list stays blank
        // until the user types.
        if (searchTerm.isEmpty()) {
            allBills = new ArrayList<>();
            _textViewEmptyList.setText("");
        } else {

            allBills = _billRepository.Search(searchTerm);

            //Display or reset the list empty message
            _textViewEmptyList.setText(R.string.empty_search_list); //Set the application message based on search criteria
        }

        List<BillListHeader> listGroups = new ArrayList<>();//List to store group section
        HashMap<String, List<Bill>> listGroupItems = new HashMap<>();//List of HashMap to store child item of the section

        //Build the list for display
        BuildBillList(allBills, listGroups, listGroupItems);

        //Display the bills to the user
        DisplayBillList(listGroups, listGroupItems);
    }

    /**
     * Sorts the bills into sections and fills listHeader and listHeaderItems, both passed in by
     * the caller. Each non-empty section gets a header plus a map entry keyed by its title, added
     * in this order: overdue, due today, upcoming, unpaid, partially paid, paid.
     */
    private void BuildBillList(List<Bill> allBills, List<BillListHeader> listHeader, HashMap<String, List<Bill>> listHeaderItems) {

        Calendar todayDate = Calendar.getInstance();
        List<Bill> overdue = new ArrayList<>();
        List<Bill> dueToday = new ArrayList<>();
        List<Bill> upcoming = new ArrayList<>();
        List<Bill> unpaid = new ArrayList<>();
        List<Bill> partiallyPaid = new ArrayList<>();
        List<Bill> paid = new ArrayList<>();

        // Section titles are picked from this array by BILL_SECTION ordinal, so it needs an entry
        // at each ordinal used below.
        String[] sections = getResources().getStringArray(R.array.bill_section);

        //Nullify the time portion
        todayDate.clear(Calendar.HOUR);
        // Both hour fields and AM_PM are cleared so that, whichever of them the Calendar resolves
        // the time from, todayDate ends up at the start of today.
        todayDate.clear(Calendar.AM_PM);
        todayDate.clear(Calendar.HOUR_OF_DAY);
        todayDate.clear(Calendar.MINUTE);
        todayDate.clear(Calendar.SECOND);
        todayDate.clear(Calendar.MILLISECOND);

        //Separate the bills
        for (int i = 0; i < allBills.size(); i++) {

            Bill bill = allBills.get(i);
            // Status is checked before the date, so a paid or partially paid bill stays in its
            // section even after its due date passes. After that, an unpaid bill due yesterday
            // goes to overdue and one due tomorrow goes to upcoming. A bill that fits none of
            // these branches goes into no section.
            if (bill.getStatus() == EasyConstants.BILL_STATUS.PAID.ordinal()) {
                paid.add(bill);
            } else if (bill.getStatus() == EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal()) {
                partiallyPaid.add(bill);
            } else if (bill.getDueDate().before(todayDate)){
                overdue.add(bill);
            } else if (bill.getDueDate().equals(todayDate)) {
                dueToday.add(bill);
            } else if (bill.getStatus() == EasyConstants.BILL_STATUS.UNPAID.ordinal()) {
                upcoming.add(bill);
            }
        }

        if (overdue.size() > 0) {
            final int OVERDUE_SECTION = EasyConstants.BILL_SECTION.OVERDUE.ordinal();
            listHeader.add(new BillListHeader(sections[OVERDUE_SECTION], OVERDUE_SECTION, EasyBillsHelper.GetColor(OVERDUE_SECTION)));
            // A copy of each list is stored, so the map does not share the local list.
            listHeaderItems.put(sections[OVERDUE_SECTION], new ArrayList<>(overdue));
        }
        if (dueToday.size() > 0) {
            final int DUETODAY_SECTION = EasyConstants.BILL_SECTION.DUETODAY.ordinal();
            listHeader.add(new BillListHeader(sections[DUETODAY_SECTION], DUETODAY_SECTION, EasyBillsHelper.GetColor(DUETODAY_SECTION)));
            listHeaderItems.put(sections[DUETODAY_SECTION], new ArrayList<>(dueToday));
        }
        if (upcoming.size() > 0) {
            final int UPCOMING_SECTION = EasyConstants.BILL_SECTION.UPCOMING.ordinal();
            listHeader.add(new BillListHeader(sections[UPCOMING_SECTION], UPCOMING_SECTION, EasyBillsHelper.GetColor(UPCOMING_SECTION)));
            listHeaderItems.put(sections[UPCOMING_SECTION], new ArrayList<>(upcoming));
        }
        if (unpaid.size() > 0) {
            final int UNPAID_SECTION = EasyConstants.BILL_SECTION.UNPAID.ordinal();
            listHeader.add(new BillListHeader(sections[UNPAID_SECTION], UNPAID_SECTION, EasyBillsHelper.GetColor(UNPAID_SECTION)));
            listHeaderItems.put(sections[UNPAID_SECTION], new ArrayList<>(unpaid));
        }
        if (partiallyPaid.size() > 0) {
            final int PARTIALLY_PAID_SECTION = EasyConstants.BILL_SECTION.PARTIALLY_PAID.ordinal();
            // Partially paid and paid sections take their titles from their own string resources
            // rather than the section array; the same string serves as both header title and map
            // key.
            listHeader.add(new BillListHeader(getResources().getString(R.string.partially_paid_today_section), PARTIALLY_PAID_SECTION, EasyBillsHelper.GetColor(PARTIALLY_PAID_SECTION)));
            listHeaderItems.put(getResources().getString(R.string.partially_paid_today_section), new ArrayList<>(partiallyPaid));
        }
        if (paid.size() > 0) {
            final int PAID_SECTION = EasyConstants.BILL_SECTION.PAID.ordinal();
            listHeader.add(new BillListHeader(getResources().getString(R.string.paid_today_section), PAID_SECTION, EasyBillsHelper.GetColor(PAID_SECTION)));
            listHeaderItems.put(getResources().getString(R.string.paid_today_section), new ArrayList<>(paid));
        }

    }

    private void DisplayBillList(List<BillListHeader> listHeader, HashMap<String, List<Bill>> listHeaderItems) {

        // Null inputs are replaced with empty collections so the adapter is never given null data.
        if (listHeader == null) {
            listHeader = new ArrayList<>();
        }

        if (listHeaderItems == null) {
            listHeaderItems = new HashMap<>();
        }

        if (_listAdapter == null) {
            _listAdapter = new BillListAdapter(this, listHeader, listHeaderItems);
            final ExpandableListView listView = findViewById(R.id.expandableListViewBills);
            // The empty view shows _textViewEmptyList whenever the adapter has no groups, so the
            // message set in RefreshBillList appears only then.
            listView.setEmptyView(_textViewEmptyList);
            listView.setAdapter(_listAdapter);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Opens the action list dialog for the tapped bill with the actions
                    // GetBillActions offers for it; returning true marks the click as handled.
                    final Bill bill = (Bill) _listAdapter.getChild(groupPosition, childPosition);
                    DialogFragment dialog = new BillActionListDialog().newInstance(bill, EasyBillsHelper.GetBillActions(getApplicationContext(), bill));
                    dialog.show(getSupportFragmentManager(), "ActionListDialog");
                    return true;
                }
            });

            // Groups are expanded when the adapter is first built and on every refresh below, as
            // the first build (onResume, empty search box) has no groups yet.
            for (int pos=0; pos<_listAdapter.getGroupCount(); pos++) {
                listView.expandGroup(pos);
            }
        } else {
            // Later refreshes reuse the adapter: its header and child data are replaced, and
            // notifyDataSetChanged redraws the list.
            _listAdapter.setListDataHeader(listHeader);
            _listAdapter.setDataChild(listHeaderItems);
            _listAdapter.notifyDataSetChanged();
            ExpandableListView listView = findViewById(R.id.expandableListViewBills);
            // Groups are expanded again after each refresh so newly added groups open too.
            for (int pos=0; pos<_listAdapter.getGroupCount(); pos++) {
                listView.expandGroup(pos);
            }
        }
    }

    @Override
    public void onActionClicked(int action, Bill bill) {

        // Any other action code matches no case and does nothing. The payment dialog is tagged
        // "PaymentDialog" so that onActivityResult and onRequestPermissionsResult can find it.
        switch (action) {
            case 0: // edit bill
                _billManager.EditBill(bill);
                break;
            case 1: // delete bill
                _billManager.DeleteBill(bill);
                break;
            case 2: // make payment
                DialogFragment dialogPrompt = new PaymentDialog().newInstance(this, bill);
                dialogPrompt.show(getSupportFragmentManager(), "PaymentDialog");
                break;
            case 3: // unpay bill
                _billManager.UnpayBill(bill);
                break;
        }
    }

    @Override
    public void onPaymentSelected(Bill selectedBill, Payment selectedPayment, boolean isReceiptSelected) {
        // The list is refreshed right after BillManager handles the payment, keeping the current
        // search term.
        _billManager.PaymentSelected(selectedBill, selectedPayment, isReceiptSelected);
            RefreshBillList(_editTextSearch.getText().toString());
    }

    @Override
    public void onBillDeleted() {
        // BillManager callback after a delete; the list is rebuilt with the current search text.
        RefreshBillList(_editTextSearch.getText().toString());
    }

    @Override
    public void onBillUnpaid() {
        RefreshBillList(_editTextSearch.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up changes made while this screen was in the
        // background. On the first resume the box is empty, so the adapter is created with no
        // groups.
        RefreshBillList(_editTextSearch.getText().toString());
    }
}
