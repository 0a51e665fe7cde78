/*
 * Shows a pie chart that splits payment totals for a date range into income and expense slices,
 * with an expandable list of the payments behind one slice. onCreate binds the views, styles the
 * chart and sets a default range before the first RefreshChart, because RefreshChart reads
 * _startDate and _endDate. The range dialog and onDateSet replace those two dates and call
 * RefreshChart again. RefreshChart reloads _chartCategories, rebuilds the slices, lists the first
 * category and refreshes the menu. A tapped slice's index is fed back into _chartCategories to
 * choose which payments the list shows.
 */
package com.aa3.easybillsreminder.chart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.aa3.easybillsreminder.model.Category;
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

public class PaymentsIncomeVsExpense extends BaseActivity implements OnChartValueSelectedListener, DatePickerDialog.OnDateSetListener {
	private PieChart _chart;
	private TextView _textViewNoData;
	private TextView _textViewDateSelector;
	private Calendar _startDate;
	private Calendar _endDate;
    /**
     * Holds the activity itself so anonymous listeners below can reach it, where this would mean
     * the listener.
     */
    private final Context _context = this;
	/**
	 * Replaced on each RefreshChart; its order is the slice order, so a slice index is also an
	 * index into this list.
	 */
	List<ChartCategory> _chartCategories = new ArrayList<>();
	private PaymentRepository _paymentRepository;
    private ExpandableListView _expandableListViewPayment;
    private paymentListAdapter _paymentListAdapter;
    /**
     * Indexed by a category type's ordinal, so only ordinals 0 (red) and 1 (green) have a colour;
     * these are resource ids, not colour values.
     */
    private final static int[] COLORS = new int[]{R.color.red_200, R.color.green_200};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pie_chart);

		// instantiate payment repository
		_paymentRepository = new PaymentRepository(this);

		// Initialize toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.action_payable_vs_receivable_payments);
        setSupportActionBar(toolbar);

        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// These fields must be bound before initializeChart, initializeDateSelector and
		// RefreshChart run, since all three use them.
		_chart = findViewById(R.id.pieChart);
		_textViewNoData = findViewById(R.id.textViewNoData);
		_textViewDateSelector = findViewById(R.id.textViewDateSelector);
        _expandableListViewPayment = findViewById(R.id.expandableListViewPayment);

		// initialize chart appearance
		initializeChart();

		// initialize date selector
		initializeDateSelector();

		// refresh chart
		RefreshChart();

		// display ads
		AdView mAdView = new AdView(this);
		LinearLayout bannerAd = findViewById(R.id.linearLayoutAds);
		EasyBillsHelper.DisplayAds(this, mAdView, bannerAd);
	}

	private void initializeChart(){
		_chart.setNoDataText(getString(R.string.no_data));
		_chart.setHoleRadius(45f);
		_chart.setTransparentCircleRadius(50f);
		// Hole and ring take the theme background so the centre blends into the screen in light
		// and dark themes.
		_chart.setTransparentCircleColor(ThemeHelper.GetThemeBackgroundColor(_context));
		_chart.setHoleColor(ThemeHelper.GetThemeBackgroundColor(_context));
		_chart.setCenterTextColor(ThemeHelper.GetThemeTextColor(_context));
		_chart.getLegend().setEnabled(false);
		_chart.getDescription().setEnabled(false);
		_chart.setEntryLabelColor(Color.WHITE);
	}

	private void initializeDateSelector(){
		// set listener for dateSelection
		_textViewDateSelector = findViewById(R.id.textViewDateSelector);
		_textViewDateSelector.setClickable(true);
		_textViewDateSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context, ThemeHelper.GetDialogTheme(_context));
				alertDialog.setItems(R.array.date_range_filter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The index follows the item order of R.array.date_range_filter, so
						// reordering that array changes which range each entry picks.
						switch (which) {
							case 0:  // Last 7 days
								_startDate = Calendar.getInstance();
								// Subtracts calendar days and keeps the time of day, e.g. day 20
								// gives day 13.
								_startDate.add(Calendar.DATE, -7);
								_endDate = Calendar.getInstance();
								RefreshChart();
								break;
							case 1:  // Last 14 days
								_startDate = Calendar.getInstance();
								_startDate.add(Calendar.DATE, -14);
								_endDate = Calendar.getInstance();
								RefreshChart();

								break;
							case 2:  // This month
								_startDate = Calendar.getInstance();
								// Keeps the current time of day, so the start is day 1 at the
								// present hour rather than at midnight.
								_startDate.set(Calendar.DAY_OF_MONTH, 1);
								_endDate = Calendar.getInstance();
								RefreshChart();

								break;
							case 3:  // Last 30 days
								_startDate = Calendar.getInstance();
								_startDate.add(Calendar.DATE, -30);
								_endDate = Calendar.getInstance();
								RefreshChart();

								break;
							case 4:  //Previous month
								_startDate = Calendar.getInstance();
								// Day 1 is set before stepping back a month, so the start is
								// always day 1 of the previous month.
								_startDate.set(Calendar.DATE, 1);
								_startDate.add(Calendar.MONTH, -1);
								_endDate = Calendar.getInstance();
								// Day 1 of this month minus one day is the last day of the
								// previous month, e.g. the 30th if that month has 30 days.
								_endDate.set(Calendar.DATE, 1);
								_endDate.add(Calendar.DATE, -1);
								RefreshChart();

								break;
							case 5:  // custom date
								// show the date from and to picker
								Calendar now = Calendar.getInstance();
								// The start fields show today and the end fields show the current
								// _endDate; the chosen range comes back through onDateSet.
								DatePickerDialog dpd = DatePickerDialog.newInstance(
										PaymentsIncomeVsExpense.this,
										now.get(Calendar.YEAR),
										now.get(Calendar.MONTH),
										now.get(Calendar.DAY_OF_MONTH),
										_endDate.get(Calendar.YEAR),
										_endDate.get(Calendar.MONTH),
										_endDate.get(Calendar.DAY_OF_MONTH)
								);

								dpd.setThemeDark(ThemeHelper.IsDarkTheme(_context));
								dpd.show(getFragmentManager(), "Datepickerdialog");
								break;
						}
					}
				});

				// show the date range options
				AlertDialog alert = alertDialog.create();
				alert.show();

			}
		});

		// default date range: start of this month until today
        _startDate = Calendar.getInstance();
        _startDate.set(Calendar.DAY_OF_MONTH, 1);
		_endDate = Calendar.getInstance();
	}

	// display the payments of the selected chart category in the list
	private void displayTransactionList(int x){
		List<PaymentListHeader> listDataHeader = new ArrayList<>();
		HashMap listDataChildren = new HashMap<>();

		// x must be a valid index into _chartCategories; callers pass 0 or a slice index from the
		// chart.
		ChartCategory chartCategory = _chartCategories.get(x);
		listDataHeader.add(new PaymentListHeader(chartCategory.getName(), chartCategory.getID(),
				ContextCompat.getColor(this, COLORS[chartCategory.getType().ordinal()]), chartCategory.getAmount(), chartCategory.getPercentage()));
		// The children map is keyed by the same name as the header so the adapter can pair them;
		// the entity type is picked by the category id and the sort order comes from the saved
		// PaymentSort value, 0 when none is stored.
		listDataChildren.put(chartCategory.getName(), new ArrayList<>(_paymentRepository.GetPaymentsIncomeVsExpense(this,
				_startDate.getTime(), _endDate.getTime(), EasyConstants.ENTITY_TYPE.values()[chartCategory.getID()],
                EasyBillsHelper.GetSharedPreferencesInt("PaymentSort", 0, this))));

		// Groups are expanded only when the adapter is first created; later calls swap the data
		// into the existing adapter.
		if(_paymentListAdapter == null){
			_paymentListAdapter = new paymentListAdapter(this, listDataHeader, listDataChildren);
			_expandableListViewPayment.setAdapter(_paymentListAdapter);

			// expand all list on start up
			for(int i=0; i < _paymentListAdapter.getGroupCount(); i++)
				_expandableListViewPayment.expandGroup(i);
		}else{
			_paymentListAdapter.setListDataHeader(listDataHeader);
			_paymentListAdapter.setDataChild(listDataChildren);

			_paymentListAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Reloads totals for the current range, rebuilds the chart or shows the no-data text, and
     * updates the list and menu to match.
     */
    private void RefreshChart(){
        // Load data
        _chartCategories = _paymentRepository.GetTotalPaymentsIncomeVsExpense(this, _startDate.getTime(), _endDate.getTime());

        // update date selector label to the selected date range
        _textViewDateSelector.setText(String.format(getString(R.string.date_from_to),
                EasyBillsHelper.GetDisplayDate(_startDate.getTime(), this),
                EasyBillsHelper.GetDisplayDate(_endDate.getTime(), this)));

		if(_chartCategories.size() > 0){
			ArrayList<PieEntry> yVals1 = new ArrayList<>();

			_chart.setVisibility(View.VISIBLE);
			_chart.removeAllViews();
			_textViewNoData.setVisibility(View.GONE);
            _expandableListViewPayment.setVisibility(View.VISIBLE);

			// sum is the net amount (income added, other types subtracted) while total adds every
			// amount; income 300 and expense 100 give sum 200 and total 400.
			double sum = 0;
			float total = 0;

			for (ChartCategory chartCategory : _chartCategories) {
				sum += (chartCategory.getType() == Category.CATEGORY_TYPE.INCOME) ? chartCategory.getAmount() : -(chartCategory.getAmount());
				total += chartCategory.getAmount();
			}

			// iterate through list to segregate the data
			int xCounter = 0;
			// Slice colours follow the type, as the list header's colour does.
			int[] colors = new int[_chartCategories.size()];
			for (ChartCategory chartCategory : _chartCategories) {
				colors[xCounter] = COLORS[chartCategory.getType().ordinal()];
				// Each slice is its share of total, so 300 of 400 is 75 and 100 of 400 is 25; the
				// setPercentage value also feeds the list header.
				float percent = (float)((chartCategory.getAmount() * 100) / total);
				chartCategory.setPercentage(percent);

				// slices below 5 percent get no label
				yVals1.add(new PieEntry(percent,
						(percent >= 5) ? chartCategory.getName() : "",
						xCounter));

				xCounter++;
			}

			// setup the center text
			_chart.setCenterText(String.format(getString(R.string.remaining_x), EasyBillsHelper.DisplayDoubleWithCurrency(sum, _context)));

			PieDataSet dataSet = new PieDataSet(yVals1, "");

			// set slice colors
			dataSet.setColors(colors, this);
			dataSet.setSliceSpace(2f);
			dataSet.setSelectionShift(5f);

			// show the percentage of data on the chart instead of its actual amount
			PieData data = new PieData(dataSet);

			/* set percent format */
			data.setValueFormatter(new PercentFormatter());
			data.setValueTextSize(11f);
			data.setValueTextColor(Color.WHITE);

			_chart.setData(data);

			_chart.invalidate();
			// refresh the drawing
			_chart.notifyDataSetChanged();
			// add contents to list
			displayTransactionList(0);
		}
		else{
			// With no totals for the range, the chart and list are hidden and only the no-data
			// text remains.
			_chart.setVisibility(View.GONE);
			_textViewNoData.setVisibility(View.VISIBLE);
            _expandableListViewPayment.setVisibility(View.GONE);
		}

		// set on chart click listener
		_chart.setOnChartValueSelectedListener(this);

		// refresh the menu
		invalidateOptionsMenu();
	}

	@Override
	public void onValueSelected(Entry entry, Highlight highlight) {
		// A selection without an entry leaves the list as it is.
		if (entry == null) {
			return;
		}

		// add transactions into list here
		displayTransactionList((int)(highlight.getX()));
	}

	@Override
	public void onNothingSelected() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chart, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.action_export_chart);

		if(menuItem != null){
			// Export is enabled only when the current range has at least one category, keeping it
			// in step with the chart's visibility.
			menuItem.setEnabled((_chartCategories.size() > 0));
			menuItem.setIcon((_chartCategories.size() > 0) ? R.drawable.ic_action_export : R.drawable.ic_action_export_disabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id){
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_export_chart:
				// export chart to image
				DataExportDialog dialog = new DataExportDialog().newInstance(EasyConstants.EXPORT_TYPE.PNG);
				// The dialog receives the chart as currently drawn, so the image matches the range
				// on screen.
				dialog.setChartBitmap(_chart.getChartBitmap());
				dialog.show(getSupportFragmentManager(), "DataExportDialog");
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
		// Months are zero-based as in Calendar, and both dates start at midnight, unlike the
		// preset ranges which keep the current time.
		_startDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		_endDate = new GregorianCalendar(yearEnd, monthOfYearEnd, dayOfMonthEnd);

        RefreshChart();
	}
}
