package com.lambda.downloader.model;

import java.io.File;

/**
 * A File that also carries its download id and a display title. filePath keeps the path string
 * exactly as passed in.
 */
public class DownloadedFile extends File {
    long downloadId;
    String title;
    String filePath;

    public DownloadedFile(long downloadId, String title, String path){
        super(path);
        this.downloadId = downloadId;
        this.title = title;
        this.filePath = path;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public String getFilePath(){ return filePath; }
}
