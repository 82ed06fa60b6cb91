/*
 * Hosts a web storefront in one WebView and connects it to the phone. onCreate picks the start
 * address from dev_mode or an incoming https link, sets up both WebView clients, back handling and
 * pull-to-refresh, then loads the page. Each navigation goes through openOutside, which keeps web
 * schemes in the WebView and hands the rest to other apps. New-window requests go to openPopup,
 * which builds a dialog with its own WebView that closePopup tears down. The static webview1 and
 * main_activity fields and the offline flag are shared by these callbacks, and page callbacks post
 * their UI work through the ui Handler.
 */
package com.velsatra.velsatra;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// Hybrid shell around the mobile web app.
//
// - Loads the production site, or the dev site when dev_mode is set.
// - Links that are not web pages get handed to the phone's own apps.
// - Deep links to our hosts open inside the WebView at the same path and query.
// - Pages that open a new window get a popup dialog with its own WebView.
//
// JavascriptInterface exposes (so the page can talk back to the phone):
//   - window.android.msg(text)  - put text on the screen for a moment
//   - on_swipe / off_swipe      - enable / disable pull-to-refresh
//   - logout                    - wipes cookies

public class MainActivity extends AppCompatActivity {

    // ---- URLs -------------------------------------------------------------------------

    boolean dev_mode = BuildConfig.DEV_MODE;
    /**
     * Base address of the site, set in onCreate before anything reads it; it is the start page,
     * the refresh fallback, the retry link target and the prefix for deep links.
     */
    String  url;
    String  href;

    // pull-to-refresh wrapper around the WebView.
    SwipeRefreshLayout swipeRefreshLayout;

    // The single WebView that holds the whole web app.
    static WebView webview1;

    // The current Activity, so static JavascriptInterface callbacks from the page can
    // reach it.
    static MainActivity main_activity;

    // Posts work from JavaScript callbacks onto the UI thread.
    private final Handler ui = new Handler(Looper.getMainLooper());

    // True if the last main-frame load errored out, so a swipe-refresh retries the page
    // instead of doing useless reload() on an about:blank page.
    private boolean offline = false;

    // The dialog + WebView used when the page opens a new tab / popup window. Kept
    // separate from the main WebView so WebKit can hand it a second view to fill.
    private Dialog popupDialog;
    /**
     * Both popup fields are null whenever no popup is open, and closePopup always resets them
     * together.
     */
    private WebView popupView;

    // Pending callback from WebKit waiting for the chosen files.
    private ValueCallback<Uri[]> fileCallback;
    // ActivityResultLauncher that runs the Android "pick a file" dialogue.
    private ActivityResultLauncher<Intent> filePicker;

    // Sets up the WebView, its clients and pull-to-refresh, then loads the start page.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Assigned before the JavaScript bridge is added, so the static msg callback has an
        // Activity to post to.
        main_activity = this;

