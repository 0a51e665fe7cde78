/*
 * Draws a grouped bar chart of monthly receivable and payable payment totals over a chosen date
 * range, and opens a payment list when a bar is tapped. onCreate sets a default range in
 * initializeDateSelector and then calls RefreshChart, which uses GetBarData to query the
 * repository for both entity types and fill one slot per calendar month. The range lives in
 * _startDate and _endDate, which are shared by the preset menu, the custom picker callback
 * onDateSet and the chart builder. Each range change reassigns both fields and then calls
 * RefreshChart. Every bar entry carries its series' whole per-month BarChartItem array, so
 * onValueSelected can recover the month's bounds, type, total and color from the highlighted x.
 */
package com.aa3.easybillsreminder.chart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.BaseActivity;
import com.aa3.easybillsreminder.PaymentListActivity;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dialog.DataExportDialog;
import com.aa3.easybillsreminder.model.ChartMonthYear;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Monthly payments by type
 *
 */
public class PaymentsByMonthChartActivity extends BaseActivity implements
		OnChartValueSelectedListener, DatePickerDialog.OnDateSetListener {
	/**
	 * Indexed by ENTITY_TYPE ordinal both for bar colors and for the color stored in each
	 * BarChartItem, so entry order must follow the enum's constant order.
	 */
	private static int[] COLORS = new int[] { R.color.red_200, R.color.green_200 };
	private BarChart _chart;
	private PaymentRepository _paymentRepository;
	private TextView _textViewDateSelector;
	private Calendar _startDate;
	private Calendar _endDate;
	/**
	 * Indexed by month minus one in GetBarData, so index 0 is January and the resource needs at
	 * least twelve entries.
	 */
	private String[] _months;
	final Context _context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_paymentRepository  = new PaymentRepository(this);
		setContentView(R.layout.activity_bar_chart);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.action_monthly_payments_by_type);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		_chart = findViewById(R.id.barChart);
		_textViewDateSelector = findViewById(R.id.textViewDateSelector);
		// The month names and the default range must both be set before RefreshChart, because
		// GetBarData reads _months, _startDate and _endDate.
		_months = getResources().getStringArray(R.array.month_abbreviation);
		initializeChart();
		initializeDateSelector();
		RefreshChart();
		AdView adView = new AdView(this);
		LinearLayout linearLayout = findViewById(R.id.linearLayoutAds);
		EasyBillsHelper.DisplayAds(this, adView, linearLayout);
	}

	/**
	 * Initialize Chart Visualization
	 */
	private void initializeChart() {
		_chart.getDescription().setEnabled(false);
		_chart.setPinchZoom(false);
		_chart.setDrawBarShadow(false);
		_chart.setDrawGridBackground(false);
		Legend legendGraph = _chart.getLegend();
		legendGraph.setYOffset(0f);
		legendGraph.setYEntrySpace(0f);
		legendGraph.setTextSize(8f);
		legendGraph.setTextColor(ThemeHelper.GetThemeTextColor(_context));
		YAxis leftAxis = _chart.getAxisLeft();
		leftAxis.setValueFormatter(new LargeValueFormatter());
		leftAxis.setDrawGridLines(false);
		leftAxis.setSpaceTop(50f);
		leftAxis.setTextColor(ThemeHelper.GetThemeTextColor(_context));
		XAxis xAxis = _chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(ThemeHelper.GetThemeTextColor(_context));
		_chart.getAxisRight().setEnabled(false);
	}

	/**
	 * Initialize Datepicker
	 */
	private void initializeDateSelector(){
		// Reassigns the same view already found in onCreate.
		_textViewDateSelector = findViewById(R.id.textViewDateSelector);
		_textViewDateSelector.setClickable(true);
		_textViewDateSelector.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(_context,  ThemeHelper.GetDialogTheme(_context));
			// which is the tapped position in the filter string array, so the case numbers must
			// match that array's order.
			builder.setItems(R.array.monthly_payments_date_range_filter, (dialog, which) -> {
				switch (which) {
					case 0: // This year
						_startDate = Calendar.getInstance();
						_startDate.set(Calendar.MONTH, Calendar.JANUARY);
						_startDate.set(Calendar.DAY_OF_MONTH, 1);
						_endDate = Calendar.getInstance();
						PaymentsByMonthChartActivity.this.RefreshChart();
						break;
					case 1: // Last 3 months
						_startDate = Calendar.getInstance();
						// Going back two months and pinning day 1 covers three calendar months
						// including the current one; from the 17th of May this gives March 1, so
						// March, April and May are shown. The end date keeps the current time of
						// day.
						_startDate.add(Calendar.MONTH, -2);
						_startDate.set(Calendar.DAY_OF_MONTH, 1);
						_endDate = Calendar.getInstance();
						PaymentsByMonthChartActivity.this.RefreshChart();
						break;
					case 2: // Last 6 months
						_startDate = Calendar.getInstance();
						_startDate.add(Calendar.MONTH, -5);
						_startDate.set(Calendar.DAY_OF_MONTH, 1);
						_endDate = Calendar.getInstance();
						PaymentsByMonthChartActivity.this.RefreshChart();
						break;
					case 3: // From the start of the previous year
						_startDate = Calendar.getInstance();
						_startDate.add(Calendar.YEAR, -1);
						_startDate.set(Calendar.MONTH, Calendar.JANUARY);
						_startDate.set(Calendar.DAY_OF_MONTH, 1);
						_endDate = Calendar.getInstance();
						PaymentsByMonthChartActivity.this.RefreshChart();
						break;
					case 4: // Custom Date
						// Pre-fills the range picker with the current range, which is always set
						// because initializeDateSelector assigns a default before any click can
						// happen.
						DatePickerDialog datePickerDialog =  DatePickerDialog.newInstance(PaymentsByMonthChartActivity.this,
								_startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH), _startDate.get(Calendar.DAY_OF_MONTH),
								_endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH), _endDate.get(Calendar.DAY_OF_MONTH));
						datePickerDialog.setThemeDark(ThemeHelper.IsDarkTheme(_context));
						datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
						break;
				}

			});
			AlertDialog dialog = builder.create();
			dialog.show();
		});

		// Default Start Date
		_startDate = Calendar.getInstance();
		// The default range matches the "Last 3 months" preset. The day is set to 1 before moving
		// back, so a day such as the 31st never meets a shorter month.
		_startDate.set(Calendar.DAY_OF_MONTH, 1);
		_startDate.add(Calendar.MONTH, -2);
		_endDate = Calendar.getInstance();
	}

	/**
	 * Refresh graph
	 */
	private void RefreshChart(){
		// Shows the active range on the selector text before the bars are rebuilt.
		_textViewDateSelector.setText(String.format(getString(R.string.date_from_to), EasyBillsHelper.GetDisplayDate(_startDate.getTime(), this),
				EasyBillsHelper.GetDisplayDate(_endDate.getTime(), this)));
		BarData barData = GetBarData();
		float barWidth = 0.38f;
		barData.setBarWidth(barWidth);
		_chart.setData(barData);
		// With bar width 0.38, bar space 0.01 and group space 0.22, each group is 2 × (0.38 +
		// 0.01) + 0.22 = 1.0 wide. Starting at -0.5 therefore centres month i's pair on x = i,
		// which onValueSelected relies on when it rounds x.
		_chart.groupBars(-0.5f, 0.22f, 0.01f);
		_chart.setOnChartValueSelectedListener(this);
		_chart.animateY(500);
		_chart.invalidate();
	}

	/**
	 * Retrieve total amount by month and prepare chart labels.
	 * @return grouped receivable and payable bar data
	 */
	private BarData GetBarData(){
		List<ChartMonthYear> receivable = _paymentRepository.GetTotalPaymentsByMonth(_startDate.getTime(), _endDate.getTime(), EasyConstants.ENTITY_TYPE.RECEIVABLE);
		List<ChartMonthYear> payable = _paymentRepository.GetTotalPaymentsByMonth(_startDate.getTime(), _endDate.getTime(),EasyConstants.ENTITY_TYPE.PAYABLE);
		// Inclusive count of calendar months in the range, counted across year boundaries; from
		// November of one year to February of the next it gives 12 + 1 − 10 + 1 = 4. It assumes
		// _endDate is not in an earlier month than _startDate.
		int monthCount = ((_endDate.get(Calendar.YEAR) - _startDate.get(Calendar.YEAR)) * 12) + _endDate.get(Calendar.MONTH) - _startDate.get(Calendar.MONTH) + 1;
		float[] receivableEntries = new float[monthCount];
		float[] payableEntries = new float[monthCount];
		String[] monthLabels = new String[monthCount];
		BarChartItem[] receivableData = new BarChartItem[monthCount];
		BarChartItem[] payableData = new BarChartItem[monthCount];
		// The month number is 1-based, the scale on which ChartMonthYear months are compared
		// below.
		int currentMonth = _startDate.get(Calendar.MONTH) + 1;
		int currentYear = _startDate.get(Calendar.YEAR);
		// Scratch calendars reused on every pass and cloned before being stored.
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();

		for (int index = 0; index < monthCount; index++) {
			// Forcing day 1 before changing the month stops a current day such as the 31st from
			// rolling the date into the following month.
			startDate.set(Calendar.DAY_OF_MONTH, 1);
			startDate.set(Calendar.MONTH, currentMonth - 1);
			startDate.set(Calendar.YEAR, currentYear);

			endDate.set(Calendar.DAY_OF_MONTH, 1);
			endDate.set(Calendar.MONTH, currentMonth - 1);
			endDate.set(Calendar.YEAR, currentYear);
			// The first day of the next month minus one day gives the month's last day; for
			// February in a leap year, March 1 minus one day is February 29.
			endDate.add(Calendar.MONTH, 1);
			endDate.add(Calendar.DATE, -1);

			// Clones are needed because startDate and endDate are overwritten on the next pass.
			receivableData[index] = new BarChartItem((Calendar) startDate.clone(), (Calendar) endDate.clone(),
					COLORS[EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal()], EasyConstants.ENTITY_TYPE.RECEIVABLE);
			payableData[index] = new BarChartItem((Calendar) startDate.clone(), (Calendar) endDate.clone(),
					COLORS[EasyConstants.ENTITY_TYPE.PAYABLE.ordinal()], EasyConstants.ENTITY_TYPE.PAYABLE);

			// The first and last months are clipped to the selected range, so a tap lists only
			// payments inside it.
			if(index == 0){
				receivableData[index].setStartDate(_startDate);
				payableData[index].setStartDate(_startDate);
			}
			if(index == (monthCount - 1)){
				receivableData[index].setEndDate(_endDate);
				payableData[index].setEndDate(_endDate);
			}

			// Linear scan where the first matching month wins. Months with no row keep the zero
			// from array creation, and their item's total is left unset.
			for (int indexReceivable = 0; indexReceivable < receivable.size(); indexReceivable++) {
				ChartMonthYear monthYear = receivable.get(indexReceivable);
				if(monthYear.getMonth() == currentMonth && monthYear.getYear() == currentYear){
					receivableEntries[index] = (float)monthYear.getAmount();
					receivableData[index].setTotalAmount(monthYear.getAmount());
					break;
				}
			}

			for (int indexPayable = 0; indexPayable < payable.size(); indexPayable++) {
				ChartMonthYear monthYear = payable.get(indexPayable);
				if(monthYear.getMonth() == currentMonth && monthYear.getYear() == currentYear){
					payableEntries[index] = (float)monthYear.getAmount();
					payableData[index].setTotalAmount(monthYear.getAmount());
					break;
				}
			}

			// The x-axis label is the month abbreviation followed by the year.
			monthLabels[index] = _months[currentMonth - 1] + " " + currentYear;
			// Advances one month and wraps from 12 to 1 while moving to the next year, so ranges
			// that cross a year keep matching repository rows.
			currentMonth++;
			if(currentMonth > 12) {
				currentMonth = 1;
				currentYear++;
			}
		}

		List<BarEntry> receivableBarEntries = new ArrayList<>();
		List<BarEntry> payableBarEntries = new ArrayList<>();

		for (int index = 0; index < receivableEntries.length; index++) {
			// Each entry's data is the whole per-month item array of its series, and
			// onValueSelected indexes it by the bar's x position.
			receivableBarEntries.add(new BarEntry(index, receivableEntries[index], receivableData));
			payableBarEntries.add(new BarEntry(index, payableEntries[index], payableData));
		}

		BarDataSet receivableBarDataSet = new BarDataSet(receivableBarEntries, getString(R.string.receivable));
		receivableBarDataSet.setColor(ContextCompat.getColor(this, COLORS[EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal()]));
		receivableBarDataSet.setValueTextSize(10f);
		receivableBarDataSet.setValueTextColor(ThemeHelper.GetThemeTextColor(_context));

		BarDataSet payableBarDataSet = new BarDataSet(payableBarEntries, getString(R.string.payable));
		payableBarDataSet.setColor(ContextCompat.getColor(this, COLORS[EasyConstants.ENTITY_TYPE.PAYABLE.ordinal()]));
		payableBarDataSet.setValueTextSize(10f);
		payableBarDataSet.setValueTextColor(ThemeHelper.GetThemeTextColor(_context));

		// The formatter is replaced on each refresh so the axis labels follow the current range
		// and its month count.
		_chart.getXAxis().setValueFormatter(new CustomXAxisValueFormatter(monthLabels));
		return new BarData(receivableBarDataSet, payableBarDataSet);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
			case R.id.action_export_chart:
				// Exports the chart's current bitmap as a PNG through the export dialog. After
				// break, this case still falls through to the superclass call.
				DataExportDialog dialog =	new DataExportDialog().newInstance(EasyConstants.EXPORT_TYPE.PNG);
				dialog.setChartBitmap(_chart.getChartBitmap());
				dialog.show(getSupportFragmentManager(), "DataExportDialog");
				break;
			// The toolbar's up arrow closes this screen instead of navigating elsewhere.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {
		if(e != null ){
			// groupBars puts month i's bars on either side of x = i, so x is rounded to the month.
			BarChartItem barChartItem = ((BarChartItem[]) e.getData())[Math.round(h.getX())];
			Intent intent = new Intent(this.getApplicationContext(), PaymentListActivity.class);
			// Hands the month's clipped bounds, entity type, total and color to the payment list
			// screen.
			intent.putExtra("StartDate", EasyBillsHelper.GetDate(barChartItem.getStartDate()));
			intent.putExtra("EndDate", EasyBillsHelper.GetDate(barChartItem.getEndDate()));
			intent.putExtra("EntityType", barChartItem.getEntityType());
			intent.putExtra("Total", barChartItem.getTotalAmount());
			intent.putExtra("Color", barChartItem.getColor());
			startActivity(intent);
		}
	}

	/**
	 * Clearing the selection needs no action, because navigation happens only on selection.
	 */
	@Override
	public void onNothingSelected() {

	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
						  int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
		// Picker months are 0-based like Calendar.MONTH, so they pass straight through. These
		// calendars start at midnight, whereas the presets keep the current time in the end date.
		_startDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		_endDate = new GregorianCalendar(yearEnd, monthOfYearEnd, dayOfMonthEnd);
		this.RefreshChart();
	}
}
