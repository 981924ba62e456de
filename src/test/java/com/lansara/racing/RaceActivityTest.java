/*
 * These tests check the launcher activity's WebView setup. launch resolves the class from the
 * package manager's launcher intent, so they exercise what the manifest names; webView takes the
 * first child of the content view; request and intercept feed a minimal GET request to the
 * installed WebViewClient. Tests cover settings and bridges, asset serving on the page's own
 * origin, the outbound allow-list, the account bridge's URL rules and bridge removal on destroy.
 * AppUpdaterTest reuses launch and webView.
 */
package com.lansara.racing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RaceActivityTest {
    /**
     * First URL loaded; the .invalid top-level domain never resolves in DNS, so every request to
     * it has to be answered locally by the client.
     */
    private static final String HOME = "https://lansara.invalid/index.html?mobile=1";
    /**
     * Origin of the online service whose listed API paths may reach the network.
     */
    private static final String ONLINE = "https://racing-studio.example";

    /** Builds the activity that the manifest's launcher entry names, as Android starts it. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.lansara.racing");
        Class<? extends Activity> type =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Only builds the controller; callers pick which lifecycle steps to drive.
        return Robolectric.buildActivity(type, launcher);
    }

    static WebView webView(Activity activity) {
        // The WebView is expected as the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; method, redirect, gesture and headers are
        // fixed.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceResponse intercept(WebView view, String url, boolean mainFrame) {
        // A null result means the client lets the WebView fetch the URL from the network itself.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, mainFrame));
    }

    /**
     * A refusal is a 404 with no-store caching and an empty body, whose first read returns -1.
     */
    private static void assertRefused(WebResourceResponse response) throws Exception {
        assertEquals(404, response.getStatusCode());
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        assertEquals(-1, response.getData().read());
    }

    @Test
    public void launcherStartsFullScreenGamePageFromAssets() throws Exception {
        Activity activity = launch().setup().get();
        assertTrue(activity instanceof RaceActivity);
        WebView view = webView(activity);
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        // File and content access are off, so the page can read only what the client serves.
        assertFalse(view.getSettings().getAllowFileAccess());
        assertFalse(view.getSettings().getAllowContentAccess());
        for (String bridge : new String[] {"NeonAccount", "NeonPlay", "NeonUpdate"}) {
            assertNotNull(bridge, shadowOf(view).getJavascriptInterface(bridge));
        }
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());
        WebResourceResponse page = intercept(view, HOME, true);
        assertEquals("text/html", page.getMimeType());
        // Printed so the served page can be inspected in the test output.
        System.out.println("RaceActivity shows " + HOME + ":\n" + new String(page.getData().readAllBytes(), "UTF-8"));
    }

    @Test
    public void gameFilesComeFromAssetsAndOthersAreRefused() throws Exception {
        WebView view = webView(launch().setup().get());
        byte[] page = Files.readAllBytes(Paths.get("src/main/assets/game/index.html"));
        // Both the root and /index.html must return the same asset, byte for byte against the
        // source file.
        for (String path : new String[] {"/", "/index.html"}) {
            WebResourceResponse response = intercept(view, "https://lansara.invalid" + path, false);
            assertEquals("text/html", response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertArrayEquals(page, response.getData().readAllBytes());
        }
        // Other paths on the page's origin are refused rather than fetched.
        assertRefused(intercept(view, "https://lansara.invalid/app.js", false));
        assertRefused(intercept(view, "https://lansara.invalid/notes.txt", false));
    }

    @Test
    public void networkGateLetsOnlyListedSubresourcesOut() throws Exception {
        WebView view = webView(launch().setup().get());
        // Null means the subresource may go out to the network.
        assertNull(intercept(view, ONLINE + "/api/multiplayer/rooms/7", false));
        assertNull(intercept(view, ONLINE + "/api/auth/session?x=1", false));
        assertNull(intercept(view, "https://a1b2.execute-api.ap-northeast-2.amazonaws.com/profile", false));
        // The same allowed path is refused as a main-frame load, and an unlisted auth path is
        // refused too.
        assertRefused(intercept(view, ONLINE + "/api/multiplayer/rooms/7", true));
        assertRefused(intercept(view, ONLINE + "/api/auth/unknown", false));
        // An explicit default port or user info in the URL is refused, so the gate does not treat
        // these as the listed origin.
        assertRefused(intercept(view, "https://racing-studio.example:443/api/multiplayer/rooms", false));
        assertRefused(intercept(view, "https://rider@racing-studio.example/api/multiplayer/rooms", false));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // true keeps the WebView from navigating to the online site; the page's own origin may
        // navigate.
        assertTrue(client.shouldOverrideUrlLoading(view, request(ONLINE + "/", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://lansara.invalid/styles.css", true)));
    }

    @Test
    public void accountOpensOnlyAuthStartAndPrivacyInBrowser() throws Exception {
        Activity activity = launch().setup().get();
        RaceActivity.AccountBrowser account =
            (RaceActivity.AccountBrowser) shadowOf(webView(activity)).getJavascriptInterface("NeonAccount");
        // 43 characters from letters, digits, underscore and hyphen.
        String token = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123_-Z";
        String privacy = ONLINE + "/games/neon-drift/privacy/";
        for (String url : new String[] {privacy, ONLINE + "/api/auth/authorize/" + token}) {
            assertTrue(url, account.open(url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Rejected: a token one character short, a token followed by a query, another host, and an
        // empty string.
        for (String url : new String[] {ONLINE + "/api/auth/authorize/" + token.substring(1),
                ONLINE + "/api/auth/authorize/" + token + "?next=1",
                "https://other.example/api/auth/authorize/" + token, ""}) {
            assertFalse(url, account.open(url));
        }
        // A rejected URL must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After this, startActivity throws when no activity resolves the intent; open still
        // returns true and shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(account.open(privacy));
        assertEquals("열 수 있는 브라우저를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyRemovesBridges() throws Exception {
        ActivityController<? extends Activity> controller = launch().setup();
        WebView view = webView(controller.get());
        // Pausing the activity must reach the WebView's onPause.
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume().pause().stop().destroy();
        // After destroy, all three bridges must be gone from the WebView.
        for (String bridge : new String[] {"NeonAccount", "NeonPlay", "NeonUpdate"}) {
            assertNull(bridge, shadowOf(view).getJavascriptInterface(bridge));
        }
    }
}
