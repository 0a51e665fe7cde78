/*
 * Robolectric tests for backup, restore, CSV export and import, driven mostly through the real
 * screens and dialogs. Each test starts from a reset database with the storage permission granted.
 * addData creates a custom category, an unpaid bill with one payment and a paid bill, and
 * assertData checks that they came back. The cloud backends are replaced at the HTTP layer:
 * FakeDrive answers Drive v3 requests from in-memory maps and FakeDropbox returns one file, so the
 * app's own upload, query and download code runs unchanged. waitUntil waits for background work
 * and idles the main looper between polls.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.aa3.easybillsreminder.backupRestore.GoogleDriveServiceHelper;
import com.aa3.easybillsreminder.dataaccesslayer.*;
import com.aa3.easybillsreminder.dialog.DataRestoreDialog;
import com.aa3.easybillsreminder.model.*;
import com.aa3.easybillsreminder.servicelayer.EasyGoogleDriveService;
import com.aa3.easybillsreminder.support.*;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.http.*;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.*;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Context _context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        _context = RuntimeEnvironment.getApplication();
        // Granted before every test, so a missing storage permission never ends a flow early.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void localBackupFromMainMenuWritesDatFile() throws Exception {
        addData();
        // Position 0 in the Backup menu's list opens the local backup dialog, which asks for a
        // file name.
        backupAction(0);
        AlertDialog nameDialog = latestDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextFileName)).setText("mine");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The completion message names the written file, so waiting for it also waits out the
        // background export.
        waitUntil(() -> latestAlertMessage().contains("mine.dat"));

        String xml = read(backupFile("mine.dat"));
        // The .dat file holds XML, and one row from each of the bill, category and payment tables
        // is checked.
        assertTrue(xml.contains("<BillName>Rent</BillName>"));
        assertTrue(xml.contains("<CategoryName>Gym</CategoryName>"));
        assertTrue(xml.contains("<PaymentNote>first</PaymentNote>"));
    }

    @Test
    public void localRestoreFromBackupScreenBringsDataBack() throws Exception {
        addData();
        // Exports before Rent is deleted, so the restore has something to bring back.
        new HelperRepository(_context).ExportDatabase(backupFile("saved.dat").getPath());
        new BillRepository(_context).Delete(billId("Rent"));
        FragmentActivity activity = backupScreen();

        activity.findViewById(R.id.buttonLocalRestore).performClick();
        // The file list is built in the background, and its dialog shows only once that finishes.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog list = latestDialog();
        // The restore list shows the files of the backup folder by name.
        assertEquals("saved.dat", list.getListView().getAdapter().getItem(0));
        confirmRestore(list);

        assertData();
    }

    @Test
    public void localRestoreListingFinishedAfterTheScreenTurnedShowsNoList() throws Exception {
        new HelperRepository(_context).ExportDatabase(backupFile("saved.dat").getPath());
        List<Runnable> listings = new ArrayList<>();
        // Background tasks are queued instead of run, so the listing can be finished by hand after
        // the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(listings::add);
        org.robolectric.android.controller.ActivityController<BackupRestoreActivity> screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
        screen.get().findViewById(R.id.buttonLocalRestore).performClick();

        // The first activity is destroyed before the listing's result is delivered.
        screen.recreate();
        listings.get(0).run();
        ShadowLooper.idleMainLooper();
        // The late result must not show its list on a screen that no longer exists.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void csvExportWritesPaidAndUnpaidStatus() throws Exception {
        addData();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_export_csv);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText("bills");
        ((Switch) dialog.findViewById(R.id.switchIncludePaid)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForProgress();

        String text = read(backupFile("bills.csv"));
        // [^\r]* keeps a match inside one line, so the bill name and its status must sit in the
        // same row.
        assertTrue(text, Pattern.compile("Rent,[^\r]*,Unpaid,").matcher(text).find());
        assertTrue(text, Pattern.compile("Water,[^\r]*,Paid,").matcher(text).find());
    }

    @Test
    public void driveBackupThenRestoreRoundTripsDataAndAttachment() throws Exception {
        addData();
        // A file in the attachment folder is backed up next to the data file and must be restored
        // too.
        java.io.File attachment = new java.io.File(EasyBillsHelper.GetAttachmentFolder(_context), "IMG_1.jpg");
        Files.write(attachment.toPath(), "photo".getBytes());
        FakeDrive drive = new FakeDrive();
        FragmentActivity activity = backupScreen();
        BackupRestoreActivityFragment fragment = fragment(activity);
        // Reflection swaps the fragment's Drive service for one whose client talks to FakeDrive,
        // so no real sign-in is needed.
        Field field = BackupRestoreActivityFragment.class.getDeclaredField("_EasyGoogleDriveService");
        field.setAccessible(true);
        field.set(fragment, new EasyGoogleDriveService(fragment, new GoogleDriveServiceHelper(drive.build()), activity));
        String completed = _context.getString(R.string.backup_completed_successfully);

        activity.findViewById(R.id.buttonGoogleDriveBackup).performClick();
        waitUntil(() -> latestAlertMessage().equals(completed));
        // A second backup after a change: restore must read this one, not the first
        new BillRepository(_context).Delete(billId("Water"));
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.buttonGoogleDriveBackup).performClick();
        waitUntil(() -> latestAlertMessage().equals(completed));
        // One copy each after two backups, because a backup replaces a file of the same name
        // instead of adding another.
        assertEquals(1L, drive.named("Databackup.xml"));
        assertEquals(1L, drive.named("IMG_1.jpg"));

        new BillRepository(_context).Delete(billId("Rent"));
        // Deleting the local attachment makes the restore download it again.
        assertTrue(attachment.delete());
        activity.findViewById(R.id.buttonGoogleDriveRestore).performClick();
        ShadowLooper.idleMainLooper();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> latestAlertMessage().equals(_context.getString(R.string.restore_completed_successfully)));

        assertTrue(billId("Rent") > 0);
        // Water was deleted before the second backup, so its absence proves the latest backup was
        // restored.
        assertEquals(-1, billId("Water"));
        assertEquals("photo", read(attachment));
    }

    @Test
    public void driveBackupAndRestoreEndInACompletionOrAnError() throws Exception {
        addData();
        List<String> events = new ArrayList<>();
        // A dynamic proxy records every listener call as the method name plus its arguments, such
        // as onError[DATA_FOLDER_NOT_FOUND].
        EasyGoogleDriveService.IEasyGoogleDriveServiceListener listener = (EasyGoogleDriveService.IEasyGoogleDriveServiceListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{EasyGoogleDriveService.IEasyGoogleDriveServiceListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        FakeDrive drive = new FakeDrive();
        // While offline, every request fails
        boolean[] offline = {false};
        // Wraps FakeDrive so the same server state can be made unreachable partway through the
        // test.
        Drive client = new Drive.Builder(new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
                // Throwing from buildRequest makes every Drive call fail with an IOException.
                if (offline[0])
                    throw new IOException("offline");
                return drive.buildRequest(method, url);
            }
        }, GsonFactory.getDefaultInstance(), null).build();
        EasyGoogleDriveService service = new EasyGoogleDriveService(listener, new GoogleDriveServiceHelper(client), _context);

        assertTrue(service.Backup("Databackup.xml"));
        // Listener calls are delivered through Task listeners on the main looper, which waitUntil
        // idles.
        waitUntil(() -> events.contains("onBackupCompleted"));
        assertTrue(service.Restore("Databackup.xml"));
        waitUntil(() -> events.contains("onRestoreCompleted"));

        events.clear();
        offline[0] = true;
        service.Backup("Databackup.xml");
        // An offline backup must end in an error event instead of stopping silently.
        waitUntil(() -> events.contains("onError[DATA_FOLDER_NOT_FOUND]"));

        // A data file that does not import
        events.clear();
        offline[0] = false;
        // Corrupts the stored backup in place, so the download succeeds but the import fails.
        drive.files.values().stream().filter(file -> file.getName().equals("Databackup.xml")).forEach(file -> drive.contents.put(file.getId(), "not xml".getBytes()));
        service.Restore("Databackup.xml");
        waitUntil(() -> events.contains("onError[DOWNLOAD_DATA_FILE]"));
        // The failed import leaves the existing data as it was.
        assertData();

        // An export that cannot be written: a folder holds its path (the offline backup left the file)
        events.clear();
        assertTrue(backupFile("ToGoogleDrive.xml").delete());
        assertTrue(backupFile("ToGoogleDrive.xml").mkdir());
        // Backup returns false at once, and only the start and the error are reported.
        assertFalse(service.Backup("Databackup.xml"));
        assertEquals(Arrays.asList("onBackupStarted", "onError[UPLOAD_DATA_FILE]"), events);
    }

    @Test
    public void dropboxRestoreThroughClientImportsBackup() throws Exception {
        addData();
        java.io.File backup = backupFile("x.dat");
        new HelperRepository(_context).ExportDatabase(backup.getPath());
        // The export's bytes become the Dropbox download. The local copy is then removed, so the
        // restore has to go through the client.
        byte[] content = Files.readAllBytes(backup.toPath());
        assertTrue(backup.delete());
        new BillRepository(_context).Delete(billId("Rent"));
        DbxClientV2 client = new DbxClientV2(DbxRequestConfig.newBuilder("test").withHttpRequestor(new FakeDropbox(content)).build(), "token");
        FragmentActivity activity = backupScreen();
        // The dialog is handed the source, the file names and the client directly, with no listing
        // step.
        DataRestoreDialog dialog = new DataRestoreDialog().newInstance(fragment(activity));
        dialog.setRestoreSource(EasyConstants.RESTORE_SOURCE.DROPBOX);
        dialog.setFilesNames(new String[]{"cloud.dat"});
        dialog.setDbxClient(client);
        dialog.show(activity.getSupportFragmentManager(), "DataRestoreDialog");
        ShadowLooper.idleMainLooper();
        confirmRestore((AlertDialog) dialog.getDialog());

        assertData();

        // The same restore through DataRestoreTask, given the source and the client
        new BillRepository(_context).Delete(billId("Rent"));
        DataRestoreTask task = new DataRestoreTask(fragment(activity), activity, "cloud.dat", "");
        task.setRestoreSource(EasyConstants.RESTORE_SOURCE.DROPBOX);
        task.setDbxClient(client);
        task.execute();
        waitForProgress();
        assertData();
    }

    @Test
    public void dropboxBackupWithoutLinkStartsTheLink() {
        Activity main = backupAction(1);

        // A fresh test has no linked account, so position 1 starts the Dropbox SDK's auth
        // activity.
        assertEquals("com.dropbox.core.android.AuthActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleDriveSignInStartsGooglesSignInScreen() {
        FragmentActivity screen = backupScreen();
        screen.findViewById(R.id.buttonGoogleDriveSingIn).performClick();

        Intent signIn = shadowOf(screen).getNextStartedActivity();
        // Only the activity that was started is checked; the sign-in itself never runs.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
    }

    @Test
    public void autoBackupSwitchIsPremiumOnlyAndShowsItsIcon() {
        SwitchCompat toggle = backupScreen().findViewById(R.id.switchCompatAutoBackupGoogleDrive);
        // Non-empty bounds show that the icon drawable was sized, which it needs before it can be
        // drawn.
        assertFalse(toggle.getCompoundDrawables()[0].getBounds().isEmpty());

        toggle.performClick();
        ShadowLooper.idleMainLooper();
        // The app is not premium by default, so the tap shows one dialog and leaves both the
        // switch and the preference off.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(toggle.isChecked());
        assertFalse(EasyBillsHelper.GetSharedPreferencesBoolean("autoBackupGoogleDrive", false, _context));

        // Marks the app premium, after which the same tap turns auto-backup on.
        EasyBillsHelper.SetSharedPreferencesValue("AppStatus", EasyConstants.APP_STATUS.PREMIUM.ordinal(), _context);
        toggle.performClick();
        assertTrue(EasyBillsHelper.GetSharedPreferencesBoolean("autoBackupGoogleDrive", false, _context));
    }

    @Test
    public void importShiftsCustomIdsAndFollowsFileVersion() throws Exception {
        HelperRepository repository = new HelperRepository(_context);
        CategoryRepository categories = new CategoryRepository(_context);
        BillRepository bills = new BillRepository(_context);
        String rows = "<CategoryRow><CategoryId>100</CategoryId><CategoryName>Gym</CategoryName><CategoryType>0</CategoryType></CategoryRow>"
                + "<CategoryRow><CategoryId>101</CategoryId><CategoryName>Yoga</CategoryName><CategoryParentId>100</CategoryParentId></CategoryRow>"
                + "<CategoryRow><CategoryId>102</CategoryId><CategoryName>Pool</CategoryName><CategoryParentId>2</CategoryParentId></CategoryRow>"
                + bill(1, "Club", 100) + bill(2, "Power", 5)
                + "<PaymentRow><BillId>1</BillId><Amount>7</Amount><PaymentNote>p</PaymentNote><Date>2024-01-02</Date></PaymentRow>";

        // A version 0 file moves its custom category ids above the existing ones. offset is how
        // far id 102 moved.
        assertEquals(EasyConstants.RESTORE_RESULT.SUCCESS, repository.ImportDatabase(file("<export-data file-version='0'>" + rows + "</export-data>")));
        // The largest category id after the import is 102 plus the shift, so a maximum of 120
        // gives an offset of 18.
        int offset = categories.GetMax() - 102;
        assertTrue(offset > 0);
        assertEquals("Gym", categories.Get(100 + offset).getName());
        // a custom parent moves with its sub-category, a built-in one stays
        assertEquals(Collections.singletonList("Yoga"), categories.GetAllRelated(100 + offset).stream().map(Category::getName).toList());
        assertTrue(categories.GetAllRelated(2).stream().anyMatch(category -> category.getName().equals("Pool")));
        // The bill's category reference moves with the category it points to.
        assertEquals(100 + offset, bills.Get(billId("Club")).getCategory().getID());
        assertEquals(5, bills.Get(billId("Power")).getCategory().getID());
        assertNotNull(new PaymentRepository(_context).GetLastPaymentByBill(billId("Club")));
        // The imported payment gets the largest payment id.
        assertEquals(new PaymentRepository(_context).GetLastPaymentByBill(billId("Club")).getID(), new PaymentRepository(_context).GetMax());

        // file-version 2 carries its own categories: no defaults are added and no id moves
        assertEquals(EasyConstants.RESTORE_RESULT.SUCCESS, repository.ImportDatabase(file("<export-data file-version='2'>" + rows + "</export-data>")));
        assertEquals("Gym", categories.Get(100).getName());
        assertEquals(100, bills.Get(billId("Club")).getCategory().getID());
        assertNull(categories.Get(2));
    }

    @Test
    public void importOfBadFilesReportsFormatOrError() throws Exception {
        HelperRepository repository = new HelperRepository(_context);
        // A non-numeric amount is valid XML but bad data, so the import reports INVALID_FORMAT
        // instead of ERROR.
        assertEquals(EasyConstants.RESTORE_RESULT.INVALID_FORMAT,
                repository.ImportDatabase(file("<export-data file-version='2'>" + bill(1, "Bad", 5).replace("<Amount>1</Amount>", "<Amount>x</Amount>") + "</export-data>")));
        assertEquals(EasyConstants.RESTORE_RESULT.ERROR, repository.ImportDatabase(file("not xml")));
    }

    private void addData() {
        // Add fills in the category's id, and the Rent bill then uses it as its category.
        Category gym = new Category(0, "Gym", 3, 4);
        new CategoryRepository(_context).Add(gym);
        int rent = addBill("Rent", gym.getID(), EasyConstants.BILL_STATUS.UNPAID.ordinal());
        addBill("Water", 2, EasyConstants.BILL_STATUS.PAID.ordinal());
        new PaymentRepository(_context).Add(new Payment(Calendar.getInstance(), 12.5, "first", rent));
    }

    private int addBill(String name, int categoryId, int status) {
        Bill bill = new Bill();
        bill.setName(name);
        bill.setNote("note");
        bill.setAmount(100);
        bill.setDueDate(Calendar.getInstance());
        bill.setCategory(new Category(categoryId));
        bill.setStatus(status);
        if (status == EasyConstants.BILL_STATUS.PAID.ordinal())
            bill.setPaidDate(Calendar.getInstance());
        // The second argument is false for every bill made here.
        return new BillRepository(_context).Add(bill, false);
    }

    private void assertData() {
        int rent = billId("Rent");
        assertTrue(rent > 0);
        assertEquals("Gym", new BillRepository(_context).Get(rent).getCategory().getName());
        assertEquals("first", new PaymentRepository(_context).GetLastPaymentByBill(rent).getNote());
        assertTrue(billId("Water") > 0);
    }

    private int billId(String name) {
        // Scans the bills that GetAll(2, 0) returns. -1 means no bill has that name.
        for (Bill bill : new BillRepository(_context).GetAll(2, 0))
            if (bill.getName().equals(name))
                return bill.getID();
        return -1;
    }

    /** Taps the first file of a DataRestoreDialog, confirms, waits for the import. */
    private void confirmRestore(AlertDialog list) throws Exception {
        list.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForProgress();
    }

    private static void waitForProgress() throws Exception {
        ShadowLooper.idleMainLooper();
        // Takes the progress dialog shown most recently, the one for the task just started, and
        // waits until it closes.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        waitUntil(() -> !progress.isShowing());
    }

    private static String bill(int id, String name, int category) {
        // Every value is fixed except id, name and category. The literal <Amount>1</Amount> is
        // what importOfBadFilesReportsFormatOrError replaces.
        return "<BillRow><BillId>" + id + "</BillId><BillName>" + name + "</BillName><Note>n</Note><Category>" + category
                + "</Category><RepeatedBillId>0</RepeatedBillId><DueDate>2024-01-01</DueDate><PaidDate>null</PaidDate>"
                + "<Amount>1</Amount><PaidAmount>0</PaidAmount><NotificationDays>0</NotificationDays></BillRow>";
    }

    private java.io.File file(String content) throws IOException {
        // A temporary file in the backup folder, so each import reads a distinct file.
        java.io.File file = java.io.File.createTempFile("import", ".dat", EasyBillsHelper.GetBackupFolder(_context));
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(java.io.File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** MainActivity's Backup menu entry, then one action. */
    private static Activity backupAction(int position) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_backup);
        ShadowLooper.idleMainLooper();
        // Picks an action by its position in the Backup list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private java.io.File backupFile(String name) {
        return new java.io.File(EasyBillsHelper.GetBackupFolder(_context), name);
    }

    private static FragmentActivity backupScreen() {
        return Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    private static BackupRestoreActivityFragment fragment(FragmentActivity activity) {
        return (BackupRestoreActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentBackupRestore);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String latestAlertMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds in all, and idles the main looper
        // each round so callbacks posted by background work run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails with timed out if the condition still does not hold after the last poll.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Drive v3 as the server answers: list by q, create/update (multipart), get alt=media. */
    static class FakeDrive extends MockHttpTransport {
        /**
         * Insertion order is kept, so list answers come back in the order the files were created.
         */
        final Map<String, File> files = new LinkedHashMap<>();
        final Map<String, byte[]> contents = new HashMap<>();

        Drive build() {
            return new Drive.Builder(this, GsonFactory.getDefaultInstance(), null).build();
        }

        /**
         * Synchronized like answer, because requests arrive on the helper's executor thread while
         * the test reads from its own thread.
         */
        synchronized long named(String name) {
            return files.values().stream().filter(file -> file.getName().equals(name)).count();
        }

        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public MockLowLevelHttpResponse execute() throws IOException {
                    return answer(method, new GenericUrl(url), this);
                }
            };
        }

        private synchronized MockLowLevelHttpResponse answer(String method, GenericUrl url, MockLowLevelHttpRequest request) throws IOException {
            GsonFactory json = GsonFactory.getDefaultInstance();
            MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContentType("application/json");
            // Everything after /files/ is the file id. An empty id means a list or a create
            // request.
            String id = url.getRawPath().replaceFirst("^.*/files/?", "");
            if (method.equals("GET") && id.isEmpty()) {
                List<File> found = new ArrayList<>(files.values());
                found.removeIf(file -> !matches((String) url.getFirst("q"), file));
                return response.setContent(json.toString(new FileList().setFiles(found)));
            }
            // A GET that has an id is a media download.
            if (method.equals("GET"))
                return response.setContentType("application/octet-stream").setContent(new ByteArrayInputStream(contents.get(id)));

            String body = request.getContentAsString();
            File metadata;
            byte[] media = null;
            // Uploads with content are multipart. Splitting on the boundary leaves the preamble at
            // index 0, the JSON metadata at 1 and the media at 2.
            if (request.getContentType().startsWith("multipart/related")) {
                String[] parts = body.split(Pattern.quote("--" + request.getContentType().replaceFirst(".*boundary=", "")));
                metadata = json.fromString(partContent(parts[1]), File.class);
                media = partContent(parts[2]).getBytes(StandardCharsets.UTF_8);
            } else {
                metadata = json.fromString(body, File.class);
            }
            if (id.isEmpty()) {
                // New ids count up from id1, so the third file created gets id3.
                id = "id" + (files.size() + 1);
                files.put(id, metadata.setId(id));
            } else {
                assertNull("parents cannot be set by update", metadata.getParents());
                // Only the name is applied on update. Parents and mime type stay as they were set
                // at creation.
                files.get(id).setName(metadata.getName());
            }
            if (media != null)
                contents.put(id, media);
            return response.setContent(json.toString(new File().setId(id).setName(files.get(id).getName())));
        }

        private static String partContent(String part) {
            // A part's content begins after the blank line that ends its headers, and the CRLF
            // before the next boundary is cut off.
            String content = part.substring(part.indexOf("\r\n\r\n") + 4);
            return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
        }

        private static boolean matches(String q, File file) {
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
            Matcher name = Pattern.compile("name = '([^']*)'").matcher(q);
            Matcher type = Pattern.compile("mimeType (!?=) '([^']*)'").matcher(q);
            // Every clause that appears in q must hold, and != inverts the mime type test, so
            // folder lookups and file lookups never match the same entry.
            return (!parent.find() || file.getParents().contains(parent.group(1)))
                    && (!name.find() || file.getName().equals(name.group(1)))
                    && (!type.find() || type.group(2).equals(file.getMimeType()) == type.group(1).equals("="));
        }
    }

    /** Dropbox's files/download endpoint, answering with one file. */
    static class FakeDropbox extends HttpRequestor {
        private final byte[] _content;

        FakeDropbox(byte[] content) {
            _content = content;
        }

        /**
         * The download in these tests is a POST, so GET and PUT requests fail with the URL as the
         * message.
         */
        public Response doGet(String url, Iterable<Header> headers) throws IOException { throw new IOException(url); }
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException { throw new IOException(url); }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) {
            return new Uploader() {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                public OutputStream getBody() { return body; }
                public void close() { }
                public void abort() { }
                public Response finish() {
                    Map<String, List<String>> answerHeaders = new HashMap<>();
                    // The SDK reads the file metadata from this header and the content from the
                    // body, and size is set to the body's length.
                    answerHeaders.put("dropbox-api-result", Collections.singletonList("{\".tag\":\"file\",\"name\":\"cloud.dat\",\"id\":\"id:1\","
                            + "\"client_modified\":\"2024-01-01T00:00:00Z\",\"server_modified\":\"2024-01-01T00:00:00Z\","
                            + "\"rev\":\"0123456789abcdef\",\"size\":" + _content.length + "}"));
                    return new Response(200, new ByteArrayInputStream(_content), answerHeaders);
                }
            };
        }
    }
}
