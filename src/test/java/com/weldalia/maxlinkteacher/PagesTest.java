/*
 * Robolectric tests of the screens that pages open through the JSInterface bridge: stacked pages
 * on MainActivity, media picking, a separate page activity, closing pages by steps, the comment
 * popup, gallery permissions and the training video page. Most tests start on the class circle tab
 * with startOnCircle and open further pages with open. open waits through pageUrl until the new
 * top fragment has a WebView, then returns that page's bridge. The activity field holds the
 * running test's MainActivity, which circle and top read. Any video player a test leaves is
 * released after it.
 */
package com.weldalia.maxlinkteacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.weldalia.maxlinkteacher.activity.CommonWebViewActivity;
import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.common.GlobalConstant;
import com.weldalia.maxlinkteacher.common.JSInterface;
import com.weldalia.maxlinkteacher.common.PermissionManage;
import com.weldalia.maxlinkteacher.fragment.BaseFragment;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;
import com.weldalia.maxlinkteacher.fragment.TrainVideoFragment;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayerManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagesTest extends AppTestBase {

    /**
     * Set by startOnCircle; circle, top and open all read it, so startOnCircle must run first in
     * each test.
     */
    private MainActivity activity;

    /** MainActivity on the class circle tab; the bridge of that tab's page. */
    private JSInterface startOnCircle() throws Exception {
        saveUser("u1", "1", "阳光幼儿园", "1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getMainFragment().clickBottomBtn(1);
        // The tab's WebView exists only after its fragment has made its view, so the bridge is
        // taken after this wait.
        waitFor(() -> circle().getWebView() != null);
        return bridge(circle().getWebView());
    }

    private BaseFragment circle() {
        return (BaseFragment) activity.getFragment(1);
    }

    private CommonWebFragment top() {
        return (CommonWebFragment) activity.getLastCommonFragment();
    }

    /** Opens a local page through the bridge; the bridge of the new page. */
    private JSInterface open(JSInterface from, String url) throws Exception {
        // Opened as local, so the path resolves under the app's web asset folder.
        from.openActivity(url, "local", "");
        pageUrl(activity);
        return bridge(top().getWebView());
    }

    private void grantMedia() {
        // Granting these three in advance lets openGallery go straight to the picker without
        // asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void releasePlayer() {
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
    }

    @Test
    public void stackedPagesOpenLocalServerAndFullUrlsAndTheSlideCloseFlagHoldsTheBackKey() throws Exception {
        JSInterface circle = startOnCircle();
        // Three types: local resolves under the app's web asset folder, server under the server's
        // base address, and an empty type keeps the full URL as given; the last argument is the
        // slide-close flag.
        circle.openActivity("page/a.html", "local", null);
        assertEquals("file:///android_asset/web/page/a.html", pageUrl(activity));
        circle.openActivity("page/b.html", "server", "true");
        assertEquals("http://www.school-portal.example/page/b.html", pageUrl(activity));
        circle.openActivity("http://www.example.com/c.html", "", "false");
        assertEquals("http://www.example.com/c.html", pageUrl(activity));

        // After one back press all three stacked pages are still open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(3, activity.getCommonFragments().size());
    }

    /** Gives each video the app opens a frame: a video picked through a content:// URI is read from a copy of an unknown name. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowFrameRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Registers an 8 by 6 frame at time 1 for whatever path is set, before the normal
         * handling, so every video the app opens yields a bitmap.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            addFrame(path, 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
            super.setDataSource(path);
        }
    }

    @Test
    @Config(shadows = ShadowFrameRetriever.class)
    public void pickedMediaReachOpenGalleryCallbackWithAVideoThumbnailAndOneCanBeDeleted() throws Exception {
        grantMedia();
        JSInterface page = open(startOnCircle(), "page/publish.html");
        // Called once the activity exists, so external storage points at the folder GlobalConstant
        // fixed and the FileProvider can serve files from it.
        useAppStorage();
        File dir = new File(GlobalConstant.TEMP_PATH, "picked");
        dir.mkdirs();
        String[] names = {"a.png", "b.png", "v.mp4"};
        ClipData clip = null;
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file gets distinct bytes {1, 2, i}, so the test can tell which copied path
                // holds which file.
                out.write(new byte[]{1, 2, (byte) i});
            }
            // as Android's picker hands them: content:// URIs, here served by the app's FileProvider
            Uri uri = FileProvider.getUriForFile(activity, "com.weldalia.maxlinkteacher.fileprovider", f);
            // The first URI creates the ClipData and later ones are added as items, the way a
            // multi-select picker returns them.
            if (clip == null) {
                clip = ClipData.newRawUri("", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }

        page.openGallery("all", 9);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivers the clip as the result of the picker request that openGallery made.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        idle();

        String url = lastUrl(top().getWebView());
        // The callback receives two '@'-joined lists: previews first, then local paths.
        Matcher m = Pattern.compile("javascript:openGalleryCallback\\('(.*)','(.*)'\\);").matcher(url);
        assertTrue(url, m.matches());
        String[] previews = m.group(1).split("@");
        String[] paths = m.group(2).split("@");
        assertEquals(3, paths.length);
        for (int i = 0; i < paths.length; i++) {
            // Each path is a copy holding the same bytes, in pick order: for v.mp4, i is 2 and the
            // bytes are {1, 2, 2}.
            assertArrayEquals(new byte[]{1, 2, (byte) i}, Files.readAllBytes(new File(paths[i]).toPath()));
        }
        // Images preview as themselves; the video previews as a JPEG under TEMP_PATH made from the
        // 8-pixel-wide frame the shadow supplies.
        assertEquals(paths[0], previews[0]);
        assertEquals(paths[1], previews[1]);
        assertTrue(previews[2], previews[2].startsWith(GlobalConstant.TEMP_PATH) && previews[2].endsWith(".jpg"));
        assertEquals(8, BitmapFactory.decodeFile(previews[2]).getWidth());

        // Deleting index 0 removes a.png, so b.png moves to index 0 of the selection.
        page.deleteSelectedMedia(0);
        assertEquals(2, top().getMediaSelectList().size());
        assertEquals(paths[1], top().getMediaSelectList().get(0).getLocalPath());
    }

    @Test
    public void pageActivityShowsThePageAndGoBackActivityFinishesIt() throws Exception {
        // Opening a page activity passes url and type as intent extras; the same intent then
        // builds that activity.
        startOnCircle().openWebViewActivity("page/d.html", "local");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("page/d.html", intent.getStringExtra("url"));
        assertEquals("local", intent.getStringExtra("type"));

        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        waitFor(() -> findWebView(web.getWindow().getDecorView()) != null);
        assertEquals("file:///android_asset/web/page/d.html", lastUrl(findWebView(web.getWindow().getDecorView())));
        // goBackActivity finishes only this page activity, not MainActivity underneath.
        bridge(web).goBackActivity("1");
        assertTrue(web.isFinishing());
        assertFalse(activity.isFinishing());

        CommonWebViewActivity web2 = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        waitFor(() -> findWebView(web2.getWindow().getDecorView()) != null);
        // goBack with a function closes this activity and runs refresh(2) in the class circle page
        // below.
        bridge(web2).goBack("1", "refresh", "2");
        idle();
        assertTrue(web2.isFinishing());
        assertEquals("javascript:refresh(2);", lastUrl(circle().getWebView()));
    }

    @Test
    public void goBackClosesPagesByStepAndRunsTheFunctionInThePageNowShown() throws Exception {
        JSInterface circle = startOnCircle();
        JSInterface a = open(circle, "page/a.html");
        WebView aView = top().getWebView();
        // Opens a, b and c, then closes two steps back from c, leaving a on top; refresh(1) runs
        // in a.
        open(open(a, "page/b.html"), "page/c.html").goBack("2", "refresh", "1");
        idle();
        assertEquals(1, activity.getCommonFragments().size());
        assertEquals("javascript:refresh(1);", lastUrl(aView));

        // Two history entries make clearHistory observable: right after idle the history is still
        // there, and it is gone only once 500 ms of looper time have passed, so the clear is
        // posted with a delay.
        shadowOf(aView).pushEntryToHistory("file:///android_asset/web/page/a.html");
        shadowOf(aView).pushEntryToHistory("file:///android_asset/web/page/a2.html");
        a.clearHistory();
        idle();
        assertTrue(aView.canGoBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(aView.canGoBack());

        // Empty arguments close a, the last stacked page, and call back() with no arguments in the
        // tab page.
        a.goBack("", "back", "");
        idle();
        assertTrue(activity.getCommonFragments().isEmpty());
        assertEquals("javascript:back();", lastUrl(circle().getWebView()));

        // openWebPage hands an outside URL to another app through ACTION_VIEW.
        circle.openWebPage("http://www.example.com/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/x", view.getDataString());
    }

    @Test
    public void commentPopupRefusesEmptyAndLongCommentsAndHandsOnTheEscapedOne() throws Exception {
        JSInterface circle = startOnCircle();
        circle.showPopupCommnet();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EditText input = (EditText) popup.getContentView().findViewById(R.id.comment);
        View submit = popup.getContentView().findViewById(R.id.submit_comment);

        // Whitespace-only text is refused as empty; each refusal shows a toast and leaves the
        // popup open.
        input.setText("  ");
        submit.performClick();
        assertEquals("\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a", ShadowToast.getTextOfLatestToast());
        // new char[101] gives 101 NUL characters, each replaced by x: one over the 100-character
        // limit.
        input.setText(new String(new char[101]).replace('\0', 'x'));
        submit.performClick();
        assertEquals("\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u8d85\u8fc7100\u5b57", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());

        // Apostrophe, backslash and newline are escaped before the text goes into the
        // single-quoted JavaScript argument; a successful submit closes the popup.
        input.setText("it's a\\b\nc");
        submit.performClick();
        idle();
        assertEquals("javascript:commentCallBack('it\\'s a\\\\b\\nc');", lastUrl(circle().getWebView()));
        assertFalse(popup.isShowing());

        // Opened from a stacked page, the callback goes to that top page, not to the class circle
        // tab.
        open(circle, "page/a.html").showPopupCommnet();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.comment)).setText("ok");
        popup.getContentView().findViewById(R.id.submit_comment).performClick();
        idle();
        assertEquals("javascript:commentCallBack('ok');", lastUrl(top().getWebView()));
    }

    @Test
    public void openGalleryAsksForPermissionsThenStartsThePickerFromTheTopPage() throws Exception {
        JSInterface page = open(startOnCircle(), "page/publish.html");
        // Without granted permissions, openGallery requests all three and starts no content
        // picker.
        page.openGallery("image", 9);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManage.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Takes every recorded start-for-result and checks that none of them is a content picker.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_GET_CONTENT.equals(r.intent.getAction()));
        }

        grantMedia();
        String[][] cases = {{"image", "image/*"}, {"video", "video/*"}, {"all", "*/*"}};
        for (String[] c : cases) {
            // The multiple-select flag is expected false only in the all case, which is also the
            // one asked for with a count of 1.
            page.openGallery(c[0], c[0].equals("all") ? 1 : 9);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
            assertEquals(c[1], started.intent.getType());
            assertEquals(!c[0].equals("all"), started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // a fragment's request: its index in the upper bits, the code 1 below
            assertEquals(1, started.requestCode & 0xffff);
            assertTrue(started.requestCode >> 16 > 0);
        }
    }

    @Test
    public void trainVideoPlaysAboveItsListPageChangesAndClosesWithTheBackKey() throws Exception {
        String first = "http://www.app-server.example/upload/video/t1.mp4";
        String second = "http://www.app-server.example/upload/video/t2.mp4";
        // Registers a 1000 ms duration for both URLs, so that the shadow media player can prepare
        // and play them.
        for (String u : new String[]{first, second}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        JSInterface circle = startOnCircle();
        // Opening a training video appends the train id, section id and current index to the list
        // page URL as query parameters.
        circle.openTrainVideoActivity("http://www.school-portal.example/page/train/list.html?from=home", "title", first, "t7", "s3", "2");
        assertEquals("http://www.school-portal.example/page/train/list.html?from=home&trainId=t7&sectionId=s3&currentIndex=2", pageUrl(activity));
        TrainVideoFragment train = (TrainVideoFragment) top();
        ViewGroup layout = (ViewGroup) train.getView();
        // The player is the layout's first child and the list page's WebView sits in its second.
        NiceVideoPlayer player = (NiceVideoPlayer) layout.getChildAt(0);
        assertNotNull(findWebView(layout.getChildAt(1)));
        waitFor(player::isPlaying);
        assertEquals(first, player.getUrl());

        // Changing the video sets the new URL on the same player and plays again; the second
        // argument is null here.
        circle.changeTrainVideo(second, null);
        idle();
        assertEquals(second, player.getUrl());
        waitFor(player::isPlaying);

        // The back key closes the training page, and its player stops.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        waitFor(() -> train.getView() == null);
        assertTrue(activity.getCommonFragments().isEmpty());
        assertFalse(player.isPlaying());
    }
}
