/*
 * Asks for a backup file name, prefilled from the current time, and starts a DataBackupTask with
 * that name and the chosen destination when OK is pressed. The destination defaults to local and
 * can be changed with setBackupDestination before OK is pressed. A blank name only shows a toast
 * and starts no task.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.DataBackupTask;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataBackupDialog extends AppCompatDialogFragment {

	// Data
	private String _fileName = "";
	/**
	 * Read only when OK is pressed, so a change made before then takes effect.
	 */
	private EasyConstants.BACKUP_DESTINATION _backupDestination = EasyConstants.BACKUP_DESTINATION.LOCAL;

	//##################################################################
	//	APP LOGIC
	//##################################################################
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Taken once when the dialog is built, so the suggested name reflects that moment.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());		

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.data_backup, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getContext()));
		builder.setView(dialogLayout);

		// The pattern gives the date parts joined by hyphens, then an underscore, then hours,
		// minutes and seconds without separators, so the name contains no colons. Locale.US keeps
		// the digits ASCII.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
		final EditText editTextFileName = dialogLayout.findViewById(R.id.editTextFileName);
		// The suggestion is the localized "bills" string, an underscore and the formatted time.
		editTextFileName.setText(getResources().getText(R.string.bills).toString() + "_" + formatter.format(timestamp).toString());

		builder
		.setTitle(R.string.action_backup)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Trimming makes a name made only of spaces count as blank. The untrimmed text is
				// what gets passed on.
				if (editTextFileName.getText().toString().trim().equals("")){
					Toast.makeText(getActivity(), String.format(getResources().getText(R.string.invalid_filename).toString()), Toast.LENGTH_SHORT).show();
				}
				else{
					// The task receives the activity, the current destination and the name exactly
					// as typed.
					new DataBackupTask(getActivity(), _backupDestination, editTextFileName.getText().toString()).execute();	
				}				
			}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling goes through the Dialog, so cancel handling runs rather than a
					// plain dismiss.
					DataBackupDialog.this.getDialog().cancel();
				}});

		return builder.create();		
	}

	//##################################################################
	//	GETTERS / SETTERS
	//##################################################################
	
	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		this._fileName = fileName;
	}

	public EasyConstants.BACKUP_DESTINATION getBackupDestination() {
		return _backupDestination;
	}

	public void setBackupDestination(EasyConstants.BACKUP_DESTINATION backupDestination) {
		this._backupDestination = backupDestination;
	}
	
	//##################################################################
	//	INTERFACES
	//##################################################################
	public interface IDataBackupListener {
		void onDataBackupCompleted(EasyConstants.BACKUP_RESULT result);
	}
}
