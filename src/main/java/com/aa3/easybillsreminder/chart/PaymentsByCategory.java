/*
 * Shows a pie chart of payment totals per category for one entity type over a date range, with an
 * expandable list below it of the payments in one category. The range is kept in _startDate and
 * _endDate. Every way of changing it, whether a preset from the dialog or a custom range through
 * onDateSet, ends in RefreshChart. RefreshChart reloads _chartCategories, rebuilds the chart and
 * lists the first category's payments. Tapping a slice passes that slice's index into
 * _chartCategories to displayTransactionList. The export menu item is enabled only while
 * _chartCategories is non-empty.
 */
package com.aa3.easybillsreminder.chart;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.BaseActivity;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.PaymentListHeader;
import com.aa3.easybillsreminder.adapter.paymentListAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dialog.DataExportDialog;
import com.aa3.easybillsreminder.model.ChartCategory;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself both as the chart's selection listener and as the range picker's result
 * callback.
 */
public class PaymentsByCategory extends BaseActivity implements OnChartValueSelectedListener, com.borax12.materialdaterangepicker.date.DatePickerDialog.OnDateSetListener {

    private PieChart _chart;
    private paymentListAdapter _paymentListAdapter;
    private ExpandableListView _expandableListViewPayment;
    /**
     * Together with _startDate, this is the range used by every repository query here; both must
     * be set before RefreshChart runs.
     */
    private Calendar _endDate;

    private PaymentRepository _paymentRepository;
    private Calendar _startDate;
    private TextView _textViewDateSelector;
    /**
     * This default is replaced in onCreate by the value from the intent extra.
     */
    private EasyConstants.ENTITY_TYPE _entityType = EasyConstants.ENTITY_TYPE.PAYABLE;
    private TextView _textViewNoData;
    /**
     * Entry i of the pie chart is built from element i of this list, and slice selection relies on
     * that match. The list starts empty so that onPrepareOptionsMenu can read its size before the
     * first refresh.
     */
    List<ChartCategory> _chartCategories = new ArrayList<>();

    /**
     * Gives lambdas and dialogs a reference to the activity.
     */
    final Context _context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _paymentRepository = new PaymentRepository(this);

        // The intent extra is read as an ordinal, so a value outside the enum's range would throw.
        _entityType = EasyConstants.ENTITY_TYPE.values()[getIntent().getIntExtra("entityType", EasyConstants.ENTITY_TYPE.PAYABLE.ordinal())];

        setContentView(R.layout.activity_pie_chart);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title depends on _entityType, so the extra has to be read before this line.
        toolbar.setTitle(_entityType == EasyConstants.ENTITY_TYPE.PAYABLE ? R.string.action_payable_payments_by_category : R.string.action_receivable_payments_by_category);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _chart = findViewById(R.id.pieChart);
        _textViewNoData =  findViewById(R.id.textViewNoData);
        _textViewDateSelector = findViewById(R.id.textViewDateSelector);
        _expandableListViewPayment = findViewById(R.id.expandableListViewPayment);

        // initializeDateSelector sets the dates that RefreshChart reads, so it must run before the
        // first refresh.
        initializeChart();
        initializeDateSelector();
        RefreshChart();


