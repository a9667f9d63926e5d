/*
 * Shows a full-size image preview on top of the preview library's activity: it makes the status
 * bar transparent while supplying its layout, and closes with no exit animation once the back key
 * is released.
 */
package com.weldalia.maxlinkteacher.activity;

import android.view.KeyEvent;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.StatusBarUtil;
import com.previewlibrary.GPreviewActivity;

/**
 * 查看大图
 */
public class ImageLookActivity extends GPreviewActivity {
    @Override
    public int setContentLayout() {

        // 状态栏透明
        new StatusBarUtil(this).setStatusBarFullTransparent();

        return R.layout.activity_image_look;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            overridePendingTransition(0,0);
            finish();
        }
        return false;
    }
}
