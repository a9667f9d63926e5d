/*
 * Robolectric tests of MainActivity's main screen. They cover startup permissions and the update
 * dialog, back-key handling, the bottom tabs, the home page's kindergarten name, notices, banner
 * and action grid, pull to refresh, and the web tabs' URLs. Each test saves a user and builds the
 * activity through start. start then waits until home data loaded on background threads has filled
 * the notice marquee and the button grid. Expected counts and texts are those the server returns
 * for the saved user.
 */
package com.weldalia.maxlinkteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.common.SpUtil;
import com.weldalia.maxlinkteacher.fragment.BaseFragment;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;
import com.weldalia.maxlinkteacher.fragment.FragmentAtt;
import com.weldalia.maxlinkteacher.fragment.FragmentRanking;
import com.weldalia.maxlinkteacher.fragment.MainFragment;
import com.weldalia.maxlinkteacher.widget.VerticalMarqueeView;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends AppTestBase {

    /**
     * Only user id u1 and kindergarten id 1 are fixed; name and role vary per test because they
     * drive name shortening and the kindergarten switch row.
     */
    private MainActivity start(String kindergartenName, String role) throws Exception {
        saveUser("u1", "1", kindergartenName, role);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions depend on loaded home data; waitFor keeps running the main looper while
        // the requests complete.
        waitFor(() -> ((VerticalMarqueeView) activity.findViewById(R.id.vmv_notice)).getChildCount() > 0
                && ((GridView) activity.findViewById(R.id.gv_btns)).getAdapter() != null);
        return activity;
    }

    private static String url(BaseFragment fragment) {
        return lastUrl(fragment.getWebView());
    }

    @Test
    public void mainScreenStartsWithPermissionsStatusBarTabsVersionCheckAndSavedPage() throws Exception {
        // A page URL saved before startup is opened on top of the main screen, relative to the
        // app's web asset folder, and the saved value is then cleared to an empty string.
        SpUtil.setStringSharedPerference(SpUtil.getSharePerference(RuntimeEnvironment.getApplication(), "maxlink_teahcer_openinfo"), "url", "page/notice.html");
        MainActivity activity = start("阳光幼儿园", "1");

        // 321 is the request code of the activity's startup permission request, the same code fed
        // back in lastingDenialOpensTheSettingsDialog.
        assertEquals(321, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(activity.getSupportFragmentManager().getFragments().contains(activity.getMainFragment()));
        assertEquals("file:///android_asset/web/page/notice.html", pageUrl(activity));
        assertEquals("", SpUtil.getString(SpUtil.getSharePerference(activity, "maxlink_teahcer_openinfo"), "url"));
        // The update dialog appears only after the version check has been answered, so the test
        // waits for it; its title carries the version the server reports.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void lastingDenialOpensTheSettingsDialog() throws Exception {
        MainActivity activity = start("阳光幼儿园", "1");
        // Clearing earlier dialogs and started intents ensures that the dialog and intent checked
        // below come from this permission result alone.
        ShadowAlertDialog.reset();
        shadowOf(activity).clearNextStartedActivities();
        // Storage granted but camera denied: the dialog that follows is titled for the camera
        // permission, and its positive button opens the app's system settings page.
        activity.onRequestPermissionsResult(321, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相机权限", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backKeyAsksTwiceBeforeExitAndClosesTheTopPageRunningItsGoBackFunction() throws Exception {
        MainActivity activity = start("阳光幼儿园", "1");
        // Switching to tab 1 first means that, once the page closes, the current main fragment is
        // the class circle page, whose WebView receives the go-back call.
        activity.getMainFragment().clickBottomBtn(1);
        CommonWebFragment page = new CommonWebFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("url", "page/a.html");
        args.putString("type", "local");
        page.setArguments(args);
        activity.addCommonFragment(page);
        pageUrl(activity);
        // Registers a function that runs with argument 2 in the page underneath when this page is
        // closed.
        bridge(page.getWebView()).setGoBackFunction("refreshList", "2");

        // The first back press closes the top page instead of leaving; removal finishes on the
        // looper, hence the wait.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        waitFor(() -> activity.getCommonFragments().isEmpty());
        assertEquals("javascript:refreshList(2);", url((BaseFragment) activity.getMainCurrentFragment()));

        // With no page stacked, one back press only shows the press-again toast; a second press
        // finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomButtonsSwitchTabsAndIcons() throws Exception {
        MainActivity activity = start("阳光幼儿园", "1");
        MainFragment main = activity.getMainFragment();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        ImageView home = (ImageView) activity.findViewById(R.id.iv_home);
        ImageView mine = (ImageView) activity.findViewById(R.id.iv_mine);

        // The mine button selects page 2, shows the selected mine icon, puts the plain home icon
        // back, and calls initMinePage in the mine tab's page.
        activity.findViewById(R.id.rl_mine).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.mipmap.icon_mine_selected, shadowOf(mine.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_home, shadowOf(home.getDrawable()).getCreatedFromResId());
        assertEquals("javascript:initMinePage();", url((BaseFragment) main.getFragment(2)));

        // clickBottomBtn switches the pager directly, so no idle is needed before the check.
        main.clickBottomBtn(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getFragment(1), main.getCurrentFragment());
        activity.findViewById(R.id.rl_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.mipmap.icon_home_selected, shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeShowsTheKindergartensNoticesBannerAndActions() throws Exception {
        // A long name with role 3: the name shows as its first five characters followed by "...",
        // and the kindergarten switch row is visible.
        MainActivity activity = start("阳光幼儿园实验园", "3");
        VerticalMarqueeView notices = (VerticalMarqueeView) activity.findViewById(R.id.vmv_notice);
        GridView grid = (GridView) activity.findViewById(R.id.gv_btns);
        Banner banner = (Banner) activity.findViewById(R.id.banner);

        assertEquals("阳光幼儿园...", ((TextView) activity.findViewById(R.id.tv_kindergarten)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_kindergarten).getVisibility());
        // Four notices and four grid buttons for kindergarten 1; the banner's inner pager receives
        // its two pictures later, once its adapter is set.
        assertEquals(4, notices.getChildCount());
        assertEquals(4, grid.getAdapter().getCount());
        waitFor(() -> ((ViewPager) banner.getChildAt(0)).getAdapter() != null);
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());

        // Clicking the shown notice opens its detail page with the user's query parameters and
        // notice id 101; startsWith allows further parameters.
        notices.getCurrentView().performClick();
        String noticeUrl = pageUrl(activity);
        assertTrue(noticeUrl, noticeUrl.startsWith("file:///android_asset/web/page/home/notice/mljy_notice_detail.html?userId=u1&kindergartenId=1&role=3&id=101"));

        // Item 0 switches the main pager to tab 1; item 2 opens att_list.html on top with the
        // user's parameters.
        grid.performItemClick(null, 0, 0);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        grid.performItemClick(null, 2, 2);
        assertEquals("file:///android_asset/web/page/home/att/att_list.html?userId=u1&kindergartenId=1&role=3", pageUrl(activity));

        ViewPager pictures = (ViewPager) banner.getChildAt(0);
        // Both banner pictures must be loaded before time is advanced, so that the banner has a
        // picture to turn to.
        waitFor(() -> pictures.getChildCount() == 2 && ((ImageView) pictures.getChildAt(0)).getDrawable() != null
                && ((ImageView) pictures.getChildAt(1)).getDrawable() != null);
        ImageView background = (ImageView) activity.findViewById(R.id.iv_background);
        Drawable blurredDefault = background.getDrawable();
        // Six seconds of main-looper time: the banner turns to picture 1 and the background image
        // is replaced, and the marquee, stepping every 3000 ms, goes from child 0 to child 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertNotSame(blurredDefault, background.getDrawable());
        assertEquals(1, pictures.getCurrentItem());
        assertEquals(2, notices.getDisplayedChild());
    }

    @Test
    public void otherRolesSeeNoCityButtonAndShortNamesStay() throws Exception {
        // Role 2 hides the kindergarten switch row, and a five-character name is shown
        // unshortened.
        MainActivity activity = start("阳光幼儿园", "2");
        assertEquals(View.GONE, activity.findViewById(R.id.ll_kindergarten).getVisibility());
        assertEquals("阳光幼儿园", ((TextView) activity.findViewById(R.id.tv_kindergarten)).getText().toString());
    }

    @Test
    public void pullToRefreshReloadsTheHome() throws Exception {
        MainActivity activity = start("阳光幼儿园", "1");
        VerticalMarqueeView notices = (VerticalMarqueeView) activity.findViewById(R.id.vmv_notice);
        // New user data is saved before pulling, so the two notices and the new name prove that
        // the refresh reads the saved user again.
        saveUser("u1", "2", "星星幼儿园", "1");
        ViewGroup refresh = (ViewGroup) activity.findViewById(R.id.refreshLayout);
        pull(refresh);
        waitFor(() -> notices.getChildCount() == 2);
        assertEquals("星星幼儿园", ((TextView) activity.findViewById(R.id.tv_kindergarten)).getText().toString());

        // without the server the refresh still ends
        cutNetwork();
        // With the network cut the load fails, yet the content is first pulled down (positive
        // translation) and later returns to 0, so a failed load still ends the refresh.
        pull(refresh);
        assertTrue(refresh.getChildAt(0).getTranslationY() > 0);
        waitFor(() -> refresh.getChildAt(0).getTranslationY() == 0);
    }

    /**
     * Drags from y=100 to y=900 in 60-pixel moves (120, 180, … 900: fourteen moves), all with one
     * timestamp, far enough for the refresh layout to trigger.
     */
    private static void pull(View refresh) {
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 60) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    @Test
    public void webTabsLoadTheirPageForTheUserReloadAndInvoke() throws Exception {
        MainActivity activity = start("阳光幼儿园", "1");
        BaseFragment circle = (BaseFragment) activity.getFragment(1);
        // Tab 1 loads its page with the user id, kindergarten id and role as query parameters.
        assertEquals("file:///android_asset/web/page/classCircle/mljy_circle_list.html?userId=u1&kindergartenId=1&role=1", url(circle));
        saveUser("u1", "2", "星星幼儿园", "3");
        // reloadData reloads the tabs with the newly saved kindergarten 2 and role 3.
        activity.reloadData();
        assertEquals("file:///android_asset/web/page/mine/mljy_mine.html?userId=u1&kindergartenId=2&role=3", url((BaseFragment) activity.getFragment(2)));
        // invokeMethod loads a javascript: URL that calls the named function with the argument
        // text as given, so string arguments carry their own quotes.
        circle.invokeMethod("showTip", "'a'");
        assertEquals("javascript:showTip('a');", url(circle));

        BaseFragment att = new FragmentAtt();
        BaseFragment ranking = new FragmentRanking();
        // The fragments are added to the container directly rather than through the pager;
        // commitNow runs the transaction at once, so their URLs can be read straight away.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, att).add(R.id.fragment_container, ranking).commitNow();
        assertEquals("file:///android_asset/web/page/att/att_class.html?userId=u1&kindergartenId=2&role=3", url(att));
        assertEquals("file:///android_asset/web/page/ranking/mljy_rank_list.html?userId=u1&kindergartenId=2&role=3", url(ranking));
    }
}
