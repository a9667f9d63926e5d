/*
 * Main screen, which stacks web pages over a home fragment in one container. onCreate asks for
 * storage and camera permission, adds MainFragment at the bottom of the container and starts a
 * version check. If a permission is denied for good, a dialog sends the user to the app's system
 * settings, and the permissions are checked again on return. onStart opens a pending URL saved in
 * shared preferences as a CommonWebFragment added on top. The back key goes first to the video
 * player manager, then pops the top web fragment and runs its JavaScript callback, and otherwise
 * uses a double-press exit.
 */
package com.weldalia.maxlinkteacher.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.ActivityStack;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.common.SpUtil;
import com.weldalia.maxlinkteacher.common.StatusBarUtil;
import com.weldalia.maxlinkteacher.common.StringUtils;
import com.weldalia.maxlinkteacher.common.ToastUtils;
import com.weldalia.maxlinkteacher.common.VersionManage;
import com.weldalia.maxlinkteacher.fragment.BaseFragment;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;
import com.weldalia.maxlinkteacher.fragment.MainFragment;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * App主界面
 *
 */

public class MainActivity extends AppCompatActivity {

    private static final String TAG = LogUtil.makeAppLogTag(MainActivity.class);

    /**
     * 上下文参数
     */
    private Context mContext;

    /**
     * 公用fragment
     */
    List<Fragment> commonFragments = new ArrayList<>();

    /***
     * 软件首页fragment
     */
    private MainFragment mMainFragment;

    /**
     * Holds the last settings prompt, so onActivityResult can dismiss it once both permissions are
     * granted.
     */
    private AlertDialog dialog;
    /**
     * 按返回键退出时间
     */
    private long exitTime = 0;