        // Pad the content so it stays clear of the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            // Combining both inset types gives, for each side, the space that must stay clear of
            // bars and cutout.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // applied a second time.
            return WindowInsetsCompat.CONSUMED;
        });


        // Sets up the Activity Result Launcher to handle file pickers.
        // - Started when the page in the main WebView asks for a file.
        // - Passes the result back to WebKit via the fileCallback.
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A result with no pending request is dropped, for example after an earlier request
            // was already answered with null.
            if (fileCallback == null) return;
            // parseResult turns the picker's result code and data into URIs, or null when the user
            // cancelled.
            Uri[] chosen = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
            fileCallback.onReceiveValue(chosen);
            // Cleared after answering, because onShowFileChooser treats a non-null field as a
            // request still waiting.
            fileCallback = null;
        });

        // Configure the main WebView.
        // - JS on the page reaches this Activity as `android`.
        webview1 = findViewById(R.id.webview1);
        webview1.setPadding(0, 0, 0, 0);
        webview1.setInitialScale(1);
        webview1.getSettings().setJavaScriptEnabled(true);
        webview1.getSettings().setDomStorageEnabled(true);
        webview1.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview1.getSettings().setLoadWithOverviewMode(true);
        webview1.getSettings().setUseWideViewPort(true);
        // The popup copies this fixed user agent, so the site sees the same client string in both
        // views.
        webview1.getSettings().setUserAgentString("storefront_android_app");
        webview1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support must be on for onCreateWindow below to be called when the page
        // opens a new window.
        webview1.getSettings().setSupportMultipleWindows(true);
        webview1.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webview1.setHorizontalScrollBarEnabled(true);
        webview1.setVerticalScrollBarEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // This setting is per WebView, so openPopup sets it again for the popup's own view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview1, true);
        // Only methods marked with @JavascriptInterface are reachable from the page under this
        // name.
        webview1.addJavascriptInterface(this, "android");
        webview1.setWebViewClient(new WebViewClient() {

            // Fires when a navigation is about to happen.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Web pages stay in the WebView; other links go to other apps.
                return openOutside(request.getUrl());
            }

            // Fires when a page has finished loading.
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                // The offline screen loads with an about:blank base, so only a finished http or
                // https page clears the flag; the error screen itself cannot reset it.
                if (loadedUrl != null && loadedUrl.startsWith("http")) {
                    offline = false;
                }
            }

            // Shows the offline screen when the network fails.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images, scripts or other subresources leave the page alone; only a failed
                // main document switches to the offline screen.
                if (!request.isForMainFrame()) return;
                offline = true;
                showOffline(view);
            }
        });
        webview1.setWebChromeClient(new WebChromeClient() {

            // Handles cases where the page requests a new tab.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning true tells WebKit that a new window will be delivered through
                // resultMsg, which openPopup sends.
                openPopup(resultMsg);
                return true;
            }

            // Opens the file chooser.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier request that was never answered gets null first, so it is not left
                // pending.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // If no app can handle the chooser intent, the field is cleared and false
                    // tells WebKit that no chooser was shown.
                    filePicker.launch(params.createIntent());
                    return true;
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    return false;
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the popup's history first, then closes the popup, and only after that
                // touches the main view.
                if (popupDialog != null && popupDialog.isShowing()) {
                    if (popupView != null && popupView.canGoBack()) {
                        popupView.goBack();
                    } else {
                        closePopup();
                    }
                    return;
                }
                if (webview1 != null && webview1.canGoBack()) {
                    webview1.goBack();
                    return;
                }
                // Disabling this callback and dispatching again lets the default back handling
                // run; the callback is enabled again, since the app may only move to the background.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // In dev builds the cache is cleared one second after start, on the main looper, after the
        // first load has already begun.
        if (dev_mode) {
            url = "https://m.storefront-dev.example";
            new Handler(Looper.getMainLooper())
              .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      webview1.clearCache(true);
                    }
              }, 1000);
        } else {
            url = "https://m.storefront.example";
        }
        // linkToOpen builds on url, so it must run after the branch above has set it.
        String linkurl = linkToOpen(getIntent());

        webview1.loadUrl(linkurl != null ? linkurl : url);

        // Pull-to-refresh: spinner shows for 200ms and then reloads the current page 
        //                  (or falls back to `url` if we were stuck on an error page).
        swipeRefreshLayout = findViewById(R.id.swipe_container1);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is forced on and then turned off 200 ms later, just before
                // swipe_actions runs, so the reload itself never keeps it spinning.
                swipeRefreshLayout.setRefreshing(true);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        swipe_actions();
                    }
                }, 200);
            }
        });

    } 
    // OnCreate

    // Enable / disable pull-to-refresh from the page.
    @android.webkit.JavascriptInterface
    public void on_swipe(String msg) {
        // JavaScript interface calls arrive on a background thread, so the change to the layout is
        // posted to the UI thread.
        ui.post(new Runnable() { public void run() {
            swipeRefreshLayout.setEnabled(true);
        }});
    }

    @android.webkit.JavascriptInterface
    public void off_swipe(String msg) {
        ui.post(new Runnable() { public void run() {
            swipeRefreshLayout.setEnabled(false);
        }});
    }
    
    // Callback from the page to put some text on the screen for a moment (called as
    // `android.msg("hello world")` from the page).
    @android.webkit.JavascriptInterface
    public static void msg(String msg) {
        // Copied to a local, so the null check and the later Toast use the same Activity even if
        // the static field changes.
        MainActivity a = main_activity;
        if (a == null) { return; }
        a.ui.post(new Runnable() { public void run() { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show(); }});
    }

    // Clear the session and signal the logout.
    @android.webkit.JavascriptInterface
    public void logout(String msg) {
        // Clears cookies on the UI thread, then shows the Logout toast through msg, which posts
        // once more.
        ui.post(new Runnable() { public void run() { clearCookies(main_activity); msg("Logout");}});
    }

    // Reset the session by removing all cookies.
    public static void clearCookies(Context ctx) {
        // A null callback means nothing is told when removal ends; flush writes the change to
        // storage so it persists.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    // Handle pull down to refresh.
    // - Clears the cache, then reloads the current page.
    // - If the last load failed or the WebView is not on a web page, loads `url` instead.
    public void swipe_actions() {
            webview1.clearCache(true);
            String current = webview1.getUrl();
            // Example: after a failed load the view shows the offline screen under about:blank, so
            // getUrl does not start with http and url is loaded instead of reloading the error
            // screen.
            if (offline || current == null || !current.startsWith("http")) {
                webview1.loadUrl(url);
            } else {
                webview1.reload();
            }
    }

    // Same as swipe_actions().
    public void velsatra_swipe_actions() {
          swipe_actions();
    }

    // Open a non-web URL in another app. Returns true if the WebView should not load it.
    private boolean openOutside(Uri u) {
        // The scheme is lower-cased so HTTPS and https match; a missing scheme becomes empty and
        // is sent outside.
        String scheme = (u.getScheme() == null) ? "" : u.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")
                || scheme.equals("about") || scheme.equals("javascript")
                || scheme.equals("data") || scheme.equals("blob")) {
            // false lets the WebView load these schemes itself.
            return false;
        }
        try {
            // intent: links are parsed into the intent they describe; any other scheme, such as
            // tel or mailto, becomes a plain VIEW intent.
            Intent intent = scheme.equals("intent") ? Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, u);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the BROWSABLE category, clearing the component and selector stops a parsed
            // intent: link from naming one exact component, so only apps that accept browser links
            // can receive it.
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            // Covers both a malformed intent URI and a link no app accepts; the link still counts
            // as handled, so the WebView never tries to load it.
            Toast.makeText(this, "No app on this phone can open that link.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    // Allows a page to open web pages from a button press in a new window / tab.
    private void openPopup(Message resultMsg) {

        // Clean-up any old popup views and dialogues.
        closePopup();

        // A fresh WebView for each popup, since closePopup has just destroyed any earlier one.
        popupView = new WebView(this);

        // +----------------------------------------------------------+
        // |  WEBVIEW SETTINGS                                        |
        // |  - These are applied to the popup view only.             |
        // |                                                          |
        // |    JavaScript & DOM (Storage) are used by the page.      |
        // |                                                          |
        // |  There is no support for multi-windows.                  |
        // |  No dialogues or uploads.                                |
        // +----------------------------------------------------------+
        //
        WebSettings s = popupView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUserAgentString(webview1.getSettings().getUserAgentString());
        CookieManager.getInstance().setAcceptThirdPartyCookies(popupView, true);

        // Non-web links from the popup are handed to other apps too.
        popupView.setWebViewClient(new WebViewClient() {

            @Override
            // Handles URL loads for web and for systems views
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openOutside(request.getUrl());
            }
        });

        popupView.setWebChromeClient(new WebChromeClient() {

            // Closes the popup when the page requests it.
            // Then the main view is displayed again.
            @Override
            public void onCloseWindow(WebView w) { closePopup(); }
        });

        // A full-screen light theme with no action bar makes the popup cover the main view. Back
        // pressed in the dialog goes to the Activity's back handling, which walks the popup first.
        popupDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {
            @Override
            public void onBackPressed() { getOnBackPressedDispatcher().onBackPressed(); }
        };
        popupDialog.setContentView(popupView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Cancelling the dialog also destroys its WebView, leaving both popup fields null.
        popupDialog.setOnCancelListener(dlg -> closePopup());
        popupDialog.show();

        // The transport inside resultMsg carries the new view back to WebKit; sending the message
        // makes WebKit load the requested page into popupView.
        WebView.WebViewTransport tx = (WebView.WebViewTransport) resultMsg.obj;
        tx.setWebView(popupView);
        resultMsg.sendToTarget();
    }

    // Destroy the popup dialogue and its view.
    private void closePopup() {
        // Each field is nulled after teardown, so a second call, as from openPopup or onDestroy,
        // does nothing.
        if (popupDialog != null) { popupDialog.dismiss(); popupDialog = null; }
        if (popupView   != null) { popupView.destroy();   popupView = null; }
    }

    // Error page shown when the WebView cannot reach the site.
    // - Just a simple screen to say the page cannot be opened.
    private void showOffline(WebView v) {
        // The retry link points at url, so tapping it opens the site's start page rather than the
        // page that failed.
        String html = "<html><head>"
          + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
          + "<style>body{font-family:sans-serif;text-align:center;"
          + "padding:60px 24px;color:#222}h2{margin:0 0 10px}"
          + "p{color:#666}a{display:inline-block;margin-top:18px;padding:12px 26px;"
          + "background:#f5a623;color:#111;border-radius:24px;text-decoration:none;"
          + "font-weight:bold}</style></head><body><h2>Can't reach storefront.example</h2>"
          + "<p>Check that the phone is online, then try again.</p>"
          + "<a href='" + url + "'>Try again</a></body></html>";
        // The about:blank base is what makes swipe_actions and onPageFinished treat this screen as
        // not a web page.
        v.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }

    // https links to our own hosts open in the app, at the same path and query on `url`.
    private String linkToOpen(Intent intent) {
        Uri u = intent == null ? null : intent.getData();
        // Only https links with a host qualify; http links and custom schemes return null and the
        // caller falls back to url.
        if (u == null || u.getHost() == null || !"https".equals(u.getScheme())) { return null; }
        String host = u.getHost().toLowerCase();
        // Matches the exact host or any subdomain; the leading dot stops a host that merely ends
        // in the same letters from matching.
        boolean ours = host.equals("storefront.example") || host.endsWith(".storefront.example")
                     || host.equals("storefront-dev.example")  || host.endsWith(".storefront-dev.example");
        if (!ours) { return null; }
        String path  = u.getEncodedPath()  == null ? "/" : u.getEncodedPath();
        String query = u.getEncodedQuery() == null ? "" : "?" + u.getEncodedQuery();
        return url + path + query;
    }

    // Handle a new incoming link when the App is already open.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this link instead of the launch intent.
        setIntent(intent);
        String linkurl = linkToOpen(intent);
        // Any open popup is closed first, so the link shows in the main view.
        if (linkurl != null) { closePopup(); webview1.loadUrl(linkurl); }
    }

    // Clear any popup view from the web page.
    @Override
    protected void onDestroy() { closePopup(); super.onDestroy(); }

} // end Activity
