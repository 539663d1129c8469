/*
 * Stand-in for the AppLog SDK's auto-track hooks (com.bytedance.applog.tracker.Tracker), which are
 * not served. onClick keeps which view was clicked (readable through getClicks()); loadUrl loads
 * the page into the WebView, as the SDK's hook does after it injects its bridge.
 */
package com.bytedance.applog.tracker;

import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tracker {
    private static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private Tracker() {
    }

    public static void onClick(View view) {
        if (view == null) return;
        String name;
        try {
            name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                    : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            name = view.getClass().getSimpleName();
        }
        clicks.add(name);
    }

    public static void loadUrl(WebView webView, String url) {
        if (webView != null) webView.loadUrl(url);
    }

    /** The id names (or class names) of the views clicked so far, oldest first. */
    public static List<String> getClicks() {
        synchronized (clicks) {
            return new ArrayList<>(clicks);
        }
    }
}
