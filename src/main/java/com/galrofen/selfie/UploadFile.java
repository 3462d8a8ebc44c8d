package com.galrofen.selfie;

import java.io.File;

/**
 * Pairs a file on disk with the name to use for it. Both fields are set only in the constructor.
 */
public class UploadFile {
    String fileName;
    File file;

    UploadFile(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
    }
}
