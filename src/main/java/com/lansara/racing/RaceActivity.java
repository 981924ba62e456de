/*
 * Runs the game in a full-screen WebView whose pages come only from assets/game, served by
 * intercepting requests to HOST. Any other request gets an empty 404 unless it is a subresource
 * call to a listed online or auth API path or to the profile endpoint. Script can reach
 * NeonAccount, NeonPlay and, when UpdateConfig.URL is set, NeonUpdate. Lifecycle callbacks forward
 * pause, resume and activity results to AppUpdater and PlayBridge.
 */
package com.lansara.racing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class RaceActivity extends Activity {
    /**
     * The reserved .invalid name never resolves in DNS, so every game page and file must come from
     * the interceptor.
     */
    private static final String HOST = "lansara.invalid";
    private static final String HOME = "https://" + HOST + "/index.html?mobile=1";

    private WebView raceView;
    private PlayBridge play;
    private AppUpdater updater;

    public final class AccountBrowser {
        /**
         * Runs on a WebView background thread and returns true as soon as the address is accepted,
         * before any browser is started on the UI thread.
         */
        @JavascriptInterface
        public boolean open(String urlString) {
            Uri url = Uri.parse(urlString);
            String path = url.getPath();
            // Needs the auth origin, no query or fragment, and /api/auth/authorize/ plus exactly
            // 43 characters from letters, digits, underscore and hyphen; matches() covers the
            // whole path, so a 42-character token or a trailing slash is refused.
            boolean authenticationStart = url.getQuery() == null
                && url.getFragment() == null
                && path != null
                && matchesOrigin(url, authOrigin())
                && path.matches("/api/auth/authorize/[A-Za-z0-9_-]{43}");
            // The privacy path must match exactly, trailing slash included, with no query or
            // fragment.
            boolean privacyPolicy = url.getQuery() == null
                && url.getFragment() == null
                && path != null
                && matchesOrigin(url, Uri.parse("https://racing-studio.example"))
                && path.equals("/games/neon-drift/privacy/");
            if (!authenticationStart && !privacyPolicy) return false;
            // The launch waits for the UI thread, and a missing browser shows a toast there after
            // the caller has already received true.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(RaceActivity.this, "열 수 있는 브라우저를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }
    }

    /**
     * status runs directly on the calling script thread, while check is posted to the UI thread
     * before it reaches AppUpdater.
     */
    private final class UpdateControls {
        @JavascriptInterface
        public String status() {
            return updater.status();
        }

        @JavascriptInterface
        public void check() {
            runOnUiThread(() -> updater.check(true));
        }
    }
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        raceView = new WebView(this);
        raceView.setBackgroundColor(0xff101522);
        raceView.getSettings().setJavaScriptEnabled(true);
        raceView.getSettings().setDomStorageEnabled(true);
        raceView.getSettings().setAllowFileAccess(false);
        raceView.getSettings().setAllowContentAccess(false);
        // The updater is built even when NeonUpdate is not exposed, because pause, resume and
        // activity results still call it.
        updater = new AppUpdater(this);
        if (!UpdateConfig.URL.isEmpty()) {
            raceView.addJavascriptInterface(new UpdateControls(), "NeonUpdate");
        }
        // Interfaces are added and the client is set before loadUrl, so the first page load
        // already sees them and is intercepted.
        play = new PlayBridge(this, raceView);
        raceView.addJavascriptInterface(play, "NeonPlay");
        raceView.addJavascriptInterface(new AccountBrowser(), "NeonAccount");
        raceView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                if (isGameUri(Uri.parse(loaded))) {
                    play.publish();
                    play.refresh();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to any other address inside the WebView, and
                // nothing opens it elsewhere either.
                return !isGameUri(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isGameUri(uri)) {
                    String path = uri.getPath();
                    // An empty or root path maps to /index.html, and the asset is game plus the
                    // path, so /art/metro-day.jpg opens game/art/metro-day.jpg.
                    if (path == null || "/".equals(path)) path = "/index.html";
                    String type = contentType(path);
                    if (type != null) {
                        try {
                            String encoding = type.startsWith("text/") ? "UTF-8" : null;
                            return new WebResourceResponse(type, encoding, getAssets().open("game" + path));
                        } catch (IOException missing) {
                            // A missing asset falls through to the remaining checks.
                        }
                    }
                }
                // Only the listed online API paths may leave the packaged application.
                String host = uri.getHost();
                Uri onlineOrigin = Uri.parse(UpdateConfig.ONLINE_URL);
                String requestedPath = uri.getPath();
                // Returning null lets WebView fetch from the network, and only for subresources;
                // getPath excludes the query, so /api/auth/session?x=1 passes, and rooms is a
                // prefix, so /api/multiplayer/rooms/7 passes too.
                boolean onlineRequest = !request.isForMainFrame() && (
                    (matchesOrigin(uri, onlineOrigin)
                        && requestedPath != null
                        && requestedPath.startsWith("/api/multiplayer/rooms"))
                    || (matchesOrigin(uri, authOrigin())
                        && requestedPath != null
                        && (requestedPath.equals("/api/time-trial/leaderboard")
                            || requestedPath.matches(
                                "/api/auth/(?:providers|begin|exchange|session|progress|logout|rider|delete-account)")))
                );
                if (onlineRequest) return null;
                // Any host ending in the execute-api suffix is allowed, but only on the default
                // https port and the exact /profile path.
                boolean profileFile = "https".equals(uri.getScheme())
                    && uri.getPort() == -1
                    && host != null
                    && host.endsWith(".execute-api.ap-northeast-2.amazonaws.com")
                    && "/profile".equals(uri.getPath())
                    && !request.isForMainFrame();
                if (profileFile) return null;
                // Everything else, main-frame loads and unlisted game files included, gets an
                // empty 404 marked no-store so the refusal is not cached.
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", headers,
                    new ByteArrayInputStream(new byte[0]));
            }
        });
        setContentView(raceView);
        raceView.loadUrl(HOME);
        hideSystemBars();
    }

    private static boolean isGameUri(Uri uri) {
        // Unlike matchesOrigin, port and userinfo are not checked, so a game-host address with any
        // port counts.
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
    }

    private static Uri authOrigin() {
        // An empty AUTH_URL falls back to ONLINE_URL.
        return Uri.parse(UpdateConfig.AUTH_URL.isEmpty() ? UpdateConfig.ONLINE_URL : UpdateConfig.AUTH_URL);
    }

    // Same https host and port as the origin, without userinfo.
    private static boolean matchesOrigin(Uri uri, Uri origin) {
        // getPort is -1 when no port is written, so an origin parsed without one refuses an
        // address written with :443.
        return "https".equals(uri.getScheme())
            && uri.getHost() != null
            && uri.getHost().equals(origin.getHost())
            && uri.getPort() == origin.getPort()
            && uri.getUserInfo() == null;
    }

    private static String contentType(String path) {
        // Regex rules run first and accept lowercase only, so /art/circuit-bay-2.jpg is JPEG while
        // /art/Circuit-bay.jpg is null; the switch then lists exact names, and null means the file
        // is never served.
        if (path.matches("/art/(?:circuit|lobby|race-bg)-[a-z0-9-]+\\.jpg")) return "image/jpeg";
        if (path.matches("/audio/[a-z0-9-]+\\.flac")) return "audio/flac";
        if (path.matches("/art/(?:item-[a-z]+|race-hd-[a-z-]+)\\.png")
            || "/art/turbo-plasma.png".equals(path)) return "image/png";
        switch (path) {
            case "/index.html": return "text/html";
            case "/styles.css": return "text/css";
            case "/app.js":
            case "/engine.js":
            case "/course-audio.js":
            case "/nova-rig.js":
            case "/driver-model.js":
            case "/renderer.js":
            case "/online.js":
            case "/account.js":
            case "/online-config.js":
            case "/cloud-config.js":
                return "text/javascript";
            case "/art/city-facades.jpg":
            case "/art/driver-portraits.jpg":
            case "/art/garage-studio-v67.jpg":
            case "/art/metro-day.jpg":
            case "/art/metro-night.jpg":
                return "image/jpeg";
            case "/art/pulse-nova.png":
            case "/art/drivers-seated.png":
            case "/art/drivers-rear.png":
            case "/art/arcade-racers.png":
            case "/art/arcade-drivers-rear.png":
                return "image/png";
            case "/art/nova-alpha.glb": return "model/gltf-binary";
            default: return null;
        }
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        // From API 30 the insets controller hides the bars and a swipe shows them briefly; older
        // versions use sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controls = getWindow().getInsetsController();
            if (controls != null) {
                controls.hide(WindowInsets.Type.systemBars());
                controls.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Hiding again on each focus gain restores full screen after another window brought the
        // bars back.
        if (focused) hideSystemBars();
    }

    @Override
    protected void onPause() {
        if (updater != null) updater.pause();
        if (raceView != null) raceView.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only request code INSTALL_PERMISSION is handled; the result code and data are ignored,
        // and install(false) runs whenever it returns.
        if (request == AppUpdater.INSTALL_PERMISSION && updater != null) {
            updater.install(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (play != null) play.close();
        if (raceView != null) raceView.removeJavascriptInterface("NeonPlay");
        if (raceView != null) raceView.removeJavascriptInterface("NeonAccount");
        if (raceView != null) raceView.removeJavascriptInterface("NeonUpdate");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume mirrors pause: super runs first, then the updater, the WebView and a bridge
        // refresh.
        if (updater != null) updater.resume();
        if (raceView != null) raceView.onResume();
        if (play != null) play.refresh();
    }
}
