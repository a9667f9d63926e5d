/*
 * Mine tab that points the inherited url at a bundled asset page and can rerun its initMinePage()
 * JavaScript on the UI thread.
 */
package com.weldalia.maxlinkteacher.fragment;

import android.app.Activity;

/**
 * 我的
 */
public class FragmentMine extends BaseFragment {

    public FragmentMine() {
        url = "file:///android_asset/web/page/mine/mljy_mine.html";
    }

    /** 重新加载数据 */
    public void reloadData() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:initMinePage();");
            }
        });
    }
}
