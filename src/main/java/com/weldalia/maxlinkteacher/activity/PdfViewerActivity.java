/*
 * Opens a PDF named by a relative path from the launching Intent and shows its title in a top bar.
 * Opening needs storage permission through EasyPermissions, which calls initPdf again after a
 * grant under REQUESTCODE_STORAGE. The file is looked up in the download folder by name: a cached
 * copy opens directly, and otherwise it is downloaded and then opened. Scroll callbacks hide the
 * top bar when reading forward and show it when going back, and both fades share a 100 ms
 * throttle.
 */
package com.weldalia.maxlinkteacher.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.GlobalConstant;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.common.StatusBarUtil;
import com.weldalia.maxlinkteacher.common.ToastUtils;
import com.weldalia.maxlinkteacher.common.http.OkGoUpdateHttpUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.ybq.android.spinkit.SpinKitView;
import com.vector.update_app.HttpManager;

import java.io.File;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class PdfViewerActivity extends AppCompatActivity {

    private static final String TAG = LogUtil.makeAppLogTag(PdfViewerActivity.class);

    private Context mContext;

    private PDFView mPdfView;
    private RelativeLayout mRLTopBar;
    private FrameLayout mFLContainer;

    private TextView mTVBack;
    private TextView mTVTitle;
    private SpinKitView mSpinKitView;

    // 标题
    private String title;
    // pdf地址
    private String pdfUrl;

    /**
     * Offset from the previous scroll callback, compared with the new one to tell the scroll
     * direction.
     */
    private float lastPositionOffset = 0;
    /**
     * Time of the last fade attempt, shared by fadeIn and fadeOut so that toggles closer than 100
     * ms are dropped.
     */
    private long lastFadeTime = 0;

    private final int REQUESTCODE_STORAGE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf);

        // 初始化参数
        mContext = this;

        // 状态栏透明
        new StatusBarUtil(mContext).setStatusBarFullTransparent();

        initView();

        Intent intent = getIntent();
        title = intent.getStringExtra("title");

        String path = intent.getStringExtra("path");
        // Backslashes become forward slashes before the path is appended to the server base. For
        // example, docs\a\b.pdf becomes docs/a/b.pdf.
        String tempPath = path.replaceAll("\\\\","/");
        pdfUrl = "http://www.app-server.example/" + tempPath;

        // 加载PDF
        mTVTitle.setText(title);

        initPdf();
    }

    /**
     * 系统回调权限申请结果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding the result lets EasyPermissions run the @AfterPermissionGranted method once
        // storage is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 控件初始化
     */
    private void initView() {

        mFLContainer = findViewById(R.id.fl_container);
        mRLTopBar = findViewById(R.id.rl_topbar);
        mPdfView = findViewById(R.id.pdfView);
        mTVBack = findViewById(R.id.tv_back);
        mTVBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTVTitle = findViewById(R.id.tv_title);

        mSpinKitView = findViewById(R.id.spin_kit);
    }

    /**
     * 加载pdf
     */
    // 需要权限去获取文件
    @AfterPermissionGranted(REQUESTCODE_STORAGE)
    private void initPdf() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        /**
         * pdf 文件存储在云端，下载到本地打开
         * 需要保存文件至存储卡，所以需要获取存储权限
         */
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Returns without loading. EasyPermissions calls initPdf again if the user grants the
            // permission.
            EasyPermissions.requestPermissions(this, "打开pdf需要以下权限:\n\n1.存储权限", REQUESTCODE_STORAGE, perms);
            return;
        }

        OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {

                ToastUtils.showMessage(mContext, page + " / " + pageCount);
            }
        };

        OnPageScrollListener pageScrollListener = new OnPageScrollListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset) {

                Log.i(TAG, positionOffset + "");

                // Example: offsets 0.2 then 0.35 hide the bar, and 0.35 then 0.3 show it. An
                // unchanged offset does nothing, and a move to exactly 0 counts as backward, so
                // the bar is shown.
                if (positionOffset != lastPositionOffset) {

                    if (positionOffset > lastPositionOffset && positionOffset != 0) {
                        /**
                         * 向后滚动
                         */
                        fadeOut(mRLTopBar);
                    } else {
                        /**
                         * 向前滚动
                         */
                        fadeIn(mRLTopBar);
                    }
                }

                lastPositionOffset = positionOffset;
            }
        };

        OnLoadCompleteListener loadCompleteListener = new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int nbPages) {
                mSpinKitView.setVisibility(View.GONE);
            }
        };

        // The cache name is the text after the last slash, for example docs/a/b.pdf gives b.pdf,
        // so lookup is by file name alone.
        final String cacheFileName = pdfUrl.substring(pdfUrl.lastIndexOf("/") + 1);

        // 检测文件是否已经缓存
        File file = new File(GlobalConstant.DOWNLOAD_PATH + cacheFileName);
        // A cached file opens with no network request. The same three listeners are used here and
        // after a download.
        if (file.exists()) {

            mPdfView.fromFile(file)
                    .defaultPage(0)
                    .onPageChange(pageChangeListener)
                    .onPageScroll(pageScrollListener)
                    .onLoad(loadCompleteListener)
                    .load();
        } else {

            // The file is saved under the cache name in DOWNLOAD_PATH, so the next open finds it
            // through the exists() check.
            new OkGoUpdateHttpUtil().download(pdfUrl, GlobalConstant.DOWNLOAD_PATH, cacheFileName, new HttpManager.FileCallback() {
                @Override
                public void onBefore() {

                }

                @Override
                public void onProgress(float progress, long total) {

                }

                @Override
                public void onError(String error) {
                    // The spinner is hidden either here on failure or in loadComplete on success.
                    mSpinKitView.setVisibility(View.GONE);
                    ToastUtils.showMessage(mContext, "下载失败");
                }

                @Override
                public void onResponse(File file) {
                    mPdfView.fromFile(file)
                            .defaultPage(0)
                            .onPageChange(pageChangeListener)
                            .onPageScroll(pageScrollListener)
                            .onLoad(loadCompleteListener)
                            .load();
                }

            });
        }
    }

    /**
     * 淡入
     *
     * @param view
     */
    private void fadeIn(View view) {

        // If the bar is already visible, nothing happens, so repeated backward callbacks do not
        // restart the animation.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // A call within 100 ms of the last attempt is dropped but still moves lastFadeTime. For
        // example, with attempts at 0, 80 and 160 ms, both 80 and 160 are skipped, since each is
        // only 80 ms after the one before.
        if (currentTime - lastFadeTime <= 100) {

            lastFadeTime = currentTime;
            return;
        }
        lastFadeTime = currentTime;

        // The bar is enabled and made visible before the fade-in animation starts.
        view.setEnabled(true);
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pdf_title_fadein);
        view.startAnimation(animation);
    }

    /**
     * 淡出
     *
     * @param view
     */
    private void fadeOut(View view) {

        // If the bar is already hidden, nothing happens, so repeated forward callbacks do not
        // restart the fade-out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastFadeTime <= 100) {

            lastFadeTime = currentTime;
            return;
        }
        lastFadeTime = currentTime;

        view.setEnabled(false);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pdf_title_fadeout);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }
}
