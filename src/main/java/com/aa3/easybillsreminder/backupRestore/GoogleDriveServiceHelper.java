/*
 * Turns blocking Drive v3 client calls into Play Services Tasks that run on one shared background
 * thread. The executor is static and single-threaded, so requests from every instance run one at a
 * time in the order they are submitted, and a folder created by one task is visible to the lookup
 * in the next. Name lookups go through findFile, which builds an escaped query, and uploadFile
 * reuses it to choose between updating a file and creating one.
 */
package com.aa3.easybillsreminder.backupRestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the Drive v3 requests of EasyGoogleDriveService off the main thread. Each method returns a
 * Task whose listeners, added without an executor, run on the main thread. A null parent folder id
 * means the Drive root.
 */
public class GoogleDriveServiceHelper {
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Shared by all instances, and a single thread means no two requests ever overlap.
     */
    private static final Executor _executor = Executors.newSingleThreadExecutor();
    private final Drive _driveService;

    public GoogleDriveServiceHelper(Drive driveService) {
        _driveService = driveService;
    }

    /**
     * Returns the folder of that name under the parent, creating it when there is none.
     */
    public Task<File> createFolderIfNotExist(String folderName, String parentFolderId) {
        return Tasks.call(_executor, () -> {
            // Searches folders only, so a plain file with the same name is not taken for the
            // folder.
            File folder = findFile(folderName, parentFolderId, true);
            if (folder == null) {
                File metadata = new File()
                        .setName(folderName)
                        .setMimeType(FOLDER_MIME_TYPE)
                        .setParents(Collections.singletonList(parentFolderId == null ? "root" : parentFolderId));
                // Only id and name are requested, so the returned File has no other fields filled.
                folder = _driveService.files().create(metadata).setFields("id, name").execute();
            }
            return folder;
        });
    }

    /**
     * The result is null when the root holds no folder of that name.
     */
    public Task<File> getFolder(String folderName) {
        return getFolder(folderName, null);
    }

    public Task<File> getFolder(String folderName, String parentFolderId) {
        return Tasks.call(_executor, () -> findFile(folderName, parentFolderId, true));
    }

    /**
     * The result is null when the folder holds no file of that name.
     */
    public Task<File> getFileInfo(String fileName, String folderId) {
        return Tasks.call(_executor, () -> findFile(fileName, folderId, false));
    }

    /**
     * With createNew false, a file of the same name in the folder gets the new content, so the
     * folder keeps one copy that restore finds by name. Otherwise a new file is created.
     */
    public Task<File> uploadFile(java.io.File localFile, String mimeType, String driveFileName, boolean createNew, String folderId) {
        return Tasks.call(_executor, () -> {
            FileContent content = new FileContent(mimeType, localFile);
            // With createNew true, no lookup is made and a second file with the same name may be
            // created.
            File existingFile = createNew ? null : findFile(driveFileName, folderId, false);

            if (existingFile != null) {
                // The update metadata holds only the name, so the file stays in its folder and
                // only its name and content change.
                Drive.Files.Update update = _driveService.files().update(existingFile.getId(), new File().setName(driveFileName), content);
                // Direct upload sends the whole content in one request instead of resumable
                // chunks.
                update.getMediaHttpUploader().setDirectUploadEnabled(true);
                return update.setFields("id, name").execute();
            }

            File metadata = new File()
                    .setName(driveFileName)
                    .setMimeType(mimeType)
                    .setParents(Collections.singletonList(folderId));
            Drive.Files.Create create = _driveService.files().create(metadata, content);
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            return create.setFields("id, name").execute();
        });
    }

    public Task<File> uploadFile(java.io.File localFile, String mimeType, String driveFileName, String folderId) {
        return uploadFile(localFile, mimeType, driveFileName, true, folderId);
    }

    public Task<Void> downloadFile(java.io.File targetFile, String fileId) {
        return Tasks.call(_executor, () -> {
            // try-with-resources closes the local file even when the download throws, and the
            // exception then fails the Task.
            try (OutputStream outputStream = new FileOutputStream(targetFile)) {
                _driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
            // Callable has to return something, and null completes the Task<Void>.
            return null;
        });
    }

    /**
     * Lists every file in the folder that is not in the trash, page by page. The list is empty,
     * never null, when the folder holds nothing.
     */
    public Task<FileList> queryFiles(String folderId) {
        return Tasks.call(_executor, () -> {
            List<File> files = new ArrayList<>();
            String pageToken = null;
            do {
                // Each page requests only ids, names and the next page token. The loop ends when
                // Drive returns no token.
                FileList fileList = _driveService.files().list()
                        .setQ("'" + EscapeQuery(folderId) + "' in parents and trashed = false")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                // A page without a files array adds nothing instead of failing.
                if (fileList.getFiles() != null)
                    files.addAll(fileList.getFiles());
                pageToken = fileList.getNextPageToken();
            } while (pageToken != null);

            // The pages are merged into one FileList that carries no page token.
            return new FileList().setFiles(files);
        });
    }

    /**
     * Runs on the executor thread. When several files share the name, the most recently modified
     * one is returned.
     */
    private File findFile(String name, String parentFolderId, boolean isFolder) throws java.io.IOException {
        // For folder id abc and name Bills the query reads name = 'Bills' and mimeType = '<folder
        // type>' and 'abc' in parents and trashed = false. File lookups use != so that a folder
        // never matches.
        String query = "name = '" + EscapeQuery(name) + "'"
                + " and mimeType " + (isFolder ? "=" : "!=") + " '" + FOLDER_MIME_TYPE + "'"
                + " and '" + EscapeQuery(parentFolderId == null ? "root" : parentFolderId) + "' in parents"
                + " and trashed = false";

        FileList fileList = _driveService.files().list()
                .setQ(query)
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id, name)")
                .execute();

        List<File> files = fileList.getFiles();
        return files == null || files.isEmpty() ? null : files.get(0);
    }

    /**
     * Drive query strings are quoted with ', so ' and \ inside a value are escaped with \.
     */
    private static String EscapeQuery(String value) {
        // Backslashes are doubled first, because escaping the quote first would have its added
        // backslash doubled as well. For O'Neil the result is O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
