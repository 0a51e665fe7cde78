/*
 * Copies the app's data to a Drive folder and back. Backup exports the database to a local XML
 * file, ensures the backup folder exists and uploads the file under the caller's name. It then
 * records the backup time, clears the DataChanged flag, deletes the local copy and, in
 * UploadAttachments, sends each local attachment whose name is not yet in the Drive "Attachments"
 * subfolder. Restore runs the reverse: it finds the folder and the named file, downloads and
 * imports it and then, in DownloadAttachments, fetches remote attachments missing locally. Every
 * Drive call returns a task whose listeners run after the public method has returned, so results
 * reach the caller only through the listener, each chain ending in a completed callback or
 * onError.
 */
package com.aa3.easybillsreminder.servicelayer;

import android.content.Context;

import com.aa3.easybillsreminder.backupRestore.GoogleDriveServiceHelper;
import com.aa3.easybillsreminder.dataaccesslayer.HelperRepository;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EasyGoogleDriveService {
    private Context _context;
    private HelperRepository _helperRepository;
    /**
     * Supplied by the caller. Each of its Drive calls returns a task to which success and failure
     * listeners are attached.
     */
    private GoogleDriveServiceHelper _googleDriveServiceHelper ;
    private EasyGoogleDriveService.IEasyGoogleDriveServiceListener _easyGoogleDriveServiceListener;


    public EasyGoogleDriveService(EasyGoogleDriveService.IEasyGoogleDriveServiceListener listener, GoogleDriveServiceHelper googleDriveServiceHelper, Context context){
        _context = context;
        _helperRepository = new HelperRepository(_context);
        _googleDriveServiceHelper = googleDriveServiceHelper;
        _easyGoogleDriveServiceListener = listener;
    }

    /**
     * The export goes to a fixed local file that is deleted after a successful upload.
     * moneyDatabase is the name the file gets on Drive. Returns whether the backup started (the
     * export succeeded); the Drive steps end after the return, in onBackupCompleted or onError.
     */
    public boolean Backup(String moneyDatabase) {
        final boolean[] result = {false};

        // The start is reported before the export runs, so even an export failure follows an
        // onBackupStarted.
        _easyGoogleDriveServiceListener.onBackupStarted();
        final String dataFileName = "ToGoogleDrive.xml";
        // Backup writes to its own local file name, separate from the file Restore downloads into.
        final String filePath = EasyBillsHelper.GetBackupFolder(_context) + "/" + dataFileName;

        if (_helperRepository.ExportDatabase(filePath) == EasyConstants.BACKUP_RESULT.SUCCESS) {
            result[0] = true;
            // The data folder is looked up with a null parent, while the attachments subfolder is
            // later created under this folder's ID.
            _googleDriveServiceHelper.createFolderIfNotExist(EasyConstants.BackupRestoreFolderName,null)
            .addOnSuccessListener(dataFolder -> {
                File fileToUpload = new File(filePath);

                // The Drive copy is named moneyDatabase rather than after the local file, and that
                // is the name Restore must later look up.
                _googleDriveServiceHelper.uploadFile(fileToUpload, "text/xml",moneyDatabase,false, dataFolder.getId())
                .addOnSuccessListener(googleDriveDataFile -> {
                    _easyGoogleDriveServiceListener.onDataUploaded();
                    // These preferences are written as soon as the data file is up, before any
                    // attachment, so a later attachment error leaves them set.
                    EasyBillsHelper.SetSharedPreferencesValue("LastGoogleDriveBackupDate", EasyBillsHelper.GetFullDateTime(Calendar.getInstance().getTime(), _context), _context);
                    EasyBillsHelper.SetSharedPreferencesValue("DataChanged", false, _context);

                    if (fileToUpload.exists()) {
                        fileToUpload.delete();
                    }

                    // Attachments start only after the data file has been uploaded. The boolean
                    // that UploadAttachments returns is not read here.
                    UploadAttachments(dataFolder.getId());
                })
                .addOnFailureListener(e -> {
                    _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.UPLOAD_DATA_FILE);
                });
            })
            .addOnFailureListener(e ->{
                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DATA_FOLDER_NOT_FOUND);
            });
        }else{
            // A failed export is reported as UPLOAD_DATA_FILE, and no Drive call is made.
            _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.UPLOAD_DATA_FILE);
        }

        return result[0];
    }

    /**
     * moneyDatabaseName must match the Drive file name that Backup used. Returns true: the restore
     * has started, and its steps end after the return, in onRestoreCompleted or onError.
     */
    public boolean Restore(String moneyDatabaseName) {
        _easyGoogleDriveServiceListener.onRestoreStarted();
        final String dataFileName = "FromGoogleDrive.xml";

        _googleDriveServiceHelper.getFolder(EasyConstants.BackupRestoreFolderName)
        .addOnSuccessListener(dataFolder -> {
            // A missing folder can arrive as a null result or as a failure, and both end as
            // DATA_FOLDER_NOT_FOUND.
            if(dataFolder != null){
                _googleDriveServiceHelper.getFileInfo(moneyDatabaseName, dataFolder.getId())
                .addOnSuccessListener(dataFile ->{
                    if (dataFile != null) {
                        String filePath = EasyBillsHelper.GetBackupFolder(_context) + "/" + dataFileName;
                        File fileToDownload = new File(filePath);
                        // Any leftover from an earlier restore is removed so that the download
                        // writes a fresh file.
                        if (fileToDownload.exists())
                            fileToDownload.delete();
                        _googleDriveServiceHelper.downloadFile(fileToDownload, dataFile.getId())
                        .addOnSuccessListener(aVoid -> {
                            _easyGoogleDriveServiceListener.onDataDownloaded();
                            // Attachments are fetched only when the import succeeds; a failed
                            // import is reported as DOWNLOAD_DATA_FILE. The downloaded file is
                            // deleted either way.
                            if (_helperRepository.ImportDatabase(fileToDownload) == EasyConstants.RESTORE_RESULT.SUCCESS) {
                                DownloadAttachments(dataFolder.getId());
                            }else{
                                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DOWNLOAD_DATA_FILE);
                            }
                            if (fileToDownload.exists())
                                fileToDownload.delete();
                        })
                        .addOnFailureListener(e ->{
                            _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DOWNLOAD_DATA_FILE);
                        });
                    }else{
                        _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DATA_FILE_NOT_FOUND);
                    }
                })
                .addOnFailureListener(e ->{
                    _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DATA_FILE_NOT_FOUND);
                });
            }else{
                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DATA_FOLDER_NOT_FOUND);
            }
        })
        .addOnFailureListener(e -> {
            _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DATA_FOLDER_NOT_FOUND);
        });

        return true;
    }

    /**
     * Matching is by file name only, so a local attachment whose name already exists on Drive is
     * skipped even if its contents differ.
     */
    private boolean UploadAttachments(String dataFolderId) {
        final boolean[] result = {false};

        final String attahmentFolderName = "Attachments";
        _googleDriveServiceHelper.createFolderIfNotExist(attahmentFolderName, dataFolderId)
        .addOnSuccessListener(googleDriveAttachmentFolder -> {
            _googleDriveServiceHelper.queryFiles(googleDriveAttachmentFolder.getId())
            .addOnSuccessListener(googleDriveFileList -> {

                result[0] = true;
                File folder = EasyBillsHelper.GetAttachmentFolder(_context);
                File[] listOfFiles = folder.listFiles();

                // When the local folder cannot be listed, nothing is uploaded and the backup is
                // reported complete.
                if(listOfFiles != null){
                    List<File> filesToUpload = new ArrayList<>();

                    // Each local file is checked against every remote name. With local a.jpg and
                    // b.jpg and remote b.jpg, only a.jpg is queued.
                    for (File file : listOfFiles) {
                        boolean found = false;
                        for (com.google.api.services.drive.model.File googleDriveFile : googleDriveFileList.getFiles()) {
                            if (googleDriveFile.getName().equals(file.getName())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            filesToUpload.add(file);
                        }
                    }

                    if(filesToUpload.size() >= 1){
                        // Counts finished uploads starting from 1. With three files, the first two
                        // successes report 1 of 3 and 2 of 3 and raise the count. The third finds
                        // count 3 equal to the size and calls onBackupCompleted instead of
                        // onAttachmentUploaded. Only the number of successes matters, not the
                        // order they finish in.
                        AtomicInteger uploadedFileNumber = new AtomicInteger(1);

                        _easyGoogleDriveServiceListener.onAttachmentsUploadStarted(filesToUpload.size());
                        for (File file : filesToUpload) {
                            final String fileName = file.getName();
                            // Every attachment is sent as image/jpeg, whatever its extension.
                            final String contentType = "image/jpeg";

                            _googleDriveServiceHelper.uploadFile(file, contentType,fileName, googleDriveAttachmentFolder.getId())
                            .addOnSuccessListener(googleDriveAttachmentFile -> {
                                if (uploadedFileNumber.get() == filesToUpload.size()) {
                                    _easyGoogleDriveServiceListener.onBackupCompleted();
                                }else {
                                    _easyGoogleDriveServiceListener.onAttachmentUploaded(uploadedFileNumber.getAndIncrement(), filesToUpload.size());
                                }})
                            .addOnFailureListener(e -> {
                                // A failed upload reports an error but does not raise the counter,
                                // so that batch never reaches onBackupCompleted.
                                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.UPLOAD_ATTACHMENT_FILE);
                                result[0] = false;
                            });
                        }
                    }else{
                        _easyGoogleDriveServiceListener.onBackupCompleted();
                    }
                }else {
                    _easyGoogleDriveServiceListener.onBackupCompleted();
                }
            })
            .addOnFailureListener(e ->{
                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.ATTACHMENT_FOLDER_NOT_FOUND);
            });
        })
        .addOnFailureListener(e ->{
            _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.ATTACHMENT_FOLDER_NOT_FOUND);
        });

        return result[0];
    }

    /**
     * Mirrors UploadAttachments in the other direction: only remote names with no local file of
     * the same name are downloaded.
     */
    private boolean DownloadAttachments(String dataFolderId) {
        final boolean[] result = {false};

        final String attahmentFolderName = "Attachments";
        _googleDriveServiceHelper.getFolder(attahmentFolderName, dataFolderId)
        .addOnSuccessListener(attachmentsFolder -> {
            if(attachmentsFolder != null) {
                _googleDriveServiceHelper.queryFiles(attachmentsFolder.getId()).
                addOnSuccessListener(googleDriveFileList -> {
                    result[0] = true;

                    File folder = EasyBillsHelper.GetAttachmentFolder(_context);
                    File[] listOfFiles = folder.listFiles();
                    // listFiles() returns null when the folder is missing or unreadable
                    if (listOfFiles == null) {
                        listOfFiles = new File[0];
                    }

                    List<com.google.api.services.drive.model.File> filesToDownload = new ArrayList<>();

                    for (com.google.api.services.drive.model.File googleDriveFile : googleDriveFileList.getFiles()) {
                        boolean found = false;
                        for (File file : listOfFiles) {
                            if (googleDriveFile.getName().equals(file.getName())) {
                                found = true;
                                break;
                            }
                        }

                        // Each remote name is resolved against the attachment folder, and one that
                        // resolves outside it, such as ../x, is never downloaded.
                        if (!found && isInsideFolder(folder, new File(folder, googleDriveFile.getName()))) {
                            filesToDownload.add(googleDriveFile);
                        }
                    }

                    if(filesToDownload.size() >= 1) {
                        AtomicInteger downloadedFileNumber = new AtomicInteger(1);

                        _easyGoogleDriveServiceListener.onAttachmentsDownloadStarted(filesToDownload.size());
                        for (com.google.api.services.drive.model.File googleDriveFile : filesToDownload) {
                            // The target keeps the Drive file's name inside the attachment folder,
                            // which is the same path checked above.
                            File file = new File(EasyBillsHelper.GetAttachmentFolder(_context), googleDriveFile.getName());

                            _googleDriveServiceHelper.downloadFile(file, googleDriveFile.getId())
                            .addOnSuccessListener(aVoid -> {
                                // Same counting as the upload: the last success calls
                                // onRestoreCompleted instead of a progress callback.
                                if (downloadedFileNumber.get() == filesToDownload.size()) {
                                    _easyGoogleDriveServiceListener.onRestoreCompleted();
                                }else {
                                    _easyGoogleDriveServiceListener.onAttachmentDownloaded(downloadedFileNumber.getAndIncrement(), filesToDownload.size());
                                }
                            })
                            .addOnFailureListener(e ->{
                                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.DOWNLOAD_ATTACHMENT_FILE);
                                result[0] = false;
                            });
                        }
                    }else{
                        // Nothing is missing locally, so the restore finishes at once.
                        _easyGoogleDriveServiceListener.onRestoreCompleted();
                    }
                })
                .addOnFailureListener(e ->{
                    _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.ATTACHMENT_FOLDER_NOT_FOUND);
                });
            }else{
                _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.ATTACHMENT_FOLDER_NOT_FOUND);
            }
        })
        .addOnFailureListener(e -> {
            _easyGoogleDriveServiceListener.onError(BACKUP_RESTORE_ERROR.ATTACHMENT_FOLDER_NOT_FOUND);
        });
        return result[0];
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is appended so
     * that a folder /data/att does not accept /data/attx/f, which shares the prefix /data/att but
     * not /data/att/. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Progress numbers start at 1, and lenght is the batch size. The last file of a batch is
     * signalled by the completed callback rather than by a progress call.
     */
    public interface IEasyGoogleDriveServiceListener{
        void onAttachmentUploaded(int uploadedNumber, int lenght);

        void onAttachmentDownloaded(int downloadedNumber, int lenght);

        void onDataUploaded();

        void onDataDownloaded();

        void onBackupStarted();

        void onBackupCompleted();

        void onAttachmentsUploadStarted(int filesLenght);

        void onAttachmentsDownloadStarted(int filesLenght);

        void onRestoreStarted();

        void onRestoreCompleted();

        void onError(EasyGoogleDriveService.BACKUP_RESTORE_ERROR result);
    }

    /**
     * Names the step at which a backup or restore chain stopped, and is passed to onError.
     */
    public enum BACKUP_RESTORE_ERROR{
        UPLOAD_DATA_FILE,
        UPLOAD_ATTACHMENT_FILE,
        DOWNLOAD_DATA_FILE,
        DOWNLOAD_ATTACHMENT_FILE,
        DATA_FILE_NOT_FOUND,
        DATA_FOLDER_NOT_FOUND,
        ATTACHMENT_FOLDER_NOT_FOUND
    }
}
