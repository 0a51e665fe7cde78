/*
 * Shows a list dialog of actions for one category and passes the tapped position and that category
 * to a listener. newInstance keeps the listener both in a field and as the target fragment, and
 * stores the category and actions in the arguments. onCreateDialog restores the listener from the
 * target fragment when the field is empty, then binds the actions to the adapter.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.SubCategoryActionAdapter;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class CategoryActionListDialog extends AppCompatDialogFragment {
	
	/**
	 * Set by newInstance on the returned dialog. It is not in the arguments, so a recreated dialog
	 * takes it from its target fragment.
	 */
	private ICategoryActionListListener _categoryActionListListener;

	//##################################################################
    //	CONSTRUCTOR
    //##################################################################
	public CategoryActionListDialog newInstance(ICategoryActionListListener categoryActionListListener, Category category, EntityAction[] actions) {

		CategoryActionListDialog dialog = new CategoryActionListDialog();
		dialog._categoryActionListListener = categoryActionListListener;
		// The cast requires the listener to be a Fragment; any other implementation fails here
		// with ClassCastException.
		dialog.setTargetFragment((Fragment) categoryActionListListener, 0);
		Bundle bundle = new Bundle();
		bundle.putSerializable("Category", category);
		bundle.putSerializable("Actions", actions);
		dialog.setArguments(bundle);

		return dialog;
	}

	//##################################################################
	//	APP LOGIC
	//##################################################################

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Category category = (Category) getArguments().getSerializable("Category");
		EntityAction[] actions = (EntityAction[]) getArguments().getSerializable("Actions");
		// After recreation the field starts out null while the target fragment is restored by the
		// fragment manager, so the listener is recovered from the target.
		if (_categoryActionListListener == null)
			_categoryActionListListener = (ICategoryActionListListener) getTargetFragment();

		SubCategoryActionAdapter subCategoryActionAdapter = new SubCategoryActionAdapter(getActivity(), R.layout.sub_category_action_item, actions);
		subCategoryActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeHelper.GetDialogTheme(getActivity()));
		builder
				.setCancelable(false)
				.setAdapter(subCategoryActionAdapter, (dialog, position) -> _categoryActionListListener.onActionClicked(position, category));		

		return builder.create();		
	}

	//##################################################################
	//	INTERFACES
	//##################################################################

	public interface ICategoryActionListListener {
		void onActionClicked(int position, Category category);
	}

}
