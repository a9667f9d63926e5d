/*
 * Shows a web page in the CommonWebView of the fragment_webview layout, loading the url a subclass
 * sets in its constructor with the signed-in user's userId, kindergartenId and role appended as a
 * query string. reload repeats that request, invokeMethod runs a JavaScript function in the page,
 * and onDestroy dismantles the WebView. The first two need onCreateView to have set mContext and
 * mWebView.
 */
package com.weldalia.maxlinkteacher.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.common.SpUtil;
import com.weldalia.maxlinkteacher.widget.CommonWebView;

public class BaseFragment extends Fragment {

    /**
     * getClass() gives the runtime class, so each subclass gets its own tag.
     */
    protected String TAG = LogUtil.makeAppLogTag(getClass());

    protected Context mContext;
    /**
     * Base page address that subclasses assign in their constructor; the query string is appended
     * to it.
     */
    protected String url;
    protected WebView mWebView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mContext = getActivity();
        CommonWebView commonWebView = view.findViewById(R.id.common_webview);
        mWebView = commonWebView.getWebView();
        String userid = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "userid");
        String kindergartenid = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID");
        String role = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_ROLE");
        // For example userid 7, kindergartenid 3 and role 2 give
        // url?userId=7&kindergartenId=3&role=2.
        mWebView.loadUrl(url + "?userId=" + userid + "&kindergartenId=" + kindergartenid + "&role=" + role);
        return view;
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    public void reload() {
        String userid = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "userid");
        String kindergartenid = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID");
        String role = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_ROLE");
        // The values are read again, so anything stored since the first load takes effect.
        mWebView.loadUrl(url + "?userId=" + userid + "&kindergartenId=" + kindergartenid + "&role=" + role);
    }

    /**
     * params goes between the parentheses verbatim, so it must be JavaScript argument text; for
     * example ("refresh", "1,'a'") runs refresh(1,'a');.
     */
    public void invokeMethod(final String functionName, final String params) {
        //必须在主线程中调用
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + functionName + "(" + params + ");");
            }
        });
    }
}
