/*
 * Gives the test host what Robolectric lacks, not app code: Robolectric has no WebView provider,
 * so the platform's static WebChromeClient.FileChooserParams.parseResult throws there. This shadow
 * does what the platform does for a single pick: a RESULT_OK result with a data URI gives that
 * URI, anything else gives null.
 */
package com.velsatra.velsatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
