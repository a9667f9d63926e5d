package com.guoxiaoxing.phoenix.core.model;

/**
 * Stand-in for the media picker library's file types.
 */
public final class MimeType {

    private MimeType() {
    }

    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }
}
