package com.galrofen.selfie;

/**
 * Holds only a source URL and destination path.
 */
public class DownloadFile {

    String url, destination;

    DownloadFile(String url, String destination){
        this.url = url;
        this.destination = destination;
    }

}
