package com.galrofen.selfie;

/**
 * Holds only a Drive file id and destination path.
 */
public class DownloadFile {

    String fileId, destination;

    DownloadFile(String fileId, String destination){
        this.fileId = fileId;
        this.destination = destination;
    }

}