        // Show ads
        AdView adView = new AdView(this);
        // The ad view is created here and placed into the ads layout by the helper.
        EasyBillsHelper.DisplayAds(this, adView,  (LinearLayout)findViewById(R.id.linearLayoutAds));

    }

    private void initializeChart() {

        _chart.setNoDataText(getString(R.string.no_data));

        // The hole and the transparent ring take the theme's background color, so the ring matches
        // the screen in either theme.
        _chart.setHoleRadius(45f);
        _chart.setTransparentCircleRadius(50f);
        _chart.setTransparentCircleColor(ThemeHelper.GetThemeBackgroundColor(this._context));
        _chart.setHoleColor(ThemeHelper.GetThemeBackgroundColor(this._context));
        _chart.setCenterTextColor(ThemeHelper.GetThemeTextColor(this._context));

        // Categories are named on the slices, so the legend and description are turned off.
        _chart.getLegend().setEnabled(false);
        _chart.getDescription().setEnabled(false);

        _chart.setEntryLabelColor(Color.WHITE);
        _chart.setExtraTopOffset(5f);

    }


    private void initializeDateSelector() {

        // date from - To
        _textViewDateSelector = (TextView) findViewById(R.id.textViewDateSelector);
        _textViewDateSelector.setClickable(true);
        // Tapping the date label opens a list of preset ranges. The index `which` follows the
        // order of the date_range_filter array, so the cases below depend on that order.
        _textViewDateSelector.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    _context, ThemeHelper.GetDialogTheme(_context));
            builder.setItems(R.array.date_range_filter, (dialog, which) -> {

                switch (which) {
                    case 0: // 7 Days

                        // Each preset keeps the current time of day. For example, at 15:00 the
                        // range runs from 15:00 seven days ago to now.
                        _startDate = Calendar.getInstance();
                        _startDate.add(Calendar.DATE, -7);
                        _endDate = Calendar.getInstance();
                        RefreshChart();
                        break;

                    case 1: // 14 Days

                        _startDate = Calendar.getInstance();
                        _startDate.add(Calendar.DATE, -14);

                        _endDate = Calendar.getInstance();
                        RefreshChart();
                        break;

                    case 2:  // This month

                        _startDate = Calendar.getInstance();
                        // Only the day of the month moves to 1, so the range starts on the first
                        // of this month at the current time.
                        _startDate.set(Calendar.DATE, 1);

                        _endDate = Calendar.getInstance();
                        RefreshChart();
                        break;

                    case 3: // 30 days

                        _startDate = Calendar.getInstance();
                        _startDate.add(Calendar.DATE, -30);
                        _endDate = Calendar.getInstance();
                        RefreshChart();
                        break;

                    case 4: // Last month

                        // Worked example for a 15 March: the start goes to 1 March and then back
                        // one month to 1 February. The end goes to 1 March and then back one day
                        // to 28 or 29 February.
                        _startDate = Calendar.getInstance();
                        _startDate.set(Calendar.DATE, 1);
                        _startDate.add(Calendar.MONTH, -1);

                        _endDate = Calendar.getInstance();
                        _endDate.set(Calendar.DATE, 1);
                        _endDate.add(Calendar.DATE, -1);

                        RefreshChart();
                        break;

                    case 5: // Custom

                        // Create new fragment
                        Calendar now = Calendar.getInstance();
                        // The picker opens with its start set to today and its end set to the
                        // current _endDate. The chosen range comes back through onDateSet, which
                        // does the refresh.
                        com.borax12.materialdaterangepicker.date.DatePickerDialog datePickerDialog = com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(this,
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH),
                                _endDate.get(Calendar.YEAR),
                                _endDate.get(Calendar.MONTH),
                                _endDate.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.setThemeDark(ThemeHelper.IsDarkTheme(_context));
                        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                        break;

                }

            });

            builder.create().show();

        });

        // The range in force at startup runs from the first of the current month to now.
        _startDate = Calendar.getInstance();
        _startDate.set(Calendar.DATE, 1);

        _endDate = Calendar.getInstance();
    }


    /**
     * Builds a single group for the category at index chartItem, and that index must be valid for
     * _chartCategories. The group's children are the category's payments in the current range,
     * keyed by the category name. The adapter is created on the first call and its groups are
     * expanded. Later calls swap its data and notify it, without expanding again.
     */
    private void displayTransactionList(int chartItem) {

        List<PaymentListHeader> listDataHeader = new ArrayList<>();
        HashMap listDataChild = new HashMap<>();


        // Header
        ChartCategory chartCategory = _chartCategories.get(chartItem);
        // The category's color value is an index into CATEGORY_COLORS, which is resolved to an
        // actual color here.
        listDataHeader.add(new PaymentListHeader(
                chartCategory.getName(), chartCategory.getID(), ContextCompat.getColor(_context,
                EasyConstants.CATEGORY_COLORS[chartCategory.getColor()])
                , chartCategory.getIcon(), chartCategory.getAmount(), chartCategory.getPercentage()));

        // Sub Items

        listDataChild.put(chartCategory.getName(), new ArrayList<>(_paymentRepository.GetPaymentsByCategory(this._startDate.getTime(),
                this._endDate.getTime(), chartCategory.getID(), _entityType)));

        if (this._paymentListAdapter == null) {

            this._paymentListAdapter = new paymentListAdapter(this,
                    listDataHeader, listDataChild);

            _expandableListViewPayment.setAdapter(this._paymentListAdapter);

            for (int i = 0; i < this._paymentListAdapter.getGroupCount(); i++)
                this._expandableListViewPayment.expandGroup(i);

        } else {

            this._paymentListAdapter.setListDataHeader(listDataHeader);
            this._paymentListAdapter.setDataChild(listDataChild);
            this._paymentListAdapter.notifyDataSetChanged();

        }

    }


    private void RefreshChart() {

        // The list's order fixes the slice order, the color order and the index stored in each
        // entry.
        this._chartCategories = _paymentRepository.GetTotalPaymentsByCategory(this._startDate.getTime(),
                this._endDate.getTime(), _entityType);

        _textViewDateSelector.setText(String.format(getString(R.string.date_from_to),
                EasyBillsHelper.GetDisplayDate(_startDate.getTime(), this),
                EasyBillsHelper.GetDisplayDate(_endDate.getTime(), this))
        );

        // No data, or Category list empty
        if (_chartCategories.size() > 0) {

            ArrayList<PieEntry> entries = new ArrayList<>();

            _chart.setVisibility(View.VISIBLE);
            _chart.removeAllViews();
            _textViewNoData.setVisibility(View.GONE);
            _expandableListViewPayment.setVisibility(View.VISIBLE);

            int index = 0;
            // Percentages come from the sum. If every amount is zero, the sum is 0 and each
            // percentage comes out as NaN.
            float sum = 0;
            for (ChartCategory chartCategory : this._chartCategories)
                sum += chartCategory.getAmount();

            // Holds color resource ids from CATEGORY_COLORS in the same order as the entries;
            // setColors with a context resolves them.
            int[] colors = new int[this._chartCategories.size()];

            for (ChartCategory chartCategory : this._chartCategories) {

                colors[index]  = EasyConstants.CATEGORY_COLORS[chartCategory.getColor()];
                String name = "";
                // Example: amounts 30 and 70 give a sum of 100, so the slices are worth 30 and 70.
                float value = (float) (chartCategory.getAmount() * 100 / sum);

                // The percentage is stored back on the category so that the list header can show
                // it.
                _chartCategories.get(index).setPercentage(_chartCategories.get(index).getAmount() * 100 / sum);

                // Show categories with 5% or more
                if (value >= 5f)
                    name = chartCategory.getName();

                // Each entry carries its index into _chartCategories as its data.
                entries.add(new PieEntry(value, name, index));
                index++;
            }

            // The second format argument is the number of categories, since index equals the list
            // size after the loop.
            this._chart.setCenterText(String.format(getString(R.string.total_x),
                    EasyBillsHelper.DisplayDoubleWithCurrency(sum, _context), index));

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setColors(colors, this);
            dataSet.setSliceSpace(2f);
            dataSet.setSelectionShift(5f);

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);
            // The values are already percentages, so this formatter adds the percent sign itself.
            data.setValueFormatter(new ConditionValueFormatter());

            this._chart.setData(data);
            // Sets the new data and redraws, so the chart does not keep slices from the previous
            // range.
            this._chart.invalidate();
            this._chart.notifyDataSetChanged();

            // Index 0 is valid here because this branch runs only when there is at least one
            // category.
            displayTransactionList(0);
        } else {

            // With no categories, only the no-data text stays visible.
            _chart.setVisibility(View.GONE);
            _textViewNoData.setVisibility(View.VISIBLE);
            _expandableListViewPayment.setVisibility(View.GONE);

        }

        _chart.setOnChartValueSelectedListener(this);

         // Export option
        invalidateOptionsMenu();
    }


    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // For a pie chart, the highlight's x is the slice's entry index, which matches the
        // position in _chartCategories.
        if (e != null)
            displayTransactionList((int) h.getX());
    }

    /**
     * When the selection is cleared, the list keeps showing the last chosen category.
     */
    @Override
    public void onNothingSelected() {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.action_export_chart);
        if (menuItem != null) {
            // The icon switches along with the enabled state, so a disabled export also looks
            // disabled.
            menuItem.setEnabled(_chartCategories.size() > 0);
            menuItem.setIcon(_chartCategories.size() > 0 ? R.drawable.ic_action_export : R.drawable.ic_action_export_disabled);
        }

        return super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chart, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The up button closes the activity.
                finish();
                return true;

            case R.id.action_export_chart:

                // Opens the export dialog for PNG output.
                DataExportDialog exportDialog =  new DataExportDialog().
                        newInstance(EasyConstants.EXPORT_TYPE.PNG);
                // The bitmap is a snapshot of the chart as it is drawn now, taken before the
                // dialog opens.
                exportDialog.setChartBitmap(_chart.getChartBitmap());
                exportDialog.show(getSupportFragmentManager(), "DataExportDialog");
                // After the break, control goes on to the superclass handler, whose result is
                // returned.
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDateSet(com.borax12.materialdaterangepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {

        // Month values are zero-based, matching the Calendar.MONTH values given to the picker.
        // Both dates fall at midnight, so unlike the presets the end is the start of its day:
        // choosing 1 to 31 March ends at 00:00 on 31 March.
        _startDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        _endDate = new GregorianCalendar(yearEnd, monthOfYearEnd, dayOfMonthEnd);
        // The new range takes effect only through this refresh.
        RefreshChart();
    }
}
