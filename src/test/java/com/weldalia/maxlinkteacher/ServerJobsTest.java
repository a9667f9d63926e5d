/*
 * Drives the app's JavaScript bridge (JSInterface) the way its web pages would, then checks what
 * reaches the server and what comes back to the pages, toasts, dialogs and started activities.
 * Most tests call start(), which saves a user, opens MainActivity on tab 1 and returns that tab
 * page's bridge. open() then pushes a local page above the tabs and returns its bridge.
 * Asynchronous results are awaited with waitFor on a WebView's last loaded URL or on the latest
 * toast, and server-side effects are read from SchoolServer.records().
 */
package com.weldalia.maxlinkteacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.maxlinkteacher.activity.CommonWebViewActivity;
import com.weldalia.maxlinkteacher.activity.ImageLookActivity;
import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.activity.PdfViewerActivity;
import com.weldalia.maxlinkteacher.activity.PlayVideoActivity;
import com.weldalia.maxlinkteacher.common.GlobalConstant;
import com.weldalia.maxlinkteacher.common.JSInterface;
import com.weldalia.maxlinkteacher.fragment.BaseFragment;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import schoolserver.SchoolServer;

public class ServerJobsTest extends AppTestBase {

    /**
     * Base URL of the server the app talks to. playVideo and loadImage get full URLs built from
     * it, while other bridge calls pass paths relative to it, written with backslashes.
     */
    private static final String SERVER = "http://www.app-server.example/";
    /**
     * Folder of the files the server hands out; a download is compared byte for byte with the file
     * at the same relative path here.
     */
    private static final File DATA = new File("stubs/server-data");

    /**
     * Gives each test fresh files to upload and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start(); the helpers that read views or started intents need start() to have run
     * first.
     */
    private MainActivity activity;
    /**
     * The last releaseSuccess URL consumed by released(); null until the first publish, so each
     * later publish waits for a different callback instead of matching the old one.
     */
    private String seen;

