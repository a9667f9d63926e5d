/*
 * Launches whatever activity the manifest marks as launcher and prints its window's view tree.
 * Each view gets one line with its class, resource id name, text and last WebView URL, indented
 * two spaces per level.
 */
package com.weldalia.maxlinkteacher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here: the manifest's launcher activity through the manifest's
 * application, with the stand-in server behind the proxy setting; prints what the screen holds.
 * Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager, so the test follows the manifest
        // instead of naming an activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        waitFor(() -> true);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views with no id, or with one the resources do not know, print no id.
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // an id made in code
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String url = view instanceof WebView ? " url=" + lastUrl((WebView) view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + url);
        // A WebView is a ViewGroup, but only its URL is printed, not its internal children.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
