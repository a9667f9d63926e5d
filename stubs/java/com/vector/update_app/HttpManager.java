package com.vector.update_app;

import java.io.File;

/**
 * Stand-in for the app updater library's http hook: the download the app implements itself.
 */
public interface HttpManager {

    void download(String url, String path, String fileName, FileCallback callback);

    /** Reports a download's progress and end. */
    interface FileCallback {

        void onBefore();

        void onProgress(float progress, long total);

        void onError(String error);

        void onResponse(File file);
    }
}
