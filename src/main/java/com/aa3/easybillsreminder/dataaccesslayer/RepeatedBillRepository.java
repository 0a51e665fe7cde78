/*
 * Stores recurrence rules in the RepeatedBill table and finds the rules that are still active. Add
 * and Update both turn enum fields into ordinals and dates into yyyy-MM-dd text, with a null date
 * stored as NULL. GetIdsToRepeat then filters on those stored numbers and dates with SQLite date
 * functions.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aa3.easybillsreminder.model.RepeatedBill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RepeatedBillRepository {
    /**
     * The table and id column names are also used by PaymentRepository's join from payments to
     * recurring bills.
     */
    static final String REPEATED_BILL_TABLE = "RepeatedBill";   // TABLE

    static final String REPEATEDBILLID_FIELD = "RepeatedBillId";
    static final String REPEATPERIOD_FIELD = "RepeatPeriod";
    static final String REPEATFREQUENCY_FIELD = "RepeatFrequency";
    static final String REPEATFROM_FIELD = "RepeatFrom";
    static final String REPEATON_FIELD = "RepeatOn";
    static final String REPEATUNTIL_FIELD = "RepeatUntil";
    static final String REPEATSTARTDATE_FIELD = "RepeatStartDate";
    static final String REPEATENDDATE_FIELD = "RepeatEndDate";
    static final String REPEATENDTIMES_FIELD = "RepeatEndTimes";
    static final String LASTUPDATEDATE_FIELD = "LastUpdateDate";
    static final String LASTENDTIMES_FIELD = "LastEndTimes";

    private DatabaseHandler _databaseHandler;

    public RepeatedBillRepository(Context context) {
        _databaseHandler = DatabaseHandler.getInstance(context);
    }

    /////////// POST
    public int Add(RepeatedBill repeatedBill) {
        ContentValues values = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String repeatStartDate, repeatEndDate, lastUpdateDate;

        // An ID of 0 is left out so the database picks the key; any other ID is inserted as given.
        if (repeatedBill.getID() != 0)
            values.put(REPEATEDBILLID_FIELD, repeatedBill.getID());
        // Enums are stored as ordinals, so the stored numbers depend on each enum's declaration
        // order; reordering constants changes what existing rows mean.
        values.put(REPEATPERIOD_FIELD, repeatedBill.getRepeatPeriod().ordinal());
        values.put(REPEATFREQUENCY_FIELD, repeatedBill.getRepeatFrequency());
        values.put(REPEATFROM_FIELD, repeatedBill.getRepeatFrom());
        values.put(REPEATON_FIELD, repeatedBill.getRepeatOn());
        values.put(REPEATUNTIL_FIELD, repeatedBill.getRepeatUntil().ordinal());
        if (repeatedBill.getRepeatStartDate() == null)
            repeatStartDate = null;
        else
            repeatStartDate = simpleDateFormat.format(repeatedBill.getRepeatStartDate().getTime());
        values.put(REPEATSTARTDATE_FIELD, repeatStartDate);
        if (repeatedBill.getRepeatEndDate() == null)
            repeatEndDate = null;
        else repeatEndDate = simpleDateFormat.format(repeatedBill.getRepeatEndDate().getTime());
        values.put(REPEATENDDATE_FIELD, repeatEndDate);
        values.put(REPEATENDTIMES_FIELD, repeatedBill.getRepeatEndTimes());
        if (repeatedBill.getLastUpdateDate() == null)
            lastUpdateDate = null;
        else lastUpdateDate = simpleDateFormat.format(repeatedBill.getLastUpdateDate().getTime());
        values.put(LASTUPDATEDATE_FIELD, lastUpdateDate);
        values.put(LASTENDTIMES_FIELD, repeatedBill.getLastEndTimes());

        return (int) _databaseHandler.getWritableDatabase().insertOrThrow(REPEATED_BILL_TABLE, null, values);
    }

    /////////// PUT
    public int Update(RepeatedBill repeatedBill) {
        ContentValues values = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String repeatStartDate, repeatEndDate, lastUpdateDate;
        values.put(REPEATPERIOD_FIELD, repeatedBill.getRepeatPeriod().ordinal());
        values.put(REPEATFREQUENCY_FIELD, repeatedBill.getRepeatFrequency());
        values.put(REPEATFROM_FIELD, repeatedBill.getRepeatFrom());
        values.put(REPEATON_FIELD, repeatedBill.getRepeatOn());
        values.put(REPEATUNTIL_FIELD, repeatedBill.getRepeatUntil().ordinal());
        if (repeatedBill.getRepeatStartDate() == null)
            repeatStartDate = null;
        else
            repeatStartDate = simpleDateFormat.format(repeatedBill.getRepeatStartDate().getTime());
        values.put(REPEATSTARTDATE_FIELD, repeatStartDate);
        if (repeatedBill.getRepeatEndDate() == null)
            repeatEndDate = null;
        else repeatEndDate = simpleDateFormat.format(repeatedBill.getRepeatEndDate().getTime());
        values.put(REPEATENDDATE_FIELD, repeatEndDate);
        values.put(REPEATENDTIMES_FIELD, repeatedBill.getRepeatEndTimes());
        if (repeatedBill.getLastUpdateDate() == null)
            lastUpdateDate = null;
        else lastUpdateDate = simpleDateFormat.format(repeatedBill.getLastUpdateDate().getTime());
        values.put(LASTUPDATEDATE_FIELD, lastUpdateDate);
        values.put(LASTENDTIMES_FIELD, repeatedBill.getLastEndTimes());

        // updating row
        SQLiteDatabase db = _databaseHandler.getWritableDatabase();
        return db.update(REPEATED_BILL_TABLE, values, REPEATEDBILLID_FIELD + " = ?",
                new String[]{String.valueOf(repeatedBill.getID())});
    }

    /////////// DELETE
    public void Delete(long repeatedBillId) {
        // Removes the rule row whose id matches; no row changes when none matches.
        SQLiteDatabase db = _databaseHandler.getWritableDatabase();
        db.delete(
                REPEATED_BILL_TABLE,
                REPEATEDBILLID_FIELD + " = ?",
                new String[]{String.valueOf(repeatedBillId)});
    }

    /**
     * Selects rule ids by RepeatUntil: 0 is always selected; 1 is selected while the end date's
     * julianday is at or after the current moment; 2 is selected while RepeatEndTimes >=
     * LastEndTimes, so 5 and 5 qualify but 5 and 6 do not. A NULL end date makes julianday NULL,
     * so such a row with RepeatUntil 1 is not selected.
     */
    ArrayList<Integer> GetIdsToRepeat() {
        ArrayList<Integer> ids = new ArrayList<>();

        String selectQuery = "SELECT  " + REPEATEDBILLID_FIELD + " FROM " + REPEATED_BILL_TABLE + " WHERE " +
                " (" + REPEATUNTIL_FIELD + " == 0)" +
                " OR ((" + REPEATUNTIL_FIELD + " == 1)" +
                " AND (julianday(" + REPEATENDDATE_FIELD + ") >=  julianday('now'))" +
                ") OR ((" + REPEATUNTIL_FIELD + " == 2)" +
                " AND (" + REPEATENDTIMES_FIELD + " >= " + LASTENDTIMES_FIELD + "))";

        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                ids.add(c.getInt(c.getColumnIndex(REPEATEDBILLID_FIELD)));
            } while (c.moveToNext());
        }
        c.close();
        return ids;
    }

    /**
     * COUNT(*) always returns one row, so count is set from it even when the table is empty.
     */
    public int GetCount() {
        String countQuery = "SELECT  COUNT(*) FROM " + REPEATED_BILL_TABLE;
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        int count = 0;
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns the largest RepeatedBillId, or 0 when the table is empty.
     */
    int GetMax() {
        String maxQuery = "SELECT  Max(" + REPEATEDBILLID_FIELD + ") FROM " + REPEATED_BILL_TABLE;
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        int max = 0;
        Cursor cursor = db.rawQuery(maxQuery, null);
        if (cursor.moveToFirst())
            max = cursor.getInt(0);
        cursor.close();
        return max;
    }
}
