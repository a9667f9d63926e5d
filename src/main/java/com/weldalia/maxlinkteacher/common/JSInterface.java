/*
 * Exposes native app features to page JavaScript as @JavascriptInterface methods of one bridge
 * object bound to a context and a web view. Page calls arrive on a background thread owned by the
 * WebView, so methods that touch a web view move that work to the UI thread with runOnUiThread or
 * a post. Results go back to pages as javascript: URLs that call page functions such as setCache,
 * commentCallBack or releaseSuccess. The session lives in one shared-preferences file that login,
 * saveUserId, changeKindergarten and clearUserinfo write and the upload methods read. Navigation
 * works either on MainActivity's stack of common fragments or on ActivityStack, and many calls
 * answer the topmost common fragment. Uploads build form fields, compress images or take a video
 * frame as thumbnail, and post through OkhttpUtil with callbacks that report to the page or by
 * toast.
 */
package com.weldalia.maxlinkteacher.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.activity.CommonWebViewActivity;
import com.weldalia.maxlinkteacher.activity.ImageLookActivity;
import com.weldalia.maxlinkteacher.activity.LoginActivity;
import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.activity.PdfViewerActivity;
import com.weldalia.maxlinkteacher.activity.PlayVideoActivity;
import com.weldalia.maxlinkteacher.common.http.CallBackUtil;
import com.weldalia.maxlinkteacher.common.http.OkGoUpdateHttpUtil;
import com.weldalia.maxlinkteacher.common.http.OkhttpUtil;
import com.weldalia.maxlinkteacher.fragment.BaseFragment;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;
import com.weldalia.maxlinkteacher.fragment.FragmentClassCircle;
import com.weldalia.maxlinkteacher.fragment.TrainVideoFragment;
import com.weldalia.maxlinkteacher.widget.MyPopupWindow;
import com.guoxiaoxing.phoenix.compress.picture.internal.PictureCompressor;
import com.guoxiaoxing.phoenix.core.PhoenixOption;
import com.guoxiaoxing.phoenix.core.model.MimeType;
import com.guoxiaoxing.phoenix.picker.Phoenix;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.previewlibrary.enitity.ThumbViewInfo;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the app and the JavaScript of its web pages.
 */
public class JSInterface {
    /**
     * Log tag built by LogUtil from the runtime class; the debug logs in jsontohtml and
     * getVersionChange use it.
     */
    private String TAG = LogUtil.makeAppLogTag(getClass());
    /**
     * Request code constant with value 1, public and static so it can be read without an instance.
     */
    public static final int REQUESTCODE_QRCODE = 1;
    /**
     * Context of the hosting screen. Most methods cast it to Activity, and every method that works
     * with common fragments casts it to MainActivity, so those calls need the bridge to be created
     * with that activity.
     */
    private Context mContext;
    /**
     * Web view this bridge serves; getCacheSize, clearCache, getVersion, getVersionChange and
     * loadImage send their results to it by loading javascript: URLs.
     */
    private WebView mWebView;
    /**
     * Comment popup from the latest showPopupCommnet call; each call replaces it, and the submit
     * button dismisses whichever popup the field holds at that moment.
     */
    private MyPopupWindow popupWindow;

    /**
     * Only stores the two references; no other setup happens here.
     */
    public JSInterface(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }

    /**
     * Test toast
     * @param toast text to show
     */
    @JavascriptInterface
    public void showToast(String toast) {
        // Shows the text from the page as a toast through ToastUtils.
        ToastUtils.showMessage(mContext, toast);
    }

    /**
     * Test json
     * @return a sample json array
     */
    @JavascriptInterface
    public String jsontohtml(){
        Log.d(TAG, "jsontohtml");
        // Builds three fixed records; the third has a phone key the other two lack, so page code
        // reading the array has to allow for missing keys.
        JSONArray jsons = new JSONArray();
        try {
            JSONObject json1 = new JSONObject();
            json1.put("name", "alice");
            json1.put("age", 25);
            json1.put("address", "\u4e2d\u56fd\u4e0a\u6d77");
            jsons.put(json1);
            JSONObject json2 = new JSONObject();
            json2.put("name", "bob");
            json2.put("age", 22);
            json2.put("address", "\u4e2d\u56fd\u5317\u4eac");
            jsons.put(json2);
            JSONObject json3 = new JSONObject();
            json3.put("name", "carol");
            json3.put("age", 26);
            json3.put("address", "\u4e2d\u56fd\u6df1\u5733");
            json3.put("phone", "13000000000");
            jsons.put(json3);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, and none is used here, so the
            // catch just logs; whatever the array holds by then is still returned.
            e.printStackTrace();
        }
        // A String returned from a @JavascriptInterface method reaches the calling script directly
        // as the call's result, so no javascript: URL is needed here.
        return jsons.toString();
    }

    /**
     * Login
     * @param userid the user's id
     * @param kindergartenId id of the selected kindergarten
     * @param kindergartenname name of the selected kindergarten
     * @param role the user's role
     */
    @JavascriptInterface
    public void login(String userid, String kindergartenId, String kindergartenname, String role) {
        // The session is saved before MainActivity starts, so the stored ids are already in place
        // when it comes up.
        saveUserId(userid, kindergartenId, kindergartenname, role);
        // finish closes the calling activity, so pressing Back in MainActivity does not return to
        // it; mContext must be an Activity for the cast.
        Intent it = new Intent(mContext, MainActivity.class);
        mContext.startActivity(it);
        ((Activity)mContext).finish();
    }


