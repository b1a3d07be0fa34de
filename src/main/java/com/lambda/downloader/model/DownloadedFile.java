package com.lambda.downloader.model;

import java.io.File;

/**
 * A File that also carries its media-store id and a display title. filePath keeps the path string
 * exactly as passed in.
 */
public class DownloadedFile extends File {
    long mediaId;
    String title;
    String filePath;

    public DownloadedFile(long mediaId, String title, String path){
        super(path);
        this.mediaId = mediaId;
        this.title = title;
        this.filePath = path;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public String getFilePath(){ return filePath; }
}
