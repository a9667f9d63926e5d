package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import com.previewlibrary.enitity.ThumbViewInfo;

import java.util.ArrayList;

/**
 * Stand-in for the picture preview library's builder: starts the preview activity with the
 * pictures and the index shown first as extras.
 */
public class GPreviewBuilder {
    public static final String EXTRA_DATA = "imagePaths";
    public static final String EXTRA_INDEX = "position";

    /** How the position is shown; the stand-in shows it as "n / total". */
    public enum IndicatorType {
        Number
    }

    private final Activity activity;
    private final Intent intent = new Intent();

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public GPreviewBuilder to(Class<?> activityClass) {
        intent.setClass(activity, activityClass);
        return this;
    }

    public GPreviewBuilder setData(ArrayList<ThumbViewInfo> data) {
        intent.putParcelableArrayListExtra(EXTRA_DATA, data);
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra(EXTRA_INDEX, index);
        return this;
    }

    /** Taken and ignored: the stand-in pages one picture per swipe anyway. */
    public GPreviewBuilder setSingleFling(boolean singleFling) {
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        return this;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
