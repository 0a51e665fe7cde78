/*
 * Reads and writes the Payment table through the DatabaseHandler, turning rows into Payment
 * objects and adding up amounts for chart screens. Dates are written as yyyy-MM-dd text, and every
 * date range filter compares against that text. The chart queries join Payment to Bill and
 * Category, filter by the bill's Type ordinal and an optional date range, and drop rows whose
 * amount or total is not positive. Each read method opens a cursor, walks it, and closes it before
 * returning. Single-row lookups share Fill to build a Payment from the current cursor row.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.ChartCategory;
import com.aa3.easybillsreminder.model.ChartMonthYear;
import com.aa3.easybillsreminder.model.ChartPayment;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentRepository {

    /**
     * Package-visible so SQL strings in this package can share the same names; the recurring-bill
     * query below does the same with RepeatedBillRepository's names.
     */
    static final String PAYMENT_TABLE = "Payment";   // TABLE

    static final String PAYMENTID_FIELD = "PaymentId";
    static final String BILLID_FIELD = "BillId";
    static final String PAYMENTDATE_FIELD = "Date";
    static final String PAYMENTAMOUNT_FIELD = "Amount";
    static final String PAYMENTNOTE_FIELD = "PaymentNote";

    /**
     * Held for the repository's lifetime; each method asks it for a readable or writable database
     * at call time.
     */
    private DatabaseHandler _databaseHandler;

    public PaymentRepository(Context context) {
        _databaseHandler = DatabaseHandler.getInstance(context);
    }

    /////////// POST
    public long Add(Payment payment) {
        // Builds the column values and inserts one row. The result is the new row id, or -1 when
        // insert fails, for example on a duplicate PaymentId.
        ContentValues values = new ContentValues();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date;

        // An ID of 0 counts as unassigned, so the column is left out and the database default
        // applies; any other ID is written as given.
        if (payment.getID() != 0)
            values.put(PAYMENTID_FIELD, payment.getID());
        values.put(BILLID_FIELD, payment.getBillID());
        // A null date is stored as SQL NULL. Otherwise the Locale.US pattern gives zero-padded
        // ASCII digits, so stored strings sort lexically in calendar order, which the >= and <=
        // filters below rely on.
        if (payment.getDate() == null)  date = null;
        else date = simpleDateFormat.format(payment.getDate().getTime());
        values.put(PAYMENTDATE_FIELD, date);
        // The amount is passed through RoundToTwoDigits before it is stored.
        values.put(PAYMENTAMOUNT_FIELD, EasyBillsHelper.RoundToTwoDigits(payment.getAmount()));
        values.put(PAYMENTNOTE_FIELD, payment.getNote());

        return _databaseHandler.getWritableDatabase().insert(PAYMENT_TABLE, null, values);
        // return value: either the row ID of the newly inserted row, or -1 if an error occurred
    }

    /**
     * Maps the cursor's current row to a Payment by column name, so the query must return every
     * Payment column; this is why the last-payment queries select Payment.*. PaymentId is read as
     * text and parsed, so a NULL or non-numeric value throws NumberFormatException.
     */
    private Payment Fill(Cursor row) {
        int paymentId = Integer.parseInt(row.getString(row.getColumnIndex(PAYMENTID_FIELD)));
        Payment result = new Payment(paymentId);
        result.setID(row.getInt(row.getColumnIndex(PAYMENTID_FIELD)));
        result.setBillID(row.getInt(row.getColumnIndex(BILLID_FIELD)));
        result.setDate(EasyBillsHelper.GetDate(row.getString(row.getColumnIndex(PAYMENTDATE_FIELD))));
        result.setAmount(row.getDouble(row.getColumnIndex(PAYMENTAMOUNT_FIELD)));
        result.setNote(row.getString(row.getColumnIndex(PAYMENTNOTE_FIELD)));
        return result;
    }

    /////////// GET
    public Payment Get(int paymentId) {
        // Looks up one payment by key. It returns null when no row matches, and it reads only the
        // first row.
        String selectQuery = "SELECT * FROM " + PAYMENT_TABLE + " WHERE " + PAYMENTID_FIELD + " = " + paymentId;
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        Payment payment = null;
        if (c.moveToFirst()) {
            payment = Fill(c);
        }
        c.close();
        return payment;
    }

    /**
     * Returns every payment of one bill, oldest date first; the list is empty when the bill has
     * none.
     */
    List<Payment> GetRelatedPayments(int billId) {
        List<Payment> payments = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + PAYMENT_TABLE + " WHERE " + BILLID_FIELD + " = " + billId;
        selectQuery = selectQuery + " ORDER BY " + PAYMENTDATE_FIELD;
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Payment payment = Fill(c);
                payments.add(payment); // adding to list
            } while (c.moveToNext());
        }
        c.close();
        return payments;
    }

    /////////// DELETE
    public void DeleteRelatedPayments(int billId) {
        // Removes all payments whose BillId matches, with the id passed as a bound argument.
        _databaseHandler.getWritableDatabase().delete(
                PAYMENT_TABLE,
                BILLID_FIELD + " = ?",
                new String[]{String.valueOf(billId)});
    }
    public void Delete(int paymentId) {
        SQLiteDatabase db = _databaseHandler.getWritableDatabase();
        db.delete(
                PAYMENT_TABLE,
                PAYMENTID_FIELD + " = ?",
                new String[]{String.valueOf(paymentId)});
    }

    /**
     * Sums payment amounts per category for bills of the given type, within an optional date
     * range, largest total first.
     */
    public List<ChartCategory> GetTotalPaymentsByCategory(Date fromDate, Date toDate, EasyConstants.ENTITY_TYPE type) {
        List<ChartCategory> chartCategories = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // The three tables are joined in the WHERE clause, so a payment whose bill or category row
        // is missing adds nothing to any total.
        String selectQuery = "SELECT CategoryName, SUM(" + PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + ") AS Total, " +
                "CategoryId, CategoryIcon, CategoryColor" +
                " FROM " + PAYMENT_TABLE + ",Bill,Category" +
                " WHERE " + PAYMENT_TABLE + "." + BILLID_FIELD + " = Bill.BillId AND " +
                "Bill.Category = CategoryId";
        // A null bound leaves that side of the range open; with both null, all dates count.
        if (fromDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " >= '" + simpleDateFormat.format(fromDate) + "'";
        if (toDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " <= '" + simpleDateFormat.format(toDate) + "'";
        selectQuery = selectQuery + " AND Bill.Type = " + type.ordinal();
        // Sorting by Total DESC puts the largest category first in the result list.
        selectQuery = selectQuery + " GROUP BY CategoryName ORDER BY Total DESC";

        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                // Categories whose summed total is zero or negative are left out of the list.
                if (c.getDouble(c.getColumnIndex("Total")) > 0) {
                    ChartCategory category = new ChartCategory(c.getInt(c.getColumnIndex("CategoryId")),
                            c.getString(c.getColumnIndex("CategoryName")),
                            c.getInt(c.getColumnIndex("CategoryIcon")),
                            c.getInt(c.getColumnIndex("CategoryColor")),
                            c.getDouble(c.getColumnIndex("Total")));
                    chartCategories.add(category); // adding to list
                }

            } while (c.moveToNext());
        }
        c.close();
        return chartCategories;
    }

    /**
     * Lists the individual payments of one category for bills of the given type, within an
     * optional date range, newest date first.
     */
    public List<ChartPayment> GetPaymentsByCategory(Date fromDate, Date toDate, int categoryId, EasyConstants.ENTITY_TYPE type) {
        List<ChartPayment> payments = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String selectQuery = "SELECT " + PAYMENTID_FIELD + "," + PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + "," + PAYMENTDATE_FIELD + "," +
                PAYMENT_TABLE + "." + BILLID_FIELD + ",CategoryName," + PAYMENTNOTE_FIELD + "," +
                "BillName" +
                " FROM " + PAYMENT_TABLE + ",Bill,Category" +
                " WHERE " + PAYMENT_TABLE + "." + BILLID_FIELD + " = Bill.BillId AND " +
                "Bill.Category = CategoryId" +
                " AND Bill.Category = " + categoryId;
        if (fromDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " >= '" +
                    simpleDateFormat.format(fromDate) + "'";
        if (toDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " <= '" +
                    simpleDateFormat.format(toDate) + "'";
        selectQuery = selectQuery + " AND Bill.Type = " + type.ordinal();
        selectQuery = selectQuery + " ORDER BY " + PAYMENTDATE_FIELD + " DESC";
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                // Payments with an amount of zero or less are skipped.
                if (c.getDouble(c.getColumnIndex(PAYMENTAMOUNT_FIELD)) > 0) {
                    ChartPayment p = new ChartPayment();
                    p.setID(c.getInt(c.getColumnIndex(PAYMENTID_FIELD)));
                    p.setBillID(c.getInt(c.getColumnIndex(BILLID_FIELD)));
                    p.setDate(EasyBillsHelper.GetDate(c.getString(c.getColumnIndex(PAYMENTDATE_FIELD))));
                    p.setAmount(c.getDouble(c.getColumnIndex(PAYMENTAMOUNT_FIELD)));
                    p.setNote(c.getString(c.getColumnIndex(PAYMENTNOTE_FIELD)));
                    p.setName(c.getString(c.getColumnIndex("BillName")));
                    p.setCategoryName(c.getString(c.getColumnIndex("CategoryName")));
                    payments.add(p); // adding to list
                }
            } while (c.moveToNext());
        }
        c.close();
        return payments;
    }

    /**
     * Sums payments per bill Type over an optional date range, giving at most one row per Type.
     * Type is not filtered here, so both types can appear.
     */
    public List<ChartCategory> GetTotalPaymentsIncomeVsExpense(Context context, Date fromDate, Date toDate) {
        List<ChartCategory> chartCategories = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String selectQuery = "SELECT CategoryName, SUM(" + PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + ") AS Total, " +
                "CategoryId, CategoryIcon, CategoryColor" +
                ", Type" +
                " FROM " + PAYMENT_TABLE + ",Bill,Category" +
                " WHERE " + PAYMENT_TABLE + "." + BILLID_FIELD + " = Bill.BillId AND " +
                "Bill.Category = CategoryId";
        if (fromDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " >= '" + simpleDateFormat.format(fromDate) + "'";
        if (toDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " <= '" + simpleDateFormat.format(toDate) + "'";
        // Grouping by Type alone means the CategoryName, CategoryIcon and CategoryColor columns
        // hold values from one row of each group, not from one chosen category.
        selectQuery = selectQuery + " GROUP BY Type ORDER BY Type";

        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                if (c.getDouble(c.getColumnIndex("Total")) > 0) {
                    // Type is used as the item id and picks the payable or receivable label. It
                    // also indexes Category.CATEGORY_TYPE.values(), so a Type outside that enum's
                    // range throws ArrayIndexOutOfBoundsException.
                    ChartCategory category = new ChartCategory(c.getInt(c.getColumnIndex("Type")),
                            c.getInt(c.getColumnIndex("Type")) == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ?
                                    context.getString(R.string.payable) : context.getString(R.string.receivable),
                            c.getInt(c.getColumnIndex("CategoryIcon")),
                            c.getInt(c.getColumnIndex("CategoryColor")),
                            c.getDouble(c.getColumnIndex("Total")),
                            Category.CATEGORY_TYPE.values()[c.getInt(c.getColumnIndex("Type"))]);
                    chartCategories.add(category); // adding to list
                }

            } while (c.moveToNext());
        }
        c.close();
        return chartCategories;
    }

    /**
     * Lists payments of one type within an optional date range, sorted by the chosen
     * orderBySection, with each payment's category name replaced by the payable or receivable
     * label.
     */
    public List<ChartPayment> GetPaymentsIncomeVsExpense(Context context, Date fromDate, Date toDate, EasyConstants.ENTITY_TYPE type, int orderBySection) {
        List<ChartPayment> payments = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String selectQuery = "SELECT " + PAYMENTID_FIELD + "," + PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + "," + PAYMENTDATE_FIELD + "," +
                PAYMENT_TABLE + "." + BILLID_FIELD + ",Type, CategoryName," +
                PAYMENTNOTE_FIELD + ",BillName" +
                " FROM " + PAYMENT_TABLE + ",Bill,Category" +
                " WHERE " + PAYMENT_TABLE + "." + BILLID_FIELD + " = Bill.BillId AND " +
                "Bill.Category = CategoryId" +
                " AND Type = " + type.ordinal();
        if (fromDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " >= '" +
                    simpleDateFormat.format(fromDate) + "'";
        if (toDate != null)
            selectQuery = selectQuery + " AND " + PAYMENTDATE_FIELD + " <= '" +
                    simpleDateFormat.format(toDate) + "'";
        // The ORDER BY text comes from GetOrderBySection; for example, section 5 sorts by amount
        // descending, then by bill name.
        selectQuery = selectQuery + " ORDER BY " + GetOrderBySection(orderBySection);

        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                if (c.getDouble(c.getColumnIndex(PAYMENTAMOUNT_FIELD)) > 0) {
                    ChartPayment p = new ChartPayment();
                    p.setID(c.getInt(c.getColumnIndex(PAYMENTID_FIELD)));
                    p.setBillID(c.getInt(c.getColumnIndex(BILLID_FIELD)));
                    p.setDate(EasyBillsHelper.GetDate(c.getString(c.getColumnIndex(PAYMENTDATE_FIELD))));
                    p.setAmount(c.getDouble(c.getColumnIndex(PAYMENTAMOUNT_FIELD)));
                    p.setNote(c.getString(c.getColumnIndex(PAYMENTNOTE_FIELD)));
                    p.setName(c.getString(c.getColumnIndex("BillName")));
                    // A Type equal to PAYABLE's ordinal gets the payable label; any other value
                    // gets the receivable label.
                    p.setCategoryName(c.getInt(c.getColumnIndex("Type")) ==
                            EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ?
                            context.getString(R.string.payable) : context.getString(R.string.receivable));
                    payments.add(p); // adding to list
                }

            } while (c.moveToNext());
        }
        c.close();
        return payments;
    }

    /**
     * Totals payments of one type per calendar month, oldest first. Unlike the other chart
     * queries, fromDate and toDate are required here, because getTime is called on both.
     */
    public List<ChartMonthYear> GetTotalPaymentsByMonth(Date fromDate, Date toDate, EasyConstants.ENTITY_TYPE type) {
        List<ChartMonthYear> result = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // strftime takes the month and year from the stored date text, and GROUP BY puts each
        // month-year pair in one row. Months with no payments produce no row at all.
        String selectQuery = "SELECT SUM (" + PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + ") As Total,  strftime('%m', " + PAYMENTDATE_FIELD +
                ") AS Month,  strftime('%Y', " + PAYMENTDATE_FIELD + ") AS Year " +
                " FROM " + PAYMENT_TABLE + ",Bill" +
                " WHERE " + PAYMENT_TABLE + "." + BILLID_FIELD + " = Bill.BillId" +
                " AND " + PAYMENTDATE_FIELD + " >= '" + simpleDateFormat.format(fromDate.getTime()) + "'" +
                " AND " + PAYMENTDATE_FIELD + " <= '" + simpleDateFormat.format(toDate.getTime()) + "'" +
                " AND Type = " + type.ordinal() +
                " GROUP BY Month, Year ORDER BY Year ASC, Month ASC";

        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                // strftime returns zero-padded text, so a month of "03" parses to 3.
                ChartMonthYear monthYear = new ChartMonthYear(Integer.parseInt(c.getString(c.getColumnIndex("Month"))),
                        Integer.parseInt(c.getString(c.getColumnIndex("Year"))),
                        c.getDouble(c.getColumnIndex("Total")));
                result.add(monthYear);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Counts the rows that a full SELECT returns; an empty table gives 0.
     */
    public int GetCount() {
        String countQuery = "SELECT  * FROM " + PAYMENT_TABLE;
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int GetMax() {
        // The MAX aggregate always returns exactly one row; on an empty table that row holds NULL,
        // and max keeps its initial value of 0 only when no row comes back.
        String maxQuery = "SELECT  Max(" + PAYMENTID_FIELD + ") AS MAX FROM " + PAYMENT_TABLE;
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        int max = 0;
        Cursor cursor = db.rawQuery(maxQuery, null);
        if (cursor.moveToFirst())
            max = cursor.getInt(0);
        cursor.close();
        return max;
    }

    /**
     * Returns the payment of the given type with the highest PaymentId, which is the last one
     * inserted, not the one with the latest date. It returns null when none exists.
     */
    public Payment GetLastPayment(EasyConstants.ENTITY_TYPE type) {
        String selectQuery = "SELECT " + PAYMENT_TABLE + ".*"
                + " FROM " + PAYMENT_TABLE + ",Bill" +
                " WHERE " + PAYMENT_TABLE + "." + PaymentRepository.BILLID_FIELD + " = Bill.BillId" +
                " AND Type = " + type.ordinal() + " ORDER BY " + PAYMENTID_FIELD + " DESC LIMIT 1";
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        Payment payment = null;
        if (c.moveToFirst()) {
            payment = Fill(c);
        }
        c.close();
        return payment;
    }

    /**
     * Returns the bill's payment with the latest date, or null when none exists. Because the query
     * joins Bill, a payment whose bill row is gone is not found.
     */
    public Payment GetLastPaymentByBill(int billId) {
        String selectQuery = "SELECT " + PAYMENT_TABLE + ".*"
                + " FROM " + PAYMENT_TABLE + ",Bill" +
                " WHERE " + PAYMENT_TABLE + "." + PaymentRepository.BILLID_FIELD + " = Bill.BillId" +
                " AND " + PAYMENT_TABLE + "." + PaymentRepository.BILLID_FIELD + " = " + billId + " ORDER BY " +
                PAYMENTDATE_FIELD + " DESC LIMIT 1";
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        Payment payment = null;
        if (c.moveToFirst()) {
            payment = Fill(c);
        }
        c.close();
        return payment;
    }

    /**
     * Returns the latest-dated payment across every bill linked to the recurring bill. The join on
     * the RepeatedBill table means that bills pointing to a RepeatedBillId with no row there are
     * not considered.
     */
    public Payment GetLastPaymentByRecurrigBill(int repeatedBillId) {
        String selectQuery = "SELECT " + PAYMENT_TABLE + ".*"
                + " FROM " + PAYMENT_TABLE + ",Bill," + RepeatedBillRepository.REPEATED_BILL_TABLE +
                " WHERE " + PAYMENT_TABLE + "." + PaymentRepository.BILLID_FIELD + " = Bill.BillId" +
                " AND " + RepeatedBillRepository.REPEATED_BILL_TABLE + "." + RepeatedBillRepository.REPEATEDBILLID_FIELD + " = " +
                "Bill.RepeatedBillId" +
                " AND Bill.RepeatedBillId = " + repeatedBillId + " ORDER BY " +
                PAYMENTDATE_FIELD + " DESC LIMIT 1";
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        Payment payment = null;
        if (c.moveToFirst()) {
            payment = Fill(c);
        }
        c.close();
        return payment;
    }

    /**
     * Maps a section number to ORDER BY text: 0 and 1 sort by date, 2 and 3 by bill name, 4 and 5
     * by amount. The odd numbers sort their main key descending, and the second key breaks ties,
     * so 3 gives "BillName DESC,Date DESC".
     */
    private String GetOrderBySection(int orderBySection) {
        String sortBy;
        switch (orderBySection) {
            case 0:
                sortBy = PAYMENTDATE_FIELD + ",BillName";
                break;
            case 1:
                sortBy = PAYMENTDATE_FIELD + " DESC,BillName";
                break;
            case 2:
                sortBy = "BillName," + PAYMENTDATE_FIELD + " DESC";
                break;
            case 3:
                sortBy = "BillName DESC," + PAYMENTDATE_FIELD + " DESC";
                break;
            case 4:
                sortBy = PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + ",BillName";
                break;
            case 5:
                sortBy = PAYMENT_TABLE + "." + PAYMENTAMOUNT_FIELD + " DESC,BillName";
                break;
            // Any other number, negative ones included, sorts by Type, then by newest date.
            default:
                sortBy = "Type ASC, " + PAYMENTDATE_FIELD + " DESC";
                break;
        }
        return sortBy;
    }
}
