/*
 * Lets the user pick a category of one type from an expandable list of parents and their children,
 * or create a new one in place. newInstance stores the type and a parents-only flag in the
 * arguments and keeps the listener both as a field and as the target fragment. onCreateDialog
 * restores these values, builds the view and loads the list through displayCategoryList. Tapping a
 * parent or a child reports that category and closes the dialog. The new-category link opens
 * CategoryDialog with this dialog as its listener; onCategoryCreated saves the result, reloads the
 * list into the same adapter and shows a toast.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.CategoryListDialogAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryListDialog extends AppCompatDialogFragment implements CategoryDialog.ICategoryListener {

	/**
	 * Set by newInstance on the returned dialog, or by setCategoryListListener. A recreated dialog
	 * takes it from its target fragment.
	 */
	private ICategoryListListener _categoryListListener;
	/**
	 * Created on the first load and reused on later loads, so new data is swapped into the adapter
	 * already attached to the list.
	 */
	private CategoryListDialogAdapter _categoryListDialogAdapter;
	/**
	 * Only a default; onCreateDialog replaces it with the value from the arguments.
	 */
	private Category.CATEGORY_TYPE _categoryType = Category.CATEGORY_TYPE.EXPENSE;	
	/**
	 * When true, every parent gets an empty child list, so only parents are shown.
	 */
	private boolean _displayParentsOnly = false;
	/**
	 * Created in onCreateDialog and used for both loading and saving, so onCategoryCreated relies
	 * on that having run first.
	 */
	private CategoryRepository _categoryRepository;

	// UI
	private ExpandableListView _expandableListViewCategory;

	//##################################################################
	//	CONSTRUCTOR
	//##################################################################
	public CategoryListDialog newInstance(
			ICategoryListListener categoryListListener, 
			Category.CATEGORY_TYPE groupType,
			boolean displayParentsOnly) {

		CategoryListDialog dialog = new CategoryListDialog();
		dialog._categoryListListener = categoryListListener;
		// The cast requires the listener to be a Fragment.
		dialog.setTargetFragment((Fragment) categoryListListener, 0);

		Bundle bundle = new Bundle();
		bundle.putInt("GroupType", groupType.ordinal());
		bundle.putBoolean("DisplayParentsOnly", displayParentsOnly);
		dialog.setArguments(bundle);

		return dialog;
	}

	public void setCategoryListListener(ICategoryListListener categoryListListener){
		_categoryListListener = categoryListListener;
	}

	//##################################################################
	//	APP LOGIC
	//##################################################################
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		// Stored as an ordinal, so the value is mapped back through the order of values().
		_categoryType = Category.CATEGORY_TYPE.values()[getArguments().getInt("GroupType")];
		_displayParentsOnly = getArguments().getBoolean("DisplayParentsOnly");
		if (_categoryListListener == null)
			_categoryListListener = (ICategoryListListener) getTargetFragment();

		_categoryRepository = new CategoryRepository(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_category_list, null);		

		_expandableListViewCategory = dialogLayout.findViewById(R.id.expandableListViewCategory);

		TextView textViewNewCategory = dialogLayout.findViewById(R.id.textViewNewCategory);		
		// CategoryDialog's newInstance is an instance method, hence the throwaway new
		// CategoryDialog(). Passing this dialog routes the created category back to
		// onCategoryCreated here.
		textViewNewCategory.setOnClickListener(view -> new CategoryDialog()
				.newInstance(CategoryListDialog.this, _categoryType)
				.show(getFragmentManager(), "CategoryDialog"));

		builder.setView(dialogLayout);

		// Runs before the dialog is created; it only needs the list view found in the inflated
		// layout above.
		displayCategoryList();

		builder
		.setTitle(R.string.select_category)
		.setCancelable(false)
		.setNegativeButton(android.R.string.cancel, (dialogInterface, position) -> dialogInterface.dismiss());

		return builder.create();
	}

	//##################################################################
	//	METHODS
	//##################################################################
	private void displayCategoryList() {
		// Get Parent categories
		List<Category> parentCategories = _categoryRepository.GetParentCategories(_categoryType);

		// Get Sub categories
		HashMap<String, List<Category>> categoryChilds = new HashMap<>();
		// Fills categoryChilds in place, keyed by parent id.
		BuildCategoryList(parentCategories, categoryChilds);

		// Display category list
		displayCategoryList(parentCategories, categoryChilds);	
	}

	/**
	 * Display category list
	 * @param parentCategories Parent categories
	 * @param subCategories Sub categories 
	 */
	private void displayCategoryList(List<Category> parentCategories,
			HashMap<String, List<Category>> subCategories ) {

		// Resolve nulls
		if (parentCategories == null)
			parentCategories = new ArrayList<>();

		if (subCategories == null)
			subCategories = new HashMap<>();

		if (_categoryListDialogAdapter == null){
			// The adapter does not exists		
			_categoryListDialogAdapter = new CategoryListDialogAdapter(getActivity(), parentCategories, subCategories, _categoryType);

			_expandableListViewCategory.setAdapter(_categoryListDialogAdapter);

			// Returning true marks the click as handled. A child at position 2 in group 0 is
			// fetched with getChild(0, 2).
			_expandableListViewCategory.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
				// Selected item
				Category category = (Category) _categoryListDialogAdapter.getChild(groupPosition, childPosition);
				if (category != null){
					_categoryListListener.onCategoryItemSelected(category);
				}

				dismiss();

				return true;
			});

			// Parents can be selected too. Returning true marks the click as handled, so the group
			// is not expanded or collapsed before the dialog dismisses.
			_expandableListViewCategory.setOnGroupClickListener((parent, v, groupPosition, id) -> {
				// Selected item
				Category category = (Category) _categoryListDialogAdapter.getGroup(groupPosition);
				if (category != null){
					_categoryListListener.onCategoryItemSelected(category);
				}

				dismiss();

				return true;
			});
		}
		else{
			// The adapter already exists
			_categoryListDialogAdapter.setListDataHeader(parentCategories);
			_categoryListDialogAdapter.setDataChild(subCategories);		
			// Tells the attached list to redraw with the new data; all groups are then expanded
			// again below.
			_categoryListDialogAdapter.notifyDataSetChanged();
		}

		// Expand groups
		for(int i=0; i < _categoryListDialogAdapter.getGroupCount(); i++)
			_expandableListViewCategory.expandGroup(i);		
	}

	/**
	 * Build category list
	 * @param parentCategories Parent categories
	 * @param categoryChilds Category childs
	 */
	private void BuildCategoryList(List<Category> parentCategories,
			HashMap<String, List<Category>> categoryChilds) {

		// Every parent gets an entry, even one without children, keyed by the decimal string of
		// its id, so a parent with id 7 maps to "7". Children are copied into a new ArrayList
		// rather than shared with the parent.
		for (int i = 0; i < parentCategories.size(); i++) {
			Category parentCategory = parentCategories.get(i);

			// Null or empty child lists and the parents-only mode all fall into the same
			// empty-list branch.
			if (! _displayParentsOnly && parentCategory.getChilds() != null && parentCategory.getChilds().size() > 0){
				// Get child categories
				List<Category> subCategories =  parentCategory.getChilds();  				
				// Add child categories
				categoryChilds.put(Integer.toString(parentCategory.getID()), new ArrayList<Category>(subCategories));
			} else{
				// Add empty list
				categoryChilds.put(Integer.toString(parentCategory.getID()), new ArrayList<Category>());
			}
		}
	}

	//##################################################################
	//	LISTENERS
	//##################################################################
	@Override	
	public void onCategoryCreated(Category category){
		// Save category
		_categoryRepository.Add(category);
		// Display category
		displayCategoryList();

		// The format string inserts the new category's name into the message.
		Toast.makeText(getContext(), String.format(getResources().getString(R.string.sub_category_created), category.getName()), Toast.LENGTH_SHORT).show();
	}

	//##################################################################
	//	INTERFACES
	//##################################################################
	public interface ICategoryListListener {
		/**
		 * Receives the tapped parent or child; the dialog dismisses itself right after the call.
		 */
		void onCategoryItemSelected(Category category);
	}

}
