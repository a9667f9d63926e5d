/*
 * Asks the server for the newest teacher app version and compares its versionCode with the
 * installed one. When the server's version is newer, it either signals a caller's Handler or shows
 * a dialog. The dialog's confirm button downloads the APK into DOWNLOAD_PATH through
 * OkGoUpdateHttpUtil and then opens the system installer with a FileProvider URI. Callbacks from
 * OkhttpUtil and from the download arrive on the main thread, so dialogs and toasts are shown
 * directly. The Context must be able to show an AlertDialog, such as an Activity.
 */
package com.weldalia.maxlinkteacher.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.weldalia.maxlinkteacher.common.http.CallBackUtil;
import com.weldalia.maxlinkteacher.common.http.OkGoUpdateHttpUtil;
import com.weldalia.maxlinkteacher.common.http.OkhttpUtil;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测与更新
 */
public class VersionManage {
    private static final String TAG = LogUtil.makeAppLogTag(VersionManage.class);
    private static final String SERVER_URL = "http://www.app-server.example/";

    private Context mContext;

    public VersionManage(Context context) {
        mContext = context;
    }

    /**
     * 检测版本, 有新版本时弹出更新对话框
     * @param manual 手动检测时, 已是最新版本或检测失败也提示
     */
    public void checkVersion(boolean manual) {
        check(manual, null);
    }

    /**
     * 检测版本, 有新版本时发送what为1的消息
     * @param handler 接收消息
     */
    public void checkVersion(Handler handler) {
        // The Handler variant never shows a toast: failures are only logged, and no message is
        // sent when there is no update.
        check(false, handler);
    }

    private void check(final boolean manual, final Handler handler) {
        Map<String, String> params = new HashMap<>(2);
        // appType=teacher is added to the GET query string.
        params.put("appType", "teacher");
        OkhttpUtil.okHttpGet(SERVER_URL + "app/version/newest.action", params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.e(TAG, "checkVersion", e);
                if (manual) {
                    ToastUtils.showMessage(mContext, "检查更新失败");
                }
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // The server signals success with resCode "1". Any other code becomes a
                    // JSONException carrying resMsg, which the catch below sends to onFailure like
                    // a network error.
                    if (!"1".equals(result.getString("resCode"))) {
                        throw new JSONException(result.optString("resMsg"));
                    }
                    JSONObject data = result.getJSONObject("data");
                    // A missing or non-numeric versionCode also throws JSONException; equal codes
                    // count as not newer.
                    boolean newer = data.getInt("versionCode") > UpdateAppUtil.getVersionCode(mContext);
                    if (handler != null) {
                        if (newer) {
                            handler.sendEmptyMessage(1);
                        }
                    } else if (newer) {
                        showUpdateDialog(data);
                    } else if (manual) {
                        ToastUtils.showMessage(mContext, "当前已是最新版本");
                    }
                } catch (JSONException e) {
                    // Passing a null Call works because onFailure here never reads it.
                    onFailure(null, e);
                }
            }
        });
    }

    private void showUpdateDialog(JSONObject data) throws JSONException {
        // The regex matches single backslashes, so a server path like dir\app.apk becomes
        // dir/app.apk before it is appended to SERVER_URL.
        final String apkUrl = SERVER_URL + data.getString("apkPath").replaceAll("\\\\", "/");
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本 " + data.getString("versionName"))
                .setMessage(data.optString("notes"))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(apkUrl);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 下载安装包到下载目录, 完成后安装 */
    private void downloadApk(String apkUrl) {
        // Takes the text after the last slash as the file name, e.g. .../dir/app.apk gives
        // app.apk.
        String fileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
        new OkGoUpdateHttpUtil().download(apkUrl, GlobalConstant.DOWNLOAD_PATH, fileName, new HttpManager.FileCallback() {
            @Override
            public void onBefore() {
                ToastUtils.showMessage(mContext, "开始下载新版本");
            }

            @Override
            public void onProgress(float progress, long total) {
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "downloadApk: " + error);
                ToastUtils.showMessage(mContext, "下载失败");
            }

            @Override
            public void onResponse(File file) {
                installApk(file);
            }
        });
    }

    private void installApk(File file) {
        // The authority is the package name plus ".fileprovider". It must match a provider
        // declared by the app, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK allows starting the
        // activity from a non-Activity Context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
