package com.guoxiaoxing.phoenix.core.model;

/**
 * Stand-in for the media picker library's picked item: a local file and its type.
 */
public class MediaEntity {
    private final String localPath;
    private final int fileType;

    public MediaEntity(String localPath, int fileType) {
        this.localPath = localPath;
        this.fileType = fileType;
    }

    /** The stand-in picker hands the files on as they are: never compressed. */
    public boolean isCompressed() {
        return false;
    }

    public String getCompressPath() {
        return null;
    }

    public String getLocalPath() {
        return localPath;
    }

    /** One of MimeType.ofImage(), ofVideo(), or ofAll() for any other file. */
    public int getFileType() {
        return fileType;
    }
}
