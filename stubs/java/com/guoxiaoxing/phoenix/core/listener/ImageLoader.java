package com.guoxiaoxing.phoenix.core.listener;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the media picker library's image loader hook: loads a picture into a view.
 */
public interface ImageLoader {

    void loadImage(Context context, ImageView imageView, String url, int options);
}
