/*
 * Imports a database backup, from the local backup folder or from Dropbox, on a background thread
 * while a caller-supplied progress message is shown. Source and Dropbox client are set through
 * setters and read in doInBackground, so they must be set before the task is executed. The result
 * stays ERROR unless the repository returns something else, and it is handed to the listener on
 * the UI thread after the dialog closes.
 */
package com.aa3.easybillsreminder;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.aa3.easybillsreminder.dataaccesslayer.HelperRepository;
import com.aa3.easybillsreminder.dialog.DataRestoreDialog;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

/**
 * Represents an asynchronous task used to restore
 * the user's database.
 */
public class DataRestoreTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog _progressDialog;
    private String _fileName;
    private String _progressMessage;
    /**
     * Used only for Dropbox; it stays null unless setDbxClient is called, and is passed on as
     * given.
     */
    private DbxClientV2 _dbxClient = null;
    /**
     * LOCAL is used when setRestoreSource is never called.
     */
    private EasyConstants.RESTORE_SOURCE _restoreSource = EasyConstants.RESTORE_SOURCE.LOCAL;
    private DataRestoreDialog.IDataRestoreListener _dataRestoreListener;
    /**
     * Stays ERROR until doInBackground assigns the repository's result.
     */
    private EasyConstants.RESTORE_RESULT _result = EasyConstants.RESTORE_RESULT.ERROR;
    private HelperRepository _helperRepository;
    private Context _context;

    public DataRestoreTask(DataRestoreDialog.IDataRestoreListener listener, Context context, String fileName, String progressMessage) {
        _fileName = fileName;
        _progressMessage = progressMessage;
        _dataRestoreListener = listener;
        _progressDialog = new ProgressDialog(context);
        // The repository is built in the constructor and used later from the worker thread.
        _helperRepository = new HelperRepository(context);
        _context = context;
    }

    public EasyConstants.RESTORE_SOURCE getRestoreSource() {
        return _restoreSource;
    }

    public void setRestoreSource(EasyConstants.RESTORE_SOURCE restoreSource) {
        _restoreSource = restoreSource;
    }

    public DbxClientV2 getDbxClient() {
        return _dbxClient;
    }

    public void setDbxClient(DbxClientV2 dbxClient) {
        _dbxClient = dbxClient;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        _progressDialog.setMessage(_progressMessage);
        _progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dismissProgressDialog();
        // The listener receives the result on the UI thread, after the progress dialog is gone.
        _dataRestoreListener.onDataRestoreCompleted(_result);
    }

    private void dismissProgressDialog() {
        if (_progressDialog != null) {
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();
            // Nulled after dismissing, so a repeat call does nothing.
            _progressDialog = null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (_restoreSource) {
            case LOCAL:
                final File exportDir = EasyBillsHelper.GetBackupFolder(_context);
                // The path is the backup folder + "/" + fileName. No extension is added, unlike
                // DataBackupTask, which appends ".dat".
                _result = _helperRepository.ImportDatabase(exportDir.getAbsolutePath() + "/" + _fileName);
                break;
            case DROPBOX:
                // The Dropbox path is rooted: fileName "bills.dat" becomes "/bills.dat".
                _result = _helperRepository.ImportFromDropbox("/" + _fileName, _dbxClient);
                break;
        }

        return null;
    }
}
