/*
 * Stores, reads and summarises bills in a local SQLite database through a shared DatabaseHandler,
 * turning each Bill into column values on the way in (getValues) and back into a Bill on the way
 * out (Fill). Most read methods build one SQL string that joins each bill to its category and,
 * where present, its repeat schedule, add filters and an ORDER BY from getOrderBySection, then map
 * every row through Fill. Fill also loads each bill's payments and attachments through the payment
 * and attachment repositories, so one list query leads to further queries per row. Dates are kept
 * as yyyy-MM-dd text, so comparing them as strings orders them by date. Write methods report
 * changes through EasyBillsHelper.DataChanged, except the bulk series updates, DeleteRepeatedBills
 * and ResetBillsCategory.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillRepository {

	private Context _context;
	/**
	 * Obtained through DatabaseHandler.getInstance, so this repository uses the same handler as
	 * other code that asks for the instance.
	 */
	private DatabaseHandler _databaseHandler;

	/**
	 * Table and column names are package-visible so that other code in this package can build
	 * queries against the Bill table.
	 */
	static final String BILL_TABLE = "Bill";
	static final String BILLID_FIELD = "BillId";
	static final String BILLNAME_FIELD = "BillName";
	static final String NOTE_FIELD = "Note";
	static final String DUEDATE_FIELD = "DueDate";
	static final String PAIDDATE_FIELD = "PaidDate";
	static final String AMOUNT_FIELD = "Amount";
	static final String PAIDAMOUNT_FIELD = "PaidAmount";
	static final String NOTIFICATIONDAYS_FIELD = "NotificationDays";
	static final String CATEGORY_FIELD = "Category";
	static final String STATUS_FIELD = "Status";
	static final String NOTIFICATIONDONE_FIELD = "NotificationDone";
	static final String AUTOPAY_FIELD = "AutoPay";
	static final String BILLTYPE_FIELD = "Type";

	/**
	 * Helper repositories used for attachments, payments and repeat schedules; Fill, Add and
	 * Update call into them.
	 */
	private BillAttachmentRepository _billAttachmentRepository;
	private PaymentRepository _paymentRepository;
	private RepeatedBillRepository _repeatedBillRepository;

	public BillRepository(Context context) {
		_context = context;
		_databaseHandler = DatabaseHandler.getInstance(context);
		_paymentRepository = new PaymentRepository(_context);
		_repeatedBillRepository = new RepeatedBillRepository(context);
		_billAttachmentRepository = new BillAttachmentRepository(_context);
	}

	/**
	 * Inserts the bill and returns its new row id, or -1 if SQLite rejects the insert; in that
	 * case attachments are not written and no change is reported.
	 */
	public int Add(Bill bill, boolean takeAttachments) {
		ContentValues values = getValues(bill);
		int billId;

		try {
			billId = (int) _databaseHandler.getWritableDatabase().insertOrThrow(BILL_TABLE, null, values);
			// The id is stored on the bill before attachments are written, since RecreateForBill
			// works from this bill object.
			bill.setID(billId);

			// Attachments are written only when the caller asks for them and the bill actually has
			// some.
			if(!bill.getBillAttachments().isEmpty() && takeAttachments)
				_billAttachmentRepository.RecreateForBill(bill);

			EasyBillsHelper.DataChanged(_context);
		}
		catch (SQLException e) {
			billId = -1;
		}

		return billId;
	}

	/**
	 * Saves the bill's repeat schedule first, then its own row matched by id, and returns the
	 * number of rows changed: 0 when no bill has that id, -1 on an SQLException.
	 */
	public int Update(Bill bill, boolean takeAttachments) {
		int updatedRows;

		try {
			if(bill.getRepeatedBill() != null)
				_repeatedBillRepository.Update(bill.getRepeatedBill());

			ContentValues values = getValues(bill);

			updatedRows = _databaseHandler.getWritableDatabase().update(BILL_TABLE, values, BILLID_FIELD + " = ?",
					new String[] { String.valueOf(bill.getID()) });
			
			// Unlike Add, attachments are recreated whenever requested, even if the bill's list is
			// empty.
			if(takeAttachments)
				_billAttachmentRepository.RecreateForBill(bill);

			EasyBillsHelper.DataChanged(_context);
			
		} catch(SQLException e) {
			updatedRows = -1;
		}

		return updatedRows;  
	}

	/**
	 * Copies the shared fields of this bill (name, note, category, notification days, type,
	 * auto-pay, rounded amount) to every bill of the given series due on or after this bill's due
	 * date, paid or not; status, dates and paid amounts are left as they are.
	 */
	public void UpdateAllNext(Bill bill, int repeatedId) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		// Name and note are passed through EscapeSql because they sit inside quoted SQL literals
		// built by hand.
		String update =
			"UPDATE " + BILL_TABLE +
			" SET " + BILLNAME_FIELD + " = '" + EasyBillsHelper.EscapeSql(bill.getName()) + "', " +
					NOTE_FIELD + " = '" + EasyBillsHelper.EscapeSql(bill.getNote()) + "', " +
					CATEGORY_FIELD + " = " + bill.getCategory().getID() + ", " +
					NOTIFICATIONDAYS_FIELD + " = " + bill.getNotificationDays() + ", " +
					BILLTYPE_FIELD + " = " + bill.getType() + ", " +
					AUTOPAY_FIELD + " = " + (bill.getAutoPay() ? 1 : 0) + ", " +
					AMOUNT_FIELD + " = " + EasyBillsHelper.RoundToTwoDigits(bill.getAmount()) + "  " +
			"WHERE RepeatedBillId = " + repeatedId + " AND " +
			DUEDATE_FIELD + " >= '" + dateFormat.format(bill.getDueDate().getTime()) + "'";

		_databaseHandler.getReadableDatabase().execSQL(update);		
	}

	/**
	 * Like UpdateAllNext but only touches unpaid bills of the series, then detaches every bill of
	 * that series by setting its RepeatedBillId to 0.
	 */
	public void UpdateAllNextWithRepetition(Bill bill, int repeatedId) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String update =
			"UPDATE " + BILL_TABLE +
			" SET " + BILLNAME_FIELD + " = '" + EasyBillsHelper.EscapeSql(bill.getName()) + "', " +
					NOTE_FIELD + " = '" + EasyBillsHelper.EscapeSql(bill.getNote()) + "', " +
					CATEGORY_FIELD + " = " + bill.getCategory().getID() + ", " +
					NOTIFICATIONDAYS_FIELD + " = " + bill.getNotificationDays() + ", " +
					BILLTYPE_FIELD + " = " + bill.getType() + ", " +
					AUTOPAY_FIELD + " = " + (bill.getAutoPay() ? 1 : 0) + ", " +
					AMOUNT_FIELD + " = " + EasyBillsHelper.RoundToTwoDigits(bill.getAmount()) + "  " +
			"WHERE RepeatedBillId = " + repeatedId + " AND " +
			DUEDATE_FIELD + " >= '" + dateFormat.format(bill.getDueDate().getTime()) + "' AND " +
			STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal();

		// This first update must run before update2: once the series id is cleared, the WHERE
		// clause on RepeatedBillId would match no rows.
		_databaseHandler.getReadableDatabase().execSQL(update);

		String update2 =
			"UPDATE " + BILL_TABLE + " SET " +
				"RepeatedBillId = 0  " +
			"WHERE RepeatedBillId = " + repeatedId;

		_databaseHandler.getReadableDatabase().execSQL(update2);
	}

	/**
	 * Removes the bill row and every Payment row that carries the same BillId, reports the change,
	 * then closes the database handler.
	 */
	public void Delete(long billId) {
		_databaseHandler.getWritableDatabase().delete(BILL_TABLE, BILLID_FIELD + " = ?",
				new String[] { String.valueOf(billId) });
		
		_databaseHandler.getWritableDatabase().delete("Payment",
				BILLID_FIELD + " = ?", new String[] { String.valueOf(billId) });

		EasyBillsHelper.DataChanged(_context);
		_databaseHandler.close();
	}

	/**
	 * Deletes the unpaid bills of one series due on or after dueDate; paid and partially paid
	 * bills, and earlier bills, stay.
	 */
	public void DeleteRepeatedBills(long repeatedBillId, Calendar dueDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		_databaseHandler.getWritableDatabase().delete(BILL_TABLE, "RepeatedBillId = " + repeatedBillId +
				" AND " + DUEDATE_FIELD + " >= '" + dateFormat.format(dueDate.getTime()) + "'" +
				" AND " + STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal(), null);
		
		_databaseHandler.close();
	}	

	/**
	 * Returns bills for the list screen: filter 0 keeps every bill not fully paid (partially paid
	 * included), filter 1 also keeps bills paid today, and any other value adds no status filter.
	 * On any exception the list gathered so far is returned.
	 */
	public List<Bill> GetAll(int billsFilterIndex, int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			String query =
				"SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
				" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId";

			switch(billsFilterIndex) {
			case 0: //Not paid
				query += " AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.PAID.ordinal();
				break;

			case 1: //Not paid, or paid today

				// Case 1 rebuilds the whole query so that the status test and the paid-today test
				// share one parenthesised OR group.
				query = "SELECT * FROM " + BILL_TABLE + ",Category " +
						"LEFT JOIN RepeatedBill" +
						" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
						" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
							" AND (" + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.PAID.ordinal() + 
							" OR " + PAIDDATE_FIELD + " = '" + dateFormat.format(calendar.getTime()) + "') ";
				break;
			}

			query += " ORDER BY " + getOrderBySection(sortSection);

			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		catch(Exception e) {}

		return bills;
	}

	/**
	 * Finds bills whose name or note contains the keyword anywhere, sorted by due date ascending;
	 * a null keyword throws before the try block.
	 */
	public List<Bill> Search(String keyword) {
		List<Bill> bills = new ArrayList<Bill>();
		// Doubling single quotes lets the keyword sit inside the quoted LIKE pattern; for example
		// it's becomes it''s.
		keyword = keyword.replace("'", "''");

		try {
			String query =
			"SELECT * FROM " + BILL_TABLE + ",Category " +
				"LEFT JOIN RepeatedBill" +
				" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
				" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
					" AND (" + BILL_TABLE + "." + BILLNAME_FIELD + " LIKE '%" + keyword + "%' " +
					" OR " + BILL_TABLE  + "." + NOTE_FIELD + " LIKE '%" + keyword + "%') ";

			query += " ORDER BY " + BILL_TABLE + "." + DUEDATE_FIELD  + " ASC";
			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();  
		}
		catch(Exception e) {}

		return bills;
	}

	/**
	 * Returns the single bill with this id, or null when no joined row matches; a bill whose
	 * Category value matches no CategoryId is not found here.
	 */
	public Bill Get(long billId) {
		Bill bill = null;

		String query =
			"SELECT * FROM " + BILL_TABLE + ",Category " +
				"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
			" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
				" AND " + BILLID_FIELD + " = " + billId;

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

		if(cursor.moveToFirst()) {
			bill = Fill(cursor);
		}

		cursor.close();

		return bill;
	}

	/**
	 * Overdue means due strictly before today's date and not fully paid, so partially paid bills
	 * are included.
	 */
	public List<Bill> GetOverdue(int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
			" WHERE " + DUEDATE_FIELD + " < '" + dateFormat.format(Calendar.getInstance().getTime()) + "'";
			query += " AND " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId";
			query += " AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.PAID.ordinal();

			query += " ORDER BY " + getOrderBySection(sortSection);
			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();

		}
		catch(Exception e) {}

		return bills;	
	}

	/**
	 * Always limited to bills due today or later that are not fully paid; startDate and endDate,
	 * each optional, narrow that window further and both bounds are inclusive.
	 */
	public List<Bill> GetUpcoming(Date startDate, Date endDate, int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
					" WHERE " + DUEDATE_FIELD + " >= '" +
					dateFormat.format(Calendar.getInstance().getTime()) + "'";
			query += " AND " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId";
			query += " AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.PAID.ordinal();

			if(startDate != null)
				query += " AND " + DUEDATE_FIELD + " >= '" + dateFormat.format(startDate) + "'";

			if(endDate != null)
				query += " AND " + DUEDATE_FIELD + " <= '" + dateFormat.format(endDate) + "'";

			query += " ORDER BY " + getOrderBySection(sortSection);
			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		catch(Exception e) {}

		return bills;
	}

	/**
	 * Returns receivables minus payables for bills due between the two dates inclusive, whatever
	 * their status; for example receivables of 100 and payables of 40 give 60.
	 */
	public double GetTotal(Calendar startDate, Calendar endDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String receivable = "SELECT SUM(" + AMOUNT_FIELD + ") FROM " + BILL_TABLE + " " +
				"WHERE " + DUEDATE_FIELD + " >= '" + dateFormat.format(startDate.getTime()) + "' " +
				"AND " + DUEDATE_FIELD + " <= '" + dateFormat.format(endDate.getTime()) + "' " +
				"AND " + BILLTYPE_FIELD + " = " + EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal();

		Cursor r_cursor = _databaseHandler.getReadableDatabase().rawQuery(receivable, null);
		double totalReceivable = r_cursor.moveToFirst() ? r_cursor.getDouble(0) : 0;

		r_cursor.close();

		String payable = "SELECT SUM(" + AMOUNT_FIELD + ") FROM " + BILL_TABLE + " " +
				"WHERE " + DUEDATE_FIELD + " >= '" + dateFormat.format(startDate.getTime()) + "' " +
				"AND " + DUEDATE_FIELD + " <= '" + dateFormat.format(endDate.getTime()) + "' " +
				"AND " + BILLTYPE_FIELD + " = " + EasyConstants.ENTITY_TYPE.PAYABLE.ordinal();

		Cursor p_cursor = _databaseHandler.getReadableDatabase().rawQuery(payable, null);
		double totalPayable = p_cursor.moveToFirst() ? p_cursor.getDouble(0) : 0;

		p_cursor.close();

		return (totalReceivable - totalPayable);
	}

	/**
	 * Returns every bill whose status is anything other than unpaid, which includes partially paid
	 * ones.
	 */
	public List<Bill> GetPaid(int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();

		try {
			String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
				" WHERE " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.UNPAID.ordinal();

			query += " AND " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId";

			query += " ORDER BY " + getOrderBySection(sortSection);
			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		catch(Exception e) {}

		return bills;
	}

	/**
	 * The three wrappers share Get with a status code: 0 no status filter, 1 any status except
	 * unpaid, 2 unpaid only.
	 */
	public List<Bill> GetAll(Date dueDate, int sortSection) {
		return Get(dueDate, 0, sortSection);
	}

	public List<Bill> GetPaid(Date dueDate, int sortSection) {
		return Get(dueDate, 1, sortSection);
	}

	public List<Bill> GetUnpaid(Date dueDate, int sortSection) {
		return Get(dueDate, 2, sortSection);
	}

	/**
	 * With a null dueDate the query covers all dates; otherwise only bills due exactly on that
	 * day. Any status value other than 1 or 2 adds no status filter.
	 */
	private List<Bill> Get(Date dueDate, int status, int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
				" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId";

			if (dueDate != null)
				query = "SELECT * FROM " + BILL_TABLE + ",Category " +
						"LEFT JOIN RepeatedBill" +
						" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
					" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
						" AND " + DUEDATE_FIELD + " = '" + dateFormat.format(dueDate) + "'";
		
			if(status == 1) //Paid
				query += " AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.UNPAID.ordinal();
			else if(status == 2) //Unpaid
				query += " AND " + STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal();

			query += " ORDER BY " + getOrderBySection(sortSection);
			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		catch(Exception e) {}

		return bills;
	}

	/**
	 * Filters by paid date instead of due date, with optional inclusive bounds. Unlike the other
	 * list methods it returns null rather than a list when an exception occurs, so callers must
	 * check for null.
	 */
	public List<Bill> GetPaidByPaymentDate(Date startDate, Date endDate, int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
				" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
					" AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.UNPAID.ordinal();

			if(startDate != null)
				query += " AND " + PAIDDATE_FIELD + " >= '" + dateFormat.format(startDate) + "'";

			if(endDate != null)
				query += " AND " + PAIDDATE_FIELD + " <= '" + dateFormat.format(endDate) + "'";

			query += " ORDER BY " + getOrderBySection(sortSection);

			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		catch(Exception e) { return null; }

		return bills;
	}

	/**
	 * Month is zero-based as Calendar expects; the range runs from the 1st of that month to the
	 * day before the 1st of the next, so month 0 gives the 1st through the 31st.
	 */
	public List<Bill> GetBills(int month, int year, int sortSection) {
		Calendar fromCalendar = Calendar.getInstance();
		Calendar toCalendar = Calendar.getInstance();

		// Only year, month and day are set, so the time of day stays at the current time; this
		// does not matter because the range is formatted as dates only.
		fromCalendar.set(year, month, 1);
		toCalendar.set(year, month, 1);
		toCalendar.add(Calendar.MONTH, 1);
		toCalendar.add(Calendar.DAY_OF_MONTH, -1);

		return GetBills(fromCalendar, toCalendar, sortSection);
	}

	/**
	 * Returns all bills due within the two dates inclusive, with no status filter.
	 */
	public List<Bill> GetBills(Calendar startDate, Calendar endDate, int sortSection) {
		List<Bill> bills = new ArrayList<Bill>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
					"LEFT JOIN RepeatedBill" +
					" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
					" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
						" AND " + DUEDATE_FIELD + " >= '" + dateFormat.format(startDate.getTime()) + "'" +
						" AND " + DUEDATE_FIELD + " <= '" + dateFormat.format(endDate.getTime()) + "'";

			query += " ORDER BY " + getOrderBySection(sortSection);
			Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

			if(cursor.moveToFirst()) {
				do {
					Bill bill = Fill(cursor);
					bills.add(bill);
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		catch(Exception e) {}

		return bills;
	}

	/**
	 * Uses an inner join, so only bills that belong to the series are considered; of those, the
	 * one with the highest BillId is returned, or null if there is none.
	 */
	Bill GetLastBillForRepeated(long repeatedId) {
		String query =
			"SELECT * FROM " + BILL_TABLE + ",Category,RepeatedBill" +
			" WHERE " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
			" AND " + BILL_TABLE + ".RepeatedBillId = " + repeatedId;

		query += " AND " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId";

		query += " ORDER BY " + BILLID_FIELD + " DESC";
		query += " LIMIT 1";

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

		Bill bill = cursor.moveToFirst() ? Fill(cursor) : null;

		cursor.close();

		return bill;
	}

	/**
	 * Selects bills not fully paid that either have notification days set (0 or more) or use
	 * auto-pay, and that are due today or earlier or within their notification window. For
	 * example, a bill due in 3 days with 5 notification days qualifies because 3 <= 5.
	 */
	List<Bill> GetNotifications(boolean appShown) {
		List<Bill> bills = new ArrayList<Bill>();

		String query = "SELECT * FROM " + BILL_TABLE + ",Category " +
				"LEFT JOIN RepeatedBill" +
				" ON " + BILL_TABLE + ".RepeatedBillId = RepeatedBill.RepeatedBillId" +
			" WHERE " + BILL_TABLE + "." + CATEGORY_FIELD + " = CategoryId" +
					" AND (" + NOTIFICATIONDAYS_FIELD + " >= 0 OR  " + AUTOPAY_FIELD + " = 1)" +
					" AND ((julianday(" + DUEDATE_FIELD + ") <= julianday(Date('now'))) OR" +
					" (julianday(" + DUEDATE_FIELD + ") - julianday(Date('now')) <= " + NOTIFICATIONDAYS_FIELD + "))" +
					" AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.PAID.ordinal();

		// When the app is not on screen, bills already marked as notified are left out so the same
		// bill is not reported twice.
		if (!appShown)
			query += " AND " + NOTIFICATIONDONE_FIELD + " = 0";

		query += " ORDER BY " + DUEDATE_FIELD  + " DESC";

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				Bill bill = Fill(cursor);
				bills.add(bill);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return bills;
	}

	//#region Bill Category

	public void ResetBillsCategory(long categoryId, Category.CATEGORY_TYPE categoryType) {
		ContentValues cv = new ContentValues();

		int otherCategoryId = categoryType == Category.CATEGORY_TYPE.EXPENSE ? EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID :
																																 EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID;

		cv.put(CATEGORY_FIELD, otherCategoryId);
		_databaseHandler.getWritableDatabase().update(BILL_TABLE, cv, CATEGORY_FIELD + " = ?",
				new String[]{String.valueOf(categoryId)});

	}


	//#endregion

	//#region Select Scalar

	public int GetCount()  {
		String query = "SELECT  COUNT(*) FROM " + BILL_TABLE;

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;

		cursor.close();

		return count;
	}

	public int GetPartiallyPaidCount(Date dueDate) {
		return GetCount(dueDate, 0);
	}

	public int GetPaidCount(Date dueDate) {
		return GetCount(dueDate, 1);
	}

	public int GetUnpaidCount(Date dueDate) {
		return GetCount(dueDate, 2);
	}

	/**
	 * Counts bills due exactly on dueDate, which must not be null; status 0 counts partially paid,
	 * 1 paid, 2 unpaid, and any other value counts all bills of that day.
	 */
	private int GetCount(Date dueDate, int status) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String query = "SELECT  COUNT(*) FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " = '" + dateFormat.format(dueDate) + "'";

		if(status == 0) //Partially Paid
			query += " AND " + STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal();
		else if(status == 1) //Paid
			query += " AND " + STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.PAID.ordinal();
		else if(status == 2) //Unpaid
			query += " AND " + STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;

		cursor.close();

		return count;
	}


	//#endregion

	private Bill Fill(Cursor cursor) {
		Bill bill = new Bill();

		bill.setID(cursor.getInt(cursor.getColumnIndex(BILLID_FIELD)));
		bill.setName(cursor.getString(cursor.getColumnIndex(BILLNAME_FIELD)));
		bill.setNote(cursor.getString(cursor.getColumnIndex(NOTE_FIELD)));

		bill.setDueDate(EasyBillsHelper.GetDate(cursor.getString(cursor.getColumnIndex(DUEDATE_FIELD))));
		bill.setPaidDate(EasyBillsHelper.GetDate(cursor.getString(cursor.getColumnIndex(PAIDDATE_FIELD))));

		bill.setAmount(cursor.getDouble(cursor.getColumnIndex(AMOUNT_FIELD)));
		bill.setPaidAmount(cursor.getDouble(cursor.getColumnIndex(PAIDAMOUNT_FIELD)));

		bill.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS_FIELD)));
		bill.setNotificationDays(cursor.getInt(cursor.getColumnIndex(NOTIFICATIONDAYS_FIELD)));
		// Boolean flags are stored as integers; only 1 counts as true.
		bill.setNotificationDone(cursor.getInt(cursor.getColumnIndex(NOTIFICATIONDONE_FIELD)) == 1);
		bill.setAutoPay(cursor.getInt(cursor.getColumnIndex(AUTOPAY_FIELD)) == 1);
		bill.setType(cursor.getInt(cursor.getColumnIndex(BILLTYPE_FIELD)));

		bill.setPayments(_paymentRepository.GetRelatedPayments(bill.getID()));
		bill.setBillAttachments(_billAttachmentRepository.GetByBill(bill.getID()));

		// A nonzero RepeatedBillId marks a bill that belongs to a repeat series; only then is a
		// RepeatedBill object built from the joined columns.
		if(cursor.getInt(cursor.getColumnIndex("RepeatedBillId")) != 0)
		{
			RepeatedBill repeatedBill = new RepeatedBill();

			repeatedBill.setID(cursor.getInt(cursor.getColumnIndex("RepeatedBillId")));
			// Stored integers are used as indexes into the enum values, so the order of
			// RepeatPeriod and RepeatUntil constants must not change.
			repeatedBill.setRepeatPeriod(RepeatedBill.REPEAT_PERIOD.values()[cursor.getInt(cursor.getColumnIndex("RepeatPeriod"))]);
			repeatedBill.setRepeatFrequency(cursor.getInt(cursor.getColumnIndex("RepeatFrequency")));
			repeatedBill.setRepeatFrom(cursor.getInt(cursor.getColumnIndex("RepeatFrom")));
			repeatedBill.setRepeatOn(cursor.getInt(cursor.getColumnIndex("RepeatOn")));
			repeatedBill.setRepeatUntil(RepeatedBill.REPEAT_UNTIL.values()[cursor.getInt(cursor.getColumnIndex("RepeatUntil"))]);
			repeatedBill.setRepeatStartDate(EasyBillsHelper.GetDate(cursor.getString(cursor.getColumnIndex("RepeatStartDate"))));
			repeatedBill.setRepeatEndDate(EasyBillsHelper.GetDate(cursor.getString(cursor.getColumnIndex("RepeatEndDate"))));
			repeatedBill.setRepeatEndTimes(cursor.getInt(cursor.getColumnIndex("RepeatEndTimes")));
			repeatedBill.setLastUpdateDate(EasyBillsHelper.GetDate(cursor.getString(cursor.getColumnIndex("LastUpdateDate"))));
			repeatedBill.setLastEndTimes(cursor.getInt(cursor.getColumnIndex("LastEndTimes")));
			bill.setRepeatedBill(repeatedBill);
		}

		// Icon and color are read as text and parsed, so a non-numeric value throws
		// NumberFormatException; the list methods catch it and return the bills read before the
		// failing row.
		if(cursor.getInt(cursor.getColumnIndex(CATEGORY_FIELD)) != 0) {
			Category category = new Category();
			category.setID(cursor.getInt(cursor.getColumnIndex("CategoryId")));
			category.setName(cursor.getString(cursor.getColumnIndex("CategoryName")));
			category.setIcon(Integer.parseInt(cursor.getString(cursor.getColumnIndex("CategoryIcon"))));
			category.setColor(Integer.parseInt(cursor.getString(cursor.getColumnIndex("CategoryColor"))));
			category.setNote(cursor.getString(cursor.getColumnIndex("CategoryNote")));
			bill.setCategory(category);
		}

		return bill;
	}

	/**
	 * Returns the largest BillId in the table, or 0 when the cursor has no row.
	 */
	int GetMax()  {
		String query = "SELECT  Max(" + BILLID_FIELD + ") FROM " + BILL_TABLE;
		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		int max = 0;

		if (cursor.moveToFirst())
			max = cursor.getInt(0);

		cursor.close();

		return max;
	}

	/**
	 * Sums amounts of strictly unpaid bills of the given type due before today; partially paid
	 * bills are not counted here, unlike GetOverdue and GetOverdueCount().
	 */
	public double GetOverdueTotal(EasyConstants.ENTITY_TYPE entityType) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String query = "SELECT SUM(" + AMOUNT_FIELD + ") FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " < '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + BillRepository.STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal() +
				" AND " + BillRepository.BILLTYPE_FIELD + " = " + entityType.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		double total = cursor.moveToFirst() ? cursor.getDouble(0) : 0;

		cursor.close();
		return total;
	}

	/**
	 * Same as GetOverdueTotal but only for bills due exactly today.
	 */
	public double GetDueTodayTotal(EasyConstants.ENTITY_TYPE entityType) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String query = "SELECT SUM(" + AMOUNT_FIELD + ") FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " = '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + BillRepository.STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal() +
				" AND " + BillRepository.BILLTYPE_FIELD + " = " + entityType.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		double total = cursor.moveToFirst() ? cursor.getDouble(0) : 0;

		cursor.close();
		return total;
	}

	/**
	 * The window excludes today and includes the last day: with days = 7 it covers tomorrow
	 * through seven days from now, and with days = 0 it is empty.
	 */
	public double GetNextDaysTotal(int days, EasyConstants.ENTITY_TYPE entityType) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar endDate = Calendar.getInstance();
		endDate.add(Calendar.DAY_OF_MONTH, days);

		String query = "SELECT SUM(" + AMOUNT_FIELD + ") FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " > '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + DUEDATE_FIELD + " <= '" + dateFormat.format(endDate.getTime()) + "'" +
				" AND " + BillRepository.STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal() +
				" AND " + BillRepository.BILLTYPE_FIELD + " = " + entityType.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

		double total = cursor.moveToFirst() ? cursor.getDouble(0) : 0;

		cursor.close();
		return total;
	}

	/**
	 * Counts bills of any type due before today that are not fully paid, so partially paid bills
	 * are included.
	 */
	public int GetOverdueCount()  {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String query = "SELECT  COUNT(*) FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " < '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + STATUS_FIELD + " != " + EasyConstants.BILL_STATUS.PAID.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;

		cursor.close();

		return count;
	}

	/**
	 * Narrower than GetOverdueCount(): only strictly unpaid bills of the given type are counted.
	 */
	public int GetOverdueCount(EasyConstants.ENTITY_TYPE entityType)  {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String query = "SELECT  COUNT(*) FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " < '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + BillRepository.STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal() +
				" AND " + BillRepository.BILLTYPE_FIELD + " = " + entityType.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;

		cursor.close();

		return count;
	}

	/**
	 * Counts strictly unpaid bills of the given type due today.
	 */
	public int GetDueTodayCount(EasyConstants.ENTITY_TYPE entityType)  {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String query = "SELECT  COUNT(*) FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " = '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + BillRepository.STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal() +
				" AND " + BillRepository.BILLTYPE_FIELD + " = " + entityType.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;

		cursor.close();

		return count;
	}

	/**
	 * Uses the same window as GetNextDaysTotal, from tomorrow through today plus days.
	 */
	public int GetNextDaysCount(int days, EasyConstants.ENTITY_TYPE entityType)  {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar endDate = Calendar.getInstance();
		endDate.add(Calendar.DAY_OF_MONTH, days);

		String query = "SELECT  COUNT(*) FROM " + BILL_TABLE +
				" WHERE " + DUEDATE_FIELD + " > '" + dateFormat.format(Calendar.getInstance().getTime()) + "'" +
				" AND " + DUEDATE_FIELD + " <= '" + dateFormat.format(endDate.getTime()) + "'" +
				" AND " + STATUS_FIELD + " = " + EasyConstants.BILL_STATUS.UNPAID.ordinal() +
				" AND " + BillRepository.BILLTYPE_FIELD + " = " + entityType.ordinal();

		Cursor cursor = _databaseHandler.getReadableDatabase().rawQuery(query, null);

		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;

		cursor.close();

		return count;
	}

	/**
	 * Turns a Bill into column values for insert and update. The bill must have a category, since
	 * its id is read without a null check.
	 */
	private ContentValues getValues(Bill bill) {
		ContentValues values = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		// An id of 0 is left out so that SQLite assigns a new id on insert.
		if(bill.getID() != 0)
			values.put(BILLID_FIELD, bill.getID());

		values.put(BILLNAME_FIELD, bill.getName());
		values.put(NOTE_FIELD, bill.getNote());

		values.put(DUEDATE_FIELD,
			bill.getDueDate() == null ? null : dateFormat.format(bill.getDueDate().getTime()) );

		values.put(PAIDDATE_FIELD,
			bill.getPaidDate() != null ? dateFormat.format(bill.getPaidDate().getTime()) : null);

		// Only the amount is rounded to two digits; the paid amount is stored as given.
		values.put(AMOUNT_FIELD, EasyBillsHelper.RoundToTwoDigits(bill.getAmount()));
		values.put(PAIDAMOUNT_FIELD, bill.getPaidAmount());
		values.put(NOTIFICATIONDAYS_FIELD, bill.getNotificationDays());
		values.put(CATEGORY_FIELD, bill.getCategory().getID());
		values.put(STATUS_FIELD, bill.getStatus());
		values.put(NOTIFICATIONDONE_FIELD, bill.getNotificationDone() ? 1 : 0);
		values.put(AUTOPAY_FIELD, bill.getAutoPay() ? 1 : 0);
		values.put(BILLTYPE_FIELD, bill.getType());

		// When the bill has no repeat schedule the column is left out, so an update keeps whatever
		// series id the row already has.
		if(bill.getRepeatedBill() != null)
			values.put("RepeatedBillId", bill.getRepeatedBill().getID());

		return values;
	}

	/**
	 * Maps the sort choice to an ORDER BY clause, with bill name or due date as the second key to
	 * break ties; any unknown value keeps the default of due date, then name.
	 */
	private String getOrderBySection(int sortSection) {
		String orderBy = DUEDATE_FIELD + "," + BILLNAME_FIELD;

		switch(sortSection) {
		case 0: //Due Date
			break;

		case 1: //Due Date Desc
			orderBy = DUEDATE_FIELD  + " DESC," + BILLNAME_FIELD;
			break;

		case 2: //Bill Name
			orderBy = BILLNAME_FIELD + "," + DUEDATE_FIELD;
			break;

		case 3: //Bill Name Desc
			orderBy = BILLNAME_FIELD  + " DESC," + DUEDATE_FIELD;
			break;

		case 4: //Amount
			orderBy = AMOUNT_FIELD + "," + BILLNAME_FIELD;
			break;

		case 5: //Amount Desc
			orderBy = AMOUNT_FIELD  + " DESC," + BILLNAME_FIELD;
			break;

		case 6: //Category
			orderBy = CATEGORY_FIELD + "," + BILLNAME_FIELD;
			break;

		case 7: //Category Desc
			orderBy = CATEGORY_FIELD  + " DESC," + BILLNAME_FIELD;
			break;

		case 8: //Type
			orderBy = BILLTYPE_FIELD + "," + BILLNAME_FIELD;
			break;

		case 9: //Type Desc
			orderBy = BILLTYPE_FIELD  + " DESC," + BILLNAME_FIELD;
			break;
		}

		return orderBy;

	}
}
