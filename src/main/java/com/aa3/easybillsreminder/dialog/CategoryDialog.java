/*
 * Collects a new category from the user and hands it to a listener once it validates. The user
 * supplies a name, an icon and colour, and an optional parent category. onCreateDialog seeds a
 * working Category with random icon and colour indexes and wires three click handlers, all sharing
 * _category. The icon opens IconListDialog, whose callback onDialogIconSet updates the icon. The
 * group row opens a list of parent categories of the same type, and the clear button removes the
 * parent. The OK button is rebound after the dialog shows so that a failed validation keeps the
 * dialog open.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.ParentCategoryListDialogAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.List;

public class CategoryDialog extends AppCompatDialogFragment implements IconListDialog.IIconListListener {

	/**
	 * Set by newInstance on the returned dialog. A recreated dialog takes it from its target
	 * fragment.
	 */
	private ICategoryListener _categoryListener;

	// Values
	private Category _category = null;
	/**
	 * Limits which parent categories are offered and is set on the new category. onCreateDialog
	 * reloads it from the arguments.
	 */
	private Category.CATEGORY_TYPE _categoryType;

	// UI
	private EditText _editTextName;
	/**
	 * Shows the chosen icon inside a circle tinted with the chosen colour. Tapping it opens the
	 * icon picker.
	 */
	private ImageView _imageViewIcon;	
	private LinearLayout _linearLayoutGroup;
	/**
	 * Shows the parent's name, or stays empty while no parent is set.
	 */
	private TextView _textViewGroupValue;
	private ImageView _parentCategoryIcon;
	/**
	 * Visible only while a parent is set; ClearParentCategory hides it again.
	 */
	private ImageView _parentCategoryClear;

	//##################################################################
	//	CONSTRUCTOR
	//##################################################################
	public CategoryDialog newInstance(
			ICategoryListener categoryListener,
			Category.CATEGORY_TYPE categoryType) {

		CategoryDialog dialog = new CategoryDialog();
		dialog._categoryListener = categoryListener;
		// The target fragment keeps the listener reachable after recreation. The cast requires the
		// listener to be a Fragment.
		dialog.setTargetFragment((Fragment) categoryListener, 0);

		_categoryType = categoryType;
		
		Bundle bundle = new Bundle();
		// The type is stored as an ordinal and turned back through values() in onCreateDialog, so
		// it depends on the enum's declaration order.
		bundle.putInt("CategoryType", categoryType.ordinal());
		dialog.setArguments(bundle);

		return dialog;
	}

	//##################################################################
	//	APP LOGIC
	//##################################################################

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		_categoryType = Category.CATEGORY_TYPE.values()[getArguments().getInt("CategoryType")]; 
		if (_categoryListener == null)
			_categoryListener = (ICategoryListener) getTargetFragment();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_category, null);

		AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()))
				.setView(dialogLayout)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();

		_editTextName = dialogLayout.findViewById(R.id.editTextName);
		_imageViewIcon = dialogLayout.findViewById(R.id.imageViewIcon);
		_linearLayoutGroup = dialogLayout.findViewById(R.id.linearLayoutGroup);
		_textViewGroupValue = dialogLayout.findViewById(R.id.textViewGroupValue);
		_parentCategoryIcon = dialogLayout.findViewById(R.id.parentCategoryIcon);
		_parentCategoryClear = dialogLayout.findViewById(R.id.parentCategoryClear);

		//----------------------------------------------------------
		// Init category
		//----------------------------------------------------------
		_category = new Category();
		// Math.random() returns a value in [0,1), so the cast gives an index from 0 to length-1.
		// With 10 icons, a draw of 0.37 gives index 3; the colour index is drawn the same way.
		_category.setIcon((int) (Math.random() * EasyConstants.CATEGORY_ICONS.length));
		_category.setType(_categoryType);
		_category.setColor((int) (Math.random() * EasyConstants.CATEGORY_COLORS.length));		

		//----------------------------------------------------------
		// Init UI
		//----------------------------------------------------------
		_imageViewIcon.setImageResource(EasyConstants.CATEGORY_ICONS[_category.getIcon()]);		
		EasyBillsHelper.SetCircleColor(getContext(), _imageViewIcon, true, EasyConstants.CATEGORY_COLORS[_category.getColor()]);

		// The parent slot starts blank, with a transparent icon and circle. ClearParentCategory
		// restores the same state.
		_parentCategoryIcon.setImageResource(android.R.color.transparent);
		EasyBillsHelper.SetCircleColor(getContext(), _parentCategoryIcon, true, android.R.color.transparent);

		SetIconOnClickListener();
		SetCategorySelectionListListener();
		SetClearParentCategoryListener();

		// The buttons can only be fetched once the dialog is shown, so their handlers are attached
		// here. Replacing a button's own click listener means AlertDialog no longer dismisses on
		// that click, which keeps the dialog open after a validation error.
		dialog.setOnShowListener(dialogInterface -> {

			//----------------------------------------------------------
			// Bind Buttons
			//----------------------------------------------------------
			// Ok
			Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			btnOK.setOnClickListener(view -> {
				// The name is copied into _category only when OK is pressed, not while typing.
				_category.setName(_editTextName.getText().toString());

				// A positive result is a string resource id naming the error, which is shown as a
				// toast. Zero or less means the category is valid.
				int validationResult = _category.Validate();
				if(validationResult > 0){
					// ERRROR MESSAGE
					Toast.makeText(getActivity(), getResources().getText(validationResult).toString(), Toast.LENGTH_SHORT).show();
				}
				else{
					// Save category
					_categoryListener.onCategoryCreated(_category);
					// Dismissed only after the listener has received the category; this is the
					// only path that reports it.
					dialog.dismiss();
				}
			});

			// Cancel
			Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnCancel.setOnClickListener(view -> dialog.dismiss());
		});

		return dialog;		
	}

	//##################################################################
	//	METHODS
	//##################################################################
	private void SetCategorySelectionListListener(){
		// Captured once for the adapter, while the click handler asks getContext again when it
		// builds the repository.
		Context context = getContext();
		_linearLayoutGroup.setOnClickListener(view -> {
			CategoryRepository categoryRepository = new CategoryRepository(getContext());

			// Get parent categories
			final List<Category> parentCategories = categoryRepository.GetParentCategories(_categoryType);				

			// Create the adapter that will return a custom view for each category in the list
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
			ParentCategoryListDialogAdapter adapter = new ParentCategoryListDialogAdapter(context, parentCategories);					

			// The position indexes parentCategories, the same list given to the adapter, so
			// get(position) returns the tapped row.
			builder.setAdapter(adapter, (dialogInterface, position) -> {
				// Get category
				Category category = parentCategories.get(position);
				// Each pick overwrites the parent, so only the last choice counts.
				_category.setParent(category);

				// Set value
				_textViewGroupValue.setText(category.getName());

				// Show clear button
				_parentCategoryClear.setVisibility(View.VISIBLE);

				// Display icon
				_parentCategoryIcon.setImageResource(EasyConstants.CATEGORY_ICONS[category.getIcon()]);
				EasyBillsHelper.SetCircleColor(getContext(), _parentCategoryIcon, true, EasyConstants.CATEGORY_COLORS[category.getColor()]);
			});

			final AlertDialog alert = builder.create();
			alert.show();
		});
	}

	/**
	 * Returns the parent slot to its empty state: no parent on the category, a transparent icon, a
	 * hidden clear button and blank text.
	 */
	private void ClearParentCategory() {
		_category.setParent(null);

		// Display icon
		_parentCategoryIcon.setImageResource(android.R.color.transparent);
		EasyBillsHelper.SetCircleColor(getContext(), _parentCategoryIcon, true, android.R.color.transparent);

		// Hide clear
		_parentCategoryClear.setVisibility(View.INVISIBLE);

		// Clear text
		_textViewGroupValue.setText("");
	}

	private void SetClearParentCategoryListener() {
		_parentCategoryClear.setOnClickListener(view -> ClearParentCategory());
	}

	private void SetIconOnClickListener(){
		// Passing this makes the icon picker call onDialogIconSet on this dialog with the chosen
		// indexes.
		_imageViewIcon.setOnClickListener(view -> IconListDialog.newInstance(this, _category.getIcon(), _category.getColor())
				.show(getActivity().getSupportFragmentManager(), "iconListDialog"));		
	}

	//##################################################################
	//	LISTENERS
	//##################################################################
	@Override
	public void onDialogIconSet(int icon, int color) {
		// Icon and colour are indexes into CATEGORY_ICONS and CATEGORY_COLORS, not resource ids,
		// as the array lookups below show.
		_category.setIcon(icon);
		_category.setColor(color);
		
		// Set circle icon
		_imageViewIcon.setImageResource(EasyConstants.CATEGORY_ICONS[_category.getIcon()]);
		EasyBillsHelper.SetCircleColor(getContext(), _imageViewIcon, true, EasyConstants.CATEGORY_COLORS[_category.getColor()]);
	}

	//##################################################################
	//	INTERFACES
	//##################################################################

	public interface ICategoryListener {
		void onCategoryCreated(Category category);
	}

}
