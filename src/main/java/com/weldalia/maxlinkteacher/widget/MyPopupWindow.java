/*
 * A PopupWindow that calls an optional listener just before each call to dismiss() goes through to
 * PopupWindow.
 */
package com.weldalia.maxlinkteacher.widget;

import android.view.View;
import android.widget.PopupWindow;

/**
 * 关闭前可回调的PopupWindow
 */
public class MyPopupWindow extends PopupWindow {

    private OnBeforeDismissListener onBeforeDismissListener;

    public MyPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public void setOnBeforeDismissListener(OnBeforeDismissListener listener) {
        onBeforeDismissListener = listener;
    }

    @Override
    public void dismiss() {
        // A null listener skips the callback; when it is set, it runs while the window is still
        // showing.
        if (onBeforeDismissListener != null) {
            onBeforeDismissListener.onBeforeDismiss();
        }
        super.dismiss();
    }

    public interface OnBeforeDismissListener {
        void onBeforeDismiss();
    }
}
