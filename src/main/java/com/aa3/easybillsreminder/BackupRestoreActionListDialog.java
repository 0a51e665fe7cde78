/*
 * Shows a list of backup or restore actions that cannot be cancelled, and reports the tapped row
 * to the hosting activity. newInstance stores the title, the backup flag and the action array in
 * the arguments bundle, and onCreateDialog reads them back to build the adapter and dialog.
 * onAttach requires the activity to implement the listener interface and registers it, so each
 * click forwards the row position and the backup flag there.
 */
package com.aa3.easybillsreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.aa3.easybillsreminder.adapter.SubCategoryActionAdapter;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.support.ThemeHelper;

//viene presentata una lista di actions con la possibilita' di selezionarle
public class BackupRestoreActionListDialog extends DialogFragment {

	private SubCategoryActionAdapter _actionAdapter;

    public interface IBackupRestoreActionListListener {
        public void onBackupRestoreActionClicked(int position, boolean isBackup);
    }

    private IBackupRestoreActionListListener _backupRestoreActionListListener = null;

    /**
     * This is an instance method, so a caller needs an existing dialog object to call it. The
     * returned new dialog, not this one, holds the arguments.
     */
    public BackupRestoreActionListDialog newInstance(Boolean isBackup, String title, EntityAction[] actions){
		BackupRestoreActionListDialog actionListDialog = new BackupRestoreActionListDialog();

		// Supply title, backup flag and actions as arguments.
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putBoolean("IsBackup", isBackup);
		args.putSerializable("Actions", actions);
		actionListDialog.setArguments(args);

		return actionListDialog;
	}

	public void setBackupRestoreActionListListener(IBackupRestoreActionListListener listener) {
        _backupRestoreActionListListener = listener;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title = getArguments().getString("Title");	
		final Boolean isBackup = getArguments().getBoolean("IsBackup");	
		// These keys must match the ones written in newInstance, or the lookups come back empty.
		EntityAction[] actions = (EntityAction[])getArguments().getSerializable("Actions");

		_actionAdapter = new SubCategoryActionAdapter(getActivity(), R.layout.row_action_item, actions);
		_actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
		// Because it cannot be cancelled, back presses and outside taps do not close it, so the
		// user has to pick a row.
		builder.setCancelable(false)
		.setTitle(title)
		.setAdapter(_actionAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {                         
				// which is the zero-based index of the tapped row in the actions array, and the
				// listener was set in onAttach.
				_backupRestoreActionListListener.onBackupRestoreActionClicked(which, isBackup);
			}
		});

		return builder.create();
	}

 	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure the activity implements our interface
        if(activity instanceof IBackupRestoreActionListListener) {
            setBackupRestoreActionListListener((IBackupRestoreActionListListener) activity);
        } else {
            throw new ClassCastException(activity.toString()
                + " must implement BackupRstoreActionListDialog.IBackupRestoreActionListListener");
        }

    }

}
