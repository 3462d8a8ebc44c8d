package com.galrofen.selfie;

import java.io.File;

/**
 * Pairs a file on disk with the id of the Drive folder to upload it into. Both fields are set only
 * in the constructor.
 */
public class UploadFile {
    String folderId;
    File file;

    UploadFile(String folderId, File file) {
        this.folderId = folderId;
        this.file = file;
    }
}
