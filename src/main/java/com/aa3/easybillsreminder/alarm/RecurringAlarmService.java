/*
 * Runs the daily work started by RecurringAlarmReceiver. It first creates the repeated bills in
 * the database. It then uploads a backup to Google Drive, but only if auto-backup is on and a
 * Google account is signed in. The service passes itself to EasyGoogleDriveService as the progress
 * listener, and every listener method is empty, so backup progress and errors have no effect here.
 */
package com.aa3.easybillsreminder.alarm;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aa3.easybillsreminder.backupRestore.GoogleDriveServiceHelper;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.servicelayer.EasyGoogleDriveService;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;

public class RecurringAlarmService extends JobIntentService implements EasyGoogleDriveService.IEasyGoogleDriveServiceListener {

    @Override
    protected void onHandleWork(Intent intent) {

        // Repeated bills are created before the backup starts, so the day's backup already
        // includes them.
        DatabaseHelper.CreateRepeatedBills(this);

        // Auto-backup is off unless the preference has been set to true.
        boolean autoBackupGoogleDrive = EasyBillsHelper.GetSharedPreferencesBoolean("autoBackupGoogleDrive", false, this);
        if (autoBackupGoogleDrive) {

            // getLastSignedInAccount returns null when no account has signed in on this device,
            // and in that case the backup is skipped without any message.
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (signInAccount != null) {

                // The drive.file scope limits the credential to files this app created or opened
                // in Drive.
                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                credential.setSelectedAccount(signInAccount.getAccount());

                Drive googleDriveService =
                        new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName("Easy Bills Reminder")
                                .build();

                GoogleDriveServiceHelper driveServiceHelper =
                        new GoogleDriveServiceHelper(googleDriveService);

                // The service is passed both as the Context and as the listener for backup events.
                EasyGoogleDriveService gds = new EasyGoogleDriveService(this, driveServiceHelper, this);
                gds.Backup("Databackup.xml");
            }
        }
    }

    /**
     * This and every following callback have an empty body, so upload counts, completion and
     * errors are all ignored in this service.
     */
    @Override
    public void onAttachmentsUploadStarted(int total) {

    }

    @Override
    public void onAttachmentsDownloadStarted(int total) {

    }

    @Override
    public void onAttachmentUploaded(int index, int total) {

    }

    @Override
    public void onAttachmentDownloaded(int index, int total) {

    }

    @Override
    public void onBackupStarted() {

    }

    @Override
    public void onBackupCompleted() {

    }

    @Override
    public void onRestoreStarted() {

    }

    @Override
    public void onDataUploaded() {

    }

    @Override
    public void onDataDownloaded() {

    }

    @Override
    public void onRestoreCompleted() {

    }

    @Override
    public void onError(EasyGoogleDriveService.BACKUP_RESTORE_ERROR error) {

    }
}
