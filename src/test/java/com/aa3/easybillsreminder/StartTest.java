/*
 * Robolectric tests of a start through the launcher intent. They check that a saved bill appears
 * in the expandable list and that files left in external storage by an old install move into the
 * app's folders during a database upgrade. They also check that a fresh install shows the
 * empty-list text. Each test first resets the DatabaseHandler singleton, so the activity works on
 * that test's fresh database. startFromLauncher also checks that the manifest's launcher entry is
 * MainActivity.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHandler;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Without this the static handler would still hold the previous test's application and
     * database.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    private Activity startFromLauncher() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        // Fails before anything starts if the manifest's launcher activity is not MainActivity.
        assertEquals(MainActivity.class.getName(), name);
        return Robolectric.buildActivity(MainActivity.class, launcher.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
    }

    @Test
    public void launcherShowsTheBillsInTheList() throws Exception {
        Bill bill = new Bill();
        bill.setName("Electricity");
        bill.setAmount(42.5);
        Calendar due = Calendar.getInstance();
        // Three days ahead of now, so the due date lies in the future whatever day the test runs.
        due.add(Calendar.DAY_OF_MONTH, 3);
        bill.setDueDate(due);
        bill.setCategory(new Category(20));
        // Saved before the activity exists, so its first load of the list finds the bill.
        new BillRepository(RuntimeEnvironment.getApplication()).Add(bill, false);

        Activity activity = startFromLauncher();
        // Runs the work queued on the main looper during start-up, so anything the activity posts
        // has finished before the list is read.
        shadowOf(activity.getMainLooper()).idle();

        ExpandableListView list = activity.findViewById(R.id.expandableListViewBill);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Exactly one group holding exactly one bill.
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        // The child view is built with no view to reuse, as the list itself would build it.
        TextView name = adapter.getChildView(0, 0, false, null, list).findViewById(R.id.textViewBillName);
        assertEquals("Electricity", name.getText().toString());
    }

    @Test
    public void filesOfAnOldInstallAreMovedOnce() throws Exception {
        // Builds an old install's layout under external storage: a folder with an attachments
        // subfolder, an empty receipt file and an empty backup file.
        File old = new File(Environment.getExternalStorageDirectory(), "EasyBillsReminder");
        new File(old, "attachments").mkdirs();
        new File(old, "attachments/receipt.jpg").createNewFile();
        new File(old, "Backup.DAT").createNewFile();
        // A database of version 8: its upgrade flags the files, and they move at this very start
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().setVersion(8);
        // Drops the handler that just wrote version 8, so the activity's handler opens the
        // database file anew and sees version 8.
        TestSupport.resetDatabase();

        Activity activity = startFromLauncher();
        assertTrue(new File(EasyBillsHelper.GetAttachmentFolder(activity), "receipt.jpg").exists());
        assertTrue(new File(EasyBillsHelper.GetBackupFolder(activity), "Backup.DAT").exists());
        // The old backup file is gone, so it was moved, not copied.
        assertFalse(new File(old, "Backup.DAT").exists());
        // Read with a default of true, so this passes only if a stored false is found, which keeps
        // the move from repeating on later starts.
        assertFalse(EasyBillsHelper.GetSharedPreferencesBoolean("moveFiles", true, activity));
    }

    @Test
    public void cleanInstallShowsTheEmptyListText() throws Exception {
        Activity activity = startFromLauncher();
        TextView empty = activity.findViewById(R.id.textViewEmptyList);
        // isShown is true only if this view and all its ancestors are visible and it is attached
        // to the window.
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.bill_list_empty), empty.getText().toString());
    }
}
