/*
 * Builds and migrates the SQLite schema for bills, repeated bills, bill attachments, payments and
 * categories, and seeds the category rows from string-array resources. getInstance hands out one
 * shared helper and keeps the first context it gets, which onUpgrade and CreateDefaultCategories
 * use to read those resources. SQLiteOpenHelper calls onCreate on a new database (tables first,
 * then default categories) and onUpgrade when the stored version is below DATABASE_VERSION. Each
 * upgrade step is guarded by oldVersion, so a database several versions behind runs every later
 * step in ascending order. Initialize drops all five tables and rebuilds them empty, without
 * seeding categories.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

// Singleton database helper; creates and upgrades the app's tables
public class DatabaseHandler extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "EasyBillsDB";
    /**
     * Shared instance; getInstance is synchronized so that two threads racing on the first call
     * cannot build two helpers.
     */
    private static DatabaseHandler _handler;
    /**
     * Set only on the first getInstance call, so contexts passed on later calls are ignored;
     * resource lookups during create and upgrade read from this one.
     */
    private static Context _context;

    public static synchronized DatabaseHandler getInstance(Context context) {
        //Instantiating if null
        if (_handler == null) {
            _handler = new DatabaseHandler(context);
            // Setting this after construction still works, because SQLiteOpenHelper opens the
            // database, and so runs onCreate or onUpgrade, only on the first getWritableDatabase
            // or getReadableDatabase call.
            _context = context;
        }
        return _handler;
    }

    //Private constructor for singleton
    private DatabaseHandler(Context context) {
        // The version passed here is compared with the one stored in the database file to decide
        // whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Raising this requires a matching "oldVersion < n" step in onUpgrade, and CreateTables must
     * already produce the final schema, because a new install runs onCreate only and never the
     * upgrade steps.
     */
    private static final int DATABASE_VERSION = 9;

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before the default categories are inserted into Category.
        CreateTables(db);
        CreateDefaultCategories(db);
    }

    // Upgrading Database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add PaymentNote field in Payment
        if (oldVersion < 2) {
            // New installs get the same column from CreatePaymentTable, so both places must stay
            // in step.
            db.execSQL("ALTER TABLE Payment ADD COLUMN PaymentNote TEXT DEFAULT 0");
        }

        // Add AutoPay and Type field in Bill
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Bill ADD COLUMN AutoPay INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Bill ADD COLUMN Type INTEGER DEFAULT 0");
        }

        // Add Type field in Category
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE Category ADD COLUMN CategoryType INTEGER DEFAULT 0");
        }

        // Add Receivable Categories
        if (oldVersion < 5) {
            // Adds the receivable parents with ids 12 and 13 and three receivable subcategories,
            // the first under parent 12 and the other two under 13.
            String[] categories = _context.getResources().getStringArray(R.array.category);
            String[] sub_categories = _context.getResources().getStringArray(R.array.sub_category);

            // Maps id to the preceding array slot: id 12 takes categories[11] and id 13 takes
            // categories[12].
            for (int i = 12; i <= 13; i++) {
                db.execSQL("INSERT INTO Category(CategoryId,CategoryName,CategoryType) VALUES (" + i + ",'" + categories[i - 1] + "', 1)");
            }
            // This row uses a fixed id, so the version 7 step below finds it already present and
            // does not insert it again.
            db.execSQL("INSERT INTO Category(CategoryId,CategoryName,CategoryIcon,CategoryParentId,CategoryType) VALUES (" + EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID + ",'" + sub_categories[35] + "', 114, 12, 1)");
            db.execSQL("INSERT INTO Category(CategoryName,CategoryIcon,CategoryParentId,CategoryType) VALUES ('" + sub_categories[36] + "', 122, 13, 1)");
            db.execSQL("INSERT INTO Category(CategoryName,CategoryIcon,CategoryParentId,CategoryType) VALUES ('" + sub_categories[37] + "', 140, 13, 1)");
        }

        // Create Bill Attachment table
        if (oldVersion < 6) {
            // Builds the table and its two indexes for databases created before attachments
            // existed.
            CreateBillAttachmentTable(db);
        }

        // Create Other Payable and Receivable Categories
        if (oldVersion < 7) {
            String[] categories = _context.getResources().getStringArray(R.array.category);
            String[] sub_categories = _context.getResources().getStringArray(R.array.sub_category);
            // CreateCategory inserts only when the id is absent, so a database that already gained
            // the receivable row in the version 5 step keeps a single copy.
            CreateCategory(db, EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID, sub_categories[0], 0, EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON);
            CreateCategory(db, EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID, sub_categories[35], 1, EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ICON);
        }

        // Add color and note fields in Category
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE Category ADD COLUMN CategoryColor INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Category ADD COLUMN CategoryNote TEXT");
            // Must run after the two ALTERs because it writes CategoryColor.
            SetDefaultCategoryColorsIcons(db);
        }

        // Flag bill files to be moved
        if (oldVersion < 9) {
            // Changes no schema; it only stores a preference flag for other code to act on after
            // the upgrade.
            EasyBillsHelper.SetSharedPreferencesValue("moveFiles", true, _context);
        }
    }

    /**
     * Inserts a top-level row (CategoryParentId 0) with an explicit id, and skips the insert when
     * that id is already taken; the name is placed inside single quotes in the SQL text.
     */
    private void CreateCategory(SQLiteDatabase db, int id, String name, int type, int icon) {
        if (!IsCategoryExists(db, id)) {
            db.execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s) VALUES (%d, '%s', %d, %d, %d)",
                    "Category",
                    "CategoryId",
                    "CategoryName",
                    "CategoryParentId",
                    "CategoryIcon",
                    "CategoryType",
                    id,
                    name,
                    0,
                    icon,
                    type));
        }
    }

    /**
     * count starts at 1, so both an empty cursor and a query failure report the id as existing,
     * and CreateCategory then skips its insert.
     */
    private boolean IsCategoryExists(SQLiteDatabase db, int categoryId) {
        int count = 1;
        String query = String.format("SELECT COUNT(*) FROM %s WHERE %s = %d",
                "Category",
                "CategoryId",
                categoryId);
        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            // on failure treat the category as existing
            count = 1;
        }
        return count > 0;
    }

    // drop old tables and re-create
    public void Initialize() {
        // Every getWritableDatabase call returns the same open database; data is erased, but the
        // stored version stays as it is, so onCreate does not run again and no default categories
        // are reinserted.
        getWritableDatabase().execSQL(String.format("DROP TABLE IF EXISTS %s", "BillAttachment"));
        getWritableDatabase().execSQL(String.format("DROP TABLE IF EXISTS %s", "Payment"));
        getWritableDatabase().execSQL(String.format("DROP TABLE IF EXISTS %s", "Bill"));
        getWritableDatabase().execSQL(String.format("DROP TABLE IF EXISTS %s", "RepeatedBill"));
        getWritableDatabase().execSQL(String.format("DROP TABLE IF EXISTS %s", "Category"));
        CreateTables(getWritableDatabase());
    }

    /**
     * Produces the complete current schema, which must equal what the onUpgrade steps produce on
     * older databases.
     */
    private void CreateTables(SQLiteDatabase db) {
        CreateCategoryTable(db);
        CreateRepeatedBillTable(db);
        CreateBillTable(db);
        CreateBillAttachmentTable(db);
        CreatePaymentTable(db);
    }

    private void CreateBillTable(SQLiteDatabase db) {
        String CREATE_BILL_TABLE = "CREATE TABLE Bill ("
                + "BillId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "BillName TEXT,"
                + "Note TEXT,"
                + "Status INTEGER DEFAULT 0,"
                + "NotificationDays INTEGER DEFAULT 0,"
                + "Category INTEGER DEFAULT 0,"
                + "DueDate TEXT DEFAULT 0,"
                + "PaidDate TEXT DEFAULT 0,"
                + "Amount REAL DEFAULT 0,"
                + "PaidAmount REAL DEFAULT 0,"
                + "NotificationDone INTEGER DEFAULT 0,"
                + "AutoPay INTEGER DEFAULT 0,"
                + "Type INTEGER DEFAULT 0,"
                + "RepeatedBillId INTEGER DEFAULT 0"
                + ")";
        db.execSQL(CREATE_BILL_TABLE);
    }

    private void CreateBillAttachmentTable(SQLiteDatabase db) {
        String CREATE_BILL_ATTACHMENT_TABLE = "CREATE TABLE BillAttachment ("
                + "BillAttachmentId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "BillAttachmentGuid TEXT,"
                + "BillAttachmentFileName TEXT,"
                + "BillAttachmentExBillId INTEGER"
                + ")";
        db.execSQL(CREATE_BILL_ATTACHMENT_TABLE);

        // The second index serves lookups of attachments by BillAttachmentExBillId.
        db.execSQL(String.format("CREATE INDEX BILL_ATTACHMENT_PRIMARY_INDEX ON %s (%s)", "BillAttachment", "BillAttachmentId"));
        db.execSQL(String.format("CREATE INDEX BILL_ATTACHMENT_EX_BILL_INDEX ON %s (%s)", "BillAttachment", "BillAttachmentExBillId"));
    }

    private void CreateRepeatedBillTable(SQLiteDatabase db) {
        String CREATE_REPEATED_BILL_TABLE = "CREATE TABLE RepeatedBill ("
                + "RepeatedBillId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "RepeatFrequency INTEGER DEFAULT 0,"
                + "RepeatFrom INTEGER DEFAULT 0,"
                + "RepeatOn INTEGER DEFAULT 0,"
                + "RepeatUntil INTEGER DEFAULT 0,"
                + "RepeatPeriod INTEGER DEFAULT 0,"
                + "RepeatStartDate TEXT DEFAULT 0,"
                + "RepeatEndTimes INTEGER DEFAULT 0,"
                + "RepeatEndDate TEXT DEFAULT 0,"
                + "LastUpdateDate TEXT DEFAULT NULL,"
                + "LastEndTimes INTEGER DEFAULT 0"
                + ")";
        db.execSQL(CREATE_REPEATED_BILL_TABLE);
    }

    private void CreateCategoryTable(SQLiteDatabase db) {
        // CategoryParentId 0 marks a top-level category; subcategories store their parent's
        // CategoryId. CategoryType is 0 for the payable rows and 1 for the receivable rows
        // inserted in this class.
        String CREATE_CATEGORY_TABLE = "CREATE TABLE Category ("
                + "CategoryId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "CategoryName TEXT,"
                + "CategoryIcon INTEGER DEFAULT 0,"
                + "CategoryColor INTEGER DEFAULT 0,"
                + "CategoryNote TEXT,"
                + "CategoryParentId INTEGER DEFAULT 0,"
                + "CategoryType INTEGER DEFAULT 0,"
                + "CategoryUpdated INTEGER DEFAULT 0"
                + ")";
        db.execSQL(CREATE_CATEGORY_TABLE);
    }

    private void CreatePaymentTable(SQLiteDatabase db) {
        String CREATE_PAYMENT_TABLE = "CREATE TABLE Payment ("
                + "PaymentId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Date TEXT DEFAULT 0,"
                + "Amount REAL DEFAULT 0,"
                + "PaymentNote TEXT DEFAULT 0,"
                + "BillId INTEGER DEFAULT 0"
                + ")";
        db.execSQL(CREATE_PAYMENT_TABLE);
    }

    /**
     * Runs three passes in order, and later passes overwrite earlier ones. First, every row whose
     * CategoryIcon equals an index of CATEGORY_ICONS gets one random color index in [0,
     * CATEGORY_COLORS.length), shared by all rows with that icon. Next, the two "other" rows get
     * their fixed icon and color. Last, ids 1 to 13 get fixed pairs.
     */
    void SetDefaultCategoryColorsIcons(SQLiteDatabase db) {
        for (int i = 0; i < EasyConstants.CATEGORY_ICONS.length; i++) {
            db.execSQL(String.format("UPDATE %s SET %s = %d WHERE %s = %d",
                "Category",
                "CategoryColor",
                (int)(Math.random() * EasyConstants.CATEGORY_COLORS.length),
                "CategoryIcon",
                i
            ));
        }
        db.execSQL(String.format("UPDATE %s SET %s = %d, %s = %d WHERE %s = %d",
            "Category",
            "CategoryIcon",
                EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON,
                "CategoryColor",
                EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_COLOR,
            "CategoryId",
                EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID));
        db.execSQL(String.format("UPDATE %s SET %s = %d, %s = %d WHERE %s = %d",
            "Category",
            "CategoryIcon",
                EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ICON,
                "CategoryColor",
                EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_COLOR,
            "CategoryId",
                EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID));
        // Parallel arrays indexed by id minus 1: i = 0 sets id 1 to icon 0 and color 6, and i = 10
        // sets id 11 to icon 32 and color 32.
        int[] categoryIcons = new int[] { 0, 1, 97, 8, 15, 17, 20, 94, 143, 30, 32 };
        int[] categoryColors = new int[] { 6, 4, 34, 23, 18, 45, 40, 19, 26, 17, 32 };
        for (int i = 0; i < categoryIcons.length; i++) {
            db.execSQL(String.format("UPDATE %s SET %s = %d, %s = %d WHERE %s = %d ",
                "Category",
                "CategoryIcon",
                    categoryIcons[i],
                    "CategoryColor",
                    categoryColors[i],
                "CategoryId",
                i + 1));
        }
        int[] categoryIcons_Income = new int[] { 103, 154 };
        int[] categoryColors_Income = new int[] { 40, 45 };
        // Offset 12 gives ids 12 and 13 (icon 103 with color 40, then icon 154 with color 45).
        for (int i = 0; i < categoryIcons_Income.length; i++) {
            db.execSQL(String.format("UPDATE %s SET %s = %d, %s = %d WHERE %s = %d ",
                    "Category",
                    "CategoryIcon",
                    categoryIcons_Income[i],
                    "CategoryColor",
                    categoryColors_Income[i],
                    "CategoryId",
                    i + 12));
        }
    }

    // Create default categories
    void CreateDefaultCategories(SQLiteDatabase db) {
        // Reads through _context, so getInstance must have stored it before the database is first
        // opened.
        String[] categories = _context.getResources().getStringArray(R.array.category);
        String[] sub_categories = _context.getResources().getStringArray(R.array.sub_category);
        String[] sub_categories_color = _context.getResources().getStringArray(R.array.sub_category_color);

        // Insert default payable categories
        int[] categoryIcons = new int[] { 1, 97, 8, 15, 17, 20, 94, 143, 30, 32 };
        // Payable parents get ids 2..11 from categories[1..10]. Their icons and colors match what
        // SetDefaultCategoryColorsIcons assigns to the same ids.
        int[] categoryColors = new int[] { 4, 34, 23, 18, 45, 40, 19, 26, 17, 32 };
        // Payable parents get ids i + 2 and names from categories[i + 1]; for example, i = 0
        // inserts id 2 with categories[1], icon 1 and color 4.
        for (int i = 0; i < categoryIcons.length; i++) {
            db.execSQL("INSERT INTO Category(CategoryId,CategoryName,CategoryIcon,CategoryColor,CategoryType) VALUES" + " (" + (i + 2) + ",'" + categories[i + 1] + "'," + categoryIcons[i] + "," + categoryColors[i] + ", 0)");
        }

        // Insert default receivable categories
        int[] categoryIcons_Income = new int[] { 154 };
        int[] categoryColors_Income = new int[] { 45 };
        for (int i = 0; i < categoryIcons_Income.length; i++) {
            // Inserts a single receivable parent with id 13, named from categories[12].
            db.execSQL("INSERT INTO Category(CategoryId,CategoryName,CategoryIcon,CategoryColor,CategoryType) VALUES" + " (" + (i + 13) + ",'" + categories[i + 12] + "'," + categoryIcons_Income[i] + "," + categoryColors_Income[i] + ",1)");
        }

        // Insert other payable categories
        db.execSQL("INSERT INTO Category" +
                "(CategoryId,CategoryName," +
                "CategoryIcon,CategoryColor" +
                ",CategoryParentId,CategoryType)" +
                " VALUES (" + EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID +
                ",'" + sub_categories[0] + "'," + EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON + "," + EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_COLOR + ", 0, 0)");

        // Sub categories, distributed over the payable parent categories by subCount
        int[] subCount = new int[]{4,3,7,2,2,4,3,2,3,4};
        // catIndex is the parent id being filled, and count is the number of subcategories it has
        // received so far; subCount[catIndex - 2] is that parent's quota.
        int catIndex = 2, count = 0;

        // Trace: i = 1 to 4 fill parent 2 (quota 4); at i = 5, count equals 4, so catIndex becomes
        // 3 and count restarts at 1. Each row's icon is i and its color is
        // sub_categories_color[i], inserted unquoted as a number, and CategoryType falls back to
        // its default of 0.
        for (int i = 1; i < 34; i++) {
            if (subCount[catIndex - 2] == count) {
                catIndex++;
                count = 1;
            } else {
                count++;
            }
            db.execSQL("INSERT INTO Category(CategoryName,CategoryIcon,CategoryColor,CategoryParentId) VALUES ('" + sub_categories[i] + "', " + i + "," + sub_categories_color[i] + "," + catIndex + ")");
        }

        // This subcategory is attached to parent id 1 with a fixed icon and color.
        db.execSQL("INSERT INTO Category(CategoryName,CategoryIcon,CategoryColor,CategoryParentId) VALUES ('" + sub_categories[34] + "', 56, 48, 1)");
        // Insert other receivable categories
        db.execSQL("INSERT INTO Category(CategoryId,CategoryName,CategoryIcon,CategoryColor,CategoryParentId,CategoryType) VALUES (" + EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID + ",'" + sub_categories[35] + "'," + EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ICON + "," + EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_COLOR + ", 0, 1)");
        db.execSQL("INSERT INTO Category(CategoryName,CategoryIcon,CategoryColor,CategoryParentId,CategoryType) VALUES ('" + sub_categories[36] + "', 122, 10, 13, 1)");
        db.execSQL("INSERT INTO Category(CategoryName,CategoryIcon,CategoryColor,CategoryParentId,CategoryType) VALUES ('" + sub_categories[37] + "', 140, 43, 13, 1)");
    }
}
