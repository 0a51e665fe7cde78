package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.BillAttachment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Stores bill attachments as rows linked to a bill through BILL_ATTACHMENT_EX_BILL_ID_FIELD. A
 * bill's attachments are replaced as a whole set through RecreateForBill.
 */
public class BillAttachmentRepository {
	
	static final String BILL_ATTACHMENT_TABLE = "BillAttachment";
	static final String BILL_ATTACHMENT_ID_FIELD = "BillAttachmentId";
	static final String BILL_ATTACHMENT_GUID_FIELD = "BillAttachmentGuid";
	static final String BILL_ATTACHMENT_EX_BILL_ID_FIELD = "BillAttachmentExBillId";
	static final String BILL_ATTACHMENT_FILENAME_FIELD = "BillAttachmentFileName";
	
	private DatabaseHandler _databaseHandler;
	private BillRepository _billRepository = null;
	private Context _context;
		
	 public BillAttachmentRepository(Context context) {		
		 _context = context;
		 _databaseHandler = DatabaseHandler.getInstance(context);		 
	 }
	 
	 private void CreateRepositories(Context context) {
		 _billRepository = new BillRepository(context);
	 }
	 
	 // Add new BillAttachment
	 public int Add(BillAttachment billAttachment) {
		 
		ContentValues values = getValues(billAttachment);
		int insertedRecordId = -1;

        try{
        	SQLiteDatabase db = _databaseHandler.getWritableDatabase();
        	// The row id from insertOrThrow is narrowed to int. If the insert throws, -1 is
        	// returned instead.
        	insertedRecordId = (int)db.insertOrThrow(BillAttachmentRepository.BILL_ATTACHMENT_TABLE, null, values);
        } catch (SQLException se) {

        }

        return insertedRecordId;
	 }
	 
	 // Build a BillAttachment from the data at the current cursor position
	 private BillAttachment GetBillAttachmentFromCursor(Cursor c, boolean fillBill) {
		 
		 // _billRepository must exist before the fillBill lookup below. A new one is made for
		 // every row read.
		 CreateRepositories(_context);
		 BillAttachment billAttachment = new BillAttachment();
   		 billAttachment.setID(c.getInt(c.getColumnIndex(BILL_ATTACHMENT_ID_FIELD)));
   		 billAttachment.setGuid(c.getString(c.getColumnIndex(BILL_ATTACHMENT_GUID_FIELD)));
   		 billAttachment.setFilename(c.getString(c.getColumnIndex(BILL_ATTACHMENT_FILENAME_FIELD)));
   		 if (fillBill) {
   			 billAttachment.setBill(_billRepository.Get(c.getInt(c.getColumnIndex(BILL_ATTACHMENT_EX_BILL_ID_FIELD))));   			 
   		 }
		 
		 return billAttachment;
	 }	 
	
	 
	// Get all the attachments for a bill
	List<BillAttachment> GetByBill(long billId) {	
		String query = String.format("SELECT * FROM %s WHERE %s=%d ORDER BY %s", 
				BILL_ATTACHMENT_TABLE, BILL_ATTACHMENT_EX_BILL_ID_FIELD,
				billId, BILL_ATTACHMENT_FILENAME_FIELD);
		return executeQuery(query);
	}
	
	// Execute a supplied query and return all the billAttachments extracted from it
	private List<BillAttachment> executeQuery(String query) {
		List<BillAttachment> billAttachments = new ArrayList<BillAttachment>();
		
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
         
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Attachments listed here carry no Bill object.
            	BillAttachment billAttachment = GetBillAttachmentFromCursor(cursor, false);            	
            	billAttachments.add(billAttachment);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return billAttachments;		
	}
	
	// Replace all stored attachments of the passed in bill with its current ones
	public void RecreateForBill(Bill bill) {
		// Old rows are deleted first and each attachment is then inserted as a new row, so stored
		// IDs change on every call while GUIDs are kept. Each attachment is pointed at the bill so
		// its bill id gets written.
		DeleteAll(bill.getID());
    	Iterator<BillAttachment> ib = bill.getBillAttachments().iterator();
    	while (ib.hasNext()) {
    		BillAttachment ba = ib.next();
    		ba.setBill(bill);
    		Add(ba);
    	}  		
	}

	 // Delete attachment from the database
	 public void Delete(BillAttachment billAttachment) {
		 try {
			SQLiteDatabase db = _databaseHandler.getWritableDatabase();
			db.delete(BILL_ATTACHMENT_TABLE, BILL_ATTACHMENT_ID_FIELD + " = ?",
					new String[]{String.valueOf(billAttachment.getID())});
		 } catch (Exception e) {
			// A failed delete reaches the caller, which would otherwise take it as done.
			throw e;
		 }

	 }
	 
	// Delete all attachments of a bill from the database
	 private void DeleteAll(long billId) {
		 try {
			SQLiteDatabase db = _databaseHandler.getWritableDatabase();
			db.delete(BILL_ATTACHMENT_TABLE,
					BILL_ATTACHMENT_EX_BILL_ID_FIELD + " = ?",		
					new String[]{String.valueOf(billId)});
		 } catch (Exception e) {
			// A failed delete stops RecreateForBill before it adds the rows again next to the old ones.
			throw e;
		 }

	 }	
	 
	 // Get count
	 public int getCount(long billId) {
		 
		 int count = 0;
		 String query = String.format("SELECT  COUNT(*) FROM %s WHERE %s = %d", 
				 	BILL_ATTACHMENT_TABLE, BILL_ATTACHMENT_EX_BILL_ID_FIELD, billId);
	        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
	        Cursor cursor = db.rawQuery(query, null);

	        // Returns 0 when the bill has no attachments.
	        if (cursor.moveToFirst()) {
	           count  = cursor.getInt(0);
	        }
	        cursor.close();
		 return count;
	 }

    /**
     * The ID column is never set, so the database assigns it on insert. The bill id is only
     * written when a bill is attached.
     */
    private ContentValues getValues(BillAttachment billAttachment){
        ContentValues values = new ContentValues();
        //If the attachment has no GUID create a new one, otherwise keep the old one.

        if (billAttachment.getGuid().equals("")) {
            //Generate new GUID
            billAttachment.setGuid(UUID.randomUUID().toString());
        }
        values.put(BILL_ATTACHMENT_GUID_FIELD, billAttachment.getGuid());
        values.put(BILL_ATTACHMENT_FILENAME_FIELD, billAttachment.getFilename());
        if (billAttachment.getBill()!=null)
        {
            values.put(BILL_ATTACHMENT_EX_BILL_ID_FIELD, billAttachment.getBill().getID());
        }
        return values;
    }

}
