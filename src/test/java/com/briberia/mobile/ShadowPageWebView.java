/*
 * A Robolectric shadow for WebView that records every javascript: URL the app loads into the
 * static commands list, which TestApp.js() later copies and empties.
 */
package com.briberia.mobile;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The WebView's shadow for every test (robolectric.properties): keeps each javascript: URL loaded, for TestApp.js(). */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /**
     * Static, so it is shared by all WebViews and outlives one test until js() drains it.
     */
    static final List<String> commands = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            // Locked on the list itself, the same lock js() takes to copy and clear it.
            synchronized (commands) {
                commands.add(url);
            }
        }
        // Other URLs are not recorded but still go to ShadowWebView, which keeps its own load
        // bookkeeping.
        super.loadUrl(url, additionalHttpHeaders);
    }
}
