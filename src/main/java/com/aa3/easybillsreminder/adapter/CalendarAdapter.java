package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.model.CalendarDay;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Grid of day cells for one month. Leading days from the previous month come first, then every day
 * of the shown month, with weeks starting on Sunday.
 */
public class CalendarAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Shifts the first leading cell onto the right previous-month day.
     */
    private static final int DAY_OFFSET = 1;
    /**
     * Indexed by zero-based month. February has 28 days here, and printMonth adds the leap day.
     */
    private final int[] _daysOfMonth = { 31, 28, 31, 30, 31, 30, 31,
            31, 30, 31, 30, 31 };

    private Context _context;
    private ICalendarAdapterListener _calendarAdapterListener;
    private final List<CalendarDay> _calendarDays;
    private int _currentDayOfMonth;
    private int _currentWeekDay;
    private Calendar _currentDate;
    private LinearLayout _linearLayoutPreviouslySelectedCell = null;
    private BillRepository _billRepository;

    /**
     * Instantiates a new custom adapter.
     *
     * @param context     the context
     * @param textViewResourceId the text view resource id
     * @param currentDate the current date
     */
    public CalendarAdapter(Context context, int textViewResourceId, Calendar currentDate) {
        _context = context;
        // The context must implement ICalendarAdapterListener, or this cast throws
        // ClassCastException.
        _calendarAdapterListener = (ICalendarAdapterListener) context;
        _calendarDays = new ArrayList<>();
        _billRepository = new BillRepository(context);

        _currentDate = currentDate;
        setCurrentDayOfMonth(currentDate.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(currentDate.get(Calendar.DAY_OF_WEEK));
        // The cells are filled only here, once per adapter.
        printMonth(currentDate);
    }

    /**
     * Sets the calendar adapter listener.
     *
     * @param calendarAdapterListener the new calendar adapter listener
     */
    public void setCalendarAdapterListener(ICalendarAdapterListener calendarAdapterListener) {
        _calendarAdapterListener = calendarAdapterListener;
    }

    /**
     * Gets the number of days of a month in a non-leap year.
     *
     * @param month the zero-based month
     * @return the number of days
     */
    private int getNumberOfDaysOfMonth(int month) {
        return _daysOfMonth[month];
    }

    /**
     * Gets the item.
     *
     * @param position the position
     * @return the item
     */
    @Override
    public CalendarDay getItem(int position) {
        return _calendarDays.get(position);
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    @Override
    public int getCount() {
        return _calendarDays.size();
    }

    /**
     * Fills the calendar days of the month.
     *
     * @param calendar the date whose month is shown
     */
    private void printMonth(Calendar calendar) {
        int mm = calendar.get(Calendar.MONTH);
        int yy = calendar.get(Calendar.YEAR);

        int trailingSpaces = 0;
        int daysInPrevMonth = 0;
        int prevMonth = 0;
        int prevYear = 0;

        int daysInMonth = getNumberOfDaysOfMonth(mm);

        GregorianCalendar cal = new GregorianCalendar(yy, mm, 1);

        if (mm == Calendar.DECEMBER) {
            prevMonth = mm - 1;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            prevYear = yy;
        } else if (mm == Calendar.JANUARY) {
            prevMonth = Calendar.DECEMBER;
            prevYear = yy - 1;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
        } else {
            prevMonth = mm - 1;
            prevYear = yy;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so a month starting on a Wednesday (4) gets 3
        // leading cells.
        trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 1;

        // The unbraced else binds to the inner if. In a leap year February gains a day, or, when
        // March is shown, its previous month does.
        if (cal.isLeapYear(cal.get(Calendar.YEAR)))
            if (mm == Calendar.FEBRUARY)
                ++daysInMonth;
            else if (mm == Calendar.MARCH)
                ++daysInPrevMonth;

        // Trailing Month days
        for (int i = 0; i < trailingSpaces; i++) {
            // Counts back to fill the previous month's tail. For example, 31 days and 3 leading
            // cells gives 29, 30, 31.
            _calendarDays.add(new CalendarDay((daysInPrevMonth
                    - trailingSpaces + DAY_OFFSET)
                    + i, prevMonth + 1, prevYear, R.color.lightgray));
        }

        // Current Month Days
        for (int i = 1; i <= daysInMonth; i++) {
            boolean today = IsToday(i, mm, yy);
            // CalendarDay months are 1-based, unlike Calendar.MONTH. The day equal to the current
            // day of month starts out selected.
            _calendarDays.add(new CalendarDay(i, mm + 1, yy, (today) ? R.color.calendar_today : (ThemeHelper.IsDarkTheme(_context)) ? R.color.colorTextDark : R.color.colorText, i == getCurrentDayOfMonth(), today));
        }
    }

    private boolean IsToday(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();

        // The month here is zero-based, matching Calendar.MONTH.
        return cal.get(Calendar.DAY_OF_MONTH) == day && cal.get(Calendar.MONTH) == month && cal.get(Calendar.YEAR) == year;
    }

    /**
     * Gets the view.
     *
     * @param position    the position
     * @param convertView the convert view
     * @param parent      the parent
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarDay cd = _calendarDays.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_calendar, parent, false);
        }

        // Cells of the shown month get the date, the bill markers and a click handler. Leading
        // cells only have their markers hidden. Only the month is compared, not the year.
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutCell);
        ImageView imageViewPartiallyPaidStatus = (ImageView) convertView.findViewById(R.id.imageViewPartiallyPaid);
        ImageView imageViewPaidStatus = (ImageView) convertView.findViewById(R.id.imageViewPaid);
        ImageView imageViewUnPaidStatus = (ImageView) convertView.findViewById(R.id.imageViewUnpaid);

        //check if the current cell refers to this instance month instance
        if (_currentDate.get(Calendar.MONTH) + 1 == cd.getMonth()) {
            //set cal current date to the bill list cell date
            Calendar calendar = Calendar.getInstance();
            // Starts from now, so the cell date keeps the current time of day; only year, month
            // and day are replaced.
            calendar.set(Calendar.YEAR, cd.getYear());
            calendar.set(Calendar.MONTH, cd.getMonth() - 1);
            calendar.set(Calendar.DAY_OF_MONTH, cd.getDay());

            //show the status markers of the bills due on the cell's date
            imageViewPartiallyPaidStatus.setVisibility((_billRepository.GetPartiallyPaidCount(calendar.getTime()) > 0) ? View.VISIBLE : View.GONE);
            imageViewPaidStatus.setVisibility((_billRepository.GetPaidCount(calendar.getTime()) > 0) ? View.VISIBLE : View.GONE);
            imageViewUnPaidStatus.setVisibility((_billRepository.GetUnpaidCount(calendar.getTime()) > 0) ? View.VISIBLE : View.GONE);

            TextView textViewDayOfMonth = (TextView) convertView.findViewById(R.id.textViewGridCell);
            textViewDayOfMonth.setText(String.valueOf(cd.getDay()));

            //select the day when its cell is clicked
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(this);
            // onClick reads this CalendarDay back from the tag.
            linearLayout.setTag(cd);

            textViewDayOfMonth.setTextColor(_context.getResources().getColor(cd.getColor()));

            if (cd.getIsToday())
                textViewDayOfMonth.setTypeface(null, Typeface.BOLD);

            if (cd.getSelected()) {
                // Each bind of the selected cell runs SelectDay again, which also notifies the
                // listener with the shown date.
                SelectDay(_currentDate, linearLayout);
            }
        } else {
            imageViewPartiallyPaidStatus.setVisibility(View.GONE);
            imageViewPaidStatus.setVisibility(View.GONE);
            imageViewUnPaidStatus.setVisibility(View.GONE);
        }

        return convertView;
    }

    public interface ICalendarAdapterListener {
        void onDaySelected(Calendar calendar);
    }

    /**
     * Gets the current day of month.
     *
     * @return the current day of month
     */
    private int getCurrentDayOfMonth() {
        return _currentDayOfMonth;
    }

    /**
     * Sets the current day of month.
     *
     * @param currentDayOfMonth the new current day of month
     */
    private void setCurrentDayOfMonth(int currentDayOfMonth) {
        this._currentDayOfMonth = currentDayOfMonth;
    }

    /**
     * Sets the current week day.
     *
     * @param currentWeekDay the new current week day
     */
    private void setCurrentWeekDay(int currentWeekDay) {
        this._currentWeekDay = currentWeekDay;
    }

    /**
     * Gets the current week day.
     *
     * @return the current week day
     */
    public int getCurrentWeekDay() {
        return _currentWeekDay;
    }

    @Override
    public void onClick(View view) {
        CalendarDay selectedCalendarDay = (CalendarDay) view.getTag();
        // Starts from now, so the selected date carries the current time of day.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.DAY_OF_MONTH, selectedCalendarDay.getDay());
        selectedDate.set(Calendar.MONTH, selectedCalendarDay.getMonth() - 1);
        selectedDate.set(Calendar.YEAR, selectedCalendarDay.getYear());
        // The picked day becomes the selected one, so a later bind of the cells keeps it.
        for (CalendarDay calendarDay : _calendarDays)
            calendarDay.setSelected(calendarDay == selectedCalendarDay);
        _currentDate = selectedDate;
        SelectDay(selectedDate, (LinearLayout) view);
    }

    private void SelectDay(Calendar selectedDate, LinearLayout cell) {
        //remember the selected day of month
        setCurrentDayOfMonth(selectedDate.get(Calendar.DAY_OF_MONTH));

        //remove highlight from the previous cell
        if (_linearLayoutPreviouslySelectedCell != null) {
            // Only one cell is highlighted at a time; the previous one loses its background first.
            _linearLayoutPreviouslySelectedCell.setBackground(null);
        }

        //highlight the cell
        cell.setBackgroundResource(R.drawable.cell_calendar_selected_day);

        // The listener receives the same Calendar instance that was passed in.
        _calendarAdapterListener.onDaySelected(selectedDate);

        _linearLayoutPreviouslySelectedCell = cell;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }
}
