/*
 * Starts the app as the README says: the real MainActivity under Robolectric (the app's host
 * here) through create, start and resume, with -Dlink (if given) as the launch intent's data,
 * then prints what webview1 loaded. Not a test: it asserts nothing, and its name keeps it out of
 * the normal test run.
 */
package com.velsatra.velsatra;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        System.out.println("webview1 loaded: " + shadowOf(MainActivity.webview1).getLastLoadedUrl());
    }
}