    /** MainActivity on the class circle tab; the bridge of that tab's page. */
    private JSInterface start() throws Exception {
        // Saves user u1 first; publishes later reach the server with userId u1.
        saveUser("u1", "1", "阳光幼儿园", "1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to bottom tab 1; that fragment's WebView may not exist yet, hence the wait.
        activity.getMainFragment().clickBottomBtn(1);
        waitFor(() -> circle() != null);
        return bridge(circle());
    }

    private WebView circle() {
        return ((BaseFragment) activity.getFragment(1)).getWebView();
    }

    /** Opens a page above the tabs; the bridge of the new page. */
    private JSInterface open() throws Exception {
        // Asks the circle page to open a local page; the app pushes it as a CommonWebFragment,
        // which top() reads as the last one.
        bridge(circle()).openActivity("page/a.html", "local", "");
        pageUrl(activity);
        return bridge(top());
    }

    private WebView top() {
        return ((CommonWebFragment) activity.getLastCommonFragment()).getWebView();
    }

    /**
     * Writes an 8 by 8 PNG into the temporary folder and returns its absolute path, for any bridge
     * argument that expects a local picture path.
     */
    private String png(String name) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    private static Map<String, String> record(String id) {
        // Iterates a copy, so the loop never walks the live list while the server may still be
        // adding records; returns null when no record has the id.
        for (Map<String, String> r : new ArrayList<>(SchoolServer.records())) {
            if (id.equals(r.get("recordId"))) {
                return r;
            }
        }
        return null;
    }

    /** Waits for releaseSuccess in the class circle page; the record with the id it got. */
    private Map<String, String> released() throws Exception {
        // Matches only a releaseSuccess call that differs from the one already seen, so two
        // publishes in a row do not both return the first record.
        waitFor(() -> lastUrl(circle()).startsWith("javascript:releaseSuccess('") && !lastUrl(circle()).equals(seen));
        String url = seen = lastUrl(circle());
        // 27 is the length of the prefix javascript:releaseSuccess(' so the id runs from there to
        // the next quote; for javascript:releaseSuccess('r9','1','cmp','1'); the id is r9.
        return record(url.substring(27, url.indexOf("'", 27)));
    }

    private Intent started() {
        // Takes the next intent the activity started and removes it from the queue, so a second
        // call sees the one after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowCacheAndVersionAndOfferTheNewerVersion() throws Exception {
        useAppStorage();
        // a page activity: no home screen caches pictures meanwhile
        Activity settings = Robolectric.buildActivity(CommonWebViewActivity.class,
                new Intent().putExtra("url", "page/mine/setting.html").putExtra("type", "local")).setup().get();
        idle();
        WebView web = findWebView(settings.getWindow().getDecorView());
        JSInterface page = bridge(web);
        // With the cache emptied, the page is told 0K.
        page.clearCache();
        assertEquals("javascript:setCache('0K');", lastUrl(web));
        // 1536 bytes in the cache folder are reported as 1536 / 1024 = 1.5KB.
        Files.write(new File(GlobalConstant.CACHE_PATH, "x.bin").toPath(), new byte[1536]);
        page.getCacheSize();
        assertEquals("javascript:setCache('1.5KB');", lastUrl(web));
        page.getVersion();
        assertEquals("javascript:setVersion('1.0.0');", lastUrl(web));
        page.getVersionChange();
        waitFor(() -> lastUrl(web).equals("javascript:setVersionChange();"));

        File apk = new File(GlobalConstant.DOWNLOAD_PATH, "maxlink_teacher.apk");
        // Removing an earlier download makes the upgrade fetch the file again, so the byte
        // comparison below checks this download.
        apk.delete();
        page.checkUpgrade();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title names version 1.1.0, newer than the 1.0.0 reported by getVersion above.
        assertEquals("发现新版本 1.1.0", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The install intent may be started later than the click, so the test waits for it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(new File(DATA, "apk/maxlink_teacher.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aManualCheckOfTheSameVersionSaysItIsTheNewest() throws Exception {
        // Raising the installed versionCode to 2 leaves the server nothing newer, so the check
        // shows a toast and no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        start().checkUpgrade();
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void classCirclePublishingUploadsPicturesOrAVideoAndHandsTheIdToTheCirclePage() throws Exception {
        JSInterface page = start();
        // Picture paths are joined with *. The fourth argument is 1 for pictures here and 2 for
        // the video below, and a sixth argument of 0 routes to the class circle publish path.
        page.releaseClassCircle("春游", "1", "c1", "1", png("a.png") + "*" + png("b.png"), "0", "s1", "1", "", "", "cmp", "", "", "1");
        Map<String, String> r = released();
        assertEquals("/app/classCircle/publish", r.get("path"));
        assertEquals("春游", r.get("content"));
        assertEquals("u1", r.get("userId"));
        // Both PNGs reach the server under names ending in .jpg, separated by a comma.
        assertTrue(r.get("files"), r.get("files").matches("files:[^,]+\\.jpg,files:[^,]+\\.jpg"));
        // The circle page gets the new record id followed by three of the arguments passed above.
        assertEquals("javascript:releaseSuccess('" + r.get("recordId") + "','1','cmp','1');", lastUrl(circle()));
        assertEquals("\u53d1\u5e03\u6210\u529f", ShadowToast.getTextOfLatestToast());

        // A sixth argument of 1 sends the pictures to the growth material path instead.
        page.releaseClassCircle("素材", "1", "c1", "1", png("c.png"), "1", "s1", "", "", "", "", "t1", "c1", "2");
        assertEquals("/app/growupMaterial/addDirectMaterial", released().get("path"));

        String video = tmp.newFile("v.mp4").getAbsolutePath();
        Files.write(new File(video).toPath(), new byte[]{1, 2, 3});
        // Gives the video a frame, so the app can make the thumbnail that the files field must
        // list.
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        page.releaseClassCircle("视频", "1", "c1", "2", video, "0", "", "", "", "", "", "", "", "3");
        String files = released().get("files");
        assertTrue(files, files.contains("files:v.mp4") && files.matches(".*thumbnails:\\d+\\.jpg.*"));
    }

    @Test
    public void publishingRulesAndServerRefusalsAreToasted() throws Exception {
        JSInterface page = start();
        int records = SchoolServer.records().size();
        // Two video paths in one publish are refused with a toast; the record count checked below
        // stays the same.
        page.releaseClassCircle("x", "1", "c1", "2", "a.mp4*b.mp4", "0", "", "", "", "", "", "", "", "1");
        assertEquals("\u53ea\u80fd\u4e0a\u4f20\u4e00\u4e2a\u89c6\u9891", ShadowToast.getTextOfLatestToast());
        // Ten *-separated names exceed the file limit; the toast is there at once, without
        // waiting.
        page.uploadSectionFiles("0", "1*2*3*4*5*6*7*8*9*10.png", "sec1", "0", "");
        assertEquals("\u6700\u591a\u4e0a\u4f209\u4e2a\u6587\u4ef6", ShadowToast.getTextOfLatestToast());
        // An empty task name is toasted after a wait, and nothing reaches the server.
        page.releaseParentChildTask("", "d", "1", "c1", "2030-01-01", "1", png("a.png"));
        waitFor(() -> "任务名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(records, SchoolServer.records().size());

        // without the server: the failure is toasted, the section page stays
        JSInterface section = open();
        // Cut only after open(), so just the two uploads below run without the server.
        cutNetwork();
        page.releaseClassCircle("x", "1", "c1", "1", png("b.png"), "0", "", "", "", "", "", "", "", "1");
        waitFor(() -> "\u4e0a\u4f20\u5931\u8d25".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the first failure toast, so the next wait needs a new toast with the same text.
        ShadowToast.reset();
        section.uploadSectionFiles("1", png("c.png"), "sec1", "0", "");
        waitFor(() -> "\u4e0a\u4f20\u5931\u8d25".equals(ShadowToast.getTextOfLatestToast()));
        // The failed section upload leaves the opened page in place.
        assertEquals(1, activity.getCommonFragments().size());
    }

    @Test
    public void tasksScoresAndSectionFilesAnswerTheirPages() throws Exception {
        start();
        JSInterface page = open();
        page.releaseParentChildTask("亲子阅读", "d", "1", "c1", "2030-01-01", "1", png("a.png"));
        // Both the task and the score answer the top page with Jump('').
        waitFor(() -> "javascript:Jump('');".equals(lastUrl(top())));
        // Loads a blank page, so the second wait needs a fresh Jump call instead of matching the
        // first.
        top().loadUrl("about:blank");
        page.saveScore("t1", "i1", "s1", "m1", "好", "3", "", "u1", png("b.png"), "0");
        waitFor(() -> "javascript:Jump('');".equals(lastUrl(top())));

        // Arguments: type 1, section id sec7, sort 4; the record check below reads them back under
        // type, id and sort.
        page.uploadSectionFiles("1", png("c.png"), "sec7", "4", "第一节");
        // The page is still open right after the call and closes once the upload is done; after
        // that the circle page gets uploadSuccess.
        assertEquals(1, activity.getCommonFragments().size());
        waitFor(() -> activity.getCommonFragments().isEmpty());
        assertEquals("javascript:uploadSuccess();", lastUrl(circle()));
        waitFor(() -> {
            for (Map<String, String> r : new ArrayList<>(SchoolServer.records())) {
                if ("/app/trainSertion/publish".equals(r.get("path")) && "sec7".equals(r.get("id")) && "4".equals(r.get("sort")) && "1".equals(r.get("type")) && r.get("files").startsWith("files:")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void playVideoPlaysTheUrlReleasesOnStopAndGoesBack() throws Exception {
        String url = SERVER + "upload/video/v.mp4";
        // Registers a 1000 ms clip only at the forward-slash URL, which the backslashed argument
        // below must become for the player to prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start().playVideo("http://www.app-server.example/upload\\video\\v.mp4", SERVER + "upload/pic/p1.png");
        Intent intent = started();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SERVER + "upload/pic/p1.png", intent.getStringExtra("thumbnailPath"));

        ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        NiceVideoPlayer player = (NiceVideoPlayer) controller.get().findViewById(R.id.nice_video_player);
        // The backslashes in the bridge argument come out as slashes.
        assertEquals(url, player.getUrl());
        waitFor(player::isPlaying);
        // Back finishes the activity; stopping it then leaves the player not playing.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        assertFalse(player.isPlaying());
    }

    @Test
    public void openPdfAsksForStorageDownloadsOnceShowsPagesAndFadesTheTopBar() throws Exception {
        File pdf = new File(GlobalConstant.DOWNLOAD_PATH, "guide.pdf");
        pdf.delete();
        // The path is relative and uses backslashes; the file is expected as guide.pdf in the
        // download folder.
        start().openPdf("upload\\pdf\\guide.pdf", "指南");
        Intent intent = started();
        assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        assertEquals("指南", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        // The viewer asks for storage with request code 1000 before downloading.
        assertEquals(1000, shadowOf(viewer).getLastRequestedPermission().requestCode);

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Answering the request lets the download run; the page indicator toast 0 / 3 reflects the
        // three pages of the downloaded file.
        viewer.onRequestPermissionsResult(1000, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "0 / 3".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, viewer.findViewById(R.id.spin_kit).getVisibility());
        assertArrayEquals(Files.readAllBytes(new File(DATA, "upload/pdf/guide.pdf").toPath()), Files.readAllBytes(pdf.toPath()));

        idle();
        // Scrolling the PDF down hides the top bar.
        viewer.findViewById(R.id.pdfView).scrollTo(0, 600);
        assertEquals(View.GONE, viewer.findViewById(R.id.rl_topbar).getVisibility());

        // Replacing the local file with a one-page PDF and reopening shows 0 / 1 at once, so an
        // existing file is used without downloading again.
        Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj<</Type /Page>>endobj\n%%EOF".getBytes("ISO-8859-1"));
        Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        assertEquals("0 / 1", ShadowToast.getTextOfLatestToast());

        // a pdf the server lacks: the spinner stops and the failure is toasted
        PdfViewerActivity missing = Robolectric.buildActivity(PdfViewerActivity.class, intent.putExtra("path", "upload\\pdf\\none.pdf")).setup().get();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, missing.findViewById(R.id.spin_kit).getVisibility());
    }

    @Test
    public void openPicShowsTheServersPicturesFromTheIndex() throws Exception {
        // Two comma-separated server paths, with start index 1, the second picture.
        start().openPic("upload\\pic\\p1.png,upload\\pic\\p2.png", "1");
        Intent intent = started();
        assertEquals(ImageLookActivity.class.getName(), intent.getComponent().getClassName());
        ImageLookActivity look = Robolectric.buildActivity(ImageLookActivity.class, intent).setup().get();
        // The first child of the content view holds the pager at index 0 and the position label at
        // index 1; index 1 of 2 shows as 2 / 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) look.findViewById(android.R.id.content)).getChildAt(0);
        ViewPager pager = (ViewPager) root.getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 2", ((TextView) root.getChildAt(1)).getText().toString());
        // Both pictures loaded from the server
        waitFor(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);

        // The back key finishes the viewer.
        look.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(look.isFinishing());
    }

    @Test
    public void loadImageDownloadsOnceIntoTheCacheAndHandsThePathToThePage() throws Exception {
        // The cached copy is named after the URL's last segment; deleting it forces a download.
        File cached = new File(GlobalConstant.CACHE_PATH, "p2.png");
        cached.delete();
        JSInterface page = start();
        // The page is answered with its image id and a file URL into the cache folder.
        String answer = "', 'file://" + GlobalConstant.CACHE_PATH + "p2.png');";
        page.loadImage("img1", SERVER + "upload/pic/p2.png");
        waitFor(() -> ("javascript:loadLocalImage('img1" + answer).equals(lastUrl(circle())));
        assertArrayEquals(Files.readAllBytes(new File(DATA, "upload/pic/p2.png").toPath()), Files.readAllBytes(cached.toPath()));

        // Overwriting the cache with one byte shows whether the next call downloads again: the
        // answer comes at once, and the byte is still there after idle().
        Files.write(cached.toPath(), new byte[]{7});
        page.loadImage("img2", SERVER + "upload/pic/p2.png");
        assertEquals("javascript:loadLocalImage('img2" + answer, lastUrl(circle()));
        idle();
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(cached.toPath()));
    }
}
