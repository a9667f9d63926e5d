package com.weldalia.maxlinkteacher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.common.GlobalConstant;
import com.weldalia.maxlinkteacher.common.JSInterface;
import com.weldalia.maxlinkteacher.common.SpUtil;
import com.weldalia.maxlinkteacher.common.http.OkhttpUtil;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import schoolserver.SchoolServer;

/** Starts the stand-in school server once and points the JVM's proxy setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        if (port == 0) {
            port = SchoolServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @Before
    public void connect() {
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Glide's loads that a test leaves running are never answered: the next test starts with a new Glide. */
    @After
    public void forgetGlide() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /** Once the app's requests are answered, cuts it off: the proxy setting points at a closed port, no connection is kept. */
    public static void cutNetwork() throws Exception {
        Field field = OkhttpUtil.class.getDeclaredField("CLIENT");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        idle();
        client.connectionPool().evictAll();
        System.setProperty("http.proxyPort", "1");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** GlobalConstant keeps the first test's storage folder: points external storage at it, so the FileProvider serves it. */
    public static void useAppStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(GlobalConstant.CACHE_PATH).getParentFile().getParentFile().toPath());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void saveUser(String userId, String kindergartenId, String name, String role) {
        android.content.SharedPreferences sp = SpUtil.getSharePerference(RuntimeEnvironment.getApplication(), "maxlink_teahcer_userinfo");
        SpUtil.setStringSharedPerference(sp, "userid", userId);
        SpUtil.setStringSharedPerference(sp, "USERINFO_KINDERGARTENID", kindergartenId);
        SpUtil.setStringSharedPerference(sp, "USERINFO_KINDERGARTEN_NAME", name);
        SpUtil.setStringSharedPerference(sp, "USERINFO_ROLE", role);
    }

    /** The first WebView under the view, depth first. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The bridge that the page's WebView holds, as a page would call it. */
    public static JSInterface bridge(WebView webView) {
        return (JSInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    public static JSInterface bridge(Activity activity) {
        return bridge(findWebView(activity.getWindow().getDecorView()));
    }

    /** The url last loaded in the top page of MainActivity, once its view is made. */
    public static String pageUrl(final MainActivity activity) throws Exception {
        waitFor(() -> activity.getLastCommonFragment() != null
                && ((CommonWebFragment) activity.getLastCommonFragment()).getWebView() != null);
        return lastUrl(((CommonWebFragment) activity.getLastCommonFragment()).getWebView());
    }

    public static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
