/*
 * Launch screen that shows the bundled login page in a CommonWebView, with the status bar made
 * transparent so the page draws beneath it.
 */
package com.weldalia.maxlinkteacher.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.StatusBarUtil;
import com.weldalia.maxlinkteacher.widget.CommonWebView;

/**
 * 登录界面（启动页）
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_webview);

        // 状态栏透明
        new StatusBarUtil(this).setStatusBarFullTransparent();

        CommonWebView commonWebView = findViewById(R.id.common_webview);
        commonWebView.getWebView().loadUrl("file:///android_asset/web/page/login/mljy_login.html");
    }
}
