/*
 * Drives the category screens through Robolectric the way a user would: the main menu, the list's
 * two tabs, the tap-and-choose dialogs, the edit form and the category picker on the bill screen.
 * Each test checks both what is shown and what lands in the database. Every test starts from a
 * freshly reset database with its seeded categories, so the first category a test adds gets
 * EasyConstants.CUSTOM_CATEGORY_FIRST_ID. The helpers share one pattern: perform a click, then
 * idle the main looper so the work it queued (dialogs, toasts, list refreshes) has run before
 * anything is asserted. Rows are found through the list adapters by category id, not by position,
 * and raw SQL reads check stored columns such as CategoryParentId directly.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHandler;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    private Context context;
    private CategoryRepository categories;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the context and repository are taken, so every test sees the same
        // seeded rows and the same next free id.
        TestSupport.resetDatabase();
        context = ApplicationProvider.getApplicationContext();
        categories = new CategoryRepository(context);
    }

    /**
     * Runs every task queued on the main looper. It is called after each click so that work queued
     * by the click has run before the next assertion.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the list screen through create, start and resume, then idles so its tab fragments have
     * filled their lists.
     */
    private CategoryListActivity openList() {
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Picks the attached tab fragment whose GroupType argument equals the type's ordinal and
     * returns its expandable list. The test fails if no fragment for that type is attached.
     */
    private static ExpandableListView tabList(FragmentActivity activity, Category.CATEGORY_TYPE type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CategoryListTabContentFragment && f.getArguments().getInt("GroupType") == type.ordinal())
                return f.getView().findViewById(R.id.expandableListViewCategory);
        throw new AssertionError("no tab for " + type);
    }

    /** Names as shown: groups, and children with a "-". */
    private static List<String> shownNames(ExpandableListView list, int nameId) {
        // Each row view is inflated from the adapter with a null convertView, so the names reflect
        // the adapter's current data whether or not a group is expanded. nameId differs between
        // the list screen and the bill-screen picker rows.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            names.add(((TextView) a.getGroupView(g, true, null, list).findViewById(nameId)).getText().toString());
            for (int c = 0; c < a.getChildrenCount(g); c++)
                names.add("-" + ((TextView) a.getChildView(g, c, false, null, list).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /** Taps the row of the category with this id, as a user would. */
    private static void tapCategory(ExpandableListView list, int id) {
        // Clicks take flat list positions, so the group or child is first packed and then
        // converted; the category id doubles as the row id. A group is checked before its
        // children, and an id found nowhere fails the test.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            if (((Category) a.getGroup(g)).getID() == id) {
                list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), id);
                return;
            }
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (((Category) a.getChild(g, c)).getID() == id) {
                    list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), id);
                    return;
                }
        }
        throw new AssertionError("category " + id + " not shown");
    }

    private static ListView latestDialogList() {
        // The app shows both framework and AppCompat dialogs, so the cast follows the actual
        // class. Any other latest dialog fails with a ClassCastException.
        Object dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
    }

    /** Picks a row of the latest list dialog (action list, parent picker). */
    private static void pickInLatestDialog(int position) {
        // The row view is passed as null and the row id equals the position.
        latestDialogList().performItemClick(null, position, position);
        idle();
    }

    private static void pickParent(int categoryId) {
        // Parent pickers list Category objects, so the row is found by id rather than by a fixed
        // position that would shift as categories are added.
        ListView lv = latestDialogList();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Category) lv.getAdapter().getItem(i)).getID() == categoryId) {
                pickInLatestDialog(i);
                return;
            }
        throw new AssertionError("parent " + categoryId + " not offered");
    }

    private static int scalar(Context ctx, String sql, Object... args) {
        // rawQuery takes its selection arguments as strings, so every argument is converted first.
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = DatabaseHandler.getInstance(ctx).getReadableDatabase().rawQuery(sql, a)) {
            // Returns the first column of the first row, or -1 when no row matches, so a missing
            // row is not mistaken for 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private Category addCategory(String name, String note, int parentId, Category.CATEGORY_TYPE type) {
        // Stores a category straight through the repository, bypassing the screens. The id 0 given
        // here is replaced by the one Add returns.
        Category c = new Category(0, name, 40, 5);
        c.setNote(note);
        c.setType(type);
        // A parentId of 0 means top level, so no parent is looked up.
        if (parentId != 0) c.setParent(categories.Get(parentId));
        c.setID(categories.Add(c));
        return c;
    }

    /** The category as the list passes it to the edit screen. */
    private Category listed(int id) {
        // Searches every type's parents, and their children, exactly as the repository returns
        // them. The object found therefore carries the same child list a list tap would pass. A
        // missing id fails the test.
        for (Category.CATEGORY_TYPE type : Category.CATEGORY_TYPE.values())
            for (Category parent : categories.GetParentCategories(type)) {
                if (parent.getID() == id) return parent;
                for (Category child : parent.getChilds())
                    if (child.getID() == id) return child;
            }
        throw new AssertionError("category " + id + " not listed");
    }

    private static CategoryActivity openForm(Intent intent) {
        // The intent becomes the activity's getIntent(), which is how new-versus-edit and the
        // category extra reach the form.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void save(Activity activity) {
        // Clicks Save and idles, so the toast and any finish() have happened before the caller
        // asserts.
        activity.findViewById(R.id.buttonSave).performClick();
        idle();
    }

    @Test
    public void mainMenuOpensListWithPayableAndReceivableTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click only records the intent; the list is then built from that recorded
        // intent, so the test exercises the menu's real target.
        shadowOf(main).clickMenuItem(R.id.action_categories);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), started.getComponent().getClassName());

        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class, started).setup().get();
        idle();
        assertEquals("Categories", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        SlidingTabLayout tabs = activity.findViewById(R.id.slidingTabLayoutCategory);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Payable", tabs.getTabAt(0).getText().toString());
        assertEquals("Receivable", tabs.getTabAt(1).getText().toString());

        // Payable parents by localized name, each with its children; the stored name is the shown one.
        List<String> payable = shownNames(tabList(activity, Category.CATEGORY_TYPE.EXPENSE), R.id.textViewName);
        assertTrue(payable.toString(), payable.containsAll(List.of("Home", "-Rent", "Utilities", "-Electricity", "Other payable")));
        // Mortgage must be the row right after Home, that is, Home's first child.
        assertEquals(payable.indexOf("Home") + 1, payable.indexOf("-Mortgage"));
        assertFalse(payable.contains("Income"));
        // Seeded ids are one-based positions in R.array.category: for example, id 2 must be stored
        // with the array's entry at index 1.
        for (int id : new int[]{2, 7, 11, 13})
            assertEquals(context.getResources().getStringArray(R.array.category)[id - 1], categories.Get(id).getName());

        // Clicking the second tab's view must move the pager to page 1, the receivable tab.
        tabs.getTabAt(1).view.performClick();
        idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPagerCategory)).getCurrentItem());
        List<String> receivable = shownNames(tabList(activity, Category.CATEGORY_TYPE.INCOME), R.id.textViewName);
        assertEquals(List.of("Income", "-Bonus", "-Salary", "Other receivable"), receivable);

        // A built-in category only explains itself.
        tapCategory(tabList(activity, Category.CATEGORY_TYPE.INCOME), EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID);
        idle();
        // The seeded row opens an AppCompat dialog with only a message, not the edit/delete action
        // list.
        androidx.appcompat.app.AlertDialog info = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This category is built in and cannot be changed or deleted.",
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void fabAddsCategoryWithIconColourParentAndNote() {
        ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
        idle();
        CategoryListActivity list = controller.get();
        // The floating button starts the form with no category extra, which the form titles "New
        // category".
        list.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());

        CategoryActivity form = openForm(started);
        assertEquals("New category", ((TextView) form.findViewById(R.id.textViewTitle)).getText().toString());
        ((EditText) form.findViewById(R.id.editTextName)).setText("Gym");
        ((EditText) form.findViewById(R.id.editTextNote)).setText("monthly pass");

        // The icon picker is a DialogFragment tagged iconListDialog. The grid positions chosen,
        // icon 92 and colour 7, are what end up stored as icon and colour, as asserted after the
        // save.
        form.findViewById(R.id.imageViewIcon).performClick();
        idle();
        android.app.AlertDialog icons = (android.app.AlertDialog)
                ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("iconListDialog")).getDialog();
        GridView iconGrid = icons.findViewById(R.id.gridViewIcons);
        assertEquals(181, iconGrid.getAdapter().getCount());
        iconGrid.performItemClick(null, 92, 92);
        ((GridView) icons.findViewById(R.id.gridViewColors)).performItemClick(null, 7, 7);
        icons.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the picker with the positive button must close it.
        assertFalse(icons.isShowing());

        // The parent row opens a list picker. Choosing category 2 must show Home and reveal the
        // clear control.
        form.findViewById(R.id.linearLayoutParentCategory).performClick();
        idle();
        pickParent(2);
        assertEquals("Home", ((TextView) form.findViewById(R.id.textViewParentCategoryValue)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.parentCategoryClear).getVisibility());

        save(form);
        assertEquals("Category Gym created", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // The database was reset, so the first category added through the form gets the first
        // custom id.
        Category saved = categories.Get(EasyConstants.CUSTOM_CATEGORY_FIRST_ID);
        assertEquals("Gym", saved.getName());
        assertEquals("monthly pass", saved.getNote());
        assertEquals(92, saved.getIcon());
        assertEquals(7, saved.getColor());
        assertEquals(2, scalar(context, "SELECT CategoryParentId FROM Category WHERE CategoryId=?", saved.getID()));

        // Back on the list, the new category is shown under its parent.
        controller.pause().resume();
        idle();
        List<String> payable = shownNames(tabList(list, Category.CATEGORY_TYPE.EXPENSE), R.id.textViewName);
        assertTrue(payable.toString(), payable.indexOf("-Gym") > payable.indexOf("Home"));
        assertTrue(payable.indexOf("-Gym") < payable.indexOf("Insurance"));
    }

    @Test
    public void editFromListChangesNameAndNote() {
        Category gym = addCategory("Gym", "monthly pass", 0, Category.CATEGORY_TYPE.EXPENSE);
        CategoryListActivity list = openList();
        // Tapping a user category opens its action list, where position 0 is edit and position 1
        // is delete.
        tapCategory(tabList(list, Category.CATEGORY_TYPE.EXPENSE), gym.getID());
        idle();
        pickInLatestDialog(0); // edit
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());

        CategoryActivity form = openForm(started);
        assertEquals("Edit category", ((TextView) form.findViewById(R.id.textViewTitle)).getText().toString());
        // The form is filled from the stored row, so the note comes back before anything is typed.
        assertEquals("monthly pass", ((EditText) form.findViewById(R.id.editTextNote)).getText().toString());
        ((EditText) form.findViewById(R.id.editTextName)).setText("Fitness");
        ((EditText) form.findViewById(R.id.editTextNote)).setText("yearly pass");
        save(form);
        assertEquals("Category Fitness updated", ShadowToast.getTextOfLatestToast());

        Category saved = categories.Get(gym.getID());
        assertEquals("Fitness", saved.getName());
        assertEquals("yearly pass", saved.getNote());
        // An edit through the form sets the row's updated flag.
        assertTrue(saved.getUpdated());
    }

    @Test
    public void deleteMovesBillsToOtherAndChildrenToTop() {
        // Gym gets both a child and a bill, so one delete exercises both reassignments.
        Category gym = addCategory("Gym", "", 0, Category.CATEGORY_TYPE.EXPENSE);
        Category yoga = addCategory("Yoga", "", gym.getID(), Category.CATEGORY_TYPE.EXPENSE);
        Bill bill = new Bill();
        bill.setName("Membership");
        bill.setCategory(gym);
        int billId = new BillRepository(context).Add(bill, false);

        CategoryListActivity list = openList();
        ExpandableListView payable = tabList(list, Category.CATEGORY_TYPE.EXPENSE);
        assertTrue(shownNames(payable, R.id.textViewName).contains("-Yoga"));
        tapCategory(payable, gym.getID());
        idle();
        // Position 1 of the action list is delete; it asks for confirmation in a dialog naming the
        // category.
        pickInLatestDialog(1); // delete
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Gym"));
        confirm.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Category Gym deleted", ShadowToast.getTextOfLatestToast());
        assertNull(categories.Get(gym.getID()));
        // The bill is moved to the seeded other-payable category rather than left pointing at a
        // missing row.
        assertEquals(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID, scalar(context, "SELECT Category FROM Bill WHERE BillId=?", billId));
        // The orphaned child becomes top level.
        assertEquals(0, scalar(context, "SELECT CategoryParentId FROM Category WHERE CategoryId=?", yoga.getID()));
        // The same list view is read again, so the tab must refresh in place after the delete.
        // Yoga now shows as a group, without the dash.
        List<String> shown = shownNames(payable, R.id.textViewName);
        assertTrue(shown.toString(), shown.contains("Yoga"));
        assertFalse(shown.contains("Gym"));
    }

    @Test
    public void billScreenChoosesAndQuickCreatesCategory() {
        Intent intent = new Intent(context, BillActivity.class);
        FragmentActivity billScreen = (FragmentActivity) Robolectric.buildActivity(BillActivity.class, intent).setup().get();
        idle();
        billScreen.findViewById(R.id.linearLayoutCategory).performClick();
        idle();
        // The picker is a DialogFragment tagged CategoryListDialog around a framework AlertDialog.
        // Its rows use textViewCategoryName rather than textViewName.
        DialogFragment picker = (DialogFragment) billScreen.getSupportFragmentManager().findFragmentByTag("CategoryListDialog");
        android.app.AlertDialog pickerDialog = (android.app.AlertDialog) picker.getDialog();
        ExpandableListView pickerList = pickerDialog.findViewById(R.id.expandableListViewCategory);
        assertTrue(shownNames(pickerList, R.id.textViewCategoryName).contains("-Electricity"));

        // Quick-create "Gym" under Home.
        pickerDialog.findViewById(R.id.textViewNewCategory).performClick();
        idle();
        android.app.AlertDialog create = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With no name, the positive button shows a toast and the dialog stays open, so the name
        // can still be entered.
        create.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); // no name yet
        assertEquals("Enter a category name", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());
        create.findViewById(R.id.linearLayoutGroup).performClick();
        idle();
        pickParent(2);
        assertEquals("Home", ((TextView) create.findViewById(R.id.textViewGroupValue)).getText().toString());
        ((EditText) create.findViewById(R.id.editTextName)).setText("Gym");
        create.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Category Gym created", ShadowToast.getTextOfLatestToast());
        // The row is found by name, since the test does not read back the new id.
        assertEquals(2, scalar(context, "SELECT CategoryParentId FROM Category WHERE CategoryName='Gym'"));
        // The picker's list refreshes while it is still open and shows Gym under Home.
        List<String> shown = shownNames(pickerList, R.id.textViewCategoryName);
        assertTrue(shown.toString(), shown.indexOf("-Gym") > shown.indexOf("Home"));

        // Choose it: the bill screen shows it.
        tapCategory(pickerList, EasyConstants.CUSTOM_CATEGORY_FIRST_ID);
        idle();
        assertFalse(pickerDialog.isShowing());
        assertEquals("Gym", ((TextView) billScreen.findViewById(R.id.textViewCategoryValue)).getText().toString());
    }

    @Test
    public void dialogsRecreatedWithTheirScreenStillAnswerIt() {
        // Category, new category and icon dialogs over the bill screen, then the screen is recreated
        ActivityController<BillActivity> bill = Robolectric.buildActivity(BillActivity.class, new Intent(context, BillActivity.class)).setup();
        // Each dialog is reached again by its fragment tag on bill.get(). After recreate() that is
        // the new activity instance, so these steps show that the restored dialogs report to it
        // and not to the destroyed one.
        idle();
        bill.get().findViewById(R.id.linearLayoutCategory).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.textViewNewCategory).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageViewIcon).performClick();
        idle();
        // Three stacked dialogs are open here: the category list, the new-category dialog and the
        // icon picker.
        bill.recreate();
        idle();
        android.app.AlertDialog icons = (android.app.AlertDialog)
                ((DialogFragment) bill.get().getSupportFragmentManager().findFragmentByTag("iconListDialog")).getDialog();
        ((GridView) icons.findViewById(R.id.gridViewIcons)).performItemClick(null, 92, 92);
        ((GridView) icons.findViewById(R.id.gridViewColors)).performItemClick(null, 7, 7);
        icons.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        android.app.AlertDialog create = (android.app.AlertDialog)
                ((DialogFragment) bill.get().getSupportFragmentManager().findFragmentByTag("CategoryDialog")).getDialog();
        ((EditText) create.findViewById(R.id.editTextName)).setText("Gym");
        create.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Category Gym created", ShadowToast.getTextOfLatestToast());
        // The icon and colour chosen in the restored icon dialog must reach the restored
        // new-category dialog and be saved with it.
        Category gym = categories.Get(EasyConstants.CUSTOM_CATEGORY_FIRST_ID);
        assertEquals(92, gym.getIcon());
        assertEquals(7, gym.getColor());
        // The recreated category list hands the pick to the recreated bill screen
        android.app.AlertDialog picker = (android.app.AlertDialog)
                ((DialogFragment) bill.get().getSupportFragmentManager().findFragmentByTag("CategoryListDialog")).getDialog();
        tapCategory(picker.findViewById(R.id.expandableListViewCategory), gym.getID());
        idle();
        assertEquals("Gym", ((TextView) bill.get().findViewById(R.id.textViewCategoryValue)).getText().toString());

        // A category's action list, then the list screen is recreated
        ActivityController<CategoryListActivity> list = Robolectric.buildActivity(CategoryListActivity.class).setup();
        idle();
        tapCategory(tabList(list.get(), Category.CATEGORY_TYPE.EXPENSE), gym.getID());
        idle();
        // The list is recreated while a category's action list is open. The latest dialog
        // afterwards is the restored one, and choosing edit must start the form from the new list
        // instance.
        list.recreate();
        idle();
        pickInLatestDialog(0); // edit
        assertEquals(CategoryActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveRefusesParentOrTypeChangeForCategoryWithChildren() {
        Category gym = addCategory("Gym", "", 0, Category.CATEGORY_TYPE.EXPENSE);
        // A category without children may get a parent; a child added meanwhile makes the save refuse it.
        CategoryActivity form = openForm(new Intent(context, CategoryActivity.class).putExtra("Category", listed(gym.getID())));
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayoutGroup).getVisibility());
        form.findViewById(R.id.linearLayoutParentCategory).performClick();
        idle();
        pickParent(2);
        Category yoga = addCategory("Yoga", "", gym.getID(), Category.CATEGORY_TYPE.EXPENSE);
        save(form);
        assertEquals("A category that has sub-categories cannot get a parent category.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(0, scalar(context, "SELECT CategoryParentId FROM Category WHERE CategoryId=?", gym.getID()));

        // With children: no parent row, and the type cannot change.
        form = openForm(new Intent(context, CategoryActivity.class).putExtra("Category", listed(gym.getID())));
        assertEquals(View.GONE, form.findViewById(R.id.linearLayoutGroup).getVisibility());
        ((RadioButton) form.findViewById(R.id.radioButtonIncome)).setChecked(true);
        save(form);
        assertEquals("The type of a category that has sub-categories cannot be changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(Category.CATEGORY_TYPE.EXPENSE, categories.Get(gym.getID()).getType());

        // A child may change type: it leaves its parent and moves to the other tab.
        form = openForm(new Intent(context, CategoryActivity.class).putExtra("Category", listed(yoga.getID())));
        assertEquals("Gym", ((TextView) form.findViewById(R.id.textViewParentCategoryValue)).getText().toString());
        ((RadioButton) form.findViewById(R.id.radioButtonIncome)).setChecked(true);
        assertEquals("", ((TextView) form.findViewById(R.id.textViewParentCategoryValue)).getText().toString());
        save(form);
        assertTrue(form.isFinishing());
        assertEquals(Category.CATEGORY_TYPE.INCOME, categories.Get(yoga.getID()).getType());
        assertEquals(0, scalar(context, "SELECT CategoryParentId FROM Category WHERE CategoryId=?", yoga.getID()));

        // A blank name is refused.
        int count = categories.GetCount();
        form = openForm(new Intent(context, CategoryActivity.class));
        ((EditText) form.findViewById(R.id.editTextName)).setText("   ");
        save(form);
        assertEquals("Enter a category name", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(count, categories.GetCount());
    }
}
