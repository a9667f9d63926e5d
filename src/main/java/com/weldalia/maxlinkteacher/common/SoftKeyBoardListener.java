/*
 * Detects the soft keyboard by checking the visible window height after every global layout of the
 * activity's decor view. A drop or rise of more than 200 pixels is reported as show or hide, with
 * the size of the change.
 */
package com.weldalia.maxlinkteacher.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出/收起监听: 根据Activity可见区域高度的变化判断
 */
public class SoftKeyBoardListener {
    /** 高度变化超过此值才算软键盘弹出或收起 */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int visibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                // The first layout only records the baseline height; no callback fires for it.
                if (visibleHeight == 0) {
                    visibleHeight = height;
                } else if (visibleHeight - height > MIN_KEYBOARD_HEIGHT) {
                    // E.g. a change from 1800 to 1000 reports keyBoardShow(800) and makes 1000 the
                    // new baseline; shifts of 200 or less leave the baseline unchanged.
                    listener.keyBoardShow(visibleHeight - height);
                    visibleHeight = height;
                } else if (height - visibleHeight > MIN_KEYBOARD_HEIGHT) {
                    listener.keyBoardHide(height - visibleHeight);
                    visibleHeight = height;
                }
            }
        });
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
