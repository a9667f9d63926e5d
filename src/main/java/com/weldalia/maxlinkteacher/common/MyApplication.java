/*
 * Application subclass that runs at process start. It stores the application context for static
 * access, starts the push service, sends the Phoenix picker's image loading through Glide, and
 * creates the cache, download and temp directories from GlobalConstant when they are missing.
 */
package com.weldalia.maxlinkteacher.common;

import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.bumptech.glide.Glide;
import com.guoxiaoxing.phoenix.core.listener.ImageLoader;
import com.guoxiaoxing.phoenix.picker.Phoenix;

import java.io.File;

public class MyApplication extends Application {
    private static final String TAG = "maxlink_teahcerMyApplication";

    /**
     * Set in onCreate. getContext returns null if called before the Application is created.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        PushServiceFactory.init(this);
        initPhoenix();

        // 判断缓存目录, 下载是否存在, 不存在则创建
        File cacheDir = new File(GlobalConstant.CACHE_PATH);
        if (!cacheDir.exists()) {
            // mkdirs also creates any missing parent directories, and its result is not checked.
            cacheDir.mkdirs();
        }
        File downloadDir = new File(GlobalConstant.DOWNLOAD_PATH);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        File tempDir = new File(GlobalConstant.TEMP_PATH);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    private void initPhoenix() {
        Phoenix.config().imageLoader(new ImageLoader() {
            @Override
            public void loadImage(Context context, ImageView imageView, String url, int options) {
                // Each picker image is loaded from its url by Glide, and options is not used.
                Glide.with(context)
                        .load(url)
                        .into(imageView);
            }
        });
    }

    public static Context getContext() {
        return context;
    }

}
