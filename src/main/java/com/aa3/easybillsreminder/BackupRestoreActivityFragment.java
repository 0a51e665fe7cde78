/*
 * Runs the backup and restore screen, which handles Google Drive, Dropbox and a local folder. When
 * a Google account is already signed in, onCreateView chains a credential into a Drive client, a
 * GoogleDriveServiceHelper and an EasyGoogleDriveService. That service reports progress back
 * through the listener callbacks at the end, which write into one progress text view. Each storage
 * action first passes through RequestPermission; when that returns true, the action is run again
 * from onRequestPermissionsResult under its own request code. Dropbox and local restores list
 * their files in RetrieveRestoreFilesTask, which builds a DataRestoreDialog off the UI thread and
 * shows it afterwards. Sign-in state is kept in _googleSignInAccount and in shared preference keys
 * that updateUI reads and writes.
 */
package com.aa3.easybillsreminder;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.backupRestore.GoogleDriveServiceHelper;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHandler;
import com.aa3.easybillsreminder.dialog.DataBackupDialog;
import com.aa3.easybillsreminder.dialog.DataRestoreDialog;
import com.aa3.easybillsreminder.servicelayer.EasyGoogleDriveService;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupRestoreActivityFragment extends BaseFragment implements EasyGoogleDriveService.IEasyGoogleDriveServiceListener, DataRestoreDialog.IDataRestoreListener {

    /**
     * The sign-in code is matched in onActivityResult. Each permission code lets
     * onRequestPermissionsResult resume the action that asked for it, so every value must stay
     * distinct for the switch to pick the right action.
     */
    private final int DRIVE_REQUEST_CODE_SIGN_IN = 1004;
    private final int PERMISSION_GOOGLE_DRIVE_BACKUP = 1005;
    private final int PERMISSION_GOOGLE_DRIVE_RESTORE = 1006;
    private final int PERMISSION_DROPBOX_RESTORE = 1007;
    private final int PERMISSION_LOCAL_RESTORE = 1008;
    private final int PERMISSION_LOCAL_BACKUP = 1009;

    /**
     * Views bound in initControls. updateUI shows or hides them depending on whether
     * _googleSignInAccount is null.
     */
    private TextView _textViewGoogleDriveAccount;
    private Button _buttonGoogleDriveSingIn;
    private Button _buttonGoogleDriveSingOut;
    private LinearLayout _linearLayoutGoogleDriveLastBackup;
    private LinearLayout _linearLayoutGoogleDriveActions;
    private TextView _textViewLastGoogleDriveBackupDateValue;
    private TextView _textViewGoogleDriveProgressMessage;

    private SwitchCompat _switchCompatAutoBackupGoogleDrive;

    /**
     * Set to the host activity in onCreate, which runs before onCreateView, so it is ready when
     * the sign-in lookup and preference reads happen.
     */
    private Context _context;

    /**
     * Kept so that SignOut can call signOut on it. It is assigned either in onCreateView, for an
     * existing account, or in requestSignInIntent.
     */
    private GoogleSignInClient _googleSignInClient;
    private GoogleDriveServiceHelper _googleDriveServiceHelper;
    /**
     * A non-null value means the user is signed in. updateUI, checkRequestSignIn and the
     * auto-backup reset in onCreateView all branch on it.
     */
    private GoogleSignInAccount _googleSignInAccount;
    /**
     * Built only once an account is known. Backup, restore and permission-result paths call Backup
     * or Restore on it, and it calls this fragment back as its listener.
     */
    private EasyGoogleDriveService _EasyGoogleDriveService;
    private String _googleDriveFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_backup_restore, container, false);

        // The same fixed name goes to both Backup and Restore, so a restore reads the file a
        // backup wrote.
        _googleDriveFileName = "Databackup.xml";

        // Returns null when no earlier Google sign-in is stored. In that case no Drive objects are
        // built and the screen starts in the signed-out layout.
        _googleSignInAccount = GoogleSignIn.getLastSignedInAccount(_context);

        if (_googleSignInAccount != null) {
            // The client asks for the email, shown by updateUI, and the DRIVE_FILE scope. The
            // credential below requests the same scope.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(Scopes.DRIVE_FILE))
                            .build();

            _googleSignInClient = GoogleSignIn.getClient(_context, signInOptions);

            // The credential is bound to the stored account, so Drive requests made through
            // googleDriveService are authorized as that user.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getContext(), Collections.singleton(Scopes.DRIVE_FILE));
            credential.setSelectedAccount(_googleSignInAccount.getAccount());
            Drive googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("Easy Bills Reminder")
                            .build();

            _googleDriveServiceHelper = new GoogleDriveServiceHelper(googleDriveService);

            // Passing this registers the fragment for the progress and error callbacks implemented
            // below.
            _EasyGoogleDriveService = new EasyGoogleDriveService(this, _googleDriveServiceHelper, _context);
        }

        // With no account, auto backup is forced off, so a true value left from an earlier session
        // cannot stay switched on while signed out.
        if (_googleSignInAccount == null)
            EasyBillsHelper.SetSharedPreferencesValue("autoBackupGoogleDrive", false, _context);

        // The views must be bound first, because updateUI dereferences every one of them.
        initControls(v);

        updateUI();

        return v;
    }

    /**
     * Set just before Dropbox authentication is launched. onResume uses it to tell a return from
     * that flow apart from any other resume.
     */
    private boolean _dropboxLoginInProgress = false;

    @Override
    public void onResume() {
        super.onResume();
        // Handle dropbox authentication
        if (_dropboxLoginInProgress) {
            // Cleared before the token is read, so later resumes do not try again. A null token,
            // as when the user leaves the flow without linking, leaves the screen unchanged.
            _dropboxLoginInProgress = false;
            String dropboxToken = Auth.getOAuth2Token();
            if (dropboxToken != null) {
                // With a token in hand, the task lists the Dropbox backups straight away, so the
                // user need not tap restore a second time.
                RetrieveRestoreFilesTask dropboxRestoreTask = new RetrieveRestoreFilesTask(getActivity(), EasyConstants.RESTORE_SOURCE.DROPBOX);
                dropboxRestoreTask.execute();
            }
        }
    }

    private void initControls(View v) {

        _textViewGoogleDriveAccount = v.findViewById(R.id.textViewGoogleDriveAccount);
        _buttonGoogleDriveSingIn = v.findViewById(R.id.buttonGoogleDriveSingIn);
        _buttonGoogleDriveSingOut = v.findViewById(R.id.buttonGoogleDriveSingOut);
        _linearLayoutGoogleDriveActions = v.findViewById(R.id.linearLayoutGoogleDriveActions);
        _linearLayoutGoogleDriveLastBackup = v.findViewById(R.id.linearLayoutGoogleDriveLastBackup);
        _textViewLastGoogleDriveBackupDateValue = v.findViewById(R.id.textViewLastGoogleDriveBackupDateValue);
        _textViewGoogleDriveProgressMessage = v.findViewById(R.id.textViewGoogleDriveProgressMessage);
        _switchCompatAutoBackupGoogleDrive = v.findViewById(R.id.switchCompatAutoBackupGoogleDrive);

        _buttonGoogleDriveSingOut.setTextColor(ThemeHelper.GetThemeTextColor(_context));

        // The buttons are looked up again by id; the listeners only delegate to the methods below.
        v.findViewById(R.id.buttonGoogleDriveSingOut).setOnClickListener((View view) -> {
            SignOut();
        });

        v.findViewById(R.id.buttonGoogleDriveSingIn).setOnClickListener((View view) -> {
            checkRequestSignIn();
        });

        v.findViewById(R.id.buttonGoogleDriveBackup).setOnClickListener((View view) -> {
            backupToGoogleDrive();
        });

        v.findViewById(R.id.buttonGoogleDriveRestore).setOnClickListener((View view) -> {
            // A true result from RequestPermission is treated as a pending request. Restore then
            // starts from onRequestPermissionsResult, under PERMISSION_GOOGLE_DRIVE_RESTORE, once
            // access is granted.
            if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_GOOGLE_DRIVE_RESTORE))
                restoreFromGoogleDrive();
        });

        // The saved state is applied before the listener is attached, so this setChecked does not
        // run the premium check or rewrite the preference.
        _switchCompatAutoBackupGoogleDrive.setChecked(EasyBillsHelper.GetSharedPreferencesBoolean("autoBackupGoogleDrive", false, _context));
        _switchCompatAutoBackupGoogleDrive.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Outside premium in production mode the switch snaps back to off and returns early,
            // so the preference is never written as true for such users.
            if (!EasyBillsHelper.IsPremium(getActivity()) && EasyBillsHelper.IsProductionMode()) {
                EasyBillsHelper.DisplayGoPremiumMessage(getActivity());
                _switchCompatAutoBackupGoogleDrive.setChecked(false);
                return;
            }
            EasyBillsHelper.SetSharedPreferencesValue("autoBackupGoogleDrive", isChecked, _context);
        });

        // The icon beside the switch uses the same premium and production test as the listener:
        // the free icon when the switch is locked, the premium icon otherwise.
        Drawable statusDrawable = getContext().getResources().getDrawable(
                !EasyBillsHelper.IsPremium(getActivity()) && EasyBillsHelper.IsProductionMode()
                        ? R.drawable.ic_status_free : R.drawable.ic_status_premium);

        _switchCompatAutoBackupGoogleDrive.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null);

        v.findViewById(R.id.buttonDropboxRestore).setOnClickListener((View view) -> {
            if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_DROPBOX_RESTORE))
                RestoreFromDropbox();
        });

        v.findViewById(R.id.buttonLocalRestore).setOnClickListener((View view) -> {
            if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_LOCAL_RESTORE))
                RestoreFromLocalFolder();
        });

        v.findViewById(R.id.buttonLocalBackup).setOnClickListener((View view) -> {
            if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_LOCAL_BACKUP))
                BackupToLocalFolder();
        });
    }

    private void backupToGoogleDrive() {
        // When a permission request is pending, Backup is called later from
        // onRequestPermissionsResult instead, and only if the first grant result is granted.
        if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_GOOGLE_DRIVE_BACKUP))
            _EasyGoogleDriveService.Backup(_googleDriveFileName);
    }

    private void restoreFromGoogleDrive() {
        // Restoring overwrites local data, so nothing happens until the user confirms. Cancel only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(_context, ThemeHelper.GetDialogTheme(_context));
        builder.setMessage(getString(R.string.overwrite_data_message))
                .setPositiveButton(getResources().getText(R.string.restore).toString(), (dialog, id) -> {
                    // The database handler is initialized before Restore is called, so the
                    // download runs against a database that Initialize has already prepared.
                    DatabaseHandler.getInstance(_context).Initialize();
                    _EasyGoogleDriveService.Restore(_googleDriveFileName);
                })
                .setNegativeButton(getResources().getText(android.R.string.cancel).toString(), (dialog, id) -> {
                    dialog.dismiss();
                });

        builder.show();
    }

    /**
     * Lists the Dropbox backup files, starting Dropbox authentication first if no client is linked
     */
    private void RestoreFromDropbox() {
        // An already linked client goes straight to listing files. Otherwise authentication
        // starts, and onResume picks up the result.
        if (EasyBillsHelper.IsDbxClientLinked(_context)) {
            RetrieveRestoreFilesTask dropboxRestoreTask = new RetrieveRestoreFilesTask(getActivity(), EasyConstants.RESTORE_SOURCE.DROPBOX);
            dropboxRestoreTask.execute();
        } else {
            try {
                // The flag is set before the call that leaves the app. If that call throws, the
                // flag stays set; the next onResume clears it and lists files only if a token
                // exists.
                _dropboxLoginInProgress = true;
                Auth.startOAuth2Authentication(getActivity(), EasyConstants.DROPBOX_APP_KEY);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void RestoreFromLocalFolder() {
        // The permission is checked here as well, so the click path and the permission-result path
        // both pass through the same gate before files are listed.
        if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_LOCAL_RESTORE)) {
            RetrieveRestoreFilesTask localFolderRestoreTask = new RetrieveRestoreFilesTask(getActivity(), EasyConstants.RESTORE_SOURCE.LOCAL);
            localFolderRestoreTask.execute();
        }
    }

    private void BackupToLocalFolder() {
        if (!RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_LOCAL_BACKUP)) {
            // The backup itself is handed to DataBackupDialog with the LOCAL destination; this
            // fragment only opens it.
            DataBackupDialog dataBackupDialog = new DataBackupDialog();
            dataBackupDialog.setBackupDestination(EasyConstants.BACKUP_DESTINATION.LOCAL);
            dataBackupDialog.show(getActivity().getSupportFragmentManager(), "DataBackupDialog");
        }
    }

    /**
     * With no account, this launches the sign-in screen, whose result comes back through
     * onActivityResult to handleSignInResult. With an account, it rebuilds the credential, Drive
     * client, helper and service for that account.
     */
    public void checkRequestSignIn() {

        if (_googleSignInAccount == null) {
            Intent signInIntent = requestSignInIntent();
            startActivityForResult(signInIntent, DRIVE_REQUEST_CODE_SIGN_IN);
        } else {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(_googleSignInAccount.getAccount());
            Drive googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("Easy Bills Reminder")
                            .build();

            _googleDriveServiceHelper = new GoogleDriveServiceHelper(googleDriveService);
            // The account is read again from GoogleSignIn, so the field holds whatever account is
            // stored now.
            _googleSignInAccount = GoogleSignIn.getLastSignedInAccount(_context);

            _EasyGoogleDriveService = new EasyGoogleDriveService(this, _googleDriveServiceHelper, _context);
        }
    }

    private void SignOut() {
        // The account is cleared and the UI refreshed only when the sign-out task completes, on
        // the activity. The listener does not check whether the task succeeded.
        _googleSignInClient.signOut().addOnCompleteListener(getActivity(), task -> {
            _googleSignInAccount = null;
            updateUI();
        });
    }

    private void updateUI() {
        // Signed in: shows the email, the last backup date, the actions and the auto-backup
        // switch, and hides sign-in. Signed out: the reverse, plus clearing the related
        // preferences.
        if (_googleSignInAccount != null) {
            _linearLayoutGoogleDriveLastBackup.setVisibility(View.VISIBLE);
            _linearLayoutGoogleDriveActions.setVisibility(View.VISIBLE);
            _buttonGoogleDriveSingOut.setVisibility(View.VISIBLE);
            _switchCompatAutoBackupGoogleDrive.setVisibility(View.VISIBLE);
            _buttonGoogleDriveSingIn.setVisibility(View.GONE);
            _textViewGoogleDriveAccount.setVisibility(View.VISIBLE);
            _textViewGoogleDriveAccount.setText(_googleSignInAccount.getEmail());

            _textViewLastGoogleDriveBackupDateValue.setVisibility(View.VISIBLE);
            // "-- -- --" is shown when no backup date has been saved yet.
            _textViewLastGoogleDriveBackupDateValue.setText(
                    EasyBillsHelper.GetSharedPreferencesString(
                            "LastGoogleDriveBackupDate",
                            "-- -- --",
                            _context));
            // The nested choice works like this: when DataChanged is true, the date takes the
            // backup_data_changed color; otherwise it takes colorTextDark in a dark theme and
            // colorText in a light one.
            _textViewLastGoogleDriveBackupDateValue.setTextColor(ContextCompat.getColor(getContext(),
                    EasyBillsHelper.GetSharedPreferencesBoolean(
                            "DataChanged",
                            false,
                            _context) ?
                            R.color.backup_data_changed :
                            ThemeHelper.IsDarkTheme(getActivity()) ?
                                    R.color.colorTextDark :
                                    R.color.colorText));

            // This setChecked runs after the listener is attached, so it passes through the same
            // premium check as a tap would.
            _switchCompatAutoBackupGoogleDrive.setChecked(EasyBillsHelper.GetSharedPreferencesBoolean("autoBackupGoogleDrive", false, _context));
        } else {
            _buttonGoogleDriveSingIn.setVisibility(View.VISIBLE);
            _buttonGoogleDriveSingOut.setVisibility(View.GONE);
            _textViewGoogleDriveAccount.setVisibility(View.GONE);
            _linearLayoutGoogleDriveLastBackup.setVisibility(View.GONE);
            _linearLayoutGoogleDriveActions.setVisibility(View.GONE);
            _switchCompatAutoBackupGoogleDrive.setVisibility(View.GONE);
            // Signing out clears the stored last backup date and turns auto backup off, so the
            // next sign-in starts from "-- -- --" with the switch off.
            _switchCompatAutoBackupGoogleDrive.setChecked(false);

            EasyBillsHelper.RemoveSharedPreferencesValue("LastGoogleDriveBackupDate", _context);
            EasyBillsHelper.SetSharedPreferencesValue("autoBackupGoogleDrive", false, _context);
        }
    }

    public Intent requestSignInIntent() {

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(Scopes.DRIVE_FILE))
                        .build();

        // The client is saved in the field here, so SignOut can use it after a fresh interactive
        // sign-in.
        _googleSignInClient = GoogleSignIn.getClient(_context, signInOptions);
        return _googleSignInClient.getSignInIntent();
    }

    public void handleSignInResult(Intent result) {
        // On success, the Drive objects are built for the returned account, the field is re-read
        // from GoogleSignIn, and updateUI switches to the signed-in layout. On failure, a login
        // error message is shown and all fields stay as they were.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Easy Bills Reminder")
                                    .build();
                    _googleDriveServiceHelper = new GoogleDriveServiceHelper(googleDriveService);
                    _googleSignInAccount = GoogleSignIn.getLastSignedInAccount(_context);

                    _EasyGoogleDriveService = new EasyGoogleDriveService(this, _googleDriveServiceHelper, _context);

                    updateUI();
                })
                .addOnFailureListener(exception ->
                {
                    EasyBillsHelper.DisplayMessage(_context, R.string.google_drive_login_error);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read. Success or failure is decided by the sign-in Task that
        // handleSignInResult builds from data.
        if (requestCode == DRIVE_REQUEST_CODE_SIGN_IN)
            handleSignInResult(data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case repeats its action only when grantResults is not empty and its first entry is
        // granted. A denial or an empty result array does nothing.
        switch (requestCode) {
            case PERMISSION_GOOGLE_DRIVE_BACKUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _EasyGoogleDriveService.Backup(_googleDriveFileName);
                }
                break;
            }
            case PERMISSION_GOOGLE_DRIVE_RESTORE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreFromGoogleDrive();
                }
                break;
            }
            case PERMISSION_DROPBOX_RESTORE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RestoreFromDropbox();
                }
                break;
            }
            case PERMISSION_LOCAL_RESTORE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RestoreFromLocalFolder();
                }
                break;
            }
            case PERMISSION_LOCAL_BACKUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackupToLocalFolder();
                }
                break;
            }
        }
    }

    @Override
    public void onBackupStarted() {
        // The progress line runs from onBackupStarted through the attachment counts, and is
        // blanked when data finishes, when the backup completes or when an error arrives.
        _textViewGoogleDriveProgressMessage.setText(getString(R.string.backing_up_data));
    }

    @Override
    public void onDataUploaded() {
        _textViewGoogleDriveProgressMessage.setText("");
    }

    @Override
    public void onError(EasyGoogleDriveService.BACKUP_RESTORE_ERROR backupRestoreError) {
        // The progress text is cleared first, so a failed operation does not leave a stale
        // message. Each listed error then maps to its own message, and any other value shows
        // nothing.
        _textViewGoogleDriveProgressMessage.setText("");
        switch (backupRestoreError) {
            case UPLOAD_DATA_FILE:
                EasyBillsHelper.DisplayMessage(_context, R.string.upload_data_file_error);
                break;
            case DATA_FOLDER_NOT_FOUND:
                EasyBillsHelper.DisplayMessage(_context, R.string.data_folder_not_found_error);
                break;
            case DATA_FILE_NOT_FOUND:
                EasyBillsHelper.DisplayMessage(_context, R.string.data_file_not_found_error);
                break;
            case DOWNLOAD_DATA_FILE:
                EasyBillsHelper.DisplayMessage(_context, R.string.download_data_file_error);
                break;
            case DOWNLOAD_ATTACHMENT_FILE:
                EasyBillsHelper.DisplayMessage(_context, R.string.download_attachment_file_error);
                break;
            case UPLOAD_ATTACHMENT_FILE:
                EasyBillsHelper.DisplayMessage(_context, R.string.upload_attachment_file_error);
                break;
            case ATTACHMENT_FOLDER_NOT_FOUND:
                EasyBillsHelper.DisplayMessage(_context, R.string.attachment_file_not_found_error);
                break;
        }
    }

    @Override
    public void onDataDownloaded() {
        _textViewGoogleDriveProgressMessage.setText("");
    }

    @Override
    public void onAttachmentsUploadStarted(int number) {
        // For example, number 3 is placed into the uploading_x_attachments format string by
        // String.format.
        _textViewGoogleDriveProgressMessage.setText(String.format(getString(R.string.uploading_x_attachments), number));
    }

    @Override
    public void onAttachmentUploaded(int index, int total) {
        // index and total fill the two placeholders in order; 2 and 5 would report the second of
        // five attachments.
        _textViewGoogleDriveProgressMessage.setText(String.format(getString(R.string.uploaded_attachment_x_y), index, total));
    }

    @Override
    public void onBackupCompleted() {
        _textViewGoogleDriveProgressMessage.setText("");
        // The stored date is read again so the label matches the saved value. The color is reset
        // to the normal theme color whatever DataChanged holds.
        _textViewLastGoogleDriveBackupDateValue.setText(
                EasyBillsHelper.GetSharedPreferencesString(
                        "LastGoogleDriveBackupDate",
                        "-- -- --",
                        _context));
        _textViewLastGoogleDriveBackupDateValue.setTextColor(ContextCompat.getColor(getContext(),
                ThemeHelper.IsDarkTheme(getActivity()) ? R.color.colorTextDark : R.color.colorText));

        EasyBillsHelper.DisplayMessage(_context, R.string.backup_completed_successfully);
    }

    @Override
    public void onRestoreStarted() {
        // The restore callbacks write to the same progress line as the backup ones, so whichever
        // operation runs owns the text.
        _textViewGoogleDriveProgressMessage.setText(getString(R.string.restoring_data));
    }

    @Override
    public void onAttachmentsDownloadStarted(int number) {
        _textViewGoogleDriveProgressMessage.setText(String.format(getString(R.string.downloading_x_attachments), number));
    }

    @Override
    public void onAttachmentDownloaded(int index, int total) {
        _textViewGoogleDriveProgressMessage.setText(String.format(getString(R.string.downloaded_attachment_x_y), index, total));
    }

    @Override
    public void onRestoreCompleted() {
        _textViewGoogleDriveProgressMessage.setText("");
        EasyBillsHelper.DisplayMessage(_context, R.string.restore_completed_successfully);
    }

    /**
     * Restore results from DataRestoreDialog are received here but not acted on.
     */
    @Override
    public void onDataRestoreCompleted(EasyConstants.RESTORE_RESULT restoreResult) {
    }

    /**
     * Retrieves the backup files available for restore and shows them in a DataRestoreDialog
     */
    private class RetrieveRestoreFilesTask extends AsyncTask<Void, Void, DataRestoreDialog> {
        /**
         * Holds the activity passed in, shadowing the fragment's own _context inside this task.
         */
        private Context _context;
        private ProgressDialog _progressDialog;
        private EasyConstants.RESTORE_SOURCE _restoreSource;

        public RetrieveRestoreFilesTask(Context context, EasyConstants.RESTORE_SOURCE restoreSource) {
            _context = context;
            _restoreSource = restoreSource;
            // Built in the constructor, so onPreExecute can show it. Indeterminate and not
            // cancelable, so the user waits until the listing ends.
            _progressDialog = new ProgressDialog(context);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressDialog.setMessage(_context.getString(R.string.retrieving_files));
            _progressDialog.show();
        }

        @Override
        protected void onPostExecute(DataRestoreDialog dataRestoreDialog) {
            super.onPostExecute(dataRestoreDialog);
            // The spinner is removed before the list dialog is shown. isAdded keeps the show call
            // from running after the fragment has been detached.
            dismissProgressDialog();
            // The list is shown here, on the UI thread, and only while the screen is still there.
            if (isAdded())
                dataRestoreDialog.show(getActivity().getSupportFragmentManager(), "DataRestoreDialog");
        }

        private void dismissProgressDialog() {
            if (_progressDialog != null) {
                if (_progressDialog.isShowing())
                    _progressDialog.dismiss();
                // Setting the field to null makes any repeat call do nothing.
                _progressDialog = null;
            }
        }

        @Override
        protected DataRestoreDialog doInBackground(Void... params) {
            List<String> filesNames = new ArrayList<String>();
            DataRestoreDialog dataRestoreDialog = (new DataRestoreDialog()).newInstance(BackupRestoreActivityFragment.this);
            dataRestoreDialog.setRestoreSource(_restoreSource);

            switch (_restoreSource) {
                case LOCAL:
                    int i;
                    // The match ignores case. "Backup.XML" and "data.dat" pass; "notes.txt" does
                    // not.
                    FilenameFilter filenameFilter = (dir, name) -> {
                        String lowercaseName = name.toLowerCase();
                        if (lowercaseName.endsWith(".dat") || lowercaseName.endsWith(".xml")) {
                            return true;
                        } else {
                            return false;
                        }
                    };
                    File[] files = EasyBillsHelper.GetBackupFolder(_context).listFiles(filenameFilter);

                    // Names are added in the order listFiles returns them; no sorting is applied.
                    for (i = 0; i < files.length; i++) {
                        filesNames.add(files[i].getName());
                    }
                    dataRestoreDialog.setFilesNames(filesNames.toArray(new String[filesNames.size()]));
                    break;

                case DROPBOX:
                    try {
                        DbxClientV2 mDbxClient = EasyBillsHelper.LoadDropboxClient(_context);
                        // Only the root path "" is listed, and only names ending in .dat, in any
                        // case, are kept. The Dropbox client is handed to the dialog so it can
                        // download the chosen file.
                        List<Metadata> entries = mDbxClient.files().listFolder("").getEntries();
                        for (Metadata metadata : entries) {
                            if (metadata.getName().toLowerCase().endsWith(".dat")) {
                                filesNames.add(metadata.getName());
                            }
                        }

                        dataRestoreDialog.setFilesNames(filesNames.toArray(new String[filesNames.size()]));
                        dataRestoreDialog.setDbxClient(mDbxClient);
                    } catch (DbxException dbxException) {
                        dbxException.printStackTrace();
                    }
                    break;

                // Any other source returns the dialog with no file list set.
                default:
                    break;
            }

            return dataRestoreDialog;
        }
    }
}
