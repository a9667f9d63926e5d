/*
 * Robolectric tests of the app's account flow: app startup, login, account changes made through
 * the JSInterface bridge that pages call, and two sample bridge methods. State is checked in the
 * shared-preference files, read back as sorted maps, and in the activities that each step starts
 * or finishes. AppTestBase supplies the server proxy setting and helpers such as saveUser, bridge
 * and lastUrl.
 */
package com.weldalia.maxlinkteacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.guoxiaoxing.phoenix.picker.Phoenix;
import com.weldalia.maxlinkteacher.activity.LoginActivity;
import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.common.GlobalConstant;
import com.weldalia.maxlinkteacher.common.JSInterface;
import com.weldalia.maxlinkteacher.common.SpUtil;
import com.weldalia.maxlinkteacher.fragment.BaseFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class AccountTest extends AppTestBase {

    /**
     * Copying into a TreeMap sorts the keys, so toString gives the fixed order that the string
     * assertions compare against.
     */
    private static Map<String, ?> prefs(String name) {
        return new TreeMap<>(SpUtil.getSharePerference(RuntimeEnvironment.getApplication(), name).getAll());
    }

    /**
     * Deletes depth first, children before their folder, because File.delete fails on a non-empty
     * directory; listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void appStart() {
        String[] dirs = {GlobalConstant.CACHE_PATH, GlobalConstant.DOWNLOAD_PATH, GlobalConstant.TEMP_PATH};
        // Removing the cache folder's parent first means the directory checks below show that
        // onCreate creates the folders.
        delete(new File(dirs[0]).getParentFile());
        // Clearing the image loader first lets the later non-null check show that onCreate sets
        // it.
        Phoenix.config().imageLoader(null);
        RuntimeEnvironment.getApplication().onCreate();

        assertNotNull(Phoenix.config().getImageLoader());
        for (String dir : dirs) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // The callbacks do nothing; the test checks only the alias that the push service records
        // in the cloud_push preferences.
        PushServiceFactory.getCloudPushService().addAlias("a1", new CommonCallback() {
            public void onSuccess(String s) { }
            public void onFailed(String c, String m) { }
        });
        assertEquals("{aliases=[a1]}", prefs("cloud_push").toString());
    }

    @Test
    public void login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = findWebView(login.getWindow().getDecorView());
        assertEquals("file:///android_asset/web/page/login/mljy_login.html", lastUrl(webView));

        // Called as the login page would call it, with user id, kindergarten id, kindergarten name
        // and role, in that order, as the stored preferences confirm.
        bridge(webView).login("u1", "1", "阳光幼儿园", "2");
        // Logging in stores the four user fields and makes the user id the only push alias; it
        // then starts MainActivity and finishes the login screen.
        assertEquals("{USERINFO_KINDERGARTENID=1, USERINFO_KINDERGARTEN_NAME=阳光幼儿园, USERINFO_ROLE=2, userid=u1}",
                prefs("maxlink_teahcer_userinfo").toString());
        assertEquals("{aliases=[u1]}", prefs("cloud_push").toString());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void account() {
        // Arguments follow saveUser: user id, kindergarten id, kindergarten name, role.
        saveUser("u1", "1", "k1", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        WebView circle = ((BaseFragment) activity.getFragment(1)).getWebView();
        JSInterface bridge = bridge(circle);

        // Saving a new user id replaces alias u1 with u2.
        bridge.saveUserId("u2", "1", "k1", "1");
        assertEquals("{aliases=[u2]}", prefs("cloud_push").toString());
        // A page is opened first, so that the kindergarten change below can be seen to close it:
        // afterwards no common fragments remain.
        bridge.openActivity("page/a.html", "local", "0");
        bridge.changeKindergarten("2", "k2");
        // The class circle tab reloads with kindergarten id 2 and the current user and role.
        assertEquals("file:///android_asset/web/page/classCircle/mljy_circle_list.html?userId=u2&kindergartenId=2&role=1", lastUrl(circle));
        assertTrue(activity.getCommonFragments().isEmpty());

        // Clearing empties the user preferences and leaves no push alias; logging off then starts
        // LoginActivity and finishes this one.
        bridge.clearUserinfo();
        assertTrue(prefs("maxlink_teahcer_userinfo").isEmpty());
        assertEquals("{aliases=[]}", prefs("cloud_push").toString());
        bridge.logoff();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeSamples() throws Exception {
        JSInterface bridge = bridge(Robolectric.buildActivity(LoginActivity.class).setup().get());
        bridge.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // jsontohtml returns JSON array text; the test expects three entries, the first named
        // alice.
        JSONArray json = new JSONArray(bridge.jsontohtml());
        assertEquals(3, json.length());
        assertEquals("alice", json.getJSONObject(0).getString("name"));
    }
}
