package com.guoxiaoxing.phoenix.core;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.guoxiaoxing.phoenix.core.model.MediaEntity;
import com.guoxiaoxing.phoenix.core.model.MimeType;
import com.guoxiaoxing.phoenix.picker.Phoenix;

import java.util.List;

/**
 * Stand-in for the media picker library's option builder. start opens Android's own content
 * picker; only the file type and the maximum number are used, the other options are taken and
 * ignored.
 */
public class PhoenixOption {
    public static final int THEME_DEFAULT = 0;

    private int fileType = MimeType.ofAll();
    private int maxPickNumber = 1;

    public PhoenixOption theme(int theme) {
        return this;
    }

    public PhoenixOption fileType(int fileType) {
        this.fileType = fileType;
        return this;
    }

    public PhoenixOption maxPickNumber(int maxPickNumber) {
        this.maxPickNumber = maxPickNumber;
        return this;
    }

    public PhoenixOption minPickNumber(int minPickNumber) {
        return this;
    }

    public PhoenixOption spanCount(int spanCount) {
        return this;
    }

    public PhoenixOption enablePreview(boolean enable) {
        return this;
    }

    public PhoenixOption enableCamera(boolean enable) {
        return this;
    }

    public PhoenixOption enableAnimation(boolean enable) {
        return this;
    }

    public PhoenixOption enableCompress(boolean enable) {
        return this;
    }

    public PhoenixOption compressPictureFilterSize(int size) {
        return this;
    }

    public PhoenixOption compressVideoFilterSize(int size) {
        return this;
    }

    public PhoenixOption thumbnailHeight(int height) {
        return this;
    }

    public PhoenixOption thumbnailWidth(int width) {
        return this;
    }

    public PhoenixOption enableClickSound(boolean enable) {
        return this;
    }

    public PhoenixOption pickedMediaList(List<MediaEntity> pickedMediaList) {
        return this;
    }

    public PhoenixOption videoFilterTime(int seconds) {
        return this;
    }

    public PhoenixOption mediaFilterSize(int size) {
        return this;
    }

    /**
     * Opens the system content picker; the result comes back to the fragment's
     * onActivityResult with requestCode and is read with Phoenix.result.
     */
    public void start(Fragment fragment, int pickMode, int requestCode) {
        Phoenix.config().setContext(fragment.getContext().getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (fileType == MimeType.ofImage()) {
            intent.setType("image/*");
        } else if (fileType == MimeType.ofVideo()) {
            intent.setType("video/*");
        } else {
            intent.setType("*/*");
        }
        // The system picker gets only a yes-or-no for multiple selection, so nothing stops the
        // user at maxPickNumber, whereas the library's own picker allows no more than that number.
        if (maxPickNumber > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
