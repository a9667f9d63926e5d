package com.previewlibrary;

import com.previewlibrary.loader.PreviewImageLoader;

/**
 * Stand-in for the picture preview library's loader holder: the loader GPreviewActivity uses.
 */
public class ZoomMediaLoader {
    private static final ZoomMediaLoader INSTANCE = new ZoomMediaLoader();

    private PreviewImageLoader loader;

    public static ZoomMediaLoader getInstance() {
        return INSTANCE;
    }

    public void init(PreviewImageLoader loader) {
        this.loader = loader;
    }

    public PreviewImageLoader getLoader() {
        return loader;
    }
}
