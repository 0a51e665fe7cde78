/*
 * Shows a list of backup file names, asks for confirmation before overwriting data, then imports
 * the chosen file in a background task. The file names, restore source and Dropbox client are
 * plain fields that callers set on the instance before the dialog is created, and the listener is
 * supplied only through newInstance. On confirmation the database handler is initialized on the UI
 * thread and DataImportTask loads the file either from the local backup folder or from Dropbox,
 * depending on the restore source. The listener receives the import result, or CANCELLED_BY_USER
 * when the user declines the overwrite.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHandler;
import com.aa3.easybillsreminder.dataaccesslayer.HelperRepository;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants.RESTORE_RESULT;
import com.aa3.easybillsreminder.support.EasyConstants.RESTORE_SOURCE;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.dropbox.core.v2.DbxClientV2;

public class DataRestoreDialog extends AppCompatDialogFragment {
    /**
     * Invoked without a null check from the cancel button and from onPostExecute, so it must be
     * supplied through newInstance.
     */
    private IDataRestoreListener _dataRestoreListener = null;
    /**
     * LOCAL by default; set DROPBOX together with a client via setDbxClient to restore from
     * Dropbox.
     */
    private RESTORE_SOURCE _restoreSource = RESTORE_SOURCE.LOCAL;
    private String[] _filesNames = null;
    private DbxClientV2 _dbxClient = null;

    public interface IDataRestoreListener {
        void onDataRestoreCompleted(RESTORE_RESULT result);
    }

    /**
     * An instance method that returns a separate fragment carrying only the listener; file names,
     * source and client must be set on the returned object.
     */
    public DataRestoreDialog newInstance(IDataRestoreListener dataRestoreListener){
        DataRestoreDialog f = new DataRestoreDialog();
        f._dataRestoreListener = dataRestoreListener;
        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context activity = getActivity();
        final DatabaseHandler databaseHandler = DatabaseHandler.getInstance(activity);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeHelper.GetDialogTheme(activity));
        // Captured in a local so the click handler indexes the same array that was passed to
        // setItems.
        final String[] filesNames = this._filesNames;
        builder.setTitle(R.string.action_restore)
                .setCancelable(false)
                .setItems(filesNames, (dialog, which) -> {
                    //Dialog for option related to a specific backup file
                    final String fileName = filesNames[which];

                    final AlertDialog.Builder backupFileDialog = new AlertDialog.Builder(activity, ThemeHelper.GetDialogTheme(activity));
                    backupFileDialog.setTitle(getResources().getText(R.string.restore_data));
                    //Create Dialog asking for replacing data and execute task
                    backupFileDialog.setMessage(getResources().getText(R.string.overwrite_data_message))
                            .setPositiveButton(getResources().getText(android.R.string.ok).toString(), (confirmDialog, whichButton) -> {
                                // Runs on the UI thread before the background import is started.
                                databaseHandler.Initialize();
                                final DataImportTask dataImportTask = new DataImportTask(activity, fileName);
                                confirmDialog.dismiss();
                                dataImportTask.execute();
                            })
                            .setNegativeButton(getResources().getText(android.R.string.cancel).toString(), (confirmDialog, whichButton) -> {
                                // Declining the overwrite still notifies the listener, so callers
                                // always get exactly one result per confirmation dialog.
                                DataRestoreDialog.this._dataRestoreListener.onDataRestoreCompleted(RESTORE_RESULT.CANCELLED_BY_USER);
                                confirmDialog.dismiss();
                            });
                    backupFileDialog.show();
                });


        //Create the dialog
        return builder.create();
    }

    public RESTORE_SOURCE getRestoreSource() {
        return _restoreSource;
    }

    public void setRestoreSource(RESTORE_SOURCE restoreSource) {
        this._restoreSource = restoreSource;
    }

    public DbxClientV2 getDbxClient() {
        return _dbxClient;
    }

    public void setDbxClient(DbxClientV2 dbxClient) {
        this._dbxClient = dbxClient;
    }

    public String[] getFilesNames() {
        return _filesNames;
    }

    public void setFilesNames(String[] filesNames) {
        this._filesNames = filesNames;
    }

    private class DataImportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays ERROR when doInBackground sees a restore source that neither case covers.
         */
        private RESTORE_RESULT _result = RESTORE_RESULT.ERROR;
        private String _fileName;
        private Context _context;
        private ProgressDialog _progressDialog;

        DataImportTask(Context pContext, String fileName) {
            this._context = pContext;
            this._fileName = fileName;
            this._progressDialog = new ProgressDialog(pContext);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            //Set the progress message
            this._progressDialog.setMessage(_context.getString(R.string.restore_in_progress));
            //Show progress dialog
            this._progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissProgressDialog();

            //notify the listener of the result
            DataRestoreDialog.this._dataRestoreListener.onDataRestoreCompleted(this._result);

        }

        private void dismissProgressDialog() {
            if (_progressDialog != null) {
                if (_progressDialog.isShowing())
                    _progressDialog.dismiss();
                _progressDialog = null;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final HelperRepository helperRepository = new HelperRepository(_context);
            // Reads the outer dialog's _restoreSource when the task runs, not when it was created.
            switch (_restoreSource)
            {
                case LOCAL:
                    this._result = helperRepository.ImportDatabase(
                            EasyBillsHelper.GetBackupFolder(_context).getAbsolutePath() + "/" + _fileName);
                    break;

                case DROPBOX:
                    this._result = helperRepository.ImportFromDropbox(
                            "/" + _fileName,
                            DataRestoreDialog.this._dbxClient);
                    break;
            }

            return null;
        }
    }
}
