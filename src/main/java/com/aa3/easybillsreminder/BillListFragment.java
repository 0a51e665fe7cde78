/*
 * Shows the user's bills in an expandable list grouped into sections (overdue, due today,
 * upcoming, unpaid, partially paid, paid) for one of several views: overview, monthly, calendar,
 * overdue, paid and custom. Paid and custom views work on a date range held in _startDate and
 * _endDate, while monthly and calendar views work on the month of _selectedDate. Period buttons,
 * calendar swipes and a preset range menu change this state, then call displayBillList, which
 * queries BillRepository, sorts the result with BuildBillList and hands it to the adapter. Ranges
 * for the paid and custom views are saved to shared preferences with the day they were saved, and
 * InitializeDates shifts them when the fragment is next created. The action list, date range
 * picker and payment dialogs call back into this fragment to edit, delete, pay or re-query.
 */
package com.aa3.easybillsreminder;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.aa3.easybillsreminder.adapter.BillListAdapter;
import com.aa3.easybillsreminder.adapter.BillListHeader;
import com.aa3.easybillsreminder.adapter.CalendarAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dataaccesslayer.RepeatedBillRepository;
import com.aa3.easybillsreminder.dialog.BillActionListDialog;
import com.aa3.easybillsreminder.dialog.PaymentDialog;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BillListFragment extends BaseFragment implements BillActionListDialog.IBillActionListListener, DatePickerDialog.OnDateSetListener, PaymentDialog.IPaymentListener {
    /**
     * Period label, period total and the message shown when the list is empty; the empty message
     * text is set per view in displayBillList.
     */
    private TextView _textViewPeriod, _textViewPeriodTotal, _textViewEmptyList;
    private RelativeLayout _relativeLayoutPeriodSelector;
    private LinearLayout _linearLayoutCalendar;
    private GridView _gridViewCalendar;
    private ArrayAdapter<String> _calendarHeaderAdapter;
    /**
     * Month names indexed by Calendar.MONTH, which counts from 0, so the array must start with
     * January.
     */
    private String[] _months;
    /**
     * _startDate and _endDate drive the paid and custom views, and are the default range for the
     * others; _selectedDate drives the monthly and calendar views and stays null until
     * onCreateView sets it.
     */
    private Calendar _startDate, _endDate, _selectedDate;
    private BillListAdapter _listAdapter;
    private BillRepository _billRepository;
    private RepeatedBillRepository _repeatedBillRepository;
    /**
     * Replaced in onCreate by the "defaultView" preference, so this value only holds before
     * onCreate runs.
     */
    private EasyConstants.SUB_MENU_VIEW _selectedView = EasyConstants.SUB_MENU_VIEW.OVERVIEW;

    /**
     * Returns the fragment's own Calendar object, so a caller that changes it changes the state
     * behind the calendar and monthly views.
     */
    Calendar getSelectedDate (){
        return _selectedDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _billRepository = new BillRepository(getContext());
        _repeatedBillRepository = new RepeatedBillRepository(getContext());
        // The preference holds an ordinal as a string; a non-numeric value throws
        // NumberFormatException and a number outside the enum throws
        // ArrayIndexOutOfBoundsException.
        _selectedView = EasyConstants.SUB_MENU_VIEW.values()[Integer.parseInt(EasyBillsHelper.GetSharedPreferencesString("defaultView", "0", getActivity()))];
        // Dates must exist before onCreateView, which shows the period label from _startDate and
        // _endDate.
        InitializeDates(_selectedView);
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets _startDate and _endDate for the given view; the dates keep the current time of day
     * unless they come from saved preferences.
     */
    private void InitializeDates(EasyConstants.SUB_MENU_VIEW menuView) {
        Calendar now = Calendar.getInstance();
        switch (menuView){
            // First to last day of the current month: on 17 Feb 2024 the start is 1 Feb and the
            // end is 1 Mar minus one day, 29 Feb.
            case MONTHLY:
                _startDate = Calendar.getInstance();
                _startDate.set(Calendar.DAY_OF_MONTH, 1);
                _endDate = Calendar.getInstance();
                _endDate.set(Calendar.DAY_OF_MONTH, 1);
                _endDate.add(Calendar.MONTH, 1);
                _endDate.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case CUSTOM:
                String savedStartDate = EasyBillsHelper.GetSharedPreferencesString("UpcomingStartDate", "", getActivity());
                String savedEndDate = EasyBillsHelper.GetSharedPreferencesString("UpcomingEndDate", "", getActivity());
                String savedReferenceDate = EasyBillsHelper.GetSharedPreferencesString("UpcomingReferenceDate", "", getActivity());
                int customPeriod = EasyBillsHelper.GetSharedPreferencesInt("UpcomingCustomPeriod", 0, getActivity());
                // With nothing saved, the custom view falls back to today plus 30 days.
                if (savedStartDate.equals("") || savedEndDate.equals("")){
                    _startDate = Calendar.getInstance();
                    _endDate = Calendar.getInstance();
                    _endDate.add(Calendar.DATE, 30);
                }
                else{
                    _startDate = EasyBillsHelper.GetDate(savedStartDate);
                    _endDate = EasyBillsHelper.GetDate(savedEndDate);
                    // A flag of 1 marks a range chosen in the date picker; such a range is only
                    // moved when today is past its end, whereas a preset range is moved by the
                    // days since it was saved.
                    if (customPeriod == 1){
                        if (now.after(EasyBillsHelper.GetDate(savedEndDate))){
                            // A stored custom period is moved forward by whole multiples of its
                            // own length until it covers today. Example: a saved 1–10 Jan range
                            // (10 days) seen on 25 Jan gives diffDates 24, so 2 periods and a
                            // 20-day shift to 21–30 Jan; seen on 20 Jan it gives 19, so 1 period
                            // and 11–20 Jan. The day counts truncate, as TimeUnit.convert drops
                            // partial days.
                            int selectedPeriodLength = (int)TimeUnit.DAYS.convert(_endDate.getTimeInMillis() - _startDate.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
                            int diffDates = (int)TimeUnit.DAYS.convert(now.getTimeInMillis() - _startDate.getTimeInMillis(), TimeUnit.MILLISECONDS);
                            int differencePeriods = (int)Math.floor(diffDates / selectedPeriodLength);
                            _startDate.add(Calendar.DATE, differencePeriods * selectedPeriodLength);
                            _endDate.add(Calendar.DATE, differencePeriods * selectedPeriodLength);
                        }
                    }else{
                        // Keeps a preset range at the same distance from today: "next week" saved
                        // on 3 Mar as 3–10 Mar and reopened on 10 Mar gives diffDays 7 and the
                        // range 10–17 Mar. Less than a full day since saving truncates to 0 and
                        // leaves it unchanged.
                        if (!savedReferenceDate.equals("")){
                            Calendar referenceDate = EasyBillsHelper.GetDate(savedReferenceDate);
                            long diffMilliseconds = now.getTimeInMillis() - referenceDate.getTimeInMillis();
                            int diffDays = (int) TimeUnit.DAYS.convert(diffMilliseconds, TimeUnit.MILLISECONDS);
                            _startDate.add(Calendar.DATE, diffDays);
                            _endDate.add(Calendar.DATE, diffDays);
                        }
                    }
                }
                break;

            case PAID:
                String saveStartDate = EasyBillsHelper.GetSharedPreferencesString("PaidStartDate", "", getActivity());
                String saveEndDate = EasyBillsHelper.GetSharedPreferencesString("PaidEndDate", "", getActivity());
                String saveReferenceDate = EasyBillsHelper.GetSharedPreferencesString("PaidReferenceDate", "", getActivity());
                // With nothing saved, the paid view shows the first of this month up to now.
                if (saveStartDate.equals("") || saveEndDate.equals("")){
                    _startDate = Calendar.getInstance();
                    _startDate.set(Calendar.DAY_OF_MONTH, 1);
                    _endDate = Calendar.getInstance();
                }
                else{
                    _startDate = EasyBillsHelper.GetDate(saveStartDate);
                    _endDate = EasyBillsHelper.GetDate(saveEndDate);
                    // Unlike the custom view, the paid view shifts every saved range by the days
                    // since it was saved, including ranges picked by hand.
                    if (!saveReferenceDate.equals("")){
                        Calendar referenceDate = EasyBillsHelper.GetDate(saveReferenceDate);
                        long diffMilliseconds = now.getTimeInMillis() - referenceDate.getTimeInMillis();
                        int diffDays = (int) TimeUnit.DAYS.convert(diffMilliseconds, TimeUnit.MILLISECONDS);
                        _startDate.add(Calendar.DATE, diffDays);
                        _endDate.add(Calendar.DATE, diffDays);
                    }
                }
                break;

            // Overview, calendar, overdue and any other view get today plus 30 days; the monthly
            // and calendar views query by _selectedDate instead, so this range only feeds the
            // period total until a month is shown.
            default:
                _startDate = Calendar.getInstance();
                _endDate = Calendar.getInstance();
                _endDate.add(Calendar.DATE, 30);
                break;
        }
    }

    /**
     * Saves a range together with today as its reference date, which InitializeDates later uses to
     * shift it; only the custom and paid views are stored, and any other view writes nothing.
     */
    private void SetLastUsedDates(EasyConstants.SUB_MENU_VIEW menuView, Calendar startDate, Calendar endDate, Boolean isCustomPeriod){
        Calendar now = Calendar.getInstance();
        switch (menuView){
            case CUSTOM:
                EasyBillsHelper.SetSharedPreferencesValue("UpcomingStartDate", EasyBillsHelper.GetDate(startDate), getActivity());
                EasyBillsHelper.SetSharedPreferencesValue("UpcomingEndDate", EasyBillsHelper.GetDate(endDate), getActivity());
                EasyBillsHelper.SetSharedPreferencesValue("UpcomingReferenceDate", EasyBillsHelper.GetDate(now), getActivity());
                // Stored as 1 or 0 so InitializeDates can tell a picked range from a preset one.
                EasyBillsHelper.SetSharedPreferencesValue("UpcomingCustomPeriod", isCustomPeriod?1:0, getActivity());
                break;
            case PAID:
                EasyBillsHelper.SetSharedPreferencesValue("PaidStartDate", EasyBillsHelper.GetDate(startDate), getActivity());
                EasyBillsHelper.SetSharedPreferencesValue("PaidEndDate", EasyBillsHelper.GetDate(endDate), getActivity());
                EasyBillsHelper.SetSharedPreferencesValue("PaidReferenceDate", EasyBillsHelper.GetDate(now), getActivity());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain every id looked up below; findViewById returns null for a
        // missing one and the casts and calls that follow would then fail.
        View view = inflater.inflate(R.layout.fragment_bill_list, container, false);

        _relativeLayoutPeriodSelector = (RelativeLayout) view.findViewById(R.id.relativeLayoutPeriodSelector);
        _textViewPeriod = (TextView) view.findViewById(R.id.textViewPeriod);
        _textViewPeriodTotal = (TextView) view.findViewById(R.id.textViewPeriodTotal);
        //ListView
        setBillListEmptyView(view, android.R.id.empty);
        _textViewEmptyList = (TextView) view.findViewById(R.id.textViewEmptyList);
        // Tapping the empty message opens BillActivity, passing the selected day as "selectedDate"
        // only in the calendar view.
        _textViewEmptyList.setOnClickListener(v -> {
            //open bill view
            Intent intent = new Intent(getActivity(), BillActivity.class);
            if (_selectedView == EasyConstants.SUB_MENU_VIEW.CALENDAR){
                intent.putExtra("selectedDate", _selectedDate);
            }
            startActivity(intent);
        });

        //Calendar
        _selectedDate = Calendar.getInstance();
        _months = getResources().getStringArray(R.array.month);
        _linearLayoutCalendar = (LinearLayout) view.findViewById(R.id.linearLayoutCalendar);
        GridView gridViewCalendarHeader = (GridView) view.findViewById(R.id.gridViewCalendarHeader);
        _calendarHeaderAdapter = new ArrayAdapter<>(getActivity(), R.layout.cell_calendar_header, getResources().getStringArray(R.array.week_days));
        gridViewCalendarHeader.setAdapter(_calendarHeaderAdapter);

        _gridViewCalendar = (GridView) view.findViewById(R.id.gridViewCalendar);
        // Treats the grid as swipeable by comparing the X position at finger down and finger up;
        // any difference at all counts, and an unchanged X does nothing.
        _gridViewCalendar.setOnTouchListener(new View.OnTouchListener() {
            private float initialX;
            private float initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = event.getX();
                        initialY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float finalX = event.getX();
                        float finalY = event.getY();
                        // Before sliding to next, check the direction
                        if (initialX < finalX) {
                            _selectedDate.add(Calendar.MONTH, -1);
                            refreshPeriodSelector(_selectedDate);
                            displayBillList(_selectedView);
                        }
                        if (initialX > finalX) {
                            _selectedDate.add(Calendar.MONTH, 1);
                            refreshPeriodSelector(_selectedDate);
                            displayBillList(_selectedView);
                        }
                        if (initialY > finalY) {
                        }
                        if (initialY < finalY) {
                        }
                        break;
                }
                // Returning true reports every touch on the grid as handled by this listener.
                return true;
            }
        });
        // Builds the grid for the month of _selectedDate set just above.
        RefreshCalendar();

        final LinearLayout linearLayoutSelectedDate = (LinearLayout) view.findViewById(R.id.linearLayoutSelectedPeriod);
        linearLayoutSelectedDate.setOnClickListener(v -> {
            // In the monthly and calendar views, tapping the period label jumps back to the
            // current month; the other views get a menu of preset ranges instead.
            if (_selectedView == EasyConstants.SUB_MENU_VIEW.CALENDAR || _selectedView == EasyConstants.SUB_MENU_VIEW.MONTHLY){
                _selectedDate = Calendar.getInstance();
                refreshPeriodSelector(_selectedDate);
                displayBillList(_selectedView);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
                // The paid view offers past ranges and every other view offers future ones; the
                // item index which maps to the cases below in array order, so the arrays and the
                // switches must stay aligned.
                builder.setItems(_selectedView == EasyConstants.SUB_MENU_VIEW.PAID?R.array.date_range_filter:R.array.custom_date_range_filter, (dialogInterface, which) -> {
                    if (_selectedView == EasyConstants.SUB_MENU_VIEW.PAID) {
                        switch (which) {
                            case 0: // last week
                                _startDate = Calendar.getInstance();
                                _startDate.add(Calendar.DATE, -7);
                                _endDate = Calendar.getInstance();
                                displayBillList(_selectedView);
                                break;
                            case 1: // last two weeks
                                _startDate = Calendar.getInstance();
                                _startDate.add(Calendar.DATE, -14);
                                _endDate = Calendar.getInstance();
                                displayBillList(_selectedView);
                                break;
                            case 2: // current month
                                _startDate = Calendar.getInstance();
                                _startDate.set(Calendar.DAY_OF_MONTH, 1);;
                                _endDate = Calendar.getInstance();
                                _endDate.set(Calendar.DAY_OF_MONTH, 1);
                                _endDate.add(Calendar.MONTH, 1);
                                _endDate.add(Calendar.DATE, -1);
                                displayBillList(_selectedView);
                                break;
                            case 3: // last 30 days
                                _startDate = Calendar.getInstance();
                                _startDate.add(Calendar.DATE, -30);
                                _endDate = Calendar.getInstance();
                                displayBillList(_selectedView);
                                break;
                            // Whole previous month: on 17 Mar 2024 the start goes to 1 Mar then 1
                            // Feb, and the end to 1 Mar minus one day, 29 Feb.
                            case 4: // last month
                                _startDate = Calendar.getInstance();
                                _startDate.set(Calendar.DAY_OF_MONTH, 1);
                                _startDate.add(Calendar.MONTH, -1);
                                _endDate = Calendar.getInstance();
                                _endDate.set(Calendar.DAY_OF_MONTH, 1);
                                _endDate.add(Calendar.DATE, -1);
                                displayBillList(_selectedView);
                                break;
                            // The picker opens on the current range; its result arrives in
                            // onDateSet, which saves and shows the new range.
                            case 5: // custom period
                                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, _startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH), _startDate.get(Calendar.DAY_OF_MONTH), _endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH), _endDate.get(Calendar.DAY_OF_MONTH));
                                datePickerDialog.setAccentColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                                datePickerDialog.setThemeDark(ThemeHelper.IsDarkTheme(getActivity()));
                                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0: // next week
                                _startDate = Calendar.getInstance();
                                _endDate = Calendar.getInstance();
                                _endDate.add(Calendar.DATE, 7);
                                displayBillList(_selectedView);
                                break;
                            case 1: // next 2 weeks
                                _startDate = Calendar.getInstance();
                                _endDate = Calendar.getInstance();
                                _endDate.add(Calendar.DATE, 14);
                                displayBillList(_selectedView);
                                break;
                            case 2: // current month
                                _startDate = Calendar.getInstance();
                                _startDate.set(Calendar.DAY_OF_MONTH, 1);
                                _endDate = Calendar.getInstance();
                                _endDate.set(Calendar.DAY_OF_MONTH, 1);
                                _endDate.add(Calendar.MONTH, 1);
                                _endDate.add(Calendar.DATE, -1);
                                displayBillList(_selectedView);
                                break;
                            case 3: // next 30 days
                                _startDate = Calendar.getInstance();
                                _endDate = Calendar.getInstance();
                                _endDate.add(Calendar.DATE, 30);
                                displayBillList(_selectedView);
                                break;
                            // Whole next month: on 17 Mar the start goes to 1 Apr, and the end to
                            // 1 Mar plus two months, 1 May, minus one day, 30 Apr.
                            case 4: // next month
                                _startDate = Calendar.getInstance();
                                _startDate.set(Calendar.DAY_OF_MONTH, 1);
                                _startDate.add(Calendar.MONTH, 1);
                                _endDate = Calendar.getInstance();
                                _endDate.set(Calendar.DAY_OF_MONTH, 1);;
                                _endDate.add(Calendar.MONTH, 2);
                                _endDate.add(Calendar.DATE, -1);
                                displayBillList(_selectedView);
                                break;
                            case 5: // custom period
                                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, _startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH), _startDate.get(Calendar.DAY_OF_MONTH), _endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH), _endDate.get(Calendar.DAY_OF_MONTH));
                                datePickerDialog.setThemeDark(ThemeHelper.IsDarkTheme(getActivity()));
                                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
                                break;
                        }
                    }
                    // Runs after every choice; for choice 5 the picker has not answered yet, so
                    // this stores the current range with the custom flag and onDateSet writes the
                    // picked one over it.
                    SetLastUsedDates(_selectedView, _startDate, _endDate, which == 5);
                });
                builder.create().show();
            }
        });

        AppCompatImageView imageButtonPreviousPeriod = (AppCompatImageView) view.findViewById(R.id.imageButtonPreviousPeriod);
        imageButtonPreviousPeriod.setClickable(true);
        Drawable drawable = imageButtonPreviousPeriod.getDrawable();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), ThemeHelper.IsDarkTheme(getContext())?R.color.white:R.color.black));
        // Steps back one period: a month in the monthly and calendar views, otherwise the range
        // moved by its own length so the new range ends the day before the old one began.
        imageButtonPreviousPeriod.setOnClickListener(v -> {
            if (_selectedView == EasyConstants.SUB_MENU_VIEW.CALENDAR || _selectedView == EasyConstants.SUB_MENU_VIEW.MONTHLY){
                _selectedDate.add(Calendar.MONTH, -1);
                refreshPeriodSelector(_selectedDate);
            } else {
                // Length is GetDays plus one, so a range counted as 9 days apart, 1–10 Jan, moves
                // by 10 to 22–31 Dec. The moved range is not saved to preferences.
                int duration = EasyBillsHelper.GetDays(_startDate, _endDate) + 1;
                _startDate.add(Calendar.DATE, -duration);
                _endDate.add(Calendar.DATE, -duration);
                refreshPeriodSelector(_startDate, _endDate);
            }
            displayBillList(_selectedView);
        });

        AppCompatImageView imageButtonNextPeriod = (AppCompatImageView) view.findViewById(R.id.imageButtonNextPeriod);
        imageButtonNextPeriod.setClickable(true);
        drawable = imageButtonNextPeriod.getDrawable();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), !ThemeHelper.IsDarkTheme(getContext())?R.color.black:R.color.white));
        // Mirror of the previous-period button, stepping forward by one month or one range length.
        imageButtonNextPeriod.setOnClickListener(v -> {
            if (_selectedView == EasyConstants.SUB_MENU_VIEW.CALENDAR || _selectedView == EasyConstants.SUB_MENU_VIEW.MONTHLY) {
                _selectedDate.add(Calendar.MONTH, 1);
                refreshPeriodSelector(_selectedDate);
            } else {
                int duration = EasyBillsHelper.GetDays(_startDate, _endDate) + 1;
                _startDate.add(Calendar.DATE, duration);
                _endDate.add(Calendar.DATE, duration);
                refreshPeriodSelector(_startDate, _endDate);
            }
            displayBillList(_selectedView);
        });

        // The label first shows the range InitializeDates gave; the monthly and calendar views
        // show their month name instead, because refreshPeriodSelector checks _selectedView.
        refreshPeriodSelector(_startDate, _endDate);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the list on every start; the view is unchanged, so the overload below keeps the
        // current dates.
        displayBillList(_selectedView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Month names are read again so a changed locale shows in the label.
        _months = getResources().getStringArray(R.array.month);
        refreshPeriodSelector(_startDate, _endDate);
        _calendarHeaderAdapter = new ArrayAdapter<>(getActivity(), R.layout.cell_calendar_header, getResources().getStringArray(R.array.week_days));
        if (_selectedView == EasyConstants.SUB_MENU_VIEW.CALENDAR)
            RefreshCalendar();
    }

    /**
     * Entry point for other classes: switching to a different view recomputes the dates for it,
     * while the same view keeps the range or month already shown; the calendar grid is always
     * rebuilt.
     */
    void displayBillList(EasyConstants.SUB_MENU_VIEW menuView) {
        if (_selectedView != menuView)
            InitializeDates(menuView);
        displayBillList(menuView, true);
    }

    /**
     * Sets _selectedView first, then each view picks its query and empty message; every query
     * takes the "Sort" preference, which defaults to 0.
     */
    private void displayBillList(EasyConstants.SUB_MENU_VIEW menuView, boolean isCalendarCall){
        List<Bill> bills = new ArrayList<>();
        _selectedView = menuView;
        switch (menuView){
            case OVERVIEW:
                bills = _billRepository.GetAll(1, EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, getActivity()));
                _textViewEmptyList.setText(R.string.bill_list_empty);
                break;
            case MONTHLY:
                bills = _billRepository.GetBills(_selectedDate.get(Calendar.MONTH), _selectedDate.get(Calendar.YEAR), EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, getActivity()));
                _textViewEmptyList.setText(R.string.empty_monthly_list);
                // The monthly and calendar views query by the month or day of _selectedDate and
                // ignore _startDate and _endDate.
                refreshPeriodSelector(_selectedDate);
                break;
            case CALENDAR:
                bills = _billRepository.GetAll(_selectedDate.getTime(), EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, getActivity()));
                _textViewEmptyList.setText(R.string.empty_monthly_list);
                // onDaySelected passes false for a day in the month already drawn, so a tap in the
                // grid does not rebuild the grid.
                if (isCalendarCall)
                    RefreshCalendar();
                break;
            case OVERDUE:
                bills = _billRepository.GetOverdue(EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, getActivity()));
                _textViewEmptyList.setText(R.string.empty_overdue_list);
                break;
            case PAID:
                bills = _billRepository.GetPaidByPaymentDate(_startDate.getTime(), _endDate.getTime(), EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, getActivity()));
                _textViewEmptyList.setText(R.string.empty_paid_list);
                refreshPeriodSelector(_startDate, _endDate);
                break;
            case CUSTOM:
                bills = _billRepository.GetBills(_startDate, _endDate, EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, getActivity()));
                _textViewEmptyList.setText(R.string.empty_monthly_list);
                refreshPeriodSelector(_startDate, _endDate);
                break;
        }
        List<BillListHeader> listDataHeader = new ArrayList<>();
        // Section titles are the map keys, so each title string must be unique among the sections
        // built.
        HashMap<String, List<Bill>> listDataChild = new HashMap<>();

        BuildBillList(bills, listDataHeader, listDataChild, menuView);
        displayBillList(listDataHeader, listDataChild);
        // The period bar is hidden only for the overview and overdue views, and the calendar is
        // shown only in the calendar view.
        _relativeLayoutPeriodSelector.setVisibility(menuView == EasyConstants.SUB_MENU_VIEW.OVERVIEW || menuView == EasyConstants.SUB_MENU_VIEW.OVERDUE?View.GONE:View.VISIBLE);
        _linearLayoutCalendar.setVisibility(menuView == EasyConstants.SUB_MENU_VIEW.CALENDAR?View.VISIBLE:View.GONE);
    }

    /**
     * Sorts bills into section lists and fills the header list and title-to-bills map that the
     * adapter shows.
     */
    private void BuildBillList(List<Bill> bills, List<BillListHeader> listDataHeader, HashMap<String, List<Bill>> listDataChild, EasyConstants.SUB_MENU_VIEW menuView){
        List<Bill> unpaidBills, upcomingBills, overdueBills, paidBills, partiallyPaid, dueToday;

        Calendar now = Calendar.getInstance();

        overdueBills = new ArrayList<>();
        dueToday = new ArrayList<>();
        upcomingBills = new ArrayList<>();
        partiallyPaid = new ArrayList<>();
        paidBills = new ArrayList<>();
        unpaidBills = new ArrayList<>();
        String[] sections = getActivity().getResources().getStringArray(R.array.bill_section);

        // All time fields are cleared so now stands for the start of today. A due date earlier
        // than it is overdue, and one equal to it is due today. AM_PM is cleared too, or after
        // noon the result is 12:00.
        now.clear(Calendar.HOUR);
        now.clear(Calendar.AM_PM);
        now.clear(Calendar.HOUR_OF_DAY);
        now.clear(Calendar.MINUTE);
        now.clear(Calendar.SECOND);
        now.clear(Calendar.MILLISECOND);
        for (int i = 0; i < bills.size(); i++) {
            Bill bill = bills.get(i);

            // Checks run in order: paid bills always go to the paid section, and partly paid ones
            // get their own section only in the paid, monthly and calendar views. Monthly and
            // calendar put every other bill under unpaid; the other views split the rest by due
            // date against the start of today.
            if (bill.getStatus() == EasyConstants.BILL_STATUS.PAID.ordinal())
                paidBills.add(bill);
            else if (bill.getStatus() == EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal() && (menuView == EasyConstants.SUB_MENU_VIEW.PAID || menuView == EasyConstants.SUB_MENU_VIEW.MONTHLY || menuView == EasyConstants.SUB_MENU_VIEW.CALENDAR))
                partiallyPaid.add(bill);
            else if (menuView == EasyConstants.SUB_MENU_VIEW.MONTHLY || menuView == EasyConstants.SUB_MENU_VIEW.CALENDAR)
                unpaidBills.add(bill);
            else {
                // Equality with now matches only a due date set exactly at the start of today; any
                // later time today falls through to upcoming.
                if (bill.getDueDate().before(now))
                    overdueBills.add(bill);
                else if (bill.getDueDate().equals(now))
                    dueToday.add(bill);
                else if (bill.getStatus() != EasyConstants.BILL_STATUS.PAID.ordinal())
                    upcomingBills.add(bill);
            }
        }

        // Sections are added in a fixed order and empty ones are skipped; the title comes from the
        // bill_section array indexed by BILL_SECTION ordinal, so the array must follow the enum
        // order.
        if (overdueBills.size() > 0) {
            listDataHeader.add(new BillListHeader(sections[EasyConstants.BILL_SECTION.OVERDUE.ordinal()], EasyConstants.BILL_SECTION.OVERDUE.ordinal(), EasyBillsHelper.GetColor(EasyConstants.BILL_SECTION.OVERDUE.ordinal())));
            // Each section receives its own copy of the list.
            listDataChild.put(sections[EasyConstants.BILL_SECTION.OVERDUE.ordinal()], new ArrayList<>(overdueBills)); // Header, Child
        }

        if (dueToday.size() > 0) {
            int billSection =  EasyConstants.BILL_SECTION.DUETODAY.ordinal();
            listDataHeader.add(new BillListHeader(sections[billSection], billSection, EasyBillsHelper.GetColor(billSection)));
            listDataChild.put(sections[billSection], new ArrayList<>(dueToday)); // Header, Child
        }

        if (upcomingBills.size() > 0) {
            int billSection = EasyConstants.BILL_SECTION.UPCOMING.ordinal();
            listDataHeader.add(new BillListHeader(sections[billSection], billSection, EasyBillsHelper.GetColor(billSection)));
            listDataChild.put(sections[billSection], new ArrayList<>(upcomingBills)); // Header, Child
        }

        if (unpaidBills.size() > 0) {
            int billSection = EasyConstants.BILL_SECTION.UNPAID.ordinal();
            listDataHeader.add(new BillListHeader(sections[billSection], billSection, EasyBillsHelper.GetColor(billSection)));
            listDataChild.put(sections[billSection], new ArrayList<>(unpaidBills)); // Header, Child
        }

        if (partiallyPaid.size() > 0) {
            int billSection = EasyConstants.BILL_SECTION.PARTIALLY_PAID.ordinal();
            // The overview view uses its own titles for the paid sections.
            if (menuView == EasyConstants.SUB_MENU_VIEW.OVERVIEW){
                listDataHeader.add(new BillListHeader(getResources().getString(R.string.partially_paid_today_section), billSection, EasyBillsHelper.GetColor(billSection)));
                listDataChild.put(getResources().getString(R.string.partially_paid_today_section), new ArrayList<>(partiallyPaid)); // Header, Child
            }else{
                listDataHeader.add(new BillListHeader(sections[billSection], billSection, EasyBillsHelper.GetColor(billSection)));
                listDataChild.put(sections[billSection], new ArrayList<>(partiallyPaid)); // Header, Child
            }
        }

        if (paidBills.size() > 0) {
            int billSection = EasyConstants.BILL_SECTION.PAID.ordinal();
            if (menuView == EasyConstants.SUB_MENU_VIEW.OVERVIEW){
                listDataHeader.add(new BillListHeader(getResources().getString(R.string.paid_today_section), billSection, EasyBillsHelper.GetColor(billSection)));
                listDataChild.put(getResources().getString(R.string.paid_today_section), new ArrayList<>(paidBills)); // Header, Child
            }else{
                listDataHeader.add(new BillListHeader(sections[billSection], billSection, EasyBillsHelper.GetColor(billSection)));
                listDataChild.put(sections[billSection], new ArrayList<>(paidBills)); // Header, Child
            }
        }
    }

    /**
     * Shows the headers and map, using empty ones when given null; the first call creates the
     * adapter and the later calls only swap its data and notify it.
     */
    private void displayBillList(List<BillListHeader> billHeaders, HashMap<String, List<Bill>> billDetails){
        if (billHeaders == null)
            billHeaders = new ArrayList<>();
        if (billDetails == null)
            billDetails = new HashMap<>();
        // From here on the empty message is the view's own text, not the platform empty view set
        // in onCreateView.
        setBillListEmptyView(getView(), R.id.textViewEmptyList);
        if (_listAdapter == null) {
            //new adapter
            _listAdapter = new BillListAdapter(getActivity(), billHeaders, billDetails);
            ExpandableListView listViewBills = (ExpandableListView) getView().findViewById(R.id.expandableListViewBill);
            //Adapter for the listview
            listViewBills.setAdapter(_listAdapter);
            // Tapping a bill opens the action list for it; the chosen action comes back through
            // onActionClicked.
            listViewBills.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
                Bill bill = (Bill) _listAdapter.getChild(groupPosition, childPosition);
                BillActionListDialog billActionListDialog = new BillActionListDialog();
                billActionListDialog = billActionListDialog.newInstance(bill, EasyBillsHelper.GetBillActions(getActivity().getApplicationContext(), bill));
                billActionListDialog.show(getFragmentManager(), "");
                return true;
            });

            // Groups are expanded only when the adapter is created; refreshes in the else branch
            // do not call expandGroup.
            for (int i = 0; i < _listAdapter.getGroupCount(); i++) {
                listViewBills.expandGroup(i);
            }
        } else {
            _listAdapter.setListDataHeader(billHeaders);
            _listAdapter.setDataChild(billDetails);
            _listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens BillActivity with the bill passed as the "Bill" extra.
     */
    private void EditBill(Bill bill) {
        Intent intent = new Intent(getActivity(),  BillActivity.class);
        intent.putExtra("Bill", bill);
        startActivity(intent);
    }

    /**
     * A null bill only shows a toast; otherwise the dialog asks before anything is deleted.
     */
    private void DeleteBill(Bill bill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
        if (bill == null)
            Toast.makeText(getActivity(), getResources().getText(R.string.bill_not_found), Toast.LENGTH_SHORT).show();
        else {
            builder.setTitle(getResources().getText(R.string.delete_bill));
            // A one-off bill, or a recurring bill that is not unpaid, gets a plain yes or no
            // question.
            if (bill.getRepeatedBill() == null || bill.getStatus() != EasyConstants.BILL_STATUS.UNPAID.ordinal()) {
                builder.setMessage(getResources().getText(R.string.delete_bill_question))
                        .setPositiveButton(getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
                            // After the delete, the list is reloaded with the current view and its
                            // dates, and the home screen widgets are refreshed.
                            _billRepository.Delete(bill.getID());
                            dialog.dismiss();
                            displayBillList(_selectedView);
                            EasyBillsHelper.updateWidgets(getContext());
                            Toast.makeText(getActivity(), String.format(getResources().getText(R.string.bill_deleted).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
                        });
                builder.setNegativeButton(getResources().getText(android.R.string.no).toString(), (dialog, which) -> dialog.dismiss());
                builder.show();
            } else {
                // An unpaid recurring bill offers three buttons: delete this bill only, delete the
                // future bills as well, or cancel.
                builder.setMessage(getResources().getText(R.string.delete_reccurent_bill_question));
                builder.setPositiveButton(getResources().getText(R.string.this_bill_only), (dialog, which) -> {
                    _billRepository.Delete(bill.getID());
                    dialog.dismiss();
                    // When the host activity's simple class name is BillActivity it is closed
                    // after the delete.
                    if (getActivity().getClass().getSimpleName().equals("BillActivity"))
                        getActivity().finish();
                    displayBillList(_selectedView);
                    EasyBillsHelper.updateWidgets(getContext());
                    Toast.makeText(getActivity(), String.format(getResources().getText(R.string.bill_deleted).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
                });
                builder.setNegativeButton(getResources().getText(R.string.future_bills_also), (dialog, which) -> {
                    // Deletes the series' bills by series id and this bill's due date first, then
                    // the series record itself.
                    _billRepository.DeleteRepeatedBills(bill.getRepeatedBill().getID(), bill.getDueDate());
                    _repeatedBillRepository.Delete(bill.getRepeatedBill().getID());
                    dialog.dismiss();
                    if (getActivity().getClass().getSimpleName().equals("BillActivity"))
                        getActivity().finish();
                    displayBillList(_selectedView);
                    EasyBillsHelper.updateWidgets(getContext());
                    Toast.makeText(getActivity(), String.format(getResources().getText(R.string.bill_deleted).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
                });
                builder.setNeutralButton(getResources().getText(R.string.cancel), (dialog, which) -> dialog.dismiss());
                builder.show();
            }
        }
    }

    /**
     * Passing this as the listener routes the entered payment to onPaymentSelected.
     */
    private void PayBill(Bill bill){
        PaymentDialog payment = new PaymentDialog();
        payment = payment.newInstance(this, bill);
        payment.show(getActivity().getSupportFragmentManager(), "PaymentDialog");;
    }

    /**
     * Makes the view with the given id the list's empty view, shown when the adapter has no
     * groups.
     */
    private void setBillListEmptyView(View view, int id) {
        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListViewBill);
        View listEmpty = view.findViewById(id);
        expandableListView.setEmptyView(listEmpty);
    }

    /**
     * Action codes 0 to 3 must match the order of the actions built by GetBillActions; unpay is
     * handed to the host, which must be a MainActivity or the cast throws ClassCastException.
     */
    @Override
    public void onActionClicked(int actionCode, Bill bill) {
        switch (actionCode){
            case 0: // edit
                EditBill(bill);
                break;
            case 1: // delete
                DeleteBill(bill);
                break;
            case 2: // pay
                PayBill(bill);
                break;
            case 3: // unpay
                ((MainActivity)getActivity()).UnpayBill(bill);
                break;
        }
    }

    /**
     * Builds a new adapter for the month of _selectedDate each time, and does nothing until
     * onCreateView has found the grid.
     */
    private void RefreshCalendar(){
        if (_gridViewCalendar != null){
            CalendarAdapter adapter = new CalendarAdapter(getActivity(), R.id.textViewGridCell, _selectedDate);
            _gridViewCalendar.setAdapter(adapter);
        }
    }

    /**
     * Only the month field is compared; picking a day in another month redraws the grid, while a
     * day in the same month only reloads the list. The passed Calendar becomes _selectedDate
     * itself.
     */
    void onDaySelected(Calendar selectedDate){
        boolean isCalendarCall = selectedDate.get(Calendar.MONTH) != _selectedDate.get(Calendar.MONTH);
        _selectedDate = selectedDate;
        refreshPeriodSelector(_selectedDate);
        displayBillList(EasyConstants.SUB_MENU_VIEW.CALENDAR, isCalendarCall);
    }

    /**
     * Re-queries with the current view and dates so a new sort order shows.
     */
    void onSortSelected(){
        displayBillList(_selectedView);
    }

    /**
     * The picker's months count from 0 like Calendar, so they pass straight to GregorianCalendar;
     * the new dates are at midnight and are saved as a picked range.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        _startDate = new GregorianCalendar(yearStart, monthStart, dayStart);
        _endDate = new GregorianCalendar(yearEnd, monthEnd, dayEnd);
        SetLastUsedDates(_selectedView, _startDate, _endDate, true);
        displayBillList(_selectedView);
    }

    /**
     * Builds the first and last day of selectedDate's month and shows the total for that span. The
     * day is set to 1 so a short month cannot overflow: for 15 Feb 2024 the start is 1 Feb and the
     * end is 1 Mar minus one day, 29 Feb.
     */
    private void refreshPeriodSelector(Calendar selectedDate) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        //Reset day for start date
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        //Set month for the start date
        startDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
        startDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));

        //Reset day for the end date
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        //Set month for the end date
        endDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
        endDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
        //Add one month to end date
        endDate.add(Calendar.MONTH, 1);
        //Minus one day to have the last day of the month
        endDate.add(Calendar.DATE, -1);

        refreshPeriodSelector(startDate, endDate);
    }

    /**
     * Shows the repository total for the range in brackets, in the negative total color when it is
     * below zero. In the monthly and calendar views the label names the month of _selectedDate;
     * otherwise it shows the range given here.
     */
    private void refreshPeriodSelector(Calendar startDate, Calendar endDate) {
        double total = _billRepository.GetTotal(startDate, endDate);
        _textViewPeriodTotal.setText(String.format("[%s]", EasyBillsHelper.DisplayDoubleWithCurrency(total, getActivity())));
        _textViewPeriodTotal.setTextColor(ContextCompat.getColor(getActivity(), total < 0?R.color.negativeTotalColor:ThemeHelper.IsDarkTheme(getActivity())?R.color.colorTextDark:R.color.colorText));
        //Monthly and calendar views show month and year, the other views show the date range
        if (_selectedView == EasyConstants.SUB_MENU_VIEW.MONTHLY || _selectedView == EasyConstants.SUB_MENU_VIEW.CALENDAR)
            _textViewPeriod.setText(String.format("%s - %d", _months[_selectedDate.get(Calendar.MONTH)], _selectedDate.get(Calendar.YEAR)));
        else
            _textViewPeriod.setText(String.format(getString(R.string.date_from_to), EasyBillsHelper.GetDisplayDate(startDate.getTime(), getActivity()), EasyBillsHelper.GetDisplayDate(endDate.getTime(), getActivity())));
    }

    /**
     * Saves the payment, then updates the bill. The bill counts as paid if the user asked for it
     * or nothing is left: amount 100, already paid 60 and a payment of 40 leave 0, so PAID, while
     * a payment of 30 leaves 10, so PARTIALLY_PAID.
     */
    @Override
    public void onPaymentSelected(Bill bill, Payment payment, boolean markAsPaid) {
        PaymentRepository paymentRepository = new PaymentRepository(getActivity());
        paymentRepository.Add(payment);
        // Computed before the paid amount is raised below, so it uses the amount paid before this
        // payment.
        boolean billPaid = markAsPaid || (bill.getAmount() - bill.getPaidAmount() - payment.getAmount()) <= 0;
        bill.setStatus(billPaid?EasyConstants.BILL_STATUS.PAID.ordinal():EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal());
        // The paid date only moves forward, so an older payment does not replace a later date.
        if (bill.getPaidDate() == null || bill.getPaidDate().before(payment.getDate()))
            bill.setPaidDate(payment.getDate());
        bill.setPaidAmount(bill.getPaidAmount() + payment.getAmount()); //Update paid amount
        _billRepository.Update(bill, true);
        EasyBillsHelper.updateWidgets(getContext());
        // After the bill is stored, the widgets are refreshed, any notification for the bill is
        // removed and the list is reloaded.
        DatabaseHelper.RemoveNotification(getContext(), bill.getID());
        displayBillList(_selectedView);
        Toast.makeText(getActivity(), String.format(getResources().getText(billPaid? R.string.bill_marked_as_paid:R.string.bill_marked_as_partially_paid).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
    }
}
