package com.previewlibrary.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the picture preview library's loader hook: shows a picture in a view.
 */
public interface PreviewImageLoader {

    void displayImage(Context context, String path, ImageView imageView);
}
