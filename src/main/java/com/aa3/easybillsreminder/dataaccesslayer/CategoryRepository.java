/*
 * Stores categories in the SQLite Category table through the shared DatabaseHandler and turns rows
 * into Category objects that form a two-level tree: a row whose parent ID is 0 is top-level, and
 * any other row points to its parent's ID. Reads go through GetList, which fills both links, or
 * executeCategoryQuery, which keeps only the first row and fills neither. Fill recurses into Get
 * and GetChilds to follow those links. Add, Update and Delete call EasyBillsHelper.DataChanged
 * once their database work has not thrown, and Delete first clears bill and child references to
 * the category.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.ArrayList;
import java.util.List;

public class CategoryRepository {
	
	static final String CATEGORY_TABLE = "Category";
	
	static final String CATEGORYID_FIELD = "CategoryId";
	static final String CATEGORYNAME_FIELD = "CategoryName";
	static final String CATEGORYICON_FIELD = "CategoryIcon";
	static final String CATEGORYCOLOR_FIELD = "CategoryColor";
	static final String CATEGORYNOTE_FIELD = "CategoryNote";
	static final String CATEGORYUPDATED_FIELD = "CategoryUpdated";
	static final String CATEGORYTYPE_FIELD = "CategoryType";
	static final String CATEGORYPARENTID_FIELD = "CategoryParentId";

	private Context _context;
	private DatabaseHandler _databaseHandler;
	
	public CategoryRepository(Context context) {
		_context = context;
		_databaseHandler = DatabaseHandler.getInstance(_context);
	}
	
	/**
	 * Returns the new row ID from insertOrThrow, or -1 when an SQLException is caught, in which
	 * case DataChanged is not called.
	 */
	public int Add(Category category){
		ContentValues values = new ContentValues();
		
		//While no category ID has reached EasyConstants.CUSTOM_CATEGORY_FIRST_ID,
		//a new custom category gets that value as its ID.
		if(category.getID()==0 && GetMax() < EasyConstants.CUSTOM_CATEGORY_FIRST_ID){
			// For example, while the table's highest ID is still below CUSTOM_CATEGORY_FIRST_ID, a
			// new category with ID 0 takes that constant as its ID. Once any ID has reached it,
			// the ID stays 0 and is left out of the insert.
			category.setID(EasyConstants.CUSTOM_CATEGORY_FIRST_ID);						
		}
		
		// Only a positive ID is written explicitly. With an ID of 0 the column is omitted, so the
		// stored ID is whatever the table assigns.
		if (category.getID() > 0) {
			values.put(CATEGORYID_FIELD, category.getID());
		}
		values.put(CATEGORYNAME_FIELD, category.getName());
        values.put(CATEGORYICON_FIELD, category.getIcon()); 
        values.put(CATEGORYCOLOR_FIELD, category.getColor());
        // A category without a parent is stored with parent ID 0, which Fill and the queries below
        // read as top-level.
        values.put(CATEGORYPARENTID_FIELD, (category.getParent() != null) ? category.getParent().getID() : 0);
        // The type is stored as its enum ordinal. Fill maps it back by indexing
        // CATEGORY_TYPE.values(), so reordering the enum constants would remap every stored row.
        values.put(CATEGORYTYPE_FIELD, category.getType().ordinal());
        values.put(CATEGORYUPDATED_FIELD, category.getUpdated() ? 1 : 0);
        values.put(CATEGORYNOTE_FIELD, category.getNote());
        int new_id = -1;
        try{
        	SQLiteDatabase db = _databaseHandler.getWritableDatabase();
        	// Inserting Row
            new_id = (int)db.insertOrThrow(CATEGORY_TABLE, null, values);
            
            EasyBillsHelper.DataChanged(_context);
        } catch (SQLException ex) {
        	
        }
        return new_id;
	}
	
	/**
	 * Reads the row at the cursor's current position. ID, icon and color are read as strings and
	 * parsed, so a null or non-numeric value there throws NumberFormatException.
	 */
	private Category Fill(Cursor c, boolean fillParent, boolean fillChilds){
		
		Category category = new Category(Integer.parseInt(c.getString(c.getColumnIndex(CATEGORYID_FIELD))));
		category.setName(c.getString(c.getColumnIndex(CATEGORYNAME_FIELD)));
		category.setIcon(Integer.parseInt(c.getString(c.getColumnIndex(CATEGORYICON_FIELD))));
		category.setColor(Integer.parseInt(c.getString(c.getColumnIndex(CATEGORYCOLOR_FIELD))));
		category.setNote(c.getString(c.getColumnIndex(CATEGORYNOTE_FIELD)));
		category.setUpdated(c.getInt(c.getColumnIndex(CATEGORYUPDATED_FIELD))==1);
		category.setType(Category.CATEGORY_TYPE.values()[c.getInt(c.getColumnIndex(CATEGORYTYPE_FIELD))]);

		int parentID = c.getInt(c.getColumnIndex(CATEGORYPARENTID_FIELD));
		// Children are loaded only for top-level rows and the parent only for child rows, so one
		// call fills at most one direction.
		boolean IsParentCategory = parentID == 0;
		if(IsParentCategory){
			if(fillChilds){
				//Add all the child to the  category object
				category.setChilds(GetChilds(category.getID()));
			}
		}
		else
		{
			// Recursion stays shallow. GetList fills a top-level row, and GetChilds fills each
			// child with fillParent true. That child's parent comes from Get, which fills with
			// both flags false and stops there.
			if(fillParent){
				//Add the parent of the category
				category.setParent(Get(parentID));
			}
		}

		return category;
	}
	
	// Get one
	public Category Get(int id) {
	
		// IDs are formatted into the SQL with %d. Because at most one row matches an ID, the ORDER
		// BY has no effect. Returns null when no row has this ID.
		String query = String.format("SELECT * FROM %s WHERE %s=%d ORDER BY %s", 
			 CATEGORY_TABLE, CATEGORYID_FIELD, id, CATEGORYNAME_FIELD);
		
		return executeCategoryQuery(query, false);
	} 
	
	/**
	 * Only the first row is used and children are never filled. Returns null when the query yields
	 * no rows.
	 */
	private Category executeCategoryQuery(String query, boolean fillParent){
		Category category = null;
		// Select Database
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        
        if (cursor.moveToFirst()) {
        	category = Fill(cursor, fillParent, false);
        }
        
        cursor.close();

		return category;
	}
	 
	/**
	 * Each child is filled with its parent, which costs one extra Get query per child.
	 */
	private List<Category> GetChilds(int categoryParentID){
		
		List<Category> categories = new ArrayList<Category>();
        
        // Create query
		 String query = String.format("SELECT * FROM %s  WHERE %s=%d ORDER BY %s", 
				 CATEGORY_TABLE, CATEGORYPARENTID_FIELD, categoryParentID, CATEGORYNAME_FIELD);
		 
        // Select Database
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
         
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

            	Category category = Fill(cursor, true, false);
            	categories.add(category);
            } while (cursor.moveToNext());
        }
	    cursor.close();
	    
	    return categories;
	}	
	
	// Check if category has any child
	public boolean HasChilds(int categoryId) {
		

		// Counts the rows whose parent ID equals categoryId, so a true result means at least one
		// direct child exists.
		String query = String.format("SELECT COUNT(*) FROM %s  WHERE %s=%d ", 
				 CATEGORY_TABLE, CATEGORYPARENTID_FIELD, categoryId);		
		int count = 0;
        // Select Database
        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        
        if (cursor.moveToFirst()) {
           count  = cursor.getInt(0);	            		
        }
	    cursor.close();
	    
	    return (count > 0);
		
	}
	 
	// Get all categories
	public List<Category> GetAll(boolean parentCategoriesOnly, Category.CATEGORY_TYPE type) {
		

		// Filters by the type's ordinal. Ordering by parent ID first puts the top-level rows,
		// whose parent ID is 0, ahead of the child rows. For example, parent IDs 7, 0 and 0 come
		// back as 0, 0, 7, each group sorted by name.
		String query = String.format("SELECT * FROM %s WHERE %s=%d ", 
				 CATEGORY_TABLE, CATEGORYTYPE_FIELD, type.ordinal());		
		 
		//If asked for parent only categories
		if(parentCategoriesOnly){
			query += String.format(" AND %s=%d", CATEGORYPARENTID_FIELD, 0);
		}
		 
		//Order list 
		query += String.format(" ORDER BY %s, %s", CATEGORYPARENTID_FIELD, CATEGORYNAME_FIELD);		 
		 
        return GetList(query);   
    }	
	
	public List<Category> GetParentCategories(Category.CATEGORY_TYPE type) {
		// Returns the same rows as GetAll(true, type), ordered by name only, which gives the same
		// order because every parent ID here is 0.
		String query = String.format("SELECT * FROM %s  WHERE %s=%d  AND %s=0 ORDER BY %s", 
				 CATEGORY_TABLE, CATEGORYTYPE_FIELD, type.ordinal(), CATEGORYPARENTID_FIELD, CATEGORYNAME_FIELD);
		 
		return GetList(query);
	}
	
	public List<Category> GetAllRelated(int categotyID) {
		
		// Returns the direct children of the given ID, each with its parent filled. Passing 0
		// returns every top-level category instead, each with its children filled.
		String query = String.format("SELECT * FROM %s WHERE %s=%d ORDER BY %s", 
				 CATEGORY_TABLE, CATEGORYPARENTID_FIELD, categotyID, CATEGORYNAME_FIELD);
		 
		return GetList(query);
	}
	
	/**
	 * Each row is filled with both flags true, so top-level rows carry their children and child
	 * rows carry their parent.
	 */
	private List<Category> GetList(String query){
		List<Category> categories = new ArrayList<Category>();
		
		//Select database
		SQLiteDatabase db = _databaseHandler.getReadableDatabase();
	    Cursor cursor = db.rawQuery(query, null);
	     
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	
	        	Category category = Fill(cursor, true, true);
	            // Adding entry to list
	            categories.add(category);
	        } while (cursor.moveToNext());
	    }
		cursor.close();
		
		return categories;
	}
	
	 // Update category
	 public int Update(Category category) {

		 // Stays -1 if the update throws. Otherwise it holds the number of matched rows, which is
		 // 0 when no row has the category's ID.
		 int updatedRows = -1;
	     try{
	        ContentValues values = new ContentValues();
	        values.put(CATEGORYNAME_FIELD, category.getName());
	        values.put(CATEGORYICON_FIELD, category.getIcon());
	        values.put(CATEGORYCOLOR_FIELD, category.getColor());
	        values.put(CATEGORYPARENTID_FIELD, (category.getParent() != null) ? category.getParent().getID() : 0);
	        values.put(CATEGORYTYPE_FIELD, category.getType().ordinal());
	        values.put(CATEGORYNOTE_FIELD, category.getNote());
	        // Update always sets the updated flag to 1, whereas Add stores the flag the category
	        // already carries.
	        values.put(CATEGORYUPDATED_FIELD, 1);
	        // Updating row
	        SQLiteDatabase db = _databaseHandler.getWritableDatabase();
            updatedRows = db.update(CategoryRepository.CATEGORY_TABLE, values, CATEGORYID_FIELD + " = ?",
	                new String[]{String.valueOf(category.getID())});
	        
	        EasyBillsHelper.DataChanged(_context);
	     }catch(SQLException sce){
	    	 
	     }
	     return updatedRows;
	 }
	 
	 
	// Delete category
	 public void Delete(Category category) {
		 // The order matters. Bills are reset first and children are detached next, so nothing
		 // still points at the row when it is deleted. Any Exception is caught, so a failure
		 // partway leaves the earlier steps applied, skips DataChanged and gives the caller no
		 // signal.
		 try {
			//Reset the category of all bills that use this one
			BillRepository billRepository = new BillRepository(_context);
			billRepository.ResetBillsCategory(category.getID(), category.getType());

            //Reset all custom sub categories parent id to 0
			RemoveParentCategory(category.getID());

			SQLiteDatabase db = _databaseHandler.getWritableDatabase();
			db.delete(CategoryRepository.CATEGORY_TABLE,
					CATEGORYID_FIELD + " = ?",
					new String[]{String.valueOf(category.getID())});
			
			EasyBillsHelper.DataChanged(_context);
		 } catch (Exception e) {
			 e.getMessage();
		 }
	 }
	 
	 //Remove parent category id from the general custom categories
	 public void RemoveParentCategory(int cid) {
		 // Makes every direct child of cid top-level by setting its parent ID to 0. It does not
		 // call DataChanged itself.
		 ContentValues values = new ContentValues();
		 values.put(CATEGORYPARENTID_FIELD, 0);
		 SQLiteDatabase db = _databaseHandler.getWritableDatabase();
		 db.update(CategoryRepository.CATEGORY_TABLE, values, CATEGORYPARENTID_FIELD + " = ?", new String[]{String.valueOf(cid)});
	 }
	 
	 // Check if a category with the given id exists
	 boolean IsExists(long id) {
		 // The count starts at 1, but COUNT(*) always yields one row, so the result comes from the
		 // query.
		 int count = 1;
		 String query = String.format("SELECT COUNT(*) FROM %s WHERE %s = %d", 
				CATEGORY_TABLE, CATEGORYID_FIELD, id);
	     // Select Database
	        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
	        Cursor cursor = db.rawQuery(query, null);

	        if (cursor.moveToFirst()) {
	          count  = cursor.getInt(0);
	        }
	        cursor.close();

	        return (count > 0);
	 }	 
	 
	 // Get count
	 public int GetCount() {
		 int count = 0;
		 String query = String.format("SELECT  COUNT(*) FROM %s", CATEGORY_TABLE);
	        // Select Database
	        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
	        Cursor cursor = db.rawQuery(query, null);

	        if (cursor.moveToFirst()) {
	           count  = cursor.getInt(0);
	        }
	        cursor.close();

		 return count;
	 }
	 
	 //Highest category ID, used to place the IDs of custom made categories
	 public int GetMax() {
		 int max = 0;
		 // On an empty table MAX returns a single NULL row.
		 String query = String.format("SELECT  Max(%s) FROM %s", CATEGORYID_FIELD, CATEGORY_TABLE);
	        // Select Database
	        SQLiteDatabase db = _databaseHandler.getReadableDatabase();
	        Cursor cursor = db.rawQuery(query, null);

	        if (cursor.moveToFirst()) {
	           max  = cursor.getInt(0);
	        }
	        cursor.close();

		 return max;
	 }
	 
}
