/*
 * Image preview loader that passes the path string to Glide, which fetches it and displays it in
 * the given ImageView.
 */
package com.weldalia.maxlinkteacher.common;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.previewlibrary.loader.PreviewImageLoader;

/**
 * 图片预览的图片加载
 */
public class ImageLoader implements PreviewImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView) {
        Glide.with(context).load(path).into(imageView);
    }
}
