/*
 * Robolectric tests that drive MainActivity through launch, deep links, link routing, the offline
 * page, pull-to-refresh, the JavaScript bridge, popups, the file chooser and back navigation. Each
 * test first builds the activity with launch(), which stores the controller that later tests use
 * for newIntent and the lifecycle. The tests then inspect the static MainActivity.webview1 through
 * its ShadowWebView. Delayed work is checked by moving the main looper clock with idle(). The
 * helpers request(), pull() and openPopup() produce the inputs that WebKit, a swipe gesture or a
 * page would normally supply.
 */
package com.velsatra.velsatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering ShadowFileChooserParams makes FileChooserParams.parseResult return the picked URI or
 * null, which the file chooser tests rely on when they deliver activity results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * This is the URL a plain launch loads. It is also the prefix that accepted deep links are
     * rebuilt on, so "/p/42?c=red" is expected to become START + "/p/42?c=red".
     */
    static final String START = "https://m.storefront.example";

    /**
     * launch() sets this, and so does the dev-mode test directly. Later calls such as newIntent
     * and pause().stop().destroy() act on whichever activity was built last.
     */
    ActivityController<MainActivity> controller;

    /**
     * A null link gives an ACTION_MAIN intent, and any other link gives ACTION_VIEW with the
     * parsed URI as data. setup() runs create, start and resume, so the page has already loaded
     * when this returns.
     */
    MainActivity launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * webview1 is static, so this reads the view of the most recently created activity and is only
     * meaningful after a launch.
     */
    static ShadowWebView web() { return shadowOf(MainActivity.webview1); }

    /**
     * Only the URL and the main-frame flag vary. The method is always GET, with a gesture, no
     * headers and no redirect, which is enough for the client callbacks under test.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then. idle(0) runs only
     * tasks that are already due, such as those posted with no delay.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    // Job 1
    @Test
    public void launchSetsUpTheWebViewAndLoadsTheStartPage() {
        MainActivity activity = launch(null);
        WebView view = activity.findViewById(R.id.webview1);
        assertSame(MainActivity.webview1, view);
        assertTrue(view.getParent() instanceof SwipeRefreshLayout);
        assertEquals(R.id.swipe_container1, ((View) view.getParent()).getId());
        WebSettings s = view.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.supportMultipleWindows());
        // The whole user agent string must equal the app name, not merely contain it.
        assertEquals("storefront_android_app", s.getUserAgentString());
        assertSame(activity, web().getJavascriptInterface("android"));
        assertEquals(START, web().getLastLoadedUrl());
        // A normal launch leaves the cache alone, unlike dev mode below.
        assertFalse(web().wasClearCacheCalled());

        View content = activity.findViewById(android.R.id.content);
        // Unequal insets on every side make the order checkable: padding must come out as left 1,
        // top 40, right 3, bottom 20, so any swapped side fails.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 40, 3, 20)).build());
        assertEquals(List.of(1, 40, 3, 20), List.of(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test
    public void devModeLoadsTheDevSiteAndClearsTheCacheASecondLater() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The flag is set before setup() because onCreate reads it when choosing the start URL.
        // Setting it after launch would come too late.
        controller.get().dev_mode = true;
        controller.setup();
        assertEquals("https://m.storefront-dev.example", web().getLastLoadedUrl());
        // 900 ms and then 100 ms more bracket the delay: the cache is still intact at 900 ms and
        // cleared by 1000 ms.
        idle(900);
        assertFalse(web().wasClearCacheCalled());
        idle(100);
        assertTrue(web().wasClearCacheCalled());
    }

    // Job 2
    @Test
    public void deepLinkAtLaunchOpensOurHostsAtPathAndQuery() {
        // A subdomain on the dev host is accepted, and only its path and query are carried over to
        // START.
        launch("https://shop.storefront-dev.example/p/42?c=red");
        assertEquals(START + "/p/42?c=red", web().getLastLoadedUrl());
    }

    @Test
    public void deepLinkAtLaunchOpensTheStartPageForOtherLinks() {
        // The three rejected cases are the http scheme, an unrelated host, and a host that merely
        // ends in the same letters without being a subdomain.
        for (String link : new String[] {"http://storefront.example/x", "https://other.example/x",
                "https://evilstorefront.example/x"}) {
            launch(link);
            // The link is the failure message, so a failing case names itself.
            assertEquals(link, START, web().getLastLoadedUrl());
        }
    }

    // Job 3
    @Test
    public void deepLinkWhileOpenClosesThePopupAndLoadsInTheMainView() throws Exception {
        MainActivity activity = launch(null);
        // The launch mode must not be standard. Otherwise a VIEW intent would start a second
        // activity instead of reaching this one through onNewIntent.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                new ComponentName(activity, MainActivity.class), 0);
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
        openPopup();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The bare host is accepted too. Its path /cart lands on START in the main view after the
        // open popup is dismissed.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://storefront.example/cart")));
        assertFalse(popup.isShowing());
        assertEquals(START + "/cart", web().getLastLoadedUrl());
    }

    // Job 4
    @Test
    public void linkRoutingKeepsWebSchemesAndStartsOthers() {
        MainActivity activity = launch(null);
        WebViewClient client = web().getWebViewClient();
        // HTTPS in capitals shows that the scheme check ignores case. Returning false leaves each
        // of these schemes to the WebView itself.
        for (String u : new String[] {"HTTPS://x.example", "http://x.example", "about:blank",
                "javascript:void(0)", "data:text/plain,hi", "blob:https://x.example/1"}) {
            assertFalse(u, client.shouldOverrideUrlLoading(MainActivity.webview1, request(u, true)));
        }
        ShadowActivity shadow = shadowOf(activity);
        // None of the kept schemes may have started an activity.
        assertNull(shadow.getNextStartedActivity());

        // The intent: URI names a component. The started intent must have the component removed,
        // keep only the package, and carry CATEGORY_BROWSABLE.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webview1, request(
                "intent://scan/#Intent;scheme=zxing;package=com.scanner;component=com.scanner/.Scan;end", true)));
        Intent started = shadow.getNextStartedActivity();
        assertNull(started.getComponent());
        assertEquals("com.scanner", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Other schemes such as tel return true and become an ACTION_VIEW intent with the URI as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webview1, request("tel:123", true)));
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:123"), started.getData());
    }

    @Test
    public void linkRoutingWithNoAppShowsAToastAndStaysOutOfTheWebView() {
        MainActivity activity = launch(null);
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves, which stands for a phone with no handler.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(MainActivity.webview1, request("mailto:a@b.example", true)));
        assertEquals("No app on this phone can open that link.", ShadowToast.getTextOfLatestToast());
        // The view stays on START, so the unhandled link was never loaded into it.
        assertEquals(START, web().getLastLoadedUrl());
    }

    // Job 5
    @Test
    public void offlineScreenShowsOnlyForAFailedMainFrame() {
        launch(null);
        WebViewClient client = web().getWebViewClient();
        // An error on a subresource, where the main-frame flag is false, must not replace the
        // page. A null error object is accepted.
        client.onReceivedError(MainActivity.webview1, request(START + "/logo.png", false), null);
        assertNull(web().getLastLoadDataWithBaseURL());

        // A main-frame error loads the offline page through loadDataWithBaseURL, with about:blank
        // as its base and a Try again link back to START.
        client.onReceivedError(MainActivity.webview1, request(START, true), null);
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        assertEquals("about:blank", page.baseUrl);
        assertTrue(page.data.contains("<a href='" + START + "'>Try again</a>"));
    }

    // Jobs 5 and 6
    @Test
    public void pullToRefreshReloadsTheCurrentPage() throws Exception {
        MainActivity activity = launch(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container1);
        pull(swipe);
        // Right after the pull the spinner is on and nothing has happened yet. By 200 ms the
        // spinner is off, the cache is cleared and exactly one reload has run.
        assertTrue(swipe.isRefreshing());
        assertFalse(web().wasClearCacheCalled());
        idle(200);
        assertFalse(swipe.isRefreshing());
        assertTrue(web().wasClearCacheCalled());
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void pullToRefreshAfterTheOfflineScreenLoadsTheStartPage() throws Exception {
        MainActivity activity = launch("https://storefront.example/p/1");
        WebViewClient client = web().getWebViewClient();
        client.onReceivedError(MainActivity.webview1, request(START + "/p/1", true), null);
        // Called directly, with no idle. The offline branch must load START at once instead of
        // reloading the failed page.
        activity.velsatra_swipe_actions();
        assertEquals(START, web().getLastLoadedUrl());
        assertEquals(0, web().getReloadInvocations());

        // A finished web page clears the offline flag, so the next refresh reloads it.
        MainActivity.webview1.loadUrl(START + "/p/2");
        // The shadow does not call the client on loadUrl, so onPageFinished is invoked by hand to
        // clear the offline state.
        client.onPageFinished(MainActivity.webview1, START + "/p/2");
        pull(activity.findViewById(R.id.swipe_container1));
        idle(200);
        // One reload shows that the refresh took the normal path again once a page had finished.
        assertEquals(1, web().getReloadInvocations());
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener without a touch gesture, so
     * this reads the private mListener field by reflection. It depends on that library field
     * keeping its name.
     */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    // Job 7
    @Test
    public void bridgeShowsMessagesTogglesSwipeAndLogsOut() {
        MainActivity activity = launch(null);
        // The registered "android" interface is the activity object itself, so its bridge methods
        // are called directly here.
        MainActivity bridge = (MainActivity) web().getJavascriptInterface("android");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container1);

        // msg is static and posts its toast to the main looper, hence idle(0) before reading the
        // latest toast.
        MainActivity.msg("Added to cart");
        idle(0);
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());

        // Each bridge method takes a string argument. Its value plays no part in these checks, so
        // an empty string is passed.
        bridge.off_swipe("");
        idle(0);
        assertFalse(swipe.isEnabled());
        bridge.on_swipe("");
        idle(0);
        assertTrue(swipe.isEnabled());

        // A cookie is set first so that logout can be seen to remove it. getCookie returning null
        // means none remain for START.
        CookieManager.getInstance().setCookie(START, "session=1");
        bridge.logout("");
        idle(0);
        assertNull(CookieManager.getInstance().getCookie(START));
        assertEquals("Logout", ShadowToast.getTextOfLatestToast());
    }

    // Job 8: opens a popup as the page would and returns the WebView handed back to WebKit.
    static WebView openPopup() {
        // WebViewTransport is an inner class, so it is created from webview1. The message wraps it
        // for a main-looper handler, as WebKit would pass it to onCreateWindow.
        WebView.WebViewTransport transport = MainActivity.webview1.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The arguments are isDialog false and isUserGesture true. The client must accept the
        // request and show a dialog.
        assertTrue(web().getWebChromeClient().onCreateWindow(MainActivity.webview1, false, true, message));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return transport.getWebView();
    }

    @Test
    public void popupOpensInADialogAndCloses() {
        launch(null);
        WebView popup = openPopup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The popup gets the same user agent and the same link routing as the main view: tel is
        // taken out of the WebView.
        assertEquals("storefront_android_app", popup.getSettings().getUserAgentString());
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("tel:1", true)));
        // The page's window.close path must dismiss the dialog and destroy the popup.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        popup = openPopup();
        // Cancelling the dialog also destroys the popup, after the posted dismissal runs under
        // idle(0).
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(shadowOf(popup).wasDestroyCalled());

        popup = openPopup();
        // Destroying the activity must destroy a popup that is still open.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    // Job 9
    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * Records every value delivered, so tests can count answers and see null ones.
     */
    static class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    @Test
    public void fileChooserLaunchesThePickerAndReturnsTheChoice() {
        MainActivity activity = launch(null);
        Answers first = new Answers(), second = new Answers();
        WebChromeClient chrome = web().getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(MainActivity.webview1, first, new Params()));
        // A second chooser while the first is pending answers the first exactly once, with null,
        // as the following checks confirm.
        assertTrue(chrome.onShowFileChooser(MainActivity.webview1, second, new Params()));
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));

        ShadowActivity shadow = shadowOf(activity);
        // The first picker launch is discarded. The second one belongs to the callback "second".
        shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri photo = Uri.parse("content://photos/1");
        // RESULT_OK with a data URI passes through parseResult and yields {photo}.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, second.values.get(0));
    }

    @Test
    public void fileChooserAnswersNullWhenCancelledOrWithNoPicker() {
        MainActivity activity = launch(null);
        Answers cancelled = new Answers(), none = new Answers();
        WebChromeClient chrome = web().getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(MainActivity.webview1, cancelled, new Params()));
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_CANCELED with no data makes parseResult give null, and exactly one null is
        // delivered.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.values.size());
        assertNull(cancelled.values.get(0));

        shadowOf(activity.getApplication()).checkActivities(true);
        // With no picker available the chooser returns false and must not call the callback.
        assertFalse(chrome.onShowFileChooser(MainActivity.webview1, none, new Params()));
        shadowOf(activity.getApplication()).checkActivities(false);
        Answers later = new Answers();
        assertTrue(chrome.onShowFileChooser(MainActivity.webview1, later, new Params()));
        // The later chooser must not answer "none" either, so a failed launch leaves no pending
        // callback behind.
        assertTrue(none.values.isEmpty());
    }

    // Job 10
    @Test
    public void backWalksThePopupThenClosesItThenTheMainView() {
        MainActivity activity = launch(null);
        WebView popup = openPopup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // History is faked on both views so that each branch of the back handler can be chosen in
        // turn.
        shadowOf(popup).setCanGoBack(true);
        web().setCanGoBack(true);

        // While the popup has history, back walks it and the dialog stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        assertTrue(dialog.isShowing());

        shadowOf(popup).setCanGoBack(false);
        // Once the popup has no history, back closes the dialog without touching the main view's
        // history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(0, web().getGoBackInvocations());

        // With no popup, back walks the main view's history and does not finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        // With no history left anywhere, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // Back left the app without destroying it; on return, back walks the history again.
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, web().getGoBackInvocations());
    }
}
