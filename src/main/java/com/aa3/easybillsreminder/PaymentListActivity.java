package com.aa3.easybillsreminder;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.adapter.PaymentListHeader;
import com.aa3.easybillsreminder.adapter.paymentListAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dialog.SortDialog;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Payments of one bill type between two dates, opened from a bar of the monthly chart. Extras:
 * "StartDate" and "EndDate" (yyyy-MM-dd), "EntityType" (ENTITY_TYPE), "Total" (double) and
 * "Color" (a colour resource id). The rows follow the "PaymentSort" preference.
 */
public class PaymentListActivity extends BaseActivity implements SortDialog.ISortListener {

    private PaymentRepository _paymentRepository;
    private ExpandableListView _expandableListViewPayment;
    private paymentListAdapter _paymentListAdapter;
    private Calendar _startDate;
    private Calendar _endDate;
    private EasyConstants.ENTITY_TYPE _entityType;
    private double _total;
    private int _color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);

        _paymentRepository = new PaymentRepository(this);

        _startDate = EasyBillsHelper.GetDate(getIntent().getStringExtra("StartDate"));
        _endDate = EasyBillsHelper.GetDate(getIntent().getStringExtra("EndDate"));
        _entityType = (EasyConstants.ENTITY_TYPE) getIntent().getSerializableExtra("EntityType");
        _total = getIntent().getDoubleExtra("Total", 0);
        _color = getIntent().getIntExtra("Color", R.color.red_200);

        //Set toolbar: the bill type, and the period below it
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(GetEntityTypeName());
        toolbar.setSubtitle(String.format(getString(R.string.date_from_to),
                EasyBillsHelper.GetDisplayDate(_startDate.getTime(), this),
                EasyBillsHelper.GetDisplayDate(_endDate.getTime(), this)));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _expandableListViewPayment = findViewById(R.id.expandableListViewPayment);
        RefreshPaymentList();
    }

    private String GetEntityTypeName() {
        return getString(_entityType == EasyConstants.ENTITY_TYPE.PAYABLE ? R.string.payable : R.string.receivable);
    }

    /**
     * One group, the bill type with the total passed in, holding its payments in the chosen sort.
     */
    private void RefreshPaymentList() {
        List<PaymentListHeader> listDataHeader = new ArrayList<>();
        HashMap listDataChild = new HashMap<>();

        String name = GetEntityTypeName();
        listDataHeader.add(new PaymentListHeader(name, 0, ContextCompat.getColor(this, _color), _total));
        listDataChild.put(name, new ArrayList<>(_paymentRepository.GetPaymentsIncomeVsExpense(this,
                _startDate.getTime(), _endDate.getTime(), _entityType,
                EasyBillsHelper.GetSharedPreferencesInt("PaymentSort", 0, this))));

        if (_paymentListAdapter == null) {
            _paymentListAdapter = new paymentListAdapter(this, listDataHeader, listDataChild);
            _expandableListViewPayment.setAdapter(_paymentListAdapter);
            for (int i = 0; i < _paymentListAdapter.getGroupCount(); i++)
                _expandableListViewPayment.expandGroup(i);
        } else {
            _paymentListAdapter.setListDataHeader(listDataHeader);
            _paymentListAdapter.setDataChild(listDataChild);
            _paymentListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.payment_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_sort:
                new SortDialog().newInstance(EasyConstants.SORT_SOURCE.PAYMENT).show(getSupportFragmentManager(), "SortDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSortSelected() {
        RefreshPaymentList();
    }
}
