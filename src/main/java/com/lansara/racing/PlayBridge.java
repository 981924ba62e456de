/*
 * Its constructor and refresh, publish and close methods all do nothing.
 */
package com.lansara.racing;

import android.app.Activity;
import android.webkit.WebView;

final class PlayBridge {
    PlayBridge(Activity activity, WebView webView) {
    }
    void refresh() {}
    void publish() {}
    void close() {}
}
