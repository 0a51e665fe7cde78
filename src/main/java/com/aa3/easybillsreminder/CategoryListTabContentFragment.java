/*
 * Lists the categories of one type as an expandable list, with parents as groups and their
 * children as items, all expanded. The type comes from the fragment arguments. The repository is
 * created in onCreate, and the list is rebuilt from it on onStart and onResume, so changes made
 * elsewhere show on return. Tapping a user category opens an action dialog whose choice returns
 * through onActionClicked to edit or delete; system categories only get an information message.
 */
package com.aa3.easybillsreminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aa3.easybillsreminder.adapter.CategoryListAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.dialog.CategoryActionListDialog;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.Category.CATEGORY_TYPE;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryListTabContentFragment extends BaseFragment implements CategoryActionListDialog.ICategoryActionListListener {
    /**
     * This default is replaced in onCreateView by the type read from the arguments.
     */
    private CATEGORY_TYPE _categoryType = CATEGORY_TYPE.EXPENSE;
    private CategoryListAdapter _categoryListAdapter;
    private CategoryRepository _categoryRepository;
    private ExpandableListView _expandableListViewCategory;

    public CategoryListTabContentFragment newInstance(CATEGORY_TYPE categoryType) {
        final CategoryListTabContentFragment fragment = new CategoryListTabContentFragment();

        final Bundle args = new Bundle();
        // The type is stored as its enum ordinal and rebuilt in onCreateView with values()[...],
        // so reordering CATEGORY_TYPE changes what a stored value means.
        args.putInt("GroupType", categoryType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_list_tab_content, container, false);

        // Expects the "GroupType" argument set by newInstance.
        _categoryType = CATEGORY_TYPE.values()[getArguments().getInt("GroupType")];
        _expandableListViewCategory = view.findViewById(R.id.expandableListViewCategory);

        TextView textViewEmpty = view.findViewById(R.id.textViewEmptyList);
        // The empty text is shown in place of the list when the adapter has no groups.
        _expandableListViewCategory.setEmptyView(textViewEmpty);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _categoryRepository = new CategoryRepository(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        displayCategoryList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onStart, so each time the fragment becomes visible the list is
        // read again from the repository.
        displayCategoryList();
    }

    private void displayCategoryList() {
        // Parents arrive with their children attached; BuildCategoryList only regroups them for
        // the adapter.
        List<Category> listCategories = _categoryRepository.GetParentCategories(_categoryType);
        HashMap<String, List<Category>> listSubCategories = new HashMap<>();
        BuildCategoryList(listCategories, listSubCategories);
        displayCategoryList(listCategories, listSubCategories);
    }

    private void displayCategoryList(List<Category> listParentCategory, HashMap<String, List<Category>> listSubCategories) {
        // Null inputs become empty collections, so the adapter never gets null data.
        if (listParentCategory == null)
            listParentCategory = new ArrayList<>();

        if (listSubCategories == null)
            listSubCategories = new HashMap<>();

        // The adapter and click listeners are set up once. Later calls swap in new data and
        // notify, and because the listeners read _categoryListAdapter, they see the new data.
        if (_categoryListAdapter == null) {
            _categoryListAdapter = new CategoryListAdapter(getActivity(), listParentCategory, listSubCategories);
            _expandableListViewCategory.setAdapter(_categoryListAdapter);
            _expandableListViewCategory.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> OnCategoryClick((Category) _categoryListAdapter.getChild(groupPosition, childPosition), v.getContext()));
            _expandableListViewCategory.setOnGroupClickListener((parent, v, groupPosition, id) -> OnCategoryClick((Category) _categoryListAdapter.getGroup(groupPosition), v.getContext()));
        } else {
            _categoryListAdapter.setListDataHeader(listParentCategory);
            _categoryListAdapter.setDataChild(listSubCategories);
            _categoryListAdapter.notifyDataSetChanged();
        }

        // Every group is expanded again after each refresh, counted from the adapter's current
        // data.
        for (int index = 0; index < _categoryListAdapter.getGroupCount(); index++) {
            _expandableListViewCategory.expandGroup(index);
        }
    }

    /**
     * Returns true to consume the click, so tapping a group does not toggle its expansion.
     */
    private boolean OnCategoryClick(Category category, Context context) {
        if (!category.isSystem()) {
            // The action list comes from EasyBillsHelper for this category's ID, and the dialog
            // calls back onActionClicked on this fragment.
            new CategoryActionListDialog().newInstance(CategoryListTabContentFragment.this, category, EasyBillsHelper.GetCategoryActions(context, category.getID())).show(getFragmentManager(), "");
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, ThemeHelper.GetDialogTheme(context));
            dialogBuilder.setCancelable(true);
            dialogBuilder.setTitle(context.getResources().getText(R.string.information));
            dialogBuilder.setMessage(context.getResources().getText(R.string.sub_category_disabled).toString());
            dialogBuilder.setPositiveButton(context.getResources().getText(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());
            dialogBuilder.create().show();
        }

        return true;
    }

    /**
     * A null category is ignored. The category travels in the "Category" extra, the same key
     * CategoryFragment reads, so the edit screen opens prefilled.
     */
    private void EditCategory(Category category) {
        if (category != null) {
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("Category", category);
            startActivity(intent);
        }
    }

    /**
     * Three outcomes: null shows a not-found toast; the two "other" sub-categories, payable and
     * receivable, cannot be deleted and get an information dialog; anything else asks for
     * confirmation first.
     */
    private void DeleteCategory(Category category) {
        if (category == null)
            Toast.makeText(getActivity(), getResources().getText(R.string.category_not_found).toString(), Toast.LENGTH_SHORT).show();
        else if ((category.getID() == EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID) || (category.getID() == EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
            dialogBuilder.setCancelable(true);
            dialogBuilder.setTitle(getActivity().getResources().getText(R.string.information));
            dialogBuilder.setMessage(getActivity().getResources().getText(R.string.sub_category_disabled));

            dialogBuilder.setPositiveButton(getActivity().getResources().getText(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());

            dialogBuilder.create().show();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));

            dialogBuilder.setMessage(String.format(getResources().getText(R.string.delete_sub_category_question).toString(), category.getName()))
                    .setPositiveButton(getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
                        // Deletes, then rebuilds the list so the row disappears, then shows a
                        // toast naming the category.
                        _categoryRepository.Delete(category);
                        dialog.dismiss();
                        displayCategoryList();
                        Toast.makeText(getActivity(), String.format(getResources().getText(R.string.sub_category_deleted).toString(), category.getName()), Toast.LENGTH_SHORT).show();
                    });

            dialogBuilder.setNegativeButton(getResources().getText(android.R.string.no).toString(), (dialog, which) -> dialog.dismiss());
            dialogBuilder.show();
        }
    }

    private void BuildCategoryList(List<Category> parentCategories, HashMap<String, List<Category>> listSubCategories) {
        // Each parent gets an entry keyed by its ID as a string, holding an empty list when it has
        // no children. For example, parent 5 with two children maps "5" to a two-item list, and
        // parent 7 with null children maps "7" to an empty list.
        for (int index = 0; index < parentCategories.size(); index++) {
            final Category category = parentCategories.get(index);
            if ((category.getChilds() != null) && (category.getChilds().size() > 0)) {
                listSubCategories.put(Integer.toString(category.getID()), new ArrayList<>(category.getChilds()));
            } else
                listSubCategories.put(Integer.toString(category.getID()), new ArrayList<>());
        }
    }

    @Override
    public void onActionClicked(int action, Category selectedCategory) {
        // 0 = edit, 1 = delete
        switch (action) {
            case 0:
                EditCategory(selectedCategory);
                break;
            case 1:
                DeleteCategory(selectedCategory);
            // Any other action value does nothing.
            default:
                break;
        }
    }
}