    /**
     * The order is relied on: index 0 is storage and index 1 is camera, and the request and result
     * handlers read them by index.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_fragment);

        // 6.0/6.0以上需要动态请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int storagePermission = ContextCompat.checkSelfPermission(this, permissions[0]);
            int cameraPermission = ContextCompat.checkSelfPermission(this, permissions[1]);

            // Both permissions are requested together under code 321 if either is missing, so the
            // result arrives with two entries in this same order.
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, permissions, 321);
            } else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, permissions, 321);
            }
        }


        // 注入上下文参数
        mContext = MainActivity.this;

        // 加入Activity管理栈
        ActivityStack.getInstance().pushActivity(this);

        // 状态栏透明
        new StatusBarUtil(mContext).setStatusBarFullTransparent();

        // 软件首页初始化
        mMainFragment = new MainFragment();

        // The home fragment is added first, so web fragments added later to the same container
        // cover it.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mMainFragment).commit();

        // 检测版本更新
        new VersionManage(mContext).checkVersion(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The length check skips an empty result, as when the request is interrupted. Only the
        // first denied permission gets a dialog, with storage checked before camera.
        if (requestCode == 321 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                // 被禁止后不再询问回调
                boolean showRequestPermission = shouldShowRequestPermissionRationale(permissions[0]);
                // A false rationale flag after a denial means the system will not ask again, so
                // the user has to be sent to settings.
                if (!showRequestPermission) {
                    showDialogTipUserGoToAppSetting("存储权限","存储权限不可用");
                }
            } else if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {

                // 被禁止后不再询问回调
                boolean showRequestPermission = shouldShowRequestPermissionRationale(permissions[1]);
                if (!showRequestPermission) {
                    showDialogTipUserGoToAppSetting("相机权限","相机权限不可用");
                }
            }
        }
    }

    /**
     * 提示用户去应用设置界面手动开启权限
     */
    private void showDialogTipUserGoToAppSetting(String title, String msg) {
        // The dialog is not cancelable, so the user must pick a button. "Cancel" only closes it
        // and leaves the permission missing.
        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置界面
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        // Request code 123 brings control back to onActivityResult, which checks
                        // both permissions again.
                        startActivityForResult(intent, 123);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // If a permission is still missing after settings, a new dialog is shown and replaces the
        // reference held in dialog.
        if (requestCode == 123 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int storagePermission = ContextCompat.checkSelfPermission(this, permissions[0]);
            int cameraPermission = ContextCompat.checkSelfPermission(this, permissions[1]);

            if (storagePermission != PackageManager.PERMISSION_GRANTED) {

                showDialogTipUserGoToAppSetting("存储权限","存储权限不可用");
            } else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {

                showDialogTipUserGoToAppSetting("相机权限","相机权限不可用");
            } else {
                // 授权后关闭提示框
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An empty or absent url means nothing is pending, so onStart adds nothing.
        String url = SpUtil.getString(SpUtil.getSharePerference(this, "maxlink_teahcer_openinfo"), "url");
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // 加载界面
        CommonWebFragment commonWebFragment = new CommonWebFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("type", "local");

        commonWebFragment.setArguments(bundle);

        // The page is pushed before the preference is cleared. Clearing it keeps later onStart
        // calls from opening the same page again.
        addCommonFragment(commonWebFragment);

        // 清除已读取的打开信息
        SpUtil.clearSP(this, "maxlink_teahcer_openinfo");
    }

    /**
     * 连续按2次返回键就退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // 判断是否有视频播放结束页面退出
            if (NiceVideoPlayerManager.instance().onBackPressd()) {
                // If the video player manager takes the key, no fragment is popped and the exit
                // timer is not touched.
                return false;
            } else {

                // 判断是否存在浏览器界面结束后退出
                if (commonFragments.size() > 0) {

                    // The top entry is cast to CommonWebFragment, so a different Fragment type on
                    // top would throw ClassCastException here.
                    final CommonWebFragment commonWebFragment = (CommonWebFragment) getLastCommonFragment();

                    // 如果设置不允许滑动关闭则按返回键无效
                    boolean isEnableSlideClose = commonWebFragment.isEnableSlideClose();
                    // A page with slide-close disabled also ignores back, and it stays on screen.
                    if (!isEnableSlideClose) {
                        return false;
                    }

                    // The callback name and params are read before removal, because afterwards the
                    // fragment is no longer at the top of the list.
                    final String finalFunctionName = commonWebFragment.getGoBackFunctionName();
                    final String finalFunctionParams = commonWebFragment.getGoBackFunctionParams();

                    removeLastCommonFragment();

                    if (StringUtils.isEmpty(finalFunctionName)) {
                        return false;
                    }

                    // If a web page remains below, it runs the callback as JavaScript. For
                    // example, name refresh with params 1 loads javascript:refresh(1); and the
                    // params are inserted as given. If no page remains, the home fragment's
                    // current child runs it through invokeMethod.
                    if (commonFragments != null && commonFragments.size() > 0) {
                        // 在返回后显示的页面中执行回调
                        final CommonWebFragment previousFragment = (CommonWebFragment) getLastCommonFragment();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previousFragment.getWebView().loadUrl("javascript:" + finalFunctionName + "(" + finalFunctionParams + ");");
                            }
                        });
                    } else {
                        ((BaseFragment) getMainFragment().getCurrentFragment()).invokeMethod(finalFunctionName, finalFunctionParams);
                    }
                } else {
                    exit();
                }
            }
        }

        // Returns false on every path, including the ones that handled the key.
        return false;
    }

    /**
     * 按2次返回键退出,第1次按2s内没有第二次有效按下就取消
     */
    private void exit() {

        // exitTime starts at 0, so the first press shows the toast. Example: a press at 10000 ms
        // shows the toast and records the time. A second press at 11500 ms is within 2000 ms and
        // finishes. A press at 12500 ms would show the toast again and restart the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showMessage(this, "再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    public List<Fragment> getCommonFragments() {
        return commonFragments;
    }

    /**
     * 加载公用Fragment,每添加一个Fragment就加入列表末尾
     *
     * @param fragment
     */
    public void addCommonFragment(Fragment fragment) {

        // commitAllowingStateLoss lets this run from onStart even after state was saved. The list
        // entry is added at once, before the transaction executes, so getLastCommonFragment sees
        // it right away.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out)
                .add(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();

        commonFragments.add(fragment);
    }

    /**
     * 移除加载的公用Fragment
     */
    public boolean removeLastCommonFragment() {

        // Returns false on an empty stack, so callers can tell whether anything was popped.
        if (commonFragments.size() > 0) {

            Fragment fragment = commonFragments.get(commonFragments.size() - 1);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out)
                    .remove(fragment)
                    .commit();

            commonFragments.remove(fragment);

            return true;
        }

        return false;
    }

    /**
     * 获取当前的公用Fragment
     */
    public Fragment getLastCommonFragment() {
        // Returns null on an empty stack. onKeyDown calls it only after checking the size.
        if (commonFragments == null || commonFragments.size() == 0) {
            return null;
        }

        return commonFragments.get(commonFragments.size() - 1);
    }

    /**
     * 重新加载主界面
     */
    public void reloadData() {

        // Delegates to the home fragment, so it needs onCreate to have set mMainFragment.
        mMainFragment.reloadData();
    }

    /**
     * 根据下标获取对应的Fragment
     */
    public Fragment getFragment(int index) {
        return mMainFragment.getFragment(index);
    }

    /**
     * 获取主界面Fragment
     */
    public MainFragment getMainFragment() {
        return mMainFragment;
    }

    /**
     * 获取主界面当前Fragment
     */
    public Fragment getMainCurrentFragment() {
        return mMainFragment.getCurrentFragment();
    }
}
