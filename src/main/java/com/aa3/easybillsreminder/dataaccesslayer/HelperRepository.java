/*
 * Backs up and restores the app's SQLite data as XML, and writes a one-way CSV report of bills.
 * ExportDatabase passes the Category, RepeatedBill, Bill, BillAttachment and Payment tables
 * through the inner Exporter, which writes one element per row and one child element per column.
 * ImportDatabase parses such a file with DOM and re-adds each row through the repositories,
 * shifting ids past each table's current maximum so imported rows sit beside existing ones.
 * ExportToDropbox and ImportFromDropbox wrap these two methods with a temporary file in the backup
 * folder and a Dropbox upload or download.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.BillAttachment;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HelperRepository {
    /**
     * Used for string resources, package info, the backup folder and for building the repositories
     * that each import and report creates.
     */
    private Context _context = null;
    /**
     * Shared handler from DatabaseHandler.getInstance. It supplies the readable database for
     * exportTable, and Initialize plus the default-category helpers for ImportDatabase.
     */
    private DatabaseHandler _databaseHandler;

    public HelperRepository(Context context) {
        _context = context;
        _databaseHandler = DatabaseHandler.getInstance(context);
    }

    /**
     * Returns SUCCESS only when the header, every table, the footer and the close all finished.
     * Any IOException is printed and gives ERROR.
     */
    public EasyConstants.BACKUP_RESULT ExportDatabase(String filePath) {
        EasyConstants.BACKUP_RESULT result = EasyConstants.BACKUP_RESULT.ERROR;

        try {
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            // FileOutputStream truncates an existing file, so exporting to the same path replaces
            // the earlier backup instead of appending to it.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            Exporter exporter = new Exporter(bos);

            // Write export header
            exporter.startDbExport();

            // Export all tables
            exportTable(exporter, "Category", "");

            // An empty filter makes exportTable write every row of the table.
            exportTable(exporter, "RepeatedBill", "");

            exportTable(exporter, "Bill", "");

            exportTable(exporter, "BillAttachment", "");

            exportTable(exporter, "Payment", "");

            // Write export footer
            exporter.endDbExport();

            // Closing the buffered stream flushes it. Without this call the last bytes of the XML
            // could stay in the buffer and never reach the file.
            exporter.close();

            result = EasyConstants.BACKUP_RESULT.SUCCESS;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Writes <exportName>.csv into the backup folder with a localized header of ten columns, then
     * one CRLF-terminated line per bill. Values are joined with commas as they are, and the file
     * is replaced on each run.
     */
    public EasyConstants.BACKUP_RESULT ExportCSVDatabase(String exportName, boolean showPaid) {
        EasyConstants.BACKUP_RESULT result = EasyConstants.BACKUP_RESULT.ERROR;

        try {
            File file = new File(EasyBillsHelper.GetBackupFolder(_context), exportName + ".csv");

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            BillRepository billRepository = new BillRepository(_context);
            List<Bill> bills = billRepository.GetAll(showPaid ? 2 : 1, 0);

            // The header titles come from string resources, so they follow the device language, as
            // do the type and status words in each row.
            String line = "";
            line += _context.getResources().getText(R.string.bill_name) + ",";
            line += _context.getResources().getText(R.string.bill_amount) + ",";
            line += _context.getResources().getText(R.string.bill_duedate) + ",";
            line += _context.getResources().getText(R.string.bill_note) + ",";
            line += _context.getResources().getText(R.string.bill_type) + ",";
            line += _context.getResources().getText(R.string.bill_status) + ",";
            line += _context.getResources().getText(R.string.auto_pay) + ",";
            line += _context.getResources().getText(R.string.category) + ",";
            line += _context.getResources().getText(R.string.bill_paid_amount) + ",";
            line += _context.getResources().getText(R.string.bill_payment_date) + "\r\n";

            bos.write(line.getBytes());

            for (Bill bill : bills) {
                line = "";
                line += bill.getName() + ",";
                line += bill.getAmount() + ",";
                line += EasyBillsHelper.GetDisplayDate(bill.getDueDate().getTime(), _context) + ",";
                // Newlines in the note become spaces, so a multi-line note still yields a single
                // CSV line.
                line += bill.getNote().replace('\n', ' ') + ",";
                line += (bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ? _context.getResources().getText(R.string.payable) :
                        _context.getResources().getText(R.string.receivable)) + ",";
                // Any status other than the UNPAID or PAID ordinal is written as partially paid.
                line += (bill.getStatus() == EasyConstants.BILL_STATUS.UNPAID.ordinal() ? _context.getResources().getText(R.string.unpaid) :
                        (bill.getStatus() == EasyConstants.BILL_STATUS.PAID.ordinal() ? _context.getResources().getText(R.string.paid) :
                                _context.getResources().getText(R.string.partially_paid))) + ",";
                line += bill.getAutoPay() + ",";
                line += bill.getCategory().getName();

                // The paid amount and paid date are appended only when a paid date is set.
                // Otherwise the row ends after the category name, with eight fields against the
                // header's ten.
                if (bill.getPaidDate() != null)
                {
                    line += ",";
                    line += bill.getPaidAmount() + ",";
                    line += EasyBillsHelper.GetDisplayDate(bill.getPaidDate().getTime(), _context) + ",";
                }

                line += "\r\n";
                bos.write(line.getBytes());
            }

            // Closing flushes the buffered bytes. The result only becomes SUCCESS after this
            // returns.
            bos.close();

            result = EasyConstants.BACKUP_RESULT.SUCCESS;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Uploads the local file to the Dropbox root as "/" + filename + ".dat", replacing any file of
     * that name. For example, "backup" becomes "/backup.dat". The input stream is closed in
     * finally. An IO or Dropbox error prints the trace and returns false.
     */
    private boolean CopyFileToDropbox(String filename, String localFilePath, DbxClientV2 dbxClient) {
        File file = new File(localFilePath);
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            try {
                dbxClient.files().uploadBuilder("/" + filename + ".dat").withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } finally {
                inputStream.close();
            }
            return true;
        } catch (IOException | DbxException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Downloads the Dropbox file at filePath, used exactly as given with no ".dat" added, into
     * localFilePath. The stream is flushed and then closed in finally. Returns false on any IO or
     * Dropbox error.
     */
    private boolean CopyFileFromDropbox(String filePath, String localFilePath, DbxClientV2 dbxClient) {
        try {
            File file = new File(localFilePath);
            OutputStream outputStream = new FileOutputStream(file);

            try {
                dbxClient.files().download(filePath)
                        .download(outputStream);
                // Flush result file.
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            return true;
        } catch (DbxException | IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the client from EasyBillsHelper.LoadDropboxClient, exports to ToDropbox.dat in the
     * backup folder, then uploads that file under the given name.
     */
    public EasyConstants.BACKUP_RESULT ExportToDropbox(String filename) {
        EasyConstants.BACKUP_RESULT result = EasyConstants.BACKUP_RESULT.ERROR;

        DbxClientV2 dbxClient = EasyBillsHelper.LoadDropboxClient(_context);

        String localFilePath = EasyBillsHelper.GetBackupFolder(_context).getAbsolutePath() + "/ToDropbox.dat";

        // If the local export fails, no upload is tried and ERROR is returned. The temp file is
        // removed only on this branch, whether or not the upload worked.
        if (ExportDatabase(localFilePath) == EasyConstants.BACKUP_RESULT.SUCCESS)
        {
            result = CopyFileToDropbox(filename, localFilePath, dbxClient) ? EasyConstants.BACKUP_RESULT.SUCCESS : EasyConstants.BACKUP_RESULT.ERROR;

            //Remove local temp file
            File file = new File(localFilePath);

            if (file.exists())
                file.delete();
        }

        return result;
    }

    /**
     * The caller supplies the Dropbox client. The download goes to FromDropbox.dat and is then
     * restored through ImportDatabase, whose result is passed back. A failed download returns
     * ERROR without importing.
     */
    public EasyConstants.RESTORE_RESULT ImportFromDropbox(String filePath, DbxClientV2 dbxClient) {
        EasyConstants.RESTORE_RESULT result = EasyConstants.RESTORE_RESULT.ERROR;

        String localFilePath = EasyBillsHelper.GetBackupFolder(_context).getAbsolutePath() + "/FromDropbox.dat";

        if (CopyFileFromDropbox(filePath, localFilePath, dbxClient)) {
            result = ImportDatabase(localFilePath);

            //Remove local temp file
            File file = new File(localFilePath);

            if (file.exists())
                file.delete();
        }

        return result;
    }

    /**
     * Convenience overload that wraps the path in a File.
     */
    public EasyConstants.RESTORE_RESULT ImportDatabase(String filePath) {
        return ImportDatabase(new File(filePath));
    }

    /**
     * Parses the backup, then adds categories, repeated bills, bills, attachments and payments in
     * that order. A NumberFormatException from any number field gives INVALID_FORMAT. For example,
     * a missing RepeatedBillId reads as "" and parseInt rejects it. Parser and IO failures give
     * ERROR. In all three outcomes CreateDefaultOtherCategories runs afterwards.
     */
    public EasyConstants.RESTORE_RESULT ImportDatabase(File file) {
        EasyConstants.RESTORE_RESULT result = EasyConstants.RESTORE_RESULT.ERROR;

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so an imported file cannot pull in external entities
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support the feature
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Parsing happens before _databaseHandler.Initialize, so a file that cannot be read or
            // parsed returns ERROR before Initialize is ever called.
            Document doc = dBuilder.parse(file);
            //optional, but recommended
            doc.getDocumentElement().normalize();

            //Initialize the database
            _databaseHandler.Initialize();

            // A missing attribute reads as "", which fails parseInt and falls back to version 0.
            // Files from this Exporter carry file-version 2, so they skip both the
            // default-category step and the colour/icon step below.
            String fileVersion = doc.getDocumentElement().getAttribute("file-version");
            int importVersion = 0;
            try {
                importVersion = Integer.parseInt(fileVersion);
            }
            catch (NumberFormatException ne) {
                importVersion = 0;
            }

            // Version 0 files get the default categories created before their own category rows
            // are added.
            if (importVersion < 1)
                _databaseHandler.CreateDefaultCategories(_databaseHandler.getWritableDatabase());

            String rowTag = String.format("%sRow", "Category");
            NodeList nList = doc.getElementsByTagName(rowTag);
            CategoryRepository categoryRepository = new CategoryRepository(_context);
            // The maximum is read once, before any imported category is added, so every row gets
            // the same shift. For example, file CategoryId 4 with a current maximum of 30 is
            // stored as 34.
            int maxCategoryId = categoryRepository.GetMax();

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    categoryRepository.Add(GetCategory((Element) nNode, maxCategoryId));
                }
            }

            // Runs only for version 1 files, and only after their categories have been added.
            if (importVersion == 1)
                _databaseHandler.SetDefaultCategoryColorsIcons(_databaseHandler.getWritableDatabase());

            rowTag = String.format("%sRow", "RepeatedBill");
            nList = doc.getElementsByTagName(rowTag);
            RepeatedBillRepository repeatedBillRepository = new RepeatedBillRepository(_context);
            // Same once-only maximum as for categories. GetBill uses it to remap each bill's
            // repeated-bill reference.
            int maxRepeatedBillId = repeatedBillRepository.GetMax();

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    repeatedBillRepository.Add(GetRepeatedBill((Element) nNode, maxRepeatedBillId));
                }
            }

            rowTag = String.format("%sRow", "Bill");
            nList = doc.getElementsByTagName(rowTag);
            BillRepository billRepository = new BillRepository(_context);
            // Read before any bill is added, so bill ids and the bill references in attachments
            // and payments shift by the same amount.
            int maxBillId = billRepository.GetMax();

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Bills are read after categories and repeated bills because GetBill applies
                    // the maxCategoryId and maxRepeatedBillId offsets taken above. The order of tables
                    // in the file does not matter, since each table is looked up by its own row
                    // tag across the whole document.
                    billRepository.Add(GetBill((Element) nNode, maxCategoryId, maxRepeatedBillId, maxBillId), false);
                }
            }

            rowTag = String.format("%sRow", "BillAttachment");
            nList = doc.getElementsByTagName(rowTag);
            // Attachments take no id from the file. Only their bill reference is shifted, by
            // maxBillId.
            BillAttachmentRepository billAttachmentRepository = new BillAttachmentRepository(_context);

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Attachments and payments use the maxBillId offset. It was read before any bill
                    // was added, so it matches the ids GetBill assigned.
                    billAttachmentRepository.Add(GetBillAttachment((Element)nNode, maxBillId));
                }
            }

            rowTag = String.format("%sRow", "Payment");
            nList = doc.getElementsByTagName(rowTag);
            PaymentRepository paymentRepository = new PaymentRepository(_context);

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    paymentRepository.Add(GetPayment((Element)nNode, maxBillId));
                }
            }

            // Widgets are refreshed only on the success path, just before the result becomes
            // SUCCESS.
            EasyBillsHelper.updateWidgets(_context);

            result = EasyConstants.RESTORE_RESULT.SUCCESS;
        } catch (NumberFormatException ne) {
            result = EasyConstants.RESTORE_RESULT.INVALID_FORMAT;
        } catch (ParserConfigurationException | IOException | SAXException e) {
            result = EasyConstants.RESTORE_RESULT.ERROR;
        }

        // Runs whatever result the try block produced, so the two "other" sub-categories exist
        // even after a failed import.
        CreateDefaultOtherCategories();

        return result;
    }

    /**
     * Adds the payable and receivable "other" sub-categories with fixed ids, icons and colours and
     * names from the sub_category array. Each is added only when its id is absent, so repeated
     * calls never duplicate them.
     */
    private void CreateDefaultOtherCategories(){
        String subCategories[] = _context.getResources().getStringArray(R.array.sub_category);
        CategoryRepository categoryRepository = new CategoryRepository(_context);
        if (!categoryRepository.IsExists(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID))
            categoryRepository.Add(new Category(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID, subCategories[0], EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON, EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_COLOR));

        if (!categoryRepository.IsExists(EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID))
            categoryRepository.Add(new Category(EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID, subCategories[35], EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ICON, EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_COLOR));
    }

    /**
     * Builds a category from a CategoryRow. CategoryId is always shifted by maxId. Missing numeric
     * tags default to "0". CategoryUpdated is true only for 1.
     */
    private Category GetCategory(Element nNode, int maxId) {
        Category category = new Category(Integer.parseInt(GetValue(nNode, "CategoryId", "0")) + maxId);
        category.setName(GetValue(nNode, "CategoryName"));
        category.setNote(GetValue(nNode, "CategoryNote"));
        category.setIcon(Integer.parseInt(GetValue(nNode, "CategoryIcon", "0")));
        category.setColor(Integer.parseInt(GetValue(nNode, "CategoryColor", "0")));
        category.setUpdated(Integer.parseInt(GetValue(nNode, "CategoryUpdated", "0")) == 1);
        // The stored number is used as an index into CATEGORY_TYPE.values(), and 0 is used when
        // the tag is missing.
        category.setType(Category.CATEGORY_TYPE.values()[Integer.parseInt(GetValue(nNode, "CategoryType", "0"))]);

        int parentId = Integer.parseInt(GetValue(nNode, "CategoryParentId", "0"));
        // A parent id of 0 means a top-level category. Other parent ids follow the rule GetBill
        // uses for categories: built-in ids are kept, custom ids get the same shift as CategoryId.
        category.setParent(parentId == 0 ? null : new Category(parentId < EasyConstants.CUSTOM_CATEGORY_FIRST_ID ? parentId : parentId + maxId));

        return category;
    }

    /**
     * Builds a repeated bill with its id shifted by maxId. Its numeric tags have no default, so a
     * missing one reads as "" and ends the import with INVALID_FORMAT. Period and until values
     * index into their enums.
     */
    private RepeatedBill GetRepeatedBill(Element nNode, int maxId) {
        RepeatedBill repeatedBill = new RepeatedBill(Integer.parseInt(GetValue(nNode, "RepeatedBillId")) + maxId);
        repeatedBill.setRepeatFrequency(Integer.parseInt(GetValue(nNode, "RepeatFrequency")));
        repeatedBill.setRepeatPeriod(RepeatedBill.REPEAT_PERIOD.values()[Integer.parseInt(GetValue(nNode, "RepeatPeriod"))]);
        repeatedBill.setRepeatFrom(Integer.parseInt(GetValue(nNode, "RepeatFrom")));
        repeatedBill.setRepeatOn(Integer.parseInt(GetValue(nNode, "RepeatOn")));
        repeatedBill.setRepeatUntil(RepeatedBill.REPEAT_UNTIL.values()[Integer.parseInt(GetValue(nNode, "RepeatUntil"))]);
        repeatedBill.setRepeatEndTimes(Integer.parseInt(GetValue(nNode, "RepeatEndTimes")));

        // An SQL NULL is exported as the text "null", because escapeXml10 returns null and
        // concatenation prints it. Such dates are left unset instead of being parsed.
        String date = GetValue(nNode, "RepeatStartDate");
        if (date.compareToIgnoreCase("null") != 0)
            repeatedBill.setRepeatStartDate(EasyBillsHelper.GetDate(date));

        date = GetValue(nNode, "RepeatEndDate");
        if (date.compareToIgnoreCase("null") != 0)
            repeatedBill.setRepeatEndDate(EasyBillsHelper.GetDate(date));

        date = GetValue(nNode, "LastUpdateDate");
        if (date.compareToIgnoreCase("null") != 0)
            repeatedBill.setLastUpdateDate(EasyBillsHelper.GetDate(date));

        return repeatedBill;
    }

    /**
     * Builds a bill from a BillRow, shifting its own id by maxId and remapping its repeated-bill
     * and category references to the ids given during this import.
     */
    private Bill GetBill(Element nNode, int maxCategoryId, int maxRepeatedBillId, int maxId) {
        Bill bill = new Bill();

        bill.setID(Integer.parseInt(GetValue(nNode, "BillId")) + maxId);
        int repeatedBillId = Integer.parseInt(GetValue(nNode, "RepeatedBillId"));
        // A RepeatedBillId of 0 means no repeat. Otherwise the id is shifted; for example, 3 with
        // maxRepeatedBillId 10 becomes 13.
        bill.setRepeatedBill(repeatedBillId == 0 ? null : new RepeatedBill(repeatedBillId + maxRepeatedBillId));

        int categoryId = Integer.parseInt(GetValue(nNode, "Category"));
        // Ids below CUSTOM_CATEGORY_FIRST_ID are kept as they are. A custom id c becomes c +
        // maxCategoryId, which matches the id GetCategory gave that row.
        bill.setCategory(categoryId < EasyConstants.CUSTOM_CATEGORY_FIRST_ID ? new Category(categoryId) : new Category(categoryId + maxCategoryId));

        bill.setName(GetValue(nNode, "BillName"));
        bill.setNote(GetValue(nNode, "Note"));

        String date = GetValue(nNode, "DueDate");

        if (date.compareToIgnoreCase("null") != 0)
            bill.setDueDate(EasyBillsHelper.GetDate(date));

        date = GetValue(nNode, "PaidDate");
        if (date.compareToIgnoreCase("null") != 0)
            bill.setPaidDate(EasyBillsHelper.GetDate(date));

        // Amount, PaidAmount and NotificationDays have no default, so each must be present and
        // numeric.
        bill.setAmount(Double.parseDouble(GetValue(nNode, "Amount")));
        bill.setPaidAmount(Double.parseDouble(GetValue(nNode, "PaidAmount")));
        bill.setNotificationDays(Integer.parseInt(GetValue(nNode, "NotificationDays")));
        // Status and Type default to 0. AutoPay and NotificationDone are true only when the stored
        // value is 1.
        bill.setStatus(Integer.parseInt(GetValue(nNode, "Status", "0")));
        bill.setType(Integer.parseInt(GetValue(nNode, "Type", "0")));
        bill.setAutoPay(Integer.parseInt(GetValue(nNode, "AutoPay", "0")) == 1);
        bill.setNotificationDone(Integer.parseInt(GetValue(nNode, "NotificationDone", "0")) == 1);

        return bill;
    }

    /**
     * A BillAttachmentExBillId of 0 leaves the attachment without a bill. Any other value is
     * shifted by maxBillId, so bill 5 with maxBillId 20 points at 25.
     */
    private BillAttachment GetBillAttachment(Element nNode, int maxBillId) {
        BillAttachment billAttachment = new BillAttachment();
        int billId = Integer.parseInt(GetValue(nNode, "BillAttachmentExBillId"));
        Bill bill = billId == 0 ? null : new Bill();

        if (bill != null)
            bill.setID(billId + maxBillId);

        billAttachment.setBill(bill);
        billAttachment.setFilename(GetValue(nNode, "BillAttachmentFileName"));

        return billAttachment;
    }

    /**
     * Links the payment to its bill by shifting BillId by maxBillId. A date stored as "null" is
     * left unset.
     */
    private Payment GetPayment(Element nNode, int maxBillId) {
        Payment payment = new Payment();

        payment.setBillID(Integer.parseInt(GetValue(nNode, "BillId")) + maxBillId);
        payment.setNote(GetValue(nNode, "PaymentNote"));
        payment.setAmount(Double.parseDouble(GetValue(nNode, "Amount")));

        String date = GetValue(nNode, "Date");
        if (date.compareToIgnoreCase("null") != 0)
            payment.setDate(EasyBillsHelper.GetDate(date));
        return payment;
    }

    /**
     * Defaults to "", so a missing tag in a field parsed as a number throws NumberFormatException.
     */
    private String GetValue(Element nNode, String tagName) {
        return GetValue(nNode, tagName, "");
    }

    /**
     * Takes the first descendant with the tag and returns its first child's value. Both an absent
     * tag and an empty element such as <Note></Note> yield def. The earlier normalize merges
     * adjacent text nodes, so item(0) holds the whole unescaped text.
     */
    private String GetValue(Element nNode, String tagName, String def) {
        String value = def;
        Node element = nNode.getElementsByTagName(tagName).item(0);
        if (element != null) {
            NodeList children = element.getChildNodes();
            if (children.item(0) != null)
                value = children.item(0).getNodeValue();
        }

        return value;
    }

    /**
     * Writes each row of the table as a <TableNameRow> element with one child per column, named
     * after the column. A non-empty filter is appended as a WHERE clause. SQL NULL values come
     * back from getString as null.
     */
    private void exportTable(Exporter exporter, String tableName, String filter) throws IOException {
        SQLiteDatabase sqLiteDatabase = _databaseHandler.getReadableDatabase();

        String query = "SELECT * FROM " + tableName;

        if (!filter.equals(""))
            query += " WHERE " + filter;

        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{});
        int columns = cursor.getColumnCount();

        // Iterate rows
        cursor.moveToFirst();
        // For an empty table, moveToFirst fails and the position stays equal to the count of 0, so
        // no rows are written.
        while (cursor.getPosition() < cursor.getCount()) {
            // Start row
            exporter.startRow(tableName);

            // Iterate columns
            for (int i = 0; i < columns; i++) {
                String name = cursor.getColumnName(i);
                String value = cursor.getString(i);
                exporter.addColumn(name, value);
            }

            // End row
            exporter.endRow(tableName);
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Wraps the output stream and writes the XML piece by piece. exportTable sends its rows
     * straight under the export-data root, which is where ImportDatabase looks for them by tag
     * name.
     */
    class Exporter {
        private BufferedOutputStream _bos;

        Exporter(BufferedOutputStream bos) {
            _bos = bos;
        }

        void close() throws IOException {
            if (_bos != null)
                _bos.close();
        }

        void startDbExport() throws IOException {
            try {
                // The version attribute is the app's versionName. The file-version number, 2 here,
                // is what ImportDatabase compares against.
                String header = String.format(START_DB, "EasyBillsDB",
                        _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName, 2);
                _bos.write(header.getBytes());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        void endDbExport() throws IOException {
            _bos.write(END_DB.getBytes());
        }

        void startTable(String tableName) throws IOException {
            String table = "<table name='" + tableName + "'>";
            _bos.write(table.getBytes());
        }

        void endTable() throws IOException {
            _bos.write(END_TABLE.getBytes());
        }

        void startRow(String tableName) throws IOException {
            String row = "<" + tableName + "Row>";
            _bos.write(row.getBytes());
        }

        void endRow(String tableName) throws IOException {
            String row = "</" + tableName + "Row>";
            _bos.write(row.getBytes());
        }

        /**
         * The value is escaped with escapeXml10 and the column name becomes the tag name as it is.
         * A null value is written as the text "null".
         */
        void addColumn(String name, String value) throws IOException {
            String column = "<" + name + ">" +
                    StringEscapeUtils.escapeXml10(value) +
                    "</" + name + ">";
            _bos.write(column.getBytes());
        }

        /**
         * The placeholders are the export name, the app version and the numeric file version that
         * ImportDatabase reads back.
         */
        private static final String START_DB = "<export-data name='%s' version='%s' file-version='%d'>";
        private static final String START_TABLE = "<table name='";
        private static final String CLOSING_WITH_TICK = "'>";
        private static final String END_TABLE = "</table>";
        private static final String END_DB = "</export-data>";
    }
}
