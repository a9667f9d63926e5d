/*
 * Makes an activity's status bar fully transparent, with content laid out underneath it. The
 * Context given to the constructor must be an Activity, because it is cast directly.
 */
package com.weldalia.maxlinkteacher.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具类
 */
public class StatusBarUtil {
    private Activity mActivity;

    public StatusBarUtil(Context context) {
        mActivity = (Activity) context;
    }

    /** 状态栏全透明, 内容延伸到状态栏下 */
    public void setStatusBarFullTransparent() {
        // Window.setStatusBarColor exists from API 21, so older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // LAYOUT_FULLSCREEN lets content extend under the status bar; LAYOUT_STABLE keeps
            // insets steady as the system bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
