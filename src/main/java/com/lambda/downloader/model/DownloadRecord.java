/*
 * Pairs a DownloadManager queue id with its target file name; both are set once in the constructor
 * and read through getters.
 */
package com.lambda.downloader.model;

public class DownloadRecord {
    long downloadId;
    String fileName;

    public DownloadRecord(long downloadId, String fileName){
        super();
        this.downloadId = downloadId;
        this.fileName = fileName;
    }

    public long getDownloadId(){
        return downloadId;
    }

    public String getFileName(){
        return fileName;
    }
}