    /**
     * Ends the session: clears the stored user data and push alias first, then opens the login
     * screen, then asks ActivityStack to pop every activity it tracks.
     */
    @JavascriptInterface
    public void logoff() {
        clearUserinfo();

        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
        ActivityStack.getInstance().popAllActivity();
    }
    /**
     * Stores the user's information
     * @param userid the user's id
     * @param kindergartenId id of the kindergarten
     * @param kindergartenname name of the kindergarten
     * @param role the user's role
     */
    @JavascriptInterface
    public void saveUserId(String userid, String kindergartenId, String kindergartenname, String role) {
        // Each value goes to its own key in the same preferences file; clearUserinfo,
        // releaseClassCircle, releaseParentChildTask and saveScore read the same file name and
        // keys, so renaming one breaks those reads.
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "userid", userid);
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID", kindergartenId);
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTEN_NAME", kindergartenname);
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_ROLE", role);
        // Registers the user id as this device's alias with the cloud push service; both callbacks
        // are empty, so a failed registration is reported neither to the page nor to the user.
        PushServiceFactory.getCloudPushService().addAlias(userid, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Changes the kindergarten selected by the user
     * @param kindergartenId new kindergarten id
     * @param kindergartenName new kindergarten name
     */
    @JavascriptInterface
    public void changeKindergarten(String kindergartenId, String kindergartenName) {
        // Only the two kindergarten keys change; user id and role keep the values saved at login.
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID", kindergartenId);
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTEN_NAME", kindergartenName);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            // reloadData touches views, so it is posted to the UI thread; the fragment removal
            // after it runs at once on the calling thread, so it can happen before the reload
            // runs.
            @Override
            public void run() {
                ((MainActivity)mContext).reloadData();
            }
        });
        ((MainActivity)mContext).removeLastCommonFragment();
    }

    /**
     * Clears the user's information
     */
    @JavascriptInterface
    public void clearUserinfo() {
        // The stored id is read before clearSP wipes the file because removeAlias needs it;
        // swapping these steps would lose the id before the alias is released.
        String userid = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "userid");
        // Failures of alias removal are ignored; the local data is cleared either way.
        PushServiceFactory.getCloudPushService().removeAlias(userid, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
        // Clears the user-info preferences file only after the alias call has been made with the
        // old id.
        SpUtil.clearSP(mContext, "maxlink_teahcer_userinfo");
    }

    /**
     * Clears the web view's navigation history
     */
    @JavascriptInterface
    public void clearHistory() {
        // clearHistory has to run on the UI thread; postDelayed puts it there, 500 ms after this
        // call returns.
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.clearHistory();
            }
        }, 500);
    }

    /**
     * Opens a page in the browser
     * @param url url of the page
     */
    @JavascriptInterface
    public void openWebPage(String url) {
        // The URL goes to whatever app handles ACTION_VIEW for it; if none does, startActivity
        // throws ActivityNotFoundException. The intent has no new-task flag, so mContext has to be
        // an Activity context.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }

    /**
     * Goes back to a previous page
     * @param step number of steps back, 1 by default
     * @param functionName js function to call afterwards
     * @param params arguments passed to functionName
     */
    @JavascriptInterface
    public void goBack(String step, final String functionName, final String params) {
        // A null or empty step means one step; any other value has to parse as a decimal int, and
        // zero or a negative count removes nothing but still runs the callback part below.
        int count = 1;
        if (!StringUtils.isEmpty(step)) {
            count = Integer.parseInt(step);
        }
        for (int i = 0; i < count; i++) {
            // In MainActivity each step removes the top common fragment; in CommonWebViewActivity
            // each step pops whatever activity is on top of ActivityStack, so a count above one
            // also closes screens below. Any other context skips the loop body.
            if (mContext instanceof MainActivity) {
                ((MainActivity)mContext).removeLastCommonFragment();
            } else if (mContext instanceof CommonWebViewActivity) {
                Activity activity = ActivityStack.getInstance().currentActivity();
                ActivityStack.getInstance().popActivity(activity);
            }
        }
        // Run the given js function, if any, in the main screen's page now shown
        final Context context = mContext instanceof MainActivity ? mContext : ActivityStack.getInstance().currentActivity();
        // After popping, the page to call back lives in whatever activity is now on top; only
        // MainActivity is handled, so any other top activity, or an empty functionName, ends the
        // call here.
        if (StringUtils.isEmpty(functionName) || !(context instanceof MainActivity)) {
            return;
        }
        // The topmost common fragment is the visible page; with none open the call goes to
        // MainActivity's current main fragment. Example: step '2' with three common fragments open
        // leaves one, and functionName runs in that fragment's page.
        List<Fragment> fragmentList = ((MainActivity)context).getCommonFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            final CommonWebFragment commonFragment = (CommonWebFragment)fragmentList.get(fragmentList.size() - 1);
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // params is inserted unquoted between the parentheses, so the caller passes
                    // ready-made JavaScript arguments: functionName refresh with params 'ok',2
                    // gives javascript:refresh('ok',2); and an empty params calls the function
                    // with no arguments.
                    commonFragment.getWebView().loadUrl("javascript:" + functionName +"(" + params + ");");
                }
            });
        } else {
            // Casting assumes the current main fragment is a BaseFragment that exposes its web
            // view.
            final BaseFragment currentFragment = (BaseFragment)(((MainActivity)context).getMainCurrentFragment());
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentFragment.getWebView().loadUrl("javascript:" + functionName +"(" + params + ");");
                }
            });
        }
    }

    /**
     * Opens a new page
     * @param url url of the page
     * @param type where the url points: "local", "server" or a full url
     * @param enableSlideClose whether sliding back is enabled
     */
    @JavascriptInterface
    public void openActivity(String url, String type, String enableSlideClose) {
        // Opens the page inside MainActivity as a new CommonWebFragment on top of its common
        // fragment stack, not as a new activity; goBack later pops it through
        // removeLastCommonFragment. The three values become fragment arguments under the same
        // keys.
        CommonWebFragment commonFragment = new CommonWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("type", type);
        bundle.putString("enableSlideClose", enableSlideClose);
        commonFragment.setArguments(bundle);
        ((MainActivity)mContext).addCommonFragment(commonFragment);
    }

    @JavascriptInterface
    public void openWebViewActivity(String url, String type) {
        // Unlike openActivity, this starts a separate CommonWebViewActivity with url and type
        // extras; goBack and goBackActivity close such screens through ActivityStack.
        Intent intent = new Intent(mContext, CommonWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        mContext.startActivity(intent);
    }

    /**
     * Closes activities
     * @param step number of steps back, 1 by default
     */
    @JavascriptInterface
    public void goBackActivity(String step) {
        // Same step parsing as goBack: null or empty means 1, and anything else has to parse as an
        // int.
        int count = 1;
        if (!StringUtils.isEmpty(step)) {
            count = Integer.parseInt(step);
        }
        for (int i = 0; i < count; i++) {
            // Pops the activity currently on top each time, so count screens close from the top
            // down; no page callback follows.
            Activity activity = ActivityStack.getInstance().currentActivity();
            ActivityStack.getInstance().popActivity(activity);
        }

    }

    /**
     * Passes the cache size to the page
     */
    @JavascriptInterface
    public void getCacheSize() {
        // The size is computed on the calling thread and only the web view call moves to the UI
        // thread. It is wrapped in single quotes without escaping, so setCache receives it as a
        // string.
        final String size = DataCleanManager.getTotalCacheSize(mContext);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:setCache('" + size + "');");
            }
        });
    }

    /**
     * Clears the cache
     */
    @JavascriptInterface
    public void clearCache() {
        // Clears first, then measures again, so setCache receives the size that remains after
        // clearing instead of a fixed zero.
        DataCleanManager.clearAllCache(mContext);
        final String size = DataCleanManager.getTotalCacheSize(mContext);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:setCache('" + size + "');");
            }
        });
    }

    /**
     * Passes the version name to the page
     */
    @JavascriptInterface
    public void getVersion() {
        // The version name from UpdateAppUtil goes to the page's setVersion; loadUrl is posted to
        // the UI thread because WebView calls need it.
        final String version = UpdateAppUtil.getVersionName(mContext);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:setVersion('" + version + "');");
            }
        });
    }

    /**
     * Checks for an upgrade
     */
    @JavascriptInterface
    public void checkUpgrade() {
        // Starts a version check through VersionManage with the flag true; nothing is sent back to
        // the page from here.
        new VersionManage(mContext).checkVersion(true);
    }

    /**
     * Tells the page when a newer version exists
     */
    @JavascriptInterface
    public void getVersionChange() {
        // Receives the result message from VersionManage; only what == 1, a newer version, reaches
        // the page as setVersionChange(), and other codes are dropped.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A new version exists
                if (msg.what == 1) {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "versionChange");
                            mWebView.loadUrl("javascript:setVersionChange();");
                        }
                    });
                }
            }
        };
        // The handler is handed to VersionManage, which sends the message that triggers the page
        // call.
        new VersionManage(mContext).checkVersion(handler);
    }

    /**
     * Shows the comment popup
     */
    @JavascriptInterface
    @SuppressLint("WrongConstant")
    public void showPopupCommnet() {
        // Both keyboard callbacks are empty, so registering the listener has no visible effect
        // here.
        SoftKeyBoardListener.setListener((Activity)mContext, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
            }
        });
        // Inflated without a parent because the view becomes the popup's content; the input and
        // button are found and set up before the popup shows.
        View commentView = LayoutInflater.from(mContext).inflate(R.layout.comment_popupwindow, null);
        final EditText inputComment  = commentView.findViewById(R.id.comment);
        final Button btnSubmitComment = commentView.findViewById(R.id.submit_comment);
        btnSubmitComment.setText("\u8bc4\u8bba");
        inputComment.setHint("\u8bf7\u8f93\u5165\u8bc4\u8bba");

        // Full width, height of its content, and focusable so the EditText can take keyboard
        // input.
        popupWindow = new MyPopupWindow(commentView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        // Returning false lets every touch reach the popup's own views as usual.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true would intercept the touch event
                return false;
            }
        });
        popupWindow.setFocusable(true);
        // Touches outside dismiss the popup; a background drawable, set next, is what lets
        // PopupWindow detect those touches on older Android versions.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Move the popup up with the soft keyboard
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // setSoftInputMode replaces the earlier mode rather than adding to it, so only
        // SOFT_INPUT_ADJUST_RESIZE applies, which keeps the popup above the keyboard.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Shown at the bottom edge with no x or y offset.
        popupWindow.showAtLocation(commentView, Gravity.BOTTOM, 0, 0);

        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);

        // The animation style is set after showAtLocation; update() below applies the changed
        // settings to the popup that is already showing.
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        popupWindow.update();
        // The keyboard is requested through a delayed post so the request comes after the popup is
        // on screen.
        popupInputMethodWindow(inputComment);

        // Hides the keyboard whenever MyPopupWindow reports a coming dismissal, so an outside
        // touch closes the keyboard along with the popup.
        popupWindow.setOnBeforeDismissListener(new MyPopupWindow.OnBeforeDismissListener() {
            @Override
            public void onBeforeDismiss() {
                InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(inputComment.getWindowToken(), 0);
            }
        });

        // Submit the comment
        btnSubmitComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text has to be 1 to 100 characters: input of only spaces counts as
                // empty, a 101-character comment is refused with a toast, and in both cases the
                // popup stays open.
                final String finalComment = inputComment.getText().toString().trim();
                if (finalComment.length() <= 0) {
                    ToastUtils.showMessage(mContext, "\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
                } else if (finalComment.length() > 100) {
                    ToastUtils.showMessage(mContext, "\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u8d85\u8fc7100\u5b57");
                } else {
                    // Pass the comment to the web view
                    final String jsComment = escapeJsString(finalComment);
                    // With no common fragment open the reply goes to the class-circle fragment at
                    // MainActivity index 1, otherwise to the topmost common fragment's page; both
                    // receive the escaped text through commentCallBack.
                    List<Fragment> fragmentList = ((MainActivity)mContext).getCommonFragments();
                    if (fragmentList == null || fragmentList.size() == 0) {
                        final WebView webView = ((FragmentClassCircle)(((MainActivity)mContext).getFragment(1))).getWebView();
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:commentCallBack('" + jsComment + "');");
                            }
                        });
                    } else {
                        final CommonWebFragment commonFragment = (CommonWebFragment) fragmentList.get(fragmentList.size() - 1);
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                commonFragment.getWebView().loadUrl("javascript:commentCallBack('" + jsComment + "');");
                            }
                        });
                    }

                    // Hides the keyboard before dismissing; the before-dismiss listener makes the
                    // same call again.
                    InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(inputComment.getWindowToken(), 0);
                    popupWindow.dismiss();
                }
            }
        });



    }

    /**
     * Escapes text for use inside a single-quoted js string
     * @param value text to escape
     * @return the escaped text
     */
    private static String escapeJsString(String value) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again. Example: it's a\b becomes it\'s a\\b, and a line break becomes the two
        // characters \n, so the text stays one single-quoted JS literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Shows the soft keyboard for the given view after a short delay
     * @param view view that receives the input
     */
    private void popupInputMethodWindow(final View view) {
        // A 200 ms delay lets the popup attach before showSoftInput asks for the keyboard on the
        // given view.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }

        }, 200);
    }

    /**
     * Opens the media picker
     * @param type media type to pick
     * @param number maximum number of files
     */
    @JavascriptInterface
    public void openGallery(String type, int number) {
        // Needs both camera and storage permission; if either is missing the picker does not open,
        // and on Android 6.0 and later the three permissions are requested, so the page has to
        // call again once they are granted. Below 6.0 the call then does nothing.
        if (PermissionManage.checkCameraPermission(mContext) && PermissionManage.checkSDCardPermission(mContext)) {
            // Any type other than image or video picks both kinds; example: type video picks only
            // videos, while null or an empty type picks all.
            int fileType = MimeType.ofAll();
            if ("image".equals(type)) {
                fileType = MimeType.ofImage();
            } else if ("video".equals(type)) {
                fileType = MimeType.ofVideo();
            }
            // Results go to the topmost common fragment, so at least one has to be open; its
            // current selection is passed to the picker so earlier picks stay selected.
            List<Fragment> fragmentList = ((MainActivity)mContext).getCommonFragments();
            final CommonWebFragment commonFragment = (CommonWebFragment)fragmentList.get(fragmentList.size() - 1);

            // Allows zero up to number items, with preview, camera and compression enabled;
            // results are delivered to commonFragment under REQUEST_CODE_OPEN_GALLERY.
            Phoenix.with()
                    .theme(PhoenixOption.THEME_DEFAULT)
                    .fileType(fileType)
                    .maxPickNumber(number)
                    .minPickNumber(0)
                    .spanCount(4)
                    .enablePreview(true)
                    .enableCamera(true)
                    .enableAnimation(true)
                    .enableCompress(true)
                    .compressPictureFilterSize(1024)
                    .compressVideoFilterSize(2018)
                    .thumbnailHeight(160)
                    .thumbnailWidth(160)
                    .enableClickSound(false)
                    .pickedMediaList(commonFragment.getMediaSelectList())
                    .videoFilterTime(0)
                    .mediaFilterSize(500000).start(commonFragment, 1, CommonWebFragment.REQUEST_CODE_OPEN_GALLERY);
        } else {
            // Permissions are requested only on API 23 and later, where runtime permission
            // requests exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionManage.requestPermission((Activity)mContext, permissions, PermissionManage.PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Removes a selected media file
     * @param fileIndex index of the file
     */
    @JavascriptInterface
    public void deleteSelectedMedia(int fileIndex) {
        // Deletion is delegated to the topmost common fragment, which holds the selected-media
        // list; fileIndex is passed on unchanged, so it has to match that list's indexing.
        List<Fragment> fragmentList = ((MainActivity)mContext).getCommonFragments();
        CommonWebFragment commonFragment = (CommonWebFragment)fragmentList.get(fragmentList.size() - 1);

        commonFragment.deleteMedia(fileIndex);
    }

    /**
     * Publishes to the class circle
     * @param msg content
     * @param isAllowComments whether comments are allowed
     * @param sendClasses target classes
     * @param sendType publish type
     * @param imgs file paths separated by '*'
     * @param isMaterial whether it is growth material
     * @param studentIds student ids
     * @param isRelease release flag
     * @param fileExistids ids of existing files
     * @param targetId target id
     * @param compared value passed back to the page
     * @param termId term id
     * @param classId class id
     * @param flag publish state
     */
    @JavascriptInterface
    public void releaseClassCircle(final String msg, String isAllowComments, String sendClasses, String sendType, String imgs, String isMaterial, String studentIds,
                                   final String isRelease, String fileExistids, String targetId, final String compared, String termId, String classId, final String flag) {
        // Publisher and kindergarten come from the saved session, not from the page, so the
        // publish uses whoever is stored at login.
        String userId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "userid");
        String kindergartenId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID");
        String url = "http://www.app-server.example/app/classCircle/publish";
        // The capacity only sizes the map; optional fields below are added only when non-empty, so
        // the server sees them absent rather than blank.
        Map<String, String> params = new HashMap<>(16);
        params.put("userId", userId);
        params.put("kindergartenIds", kindergartenId);
        params.put("classIds", sendClasses);
        params.put("content", msg);
        params.put("isComments", isAllowComments);
        params.put("type", sendType);
        params.put("appType", "teacher");
        params.put("isMaterial", isMaterial);
        params.put("studentIds", studentIds);
        if (!StringUtils.isEmpty(isRelease)) {
            params.put("isRelease", isRelease);
        }
        // Flag 2 changes only the endpoint; the same fields and files go to the growth-material
        // path.
        if (!StringUtils.isEmpty(flag) && "2".equals(flag)) {  // Growth material is published to its own path
            url = "http://www.app-server.example/app/growupMaterial/addDirectMaterial";
        }
        if (!StringUtils.isEmpty(fileExistids)) {
            params.put("fileExistids", fileExistids);
        }
        if (!StringUtils.isEmpty(targetId)) {
            params.put("targetId", targetId);
        }
        if (!StringUtils.isEmpty(termId)) {
            params.put("termId", termId);
        }
        if (!StringUtils.isEmpty(classId)) {
            params.put("classId", classId);
        }

        // Only one video may be uploaded
        final String[] filePaths = imgs.split("\\*");
        // imgs is split on '*', so a.jpg*b.jpg gives two paths, and an empty imgs still gives one
        // empty path. Type 2 with two or more paths stops here with a toast and sends nothing.
        if ("2".equals(sendType) && filePaths.length > 1) {
            ToastUtils.showMessage(mContext, "\u53ea\u80fd\u4e0a\u4f20\u4e00\u4e2a\u89c6\u9891");
            return;
        }

        // Used by both upload branches; the web view call inside is wrapped in runOnUiThread, so
        // it runs on the UI thread whichever thread delivers the response.
        CallBackUtil.CallBackString callback = new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastUtils.showMessage(mContext, "\u4e0a\u4f20\u5931\u8d25");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // data is read before the status check; optString gives an empty string when
                    // the key is absent, so releaseSuccess always receives a value.
                    final String dataId = result.optString("data");
                    // resCode 1 means success and any other code shows the server's resMsg; a
                    // response that is not JSON or lacks resCode is only logged, and the page
                    // hears nothing.
                    if ("1".equals(result.getString("resCode"))) {
                        // The reply always goes to the main fragment at index 1, cast to
                        // FragmentClassCircle, whichever page started the publish.
                        FragmentClassCircle currentFragment = ((FragmentClassCircle)((MainActivity)mContext).getFragment(1));
                        final WebView webView = currentFragment.getWebView();
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Toast only for flags 1 and 3; other flags update the page
                                // without a message.
                                if ("3".equals(flag) || "1".equals(flag)) {

                                    ToastUtils.showMessage(mContext, "\u53d1\u5e03\u6210\u529f");
                                }
                                // The four values are passed as quoted strings; a null isRelease,
                                // compared or flag arrives as the text null, because Java string
                                // concatenation turns null into that word.
                                webView.loadUrl("javascript:releaseSuccess('" + dataId + "','" + isRelease + "','" + compared + "','" + flag + "');");
                            }
                        });

                    } else {
                        ToastUtils.showMessage(mContext, result.getString("resMsg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Type 1 uploads images; every other type, not only 2, takes the video branch.
        if ("1".equals(sendType)) {
            // Images are compressed before upload
            List<File> files = new ArrayList<>();
            // File.length() is 0 for a missing or empty file, so such paths are skipped, including
            // the empty path from an empty imgs. Each image is compressed into the cache
            // directory, a null result is skipped, and one IOException ends the whole publish with
            // a toast before anything is sent.
            for (String filePath : filePaths) {
                File fileToUpload = new File(filePath);
                try {
                    if (fileToUpload.length() > 0) {
                        File compressFile = PictureCompressor.with(mContext).savePath(mContext.getCacheDir().getAbsolutePath()).load(fileToUpload).get();
                        if (compressFile != null) {
                            files.add(compressFile);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showMessage(mContext, "\u56fe\u7247\u538b\u7f29\u5931\u8d25");
                    return;
                }
            }
            // All compressed images go in one request under the field files; an empty list still
            // sends the text fields.
            OkhttpUtil.okHttpUploadListFile(url, params, files, "files", "image", callback);
        } else {
            // Video
            Map<String, File> files = new HashMap<>(2);
            // Only the first path is read; the count check above limits type 2 to one path.
            String filePath = filePaths[0];
            File fileToUpload = new File(filePath);
            // The video is attached only when its file has content.
            if (fileToUpload.length() > 0) {
                files.put("files", fileToUpload);
            }
            // A frame of the video becomes the thumbnails part, saved by FileUtil under a name
            // made from the current time in milliseconds; if no frame comes back, the upload goes
            // without a thumbnail.
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            if (!StringUtils.isEmpty(filePath)) {
                media.setDataSource(filePath);
            }
            // A frame of the video is used as thumbnail
            Bitmap bitmap = media.getFrameAtTime();
            try {
                // Frees the retriever's native resources once the frame has been taken; a failure
                // here is only logged.
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                String pictureName = System.currentTimeMillis() + "";
                String path = FileUtil.bitmap2File(bitmap, pictureName);
                fileToUpload = new File(path);
                files.put("thumbnails", fileToUpload);
            }
            // The map upload sends the video and thumbnail as named parts together with the form
            // fields in one request.
            OkhttpUtil.okHttpUploadMapFile(url, files, "", params, callback);
        }

    }

    /**
     * Publishes a parent-child task
     * @param name task name
     * @param description task description
     * @param count number of items
     * @param classId class id
     * @param endDate end date
     * @param sendType publish type
     * @param imgs file paths separated by '*'
     */
    @JavascriptInterface
    public void releaseParentChildTask(String name, String description, String count, String classId, String endDate, String sendType, String imgs) {
        // The publisher id comes from the saved session; unlike releaseClassCircle, every field is
        // sent as given, empty or not.
        String userId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "userid");
        String kindergartenId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID");
        String url = "http://www.app-server.example/app/parenting/publish";
        Map<String, String> params = new HashMap<>(16);
        params.put("name", name);
        params.put("description", description);
        params.put("count", count);
        params.put("classId", classId);
        params.put("endDate", endDate);
        params.put("type", sendType);
        params.put("userId", userId);
        params.put("appType", "teacher");
        // Same '*' split and one-video rule as releaseClassCircle.
        final String[] filePaths = imgs.split("\\*");
        // Only one video may be uploaded
        if ("2".equals(sendType) && filePaths.length > 1) {
            ToastUtils.showMessage(mContext, "\u53ea\u80fd\u4e0a\u4f20\u4e00\u4e2a\u89c6\u9891");
            return;
        }

        CallBackUtil.CallBackString callback = new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastUtils.showMessage(mContext, "\u4e0a\u4f20\u5931\u8d25");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // On success the topmost common fragment's page gets Jump(''); with no common
                    // fragment open nothing is called. The inner runOnUiThread runs at once
                    // because the code is already on the UI thread.
                    if ("1".equals(result.getString("resCode"))) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Fragment> fragmentList = ((MainActivity)mContext).getCommonFragments();
                                if (fragmentList != null && fragmentList.size() > 0) {
                                    final CommonWebFragment commonWebFragment = (CommonWebFragment)fragmentList.get(fragmentList.size() - 1);
                                    ((Activity)mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            commonWebFragment.getWebView().loadUrl("javascript:Jump('');");
                                        }
                                    });

                                }
                            }
                        });
                    } else {
                        ToastUtils.showMessage(mContext, result.getString("resMsg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // The branches match releaseClassCircle: type 1 compresses and sends images as a list, any
        // other type sends the first path with a frame thumbnail.
        if ("1".equals(sendType)) {
            // Images are compressed before upload
            List<File> files = new ArrayList<>();
            for (String filePath : filePaths) {
                File fileToUpload = new File(filePath);
                try {
                    if (fileToUpload.length() > 0) {
                        File compressFile = PictureCompressor.with(mContext).savePath(mContext.getCacheDir().getAbsolutePath()).load(fileToUpload).get();
                        if (compressFile != null) {
                            files.add(compressFile);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showMessage(mContext, "\u56fe\u7247\u538b\u7f29\u5931\u8d25");
                    return;
                }
            }
            OkhttpUtil.okHttpUploadListFile(url, params, files, "files", "image", callback);
        } else {
            // Video
            Map<String, File> files = new HashMap<>(2);
            String filePath = filePaths[0];
            File fileToUpload = new File(filePath);
            if (fileToUpload.length() > 0) {
                files.put("files", fileToUpload);
            }
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            if (!StringUtils.isEmpty(filePath)) {
                media.setDataSource(filePath);
            }
            // A frame of the video is used as thumbnail
            Bitmap bitmap = media.getFrameAtTime();
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                String pictureName = System.currentTimeMillis() + "";
                String path = FileUtil.bitmap2File(bitmap, pictureName);
                fileToUpload = new File(path);
                files.put("thumbnails", fileToUpload);
            }
            OkhttpUtil.okHttpUploadMapFile(url, files, "", params, callback);
        }

    }

    /**
     * Saves the score and comment of an indicator
     * @param termId term id
     * @param indicatorId indicator id
     * @param studentId student id
     * @param materialIds material id
     * @param comment comment
     * @param developmentLevel score
     * @param imgId image id
     * @param userId user id
     * @param filePathArr file paths separated by '*'
     * @param fileIndex file index
     */
    @JavascriptInterface
    public void saveScore(String termId, String indicatorId, String studentId, String materialIds, String comment, String developmentLevel, String imgId, String userId, String filePathArr, String fileIndex) {
        // Only the kindergarten id comes from the session here; userId is taken from the page.
        String kindergartenIds = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"), "USERINFO_KINDERGARTENID");
        String url = "http://www.app-server.example/app/teacher/indicator/saveScoreApp";
        Map<String, String> params = new HashMap<>(16);
        params.put("termId", termId);
        params.put("indicatorId", indicatorId);
        params.put("studentId", studentId);
        params.put("materialId", materialIds);
        params.put("comment", comment);
        params.put("developmentLevel", developmentLevel);
        params.put("imgId", imgId);
        params.put("userId", userId);
        // The raw '*'-joined path string is sent as a field as well as being split into files
        // below.
        params.put("filePathArr", filePathArr);
        params.put("fileIndex", fileIndex);
        params.put("kindergartenIds", kindergartenIds);
        params.put("appType", "teacher");
        // Every path is treated as an image; there is no video branch and no count limit.
        final String[] filePaths = filePathArr.split("\\*");

        CallBackUtil.CallBackString callback = new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastUtils.showMessage(mContext, "\u4e0a\u4f20\u5931\u8d25");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // Success leads to Jump('') in the topmost common fragment, as in
                    // releaseParentChildTask; other codes show resMsg.
                    if ("1".equals(result.getString("resCode"))) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Fragment> fragmentList = ((MainActivity)mContext).getCommonFragments();
                                if (fragmentList != null && fragmentList.size() > 0) {
                                    final CommonWebFragment commonWebFragment = (CommonWebFragment)fragmentList.get(fragmentList.size() - 1);
                                    ((Activity)mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            commonWebFragment.getWebView().loadUrl("javascript:Jump('');");
                                        }
                                    });

                                }
                            }
                        });

                    } else {
                        ToastUtils.showMessage(mContext, result.getString("resMsg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Images are compressed before upload
        List<File> files = new ArrayList<>();
        // Missing or empty files are skipped; one compression IOException ends the save with a
        // toast before any request.
        for (String filePath : filePaths) {
            File fileToUpload = new File(filePath);
            try {
                if (fileToUpload.length() > 0) {
                    File compressFile = PictureCompressor.with(mContext).savePath(mContext.getCacheDir().getAbsolutePath()).load(fileToUpload).get();
                    if (compressFile != null) {
                        files.add(compressFile);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showMessage(mContext, "\u56fe\u7247\u538b\u7f29\u5931\u8d25");
                return;
            }
        }
        // All compressed images go in a single request under the field files.
        OkhttpUtil.okHttpUploadListFile(url, params, files, "files", "image", callback);
    }

    /**
     * Uploads the files of a section
     * @param fileType file type
     * @param filePathArr file paths separated by '*'
     * @param sectionId section id
     * @param currentIndex sort index of the first file
     * @param content content
     */
    @JavascriptInterface
    public void uploadSectionFiles(String fileType, String filePathArr, String sectionId, String currentIndex, String content) {
        String url = "http://www.app-server.example/app/trainSertion/publish";
        Map<String, String> params = new HashMap<>(16);
        // currentIndex has to parse as an int; it is the sort value of the first file and rises by
        // one per file.
        Integer sort = Integer.parseInt(currentIndex);
        params.put("id", sectionId);
        params.put("appType", "teacher");
        params.put("content", content);
        final String[] filePaths = filePathArr.split("\\*");
        // File type 0 allows at most nine paths; more stops here with a toast and nothing is sent.
        if ("0".equals(fileType) && filePaths.length > 9) {
            ToastUtils.showMessage(mContext, "\u6700\u591a\u4e0a\u4f209\u4e2a\u6587\u4ef6");
            return;
        }

        // One request per file, or one for the content alone; the page closes once all have succeeded
        final AtomicInteger pending = new AtomicInteger(filePathArr.isEmpty() ? 1 : filePaths.length);
        // One callback serves every request. Each resCode 1 decrements pending, and the response
        // that brings it to zero calls goBack("1", "uploadSuccess", ""), closing the page and
        // calling uploadSuccess() in the page beneath. Failures and error codes toast without
        // decrementing, so the page then stays open. Example: three files need three successful
        // responses.
        CallBackUtil.CallBackString callback = new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastUtils.showMessage(mContext, "\u4e0a\u4f20\u5931\u8d25");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (!"1".equals(result.getString("resCode"))) {
                        ToastUtils.showMessage(mContext, result.getString("resMsg"));
                    } else if (pending.decrementAndGet() == 0) {
                        goBack("1", "uploadSuccess", "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Splitting an empty string still gives one empty path, so the raw string is tested
        // instead of the array length.
        if (!filePathArr.isEmpty()) {
            for (String filePath : filePaths) {
                // The extension decides whether the file is a video or an image
                String ext = filePath.substring(filePath.lastIndexOf("."));
                File fileToUpload = new File(filePath);
                // params is one map reused for every file; fileName, sort and type are overwritten
                // on each pass before that file's request is made.
                params.put("fileName", fileToUpload.getName());
                params.put("sort", sort.toString());
                // Example: currentIndex 4 with three files sends sort 4, 5 and 6.
                sort++;
                // ext keeps the dot and the case, so .mp4 or .3gp match this joined list as a
                // substring and count as video, while .MP4 or .jpg go to the image branch.
                if (".f4v.flv.mov.mp4.mts.3gp".contains(ext)) {
                    // Video
                    params.put("type", "2");
                    Map<String, File> files = new HashMap<>(2);
                    files.put("files", fileToUpload);

                    // A frame of the video is saved as a file named by the current time in
                    // milliseconds and sent as thumbnails with the video in one request.
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(filePath);

                    // A frame of the video is used as thumbnail
                    Bitmap bitmap = media.getFrameAtTime();
                    try {
                        media.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String pictureName = System.currentTimeMillis() + "";
                    String path = FileUtil.bitmap2File(bitmap, pictureName);
                    fileToUpload = new File(path);
                    files.put("thumbnails", fileToUpload);
                    OkhttpUtil.okHttpUploadMapFile(url, files, "video", params, callback);

                } else {
                    // Image
                    params.put("type", "1");
                    List<File> files = new ArrayList<>();
                    try {
                        // Each image is compressed and sent in its own request; an IOException
                        // ends the loop with a toast, and files after it are not sent.
                        File compressFile = PictureCompressor.with(mContext).savePath(mContext.getCacheDir().getAbsolutePath()).load(fileToUpload).get();
                        if (compressFile != null) {
                            files.add(compressFile);
                        }
                        OkhttpUtil.okHttpUploadListFile(url, params, files, "files", "image", callback);

                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.showMessage(mContext, "\u56fe\u7247\u538b\u7f29\u5931\u8d25");
                        return;
                    }
                }
            }
        } else {
            // No files, only the content is sent
            OkhttpUtil.okHttpPost(url, params, callback);
        }
    }

    /**
     * Plays a video
     * @param videoPath video path
     * @param thumbnailPath thumbnail path
     */
    @JavascriptInterface
    public void playVideo(String videoPath, String thumbnailPath) {
        // Both paths go to PlayVideoActivity as extras under their own names.
        Intent intent = new Intent(mContext, PlayVideoActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("thumbnailPath", thumbnailPath);
        mContext.startActivity(intent);
    }

    /**
     * Opens the training video page
     * @param url url of the list page
     * @param title title of the page
     * @param videoPath url of the video
     * @param trainId training id
     * @param sectionId section id
     * @param currentIndex current position
     */
    @JavascriptInterface
    public void openTrainVideoActivity(String url, String title, String videoPath, String trainId, String sectionId, String currentIndex) {
        // Shown as a common fragment in MainActivity like openActivity; currentIndex is stored
        // under the key position.
        TrainVideoFragment trainVideoFragment = new TrainVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putString("videoPath", videoPath);
        bundle.putString("trainId", trainId);
        bundle.putString("sectionId", sectionId);
        bundle.putString("position", currentIndex);
        trainVideoFragment.setArguments(bundle);
        ((MainActivity)mContext).addCommonFragment(trainVideoFragment);
    }

    /**
     * Changes the video of the training video page
     * @param videoUrl url of the video
     * @param thumbnail thumbnail
     */
    @JavascriptInterface
    public void changeTrainVideo(String videoUrl, String thumbnail) {
        // The top common fragment has to be the TrainVideoFragment from openTrainVideoActivity
        // because of the cast; with none open the call does nothing. changeVideo runs on the
        // calling thread.
        List<Fragment> fragmentList = ((MainActivity)mContext).getCommonFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            final TrainVideoFragment trainVideoFragment = (TrainVideoFragment)fragmentList.get(fragmentList.size() - 1);
            trainVideoFragment.changeVideo(videoUrl, thumbnail);
        }
    }

    /**
     * Opens a pdf
     * @param url path of the pdf
     * @param title title to show
     */
    @JavascriptInterface
    public void openPdf(String url, String title) {
        // The URL is passed under the extra key path, not url.
        Intent intent = new Intent(mContext, PdfViewerActivity.class);
        intent.putExtra("path", url);
        intent.putExtra("title", title);
        mContext.startActivity(intent);
    }

    /**
     * Previews pictures
     * @param albumUrls picture paths separated by ','
     * @param index index of the picture shown first
     */
    @JavascriptInterface
    public void openPic(String albumUrls, String index) {
        // A null or empty index means the first picture; any other value has to parse as an int.
        String pictureIndex = "0";
        if (!StringUtils.isEmpty(index)) {
            pictureIndex = index;
        }
        int currentIndex = Integer.parseInt(pictureIndex);

        // The preview image loader is set again on every call, before any preview opens.
        ZoomMediaLoader.getInstance().init(new ImageLoader());

        ArrayList<ThumbViewInfo> infos = new ArrayList<>();
        // Example: up\a.jpg,b.jpg gives two entries; backslashes become forward slashes and each
        // path is prefixed with the server base, so albumUrls holds server-relative paths, not
        // full URLs.
        String[] urls = albumUrls.split(",");
        for (int i = 0; i < urls.length; i++) {
            String url = "http://www.app-server.example/" + urls[i].replaceAll("\\\\", "/");
            ThumbViewInfo info = new ThumbViewInfo(url);
            // Empty bounds, since the page gives no on-screen position for each picture.
            info.setBounds(new Rect());
            infos.add(info);
        }

        // Opens ImageLookActivity at currentIndex with a numeric indicator; an index outside the
        // list is passed on unchecked.
        GPreviewBuilder.from(((Activity) mContext))
                .to(ImageLookActivity.class)
                .setData(infos)
                .setCurrentIndex(currentIndex)
                .setSingleFling(true)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start();
    }


    /**
     * Sets the js function called when going back from the last page
     * @param functionName function name
     * @param params function arguments
     */
    @JavascriptInterface
    public void setGoBackFunction(String functionName, String params) {
        // Stored on the topmost common fragment, which has to be a CommonWebFragment because of
        // the cast; with none open the call is ignored.
        Fragment commonFragment = ((MainActivity)mContext).getLastCommonFragment();
        if (commonFragment == null) {
            return;
        }
        final CommonWebFragment fragment = (CommonWebFragment)commonFragment;
        fragment.setGoBackFunctionName(functionName);
        fragment.setGoBackFunctionParams(params);
    }


    /**
     * Downloads an image if needed and passes its local path to the page
     * @param imageId image id
     * @param imageUrl image url
     */
    @JavascriptInterface
    public void loadImage(final String imageId, final String imageUrl) {
        // filename is the part after the last '/', then after the last backslash if one remains;
        // example: a/b\c.png gives c.png. Different URLs ending in the same name share one cache
        // file, so whichever is stored first serves both.
        String filename = imageUrl.substring(imageUrl.lastIndexOf("/") +1);
        if (filename.indexOf("\\") > -1) {
            filename = filename.substring(filename.lastIndexOf("\\") + 1);
        }
        String localFilePath = GlobalConstant.CACHE_PATH + filename;
        File localFile = new File(localFilePath);
        final String localPath = "file://" + localFilePath;
        // Use the local copy if it exists
        if (localFile.exists()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:loadLocalImage('" + imageId +"', '" + localPath + "');");
                }
            });
        } else {
            // Otherwise download it first
            new OkGoUpdateHttpUtil().download(imageUrl, GlobalConstant.CACHE_PATH, filename, new HttpManager.FileCallback() {
                @Override
                public void onBefore() {

                }
                // After the download finishes, the page gets loadLocalImage(imageId, localPath),
                // the same call as in the cached case.
                @Override
                public void onResponse(File file) {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:loadLocalImage('" + imageId +"', '" + localPath + "');");
                        }
                    });
                }

                // Errors and progress are ignored, so if the download fails the page never
                // receives loadLocalImage for this id.
                @Override
                public void onError(String err) {

                }

                @Override
                public void onProgress(float progress, long total) {

                }

            });
        }

    }
}
