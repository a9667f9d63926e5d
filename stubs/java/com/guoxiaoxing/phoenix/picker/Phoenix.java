package com.guoxiaoxing.phoenix.picker;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.guoxiaoxing.phoenix.core.PhoenixOption;
import com.guoxiaoxing.phoenix.core.listener.ImageLoader;
import com.guoxiaoxing.phoenix.core.model.MediaEntity;
import com.guoxiaoxing.phoenix.core.model.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the media picker library's Phoenix entry point: the global config (image loader),
 * the option builder and the reading of the picker's result.
 */
public final class Phoenix {
    private static final String TAG = "Phoenix";
    private static final Phoenix CONFIG = new Phoenix();

    private ImageLoader imageLoader;
    /** Kept by PhoenixOption.start; picked content is copied into its cache dir. */
    private Context context;

    private Phoenix() {
    }

    public static Phoenix config() {
        return CONFIG;
    }

    public Phoenix imageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static PhoenixOption with() {
        return new PhoenixOption();
    }

    /**
     * The picked items of a picker result (its clip data, or else its data); an item that can't be
     * read is left out.
     */
    public static List<MediaEntity> result(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<MediaEntity> entities = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                entities.add(toEntity(uri));
            } catch (IOException e) {
                Log.w(TAG, "cannot read picked item " + uri, e);
            }
        }
        return entities;
    }

    private static MediaEntity toEntity(Uri uri) throws IOException {
        boolean isContent = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
        ContentResolver resolver = isContent ? CONFIG.context.getContentResolver() : null;
        String mimeType = isContent ? resolver.getType(uri) : null;
        if (mimeType == null) {
            String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        String path = uri.getPath();
        // A content item is copied into the cache dir so the entity gets a readable file path; the
        // library's own picker lists files already on the device and returns their paths without
        // copying.
        if (isContent) {
            String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            File copy = File.createTempFile("picked_", extension == null ? "" : "." + extension, CONFIG.context.getCacheDir());
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
                if (in == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            path = copy.getAbsolutePath();
        }
        int fileType = MimeType.ofAll();
        if (mimeType != null && mimeType.startsWith("image/")) {
            fileType = MimeType.ofImage();
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            fileType = MimeType.ofVideo();
        }
        return new MediaEntity(path, fileType);
    }
}
