package com.galrofen.selfie;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Wraps blocking Drive calls. Each public Task method runs its work on one shared single-thread
 * executor, so requests run one at a time in the order they were submitted. An IOException thrown
 * inside fails the returned Task.
 */
public class DriveServiceHelper {

    public enum Query_Type {
        Image,
        Folder;
    }

    /**
     * A single worker thread keeps Drive requests from this helper from running in parallel.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    public final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        this.mDriveService = driveService;
    }

    /**
     * Creates a new file on the user's Google Drive and returns its file ID.
     * Runs on the executor thread.
     */
    public Task<String> createFile() {
        return Tasks.call(mExecutor, () -> createUntitledFile());
    }

    /**
     * Opens the file at the {@code uri} returned by a Storage Access Framework {@link Intent}
     * created by {@link #createFilePickerIntent()} using the given {@code contentResolver}.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(
            ContentResolver contentResolver, Uri uri) {
        // Run on the executor thread.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the document's display name from its metadata.
            String name;
            // A null cursor or a cursor with no rows fails the Task with an IOException before any
            // content is read.
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    name = cursor.getString(nameIndex);
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }

            // Read the document's contents as a String.
            String content;
            try (InputStream is = contentResolver.openInputStream(uri);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine strips line terminators, so the lines are joined with no separator
                // between them.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                content = stringBuilder.toString();
            }

            return Pair.create(name, content);
        });
    }

    /**
     * Creates a new Drive folder with the given name and returns the folder's ID.
     */
    public Task<String> createFolder(String folderName) {
        // Run on the executor thread.
        return Tasks.call(mExecutor, () -> createFolderWithName(folderName));
    }

    /**
     * Downloads the content of the Drive file with the given ID to the given file path.
     */
    public Task<Void> downloadFile(String filePath, String driveFileId) {
        // Run on the executor thread.
        return Tasks.call(mExecutor, () -> downloadFileTo(filePath, driveFileId));
    }

    /**
     * Returns all folders, or all JPEG images whose name contains "IMG_",
     * optionally restricted to the given parent folder ID.
     */
    public Task<List<File>> queryFiles(Query_Type qt, String parent) {
        // Run on the executor thread.
        return Tasks.call(mExecutor, () -> listFiles(qt, parent));
    }

    /**
     * Reads the Drive file with the given ID and returns its name and text content.
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        // Run on the executor thread.
        return Tasks.call(mExecutor, () -> readFileContent(fileId));
    }

    /**
     * Overwrites existing file.
     */
    public Task<Void> saveFile(String fileId, String name, String content) {
        // Run on the executor thread.
        return Tasks.call(mExecutor, () -> updateFileContent(name, content, fileId));
    }

    /**
     * Returns an {@link Intent} for opening the Storage Access Framework file picker.
     */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to plain-text documents, matching the String-based reader above.
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Creates a text file in the user's My Drive folder and returns its file ID.
     */
    private String createUntitledFile() throws IOException {
        // "root" is the Drive alias for the user's My Drive folder.
        File metadata = new File()
                .setParents(Collections.singletonList("root"))
                .setMimeType("text/plain")
                .setName("Untitled file");

        File googleFile = mDriveService.files().create(metadata).execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return googleFile.getId();
    }

    /**
     * Creates a storage folder with given name and returns its folder ID.
     */
    private String createFolderWithName(String folderName) throws IOException {
        File metadata = new File();
        metadata.setName(folderName);
        // This MIME type is what makes Drive create a folder rather than a file. With no parent
        // set, Drive places it in My Drive.
        metadata.setMimeType("application/vnd.google-apps.folder");
        // Only the id is requested, so the other fields of the returned File are unset.
        return mDriveService.files().create(metadata).setFields("id").execute().getId();
    }

    /**
     * Writes the content of a single Drive file to the given local path.
     */
    private Void downloadFileTo(String filePath, String fileId) throws IOException {
        // Creates or truncates the file at this path. The stream is closed even if the download
        // throws, which can leave a partial file behind.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            mDriveService.files()
                    .get(fileId)
                    .executeMediaAndDownloadTo(fileOutputStream);
        }
        return null;
    }

    /**
     * Gets all matching files, following every result page.
     */
    private List<File> listFiles(Query_Type qt, String parent) throws IOException {
        // A null token asks for the first page.
        String pageToken = null;
        String query;
        List<File> lstFiles = new ArrayList<File>();

        // The query is the same on every page; only the page token changes.
        do {
            // Folders other than 'Selfie A Day', or JPEG images named 'IMG_...'
            if (qt == Query_Type.Folder)
                query = "mimeType='application/vnd.google-apps.folder' " +
                        "and name !='Selfie A Day' " +
                        "and trashed!=true";
            else
                query = "mimeType='image/jpeg' " +
                        "and name contains 'IMG_' " +
                        "and trashed!=true";

            // if a parent folder id is given, restrict the results to that folder
            if (!parent.equals("")) {
                // parent must be non-null because equals is called on it. An empty string skips
                // this clause and searches all folders.
                query += " and '" + parent + "' in parents";
            }
            FileList fileList = mDriveService.files()
                    .list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();

            for (File file : fileList.getFiles()) {
                lstFiles.add(file);
            }

            // A null token means the last page has been read, which ends the loop.
            pageToken = fileList.getNextPageToken();

        } while (pageToken != null);

        return lstFiles;
    }

    /**
     * Returns the name and text content of a single Drive file.
     */
    private Pair<String, String> readFileContent(String fileId) throws IOException {
        String name = mDriveService.files()
                .get(fileId)
                .execute()
                .getName();

        // This is a second request for the same ID, fetching the media content instead of the
        // metadata.
        InputStream input = mDriveService
                .files()
                .get(fileId)
                .executeMediaAsInputStream();

        String content;

        // Closing the reader also closes the Drive input stream.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(input))) {
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line);
            }
            content = total.toString();
        }

        return Pair.create(name, content);
    }

    /**
     * Updates (overwrites) the content of a file
     */
    private Void updateFileContent(String name, String content, String fileId) throws IOException {
        // Only the name is set. Metadata fields left unset are not changed by the update, while
        // the content is replaced completely.
        File fileMetadata = new File()
                .setName(name);
        // The string is sent as UTF-8 bytes labelled text/plain.
        ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
        mDriveService.files().update(fileId, fileMetadata, contentStream).execute();
        return null;
    }
}
