package com.aa3.easybillsreminder.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.SubCategoryActionAdapter;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class CategoryActionListDialog extends AppCompatDialogFragment {
	
	/**
	 * Static, so it is shared by every instance and the last newInstance call wins. It is not in
	 * the arguments, so recreation does not restore it.
	 */
	private static ICategoryActionListListener _categoryActionListListener;

	//##################################################################
    //	CONSTRUCTOR
    //##################################################################
	public CategoryActionListDialog newInstance(ICategoryActionListListener categoryActionListListener, Category category, EntityAction[] actions) {

		CategoryActionListDialog dialog = new CategoryActionListDialog();
		// Sets the shared static field, not just the returned dialog's state.
		_categoryActionListListener = categoryActionListListener;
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
		// Read back from the arguments and captured by the click lambda below.
		Category category = (Category) getArguments().getSerializable("Category");
		EntityAction[] actions = (EntityAction[]) getArguments().getSerializable("Actions");

		SubCategoryActionAdapter _subCategoryActionAdapter = new SubCategoryActionAdapter(getActivity(), R.layout.sub_category_action_item, actions);
		_subCategoryActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeHelper.GetDialogTheme(getActivity()));
		builder
				.setCancelable(false)
				.setAdapter(_subCategoryActionAdapter, (dialog, position) -> _categoryActionListListener.onActionClicked(position, category));		

		return builder.create();		
	}

	//##################################################################
	//	INTERFACES
	//##################################################################

	public interface ICategoryActionListListener {
		void onActionClicked(int position, Category category);
	}

}
