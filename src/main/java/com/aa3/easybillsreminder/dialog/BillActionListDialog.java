/*
 * Shows a list dialog of actions for one bill and reports the tapped position together with that
 * bill. newInstance puts the bill and the action array into the arguments, so both survive
 * recreation. onAttach picks the listener, preferring a fragment tagged "BillListFragment" and
 * falling back to the host activity. onCreateDialog then reads the arguments back and binds the
 * actions to the adapter. The reported position indexes the action array that was passed in, so
 * the listener must know that array's order.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.SubCategoryActionAdapter;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class BillActionListDialog extends AppCompatDialogFragment {

	/**
	 * Set only from onAttach, which runs before onCreateDialog, so it is in place by the time rows
	 * can be clicked.
	 */
	private IBillActionListListener _billActionListListener = null;
	private SubCategoryActionAdapter _billActionAdapter;

	public BillActionListDialog newInstance(Bill bill, EntityAction[] actions) {

		BillActionListDialog dialog = new BillActionListDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable("Bill", bill);
		bundle.putSerializable("Actions", actions);
		dialog.setArguments(bundle);

		return dialog;
	}

	private void setBillActionListListener(IBillActionListListener billActionListListener){
		_billActionListListener = billActionListListener;
	}

	//##################################################################
	//	APP LOGIC
	//##################################################################
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Declared final so the anonymous click listener below can capture it.
		final Bill bill = (Bill) getArguments().getSerializable("Bill");
		EntityAction[] actions = (EntityAction[]) getArguments().getSerializable("Actions");
		_billActionAdapter = new SubCategoryActionAdapter(getActivity(), R.layout.row_action_item, actions);
		_billActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
		builder.setCancelable(false)
		.setAdapter(_billActionAdapter, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int position) {
				// The position is the row index within the actions array, not an action id.
				_billActionListListener.onActionClicked(position, bill);	
			}});

		return builder.create();		
	}

	//##################################################################
	//	LISTENERS
	//##################################################################
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		// The tag lookup runs first, so a fragment with that tag wins even when the activity also
		// implements the interface. The cast throws ClassCastException if that fragment does not
		// implement it.
		Fragment fragment =  getFragmentManager().findFragmentByTag("BillListFragment");               
		if (fragment != null){
			this.setBillActionListListener((IBillActionListListener) fragment);
		}
		else {
			// When there is no tagged fragment, the activity is required to implement the
			// interface. The explicit check throws with a message naming the interface instead of
			// failing on a bare cast.
			if (! (activity instanceof IBillActionListListener))
				throw new ClassCastException(activity.toString()
						+ " must implement BillActionListDialog.IBillActionListListener");

			this.setBillActionListListener((IBillActionListListener) activity);
		}
	}
	
	//##################################################################
	//	INTERFACES
	//##################################################################

	public interface IBillActionListListener {
		void onActionClicked(int position, Bill bill);
	}

	
}
