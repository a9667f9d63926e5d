package com.guoxiaoxing.phoenix.compress.picture.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the media picker library's picture compressor: writes a JPEG copy of a picture
 * into the save path.
 */
public class PictureCompressor {
    private static final int JPEG_QUALITY = 80;

    private String savePath;
    private File file;

    public static PictureCompressor with(Context context) {
        return new PictureCompressor();
    }

    public PictureCompressor savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public PictureCompressor load(File file) {
        this.file = file;
        return this;
    }

    /** The compressed copy, a new file in the save path. */
    public File get() throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("cannot decode " + file);
        }
        File dir = new File(savePath);
        dir.mkdirs();
        File compressed = File.createTempFile("compress_", ".jpg", dir);
        try (OutputStream out = new FileOutputStream(compressed)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("cannot compress " + file);
            }
        } finally {
            bitmap.recycle();
        }
        return compressed;
    }
}
