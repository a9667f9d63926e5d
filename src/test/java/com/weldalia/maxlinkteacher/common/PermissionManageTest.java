/*
 * Checks PermissionManage's permission checks and the requests and toasts they trigger under
 * Robolectric's shadow activity. Also checks PermissionTool's callback when permissions are
 * granted, and its redirect to settings on a denial.
 */
package com.weldalia.maxlinkteacher.common;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionManageTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Asserts that the last permission request used the given code and returns what it asked for.
     */
    private String[] request(int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        return request.requestedPermissions;
    }

    @Test
    public void checksAndRequests() {
        // With nothing granted, the storage check fails and requests three permissions under code
        // 100.
        assertFalse(PermissionManage.checkStoragePermission(activity));
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, MOUNT_UNMOUNT_FILESYSTEMS}, request(100));
        PermissionManage.requestSDCardPermission(activity, 7);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request(7));

        // Once a rationale should be shown, the check still fails but makes no new request: the
        // last request is still code 7 with two permissions, and a long toast is shown.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertFalse(PermissionManage.checkStoragePermission(activity));
        assertEquals(2, request(7).length);
        assertEquals("你之前拒绝过此权限, 请到应用设置中打开权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        shadowOf(activity.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        assertTrue(PermissionManage.checkCameraPermission(activity));
        // Camera alone is enough for its own check, but the SD card check needs write as well as
        // read.
        assertFalse(PermissionManage.checkSDCardPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Read and write are enough here; the filesystem mount permission requested earlier is
        // still not granted.
        assertTrue(PermissionManage.checkStoragePermission(activity));
    }

    @Test
    public void permissionTool() {
        int[] granted = {0};
        // Counts calls of the callback that runs when everything is granted.
        PermissionManage.PermissionTool tool = new PermissionManage.PermissionTool(() -> granted[0]++);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Already granted: the callback runs at once, without a request.
        tool.checkAndRequestPermission(activity, CAMERA);
        assertEquals(1, granted[0]);

        String[] wanted = {CAMERA, READ_PHONE_STATE};
        // With phone state missing, the whole array is requested under code 1027, the granted
        // camera included.
        tool.checkAndRequestPermission(activity, wanted);
        assertArrayEquals(wanted, request(1027));
        // The all-granted result calls back (count 2). A foreign request code is ignored. A denial
        // shows a toast and opens the app's settings page for a result, without calling back.
        tool.onRequestPermissionResult(activity, 1027, wanted, new int[]{0, 0});
        tool.onRequestPermissionResult(activity, 5, wanted, new int[]{0, 0});
        tool.onRequestPermissionResult(activity, 1027, wanted, new int[]{0, -1});
        assertEquals(2, granted[0]);
        assertEquals("部分所需权限未开启，将影响功能正常使用，请开启权限！", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
    }
}
