/*
 * Wraps a WebView in a FrameLayout with a thin horizontal progress bar laid over its top edge. The
 * constructor builds both children, turns on JavaScript and DOM storage, and exposes a JSInterface
 * to page scripts under the name "android". A caller that wants the bar calls showProgressBar
 * before a load. The chrome client then moves the bar with each progress report, and the view
 * client hides it when the page finishes. For loads started without that call the bar stays
 * hidden, because progress reports change only its value.
 */
package com.weldalia.maxlinkteacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.weldalia.maxlinkteacher.common.JSInterface;

/**
 * 带加载进度条的WebView，注册JS接口"android"
 */
public class CommonWebView extends FrameLayout {

    private WebView webView;
    private ProgressBar progressBar;

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        // Three density-independent pixels converted to pixels and truncated: at density 2.75 this
        // gives 8.25, stored as 8.
        int height = (int) (3 * getResources().getDisplayMetrics().density);
        // Added after the WebView so that it is drawn on top of it, pinned to the top edge.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads inside this same WebView instead of going to another app;
                // returning true tells WebView the load was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        // Registered under "android", so page scripts reach it as window.android.
        webView.addJavascriptInterface(new JSInterface(getContext(), webView), "android");
    }

    public WebView getWebView() {
        return webView;
    }

    /** 显示加载进度条，页面加载完成后隐藏 */
    public void showProgressBar() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }
}
