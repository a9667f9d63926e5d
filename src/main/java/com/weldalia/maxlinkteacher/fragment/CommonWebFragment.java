/*
 * Shows a web page chosen by the fragment's arguments and passes gallery picks back to it.
 * onCreateView reads url, type and enableSlideClose from the arguments and loads the page. When a
 * result arrives with REQUEST_CODE_OPEN_GALLERY, onActivityResult keeps the Phoenix selection,
 * builds '@'-separated preview and file path lists and passes them to the page's
 * openGalleryCallback. getMediaSelectList and deleteMedia read and trim the kept selection, and
 * the go-back name, params and slide-close flag are held here for other code.
 */
package com.weldalia.maxlinkteacher.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.FileUtil;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.common.StringUtils;
import com.weldalia.maxlinkteacher.widget.CommonWebView;
import com.guoxiaoxing.phoenix.core.model.MediaEntity;
import com.guoxiaoxing.phoenix.core.model.MimeType;
import com.guoxiaoxing.phoenix.picker.Phoenix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommonWebFragment extends Fragment {

    private String TAG = LogUtil.makeAppLogTag(getClass());

    public static final int REQUEST_CODE_OPEN_GALLERY = 0x01;


    private Context mContext;
    private String url;
    private String type;
    private WebView mWebView;
    /**
     * Holds whatever Phoenix.result returned for the latest gallery result.
     */
    private List<MediaEntity> mediaSelectList;

    /**
     * Both stay empty strings until a setter is called; this class only stores them.
     */
    private String goBackFunctionName = "";
    private String goBackFunctionParams = "";
    private boolean enableSlideClose;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mContext = getActivity();
        // getArguments() must be non-null here, so an arguments bundle has to be attached before
        // the view is created.
        url = getArguments().getString("url");
        type = getArguments().getString("type");
        String enableSlideCloseStr = getArguments().getString("enableSlideClose");
        // Absent or empty means true; otherwise Boolean.valueOf gives true only for "true" in any
        // letter case, so "yes" gives false.
        if (StringUtils.isEmpty(enableSlideCloseStr)) {
            enableSlideClose = true;
        } else {
            enableSlideClose = Boolean.valueOf(enableSlideCloseStr);
        }
        CommonWebView commonWebView = view.findViewById(R.id.common_webview);
        mWebView = commonWebView.getWebView();
        // local loads from the app's web asset folder, server prefixes the fixed site address, and
        // any other type loads url unchanged; the last two also show the progress bar.
        if ("local".equals(type)) {
            mWebView.loadUrl("file:///android_asset/web/" + url);
        } else if ("server".equals(type)) {
            commonWebView.showProgressBar();
            mWebView.loadUrl("http://www.school-portal.example/" + url);
        } else {
            commonWebView.showProgressBar();
            mWebView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GALLERY:
                // With no Intent there is nothing to read, so the page gets no callback.
                if (data == null) {
                    return;
                }
                mediaSelectList = Phoenix.result(data);
                //进行选择图片回调
                if (mediaSelectList == null || mediaSelectList.size() == 0) {
                    return;
                }
                final StringBuilder previewPath = new StringBuilder();
                final StringBuilder filePath = new StringBuilder();
                for (MediaEntity mediaEntity : mediaSelectList) {
                    String path;
                    // The compressed copy is used whenever the entity reports one.
                    if (mediaEntity.isCompressed()) {
                        path = mediaEntity.getCompressPath();
                    } else {
                        path = mediaEntity.getLocalPath();
                    }
                    // A video's preview is a representative frame written to a file named by the
                    // current time in milliseconds, while its file path stays the video itself.
                    if (mediaEntity.getFileType() == MimeType.ofVideo()) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(path);
                        Bitmap bitmap = mmr.getFrameAtTime();
                        try {
                            mmr.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String fileName = "" + System.currentTimeMillis();
                        String bitmapPath = FileUtil.bitmap2File(bitmap, fileName);
                        previewPath.append(bitmapPath);
                        filePath.append(path);
                    } else if (mediaEntity.getFileType() == MimeType.ofImage()) {
                        previewPath.append(path);
                        filePath.append(path);
                    }
                    previewPath.append("@");
                    filePath.append("@");
                }
                // Drops the trailing separator: images a and b give a@b@ and then a@b. The list is
                // non-empty here, so a separator is always present.
                previewPath.deleteCharAt(previewPath.lastIndexOf("@"));
                filePath.deleteCharAt(filePath.lastIndexOf("@"));
                //必须在主线程中调用
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Single quotes are escaped because each list sits inside a single-quoted
                        // JavaScript string.
                        mWebView.loadUrl("javascript:openGalleryCallback('" + previewPath.toString().replace("'", "\\'") + "','" + filePath.toString().replace("'", "\\'") + "');");
                    }
                });
                break;
        }
    }

    public List<MediaEntity> getMediaSelectList(){
        // Never returns null; when a selection exists the caller gets that same list, so changing
        // it changes this fragment's selection.
        return mediaSelectList == null ? new ArrayList<MediaEntity>() : mediaSelectList;
    }
    public void deleteMedia(int position){
        // remove(Object) takes out the first element equal to the one found at position.
        MediaEntity mediaEntity = mediaSelectList.get(position);
        mediaSelectList.remove(mediaEntity);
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

    public String getGoBackFunctionName() {
        return goBackFunctionName;
    }

    public void setGoBackFunctionName(String goBackFunctionName) {
        this.goBackFunctionName = goBackFunctionName;
    }

    public String getGoBackFunctionParams() {
        return goBackFunctionParams;
    }

    public void setGoBackFunctionParams(String goBackFunctionParams) {
        this.goBackFunctionParams = goBackFunctionParams;
    }

    public boolean isEnableSlideClose() {
        return enableSlideClose;
    }

    public void setEnableSlideClose(boolean enableSlideClose) {
        this.enableSlideClose = enableSlideClose;
    }
}
