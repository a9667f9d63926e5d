/*
 * HttpManager implementation that downloads one file with the OkHttp client shared from
 * OkhttpUtil. The work runs on OkHttp's thread, while onBefore, onProgress, onResponse and onError
 * are posted to one main-thread Handler in the order they occur. Bytes go to a ".tmp" sibling
 * file, which is renamed to the target only after the stream ends.
 */
package com.weldalia.maxlinkteacher.common.http;

import android.os.Handler;
import android.os.Looper;

import com.vector.update_app.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用OkHttp下载文件, 回调在主线程
 */
public class OkGoUpdateHttpUtil implements HttpManager {

    /**
     * 下载到path + fileName; 先写临时文件, 完成后改名, 失败时不留下半个文件
     */
    @Override
    public void download(String url, String path, String fileName, final FileCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final File file = new File(path, fileName);
        final File tmpFile = new File(path, fileName + ".tmp");
        // This is posted before the request is enqueued, so onBefore reaches the main thread ahead
        // of any progress or result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBefore();
            }
        });
        OkhttpUtil.CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(handler, callback, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postError(handler, callback, "HTTP " + response.code());
                        // A non-2xx status is reported as "HTTP <code>" without creating any file;
                        // the finally block still closes the response.
                        return;
                    }
                    // contentLength is -1 when the server sends no length.
                    final long total = response.body().contentLength();
                    file.getParentFile().mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmpFile)) {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            // With no known total, progress stays 0, so only one update is posted.
                            final float progress = total > 0 ? (float) done / total : 0f;
                            // Posts only when the whole percent changes, so at most 101 updates (0
                            // through 100) are sent however many reads the stream takes.
                            if ((int) (progress * 100) != lastPercent) {
                                lastPercent = (int) (progress * 100);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(progress, total);
                                    }
                                });
                            }
                        }
                    }
                    // renameTo reports failure by returning false, so that is turned into an
                    // IOException to reach the cleanup below.
                    if (!tmpFile.renameTo(file)) {
                        throw new IOException("rename failed: " + file);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(file);
                        }
                    });
                } catch (IOException e) {
                    tmpFile.delete();
                    postError(handler, callback, e.toString());
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void postError(Handler handler, final FileCallback callback, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
