/*
 * Runtime permission helpers for Android. Static methods check single permissions and ask for
 * camera or storage access. checkStoragePermission tests write access, then shows a hint or raises
 * the system prompt, and returns false until access is granted. PermissionTool wraps one request
 * flow. checkAndRequestPermission either calls the listener at once or asks the system under
 * REQUEST_CODE_REQUEST_PERMISSION. The Activity must then hand its permission result to
 * onRequestPermissionResult, which calls the listener when every permission is granted and
 * otherwise opens the app's settings page.
 */
package com.weldalia.maxlinkteacher.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.widget.Toast;

/**
 * 权限请求
 */
public class PermissionManage {

    /**
     * Request code for checkStoragePermission's prompt. The answer reaches the Activity's
     * onRequestPermissionsResult under this value.
     */
    public static int PERMISSION_REQUEST_CODE = 100;

    /**
     * Codes under which PermissionTool's prompt and its settings screen report back.
     * onRequestPermissionResult ignores any other request code.
     */
    public static final int REQUEST_CODE_REQUEST_PERMISSION = 1027;
    private static final int REQUEST_CODE_REQUEST_SETTING = 1028;
    private static final String PACKAGE_URL_SCHEME = "package:";

    public static boolean checkPermission(Context context, String permissionString) {
        // From API 23 the context answers directly, and older releases go through the support
        // library's PermissionChecker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED;
        }
        return PermissionChecker.checkSelfPermission(context, permissionString) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean checkCameraPermission(Context context) {
        return checkPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean checkSDCardPermission(Context context) {
        // True only when both read and write storage are granted.
        return checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Requires API 23, because Activity.requestPermissions is missing on older releases, so
     * callers must check the version first.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermission(Activity activity, String[] permission, int requestCode) {
        activity.requestPermissions(permission, requestCode);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestCameraPermission(Activity activity, int requestCode) {
        String[] permissions = {Manifest.permission.CAMERA};
        requestPermission(activity, permissions, requestCode);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestSDCardPermission(Activity activity, int requestCode) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermission(activity, permissions, requestCode);
    }

    /**
     * 检查权限（READ_EXTERNAL_STORAGE， WRITE_EXTERNAL_STORAGE）
     *
     * @return 如果不获取权限，需要强制获取权限才能操作（返回false）
     */
    public static boolean checkStoragePermission(Context context) {
        // 如果没有授予该权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // 之前拒绝过该权限，提示用户到设置中打开
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // context must be an Activity because of the casts. The rationale is true after an
                // earlier denial, so this path points the user to settings instead of prompting
                // again.
                Toast.makeText(context, "你之前拒绝过此权限, 请到应用设置中打开权限", Toast.LENGTH_LONG).show();
            } else {
                //弹出对话框请求授权
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, PERMISSION_REQUEST_CODE);
            }
            // False both when access was denied and when a prompt was just raised. The outcome
            // arrives later with request code PERMISSION_REQUEST_CODE.
            return false;
        } else {
            // 拥有该权限
            return true;
        }
    }

    /*
    主要处理兼容，确保正常，利用回调告知请求结果
     */
    public static class PermissionTool {

        private PermissionListener mListener;

        /**
         * Preset permission groups for callers to pass to checkAndRequestPermission.
         */
        public String[] mainNeedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        public String[] qrCodeNeedPermissions = new String[]{Manifest.permission.CAMERA};
        public String[] requestNeedPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        public String[] lackPermission;

        public PermissionTool(PermissionListener mListener) {
            this.mListener = mListener;
        }

        /*
            检查权限集合，判断分支
         */
        public void checkAndRequestPermission(Activity context, String... permissions) {
            boolean isNotLack = true;
            for (String permission : permissions) {
                // A single missing permission is enough to request the whole set, including
                // permissions already granted.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    isNotLack = false;
                Log.d("state", "" + ActivityCompat.checkSelfPermission(context, permission));
            }
            if (isNotLack) {
                // Nothing needs asking, so the listener runs synchronously and no system dialog
                // appears.
                mListener.allGranted();
            } else {
                ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_REQUEST_PERMISSION);
            }
        }

        /**
         * Call this from the Activity's onRequestPermissionsResult with the same arguments.
         * permissions and grantResults are matched by index.
         */
        public void onRequestPermissionResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE_REQUEST_PERMISSION) {
                boolean isGranted = true;
                for (int index = 0; index < grantResults.length; index++) {
                    // Any single denial fails the whole set.
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
                        isGranted = false;
                    Log.d("PermissionTool", "onRequestPermissionResult(): " + grantResults[index] + "permission" + permissions[index]);
                }
                if (isGranted) {
                    mListener.allGranted();
                } else {
                    //弹窗提示，引导用户设置
                    Toast.makeText(activity, "部分所需权限未开启，将影响功能正常使用，请开启权限！", Toast.LENGTH_LONG).show();
                    // On failure the listener is not called, and the user is shown a toast and
                    // sent to settings.
                    startAppSettings(activity);
                }
            }
        }

        //启动应用的设置跳转
        public void startAppSettings(Activity activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // "package:" plus this app's package name selects this app's details screen.
            intent.setData(Uri.parse(PACKAGE_URL_SCHEME + activity.getPackageName()));
            // The settings screen reports back to the Activity with REQUEST_CODE_REQUEST_SETTING.
            activity.startActivityForResult(intent, REQUEST_CODE_REQUEST_SETTING);
        }
    }

    /**
     * Only success is reported. A denial leads to the settings screen with no callback.
     */
    public interface PermissionListener {
        void allGranted();
    }


}
