/*
 * Exports the database on a background thread, either to a local backup folder or to Dropbox,
 * while a progress dialog is shown. doInBackground stores the outcome in _result. onPostExecute,
 * back on the UI thread, dismisses the dialog and reports the outcome, worded for the destination:
 * an information dialog on success or a toast on error.
 */
package com.aa3.easybillsreminder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aa3.easybillsreminder.dataaccesslayer.HelperRepository;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

/**
 * Represents an asynchronous task used to backup
 * the user's database.
 */
public class DataBackupTask extends AsyncTask<Void, Void, Void> {
    private Context _context;
    private String _fileName;
    private ProgressDialog _progressDialog;
    /**
     * Starts as ERROR, so a destination that matches no case is reported as a failure.
     */
    private EasyConstants.BACKUP_RESULT _result = EasyConstants.BACKUP_RESULT.ERROR;
    private EasyConstants.BACKUP_DESTINATION _backupDestination;

    public DataBackupTask(Context context, EasyConstants.BACKUP_DESTINATION backupDestination, String fileName) {
        _context = context;
        _fileName = fileName;
        _backupDestination = backupDestination;
        // Created up front, so onPreExecute only sets its text and shows it.
        _progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        _progressDialog.setMessage(_context.getString(R.string.backup_in_progress));
        _progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dismissProgressDialog();
        // Only SUCCESS and ERROR are handled; any other result shows nothing.
        switch (_result) {
            case SUCCESS:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_context, ThemeHelper.GetDialogTheme(_context));
                dialogBuilder.setCancelable(true);
                dialogBuilder.setTitle(R.string.information);

                switch (_backupDestination) {
                    case LOCAL:
                        // ".dat" is appended so the message names the file doInBackground writes;
                        // fileName "bills" is shown as "bills.dat".
                        dialogBuilder.setMessage(String.format(_context.getResources().getText(R.string.database_exported_successfully).toString(), _fileName + ".dat"));
                        break;
                    case DROPBOX:
                        dialogBuilder.setMessage(String.format(_context.getResources().getText(R.string.database_exported_dropbox_successfully).toString(), _fileName + ".dat"));
                        break;
                }

                dialogBuilder.setInverseBackgroundForced(true);
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        (dialog, which) -> dialog.dismiss());
                dialogBuilder.create().show();
                break;
            case ERROR:
                switch (_backupDestination) {
                    case LOCAL:
                        Toast.makeText(_context, R.string.database_export_failed, Toast.LENGTH_SHORT).show();
                        break;
                    case DROPBOX:
                        Toast.makeText(_context, R.string.database_export_dropbox_failed, Toast.LENGTH_SHORT).show();
                        break;
                }
        }
    }

    private void dismissProgressDialog() {
        if (_progressDialog != null) {
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();
            // Nulled after dismissing, so a second call does nothing.
            _progressDialog = null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The repository is created on the worker thread, where the export runs.
        final HelperRepository helperRepository = new HelperRepository(_context);

        switch (_backupDestination) {
            case LOCAL:
                // The full path is the backup folder, a slash, the name and ".dat", e.g. "<backup
                // folder>/bills.dat".
                _result = helperRepository.ExportDatabase(EasyBillsHelper.GetBackupFolder(_context).getAbsolutePath() + "/" + _fileName + ".dat");
                break;
            case DROPBOX:
                // Dropbox receives fileName without the ".dat" that the local path adds.
                _result = helperRepository.ExportToDropbox(_fileName);
                break;
        }

        return null;
    }
}
