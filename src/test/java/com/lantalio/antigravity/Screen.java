package com.lantalio.antigravity;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

/** What MainActivity shows, and the WebView's part that Robolectric's WebView leaves undone. */
final class Screen {
    final MainActivity activity;
    final WebView webView;
    final ViewGroup overlay;
    final ViewGroup card;

    Screen(MainActivity activity) {
        this.activity = activity;
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        overlay = (ViewGroup) root.getChildAt(1);
        card = (ViewGroup) overlay.getChildAt(0);
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The card's views in order: 0 title, 1 text, 2 pairing-code badge, 3 retry, 4 settings. */
    TextView cardView(int index) {
        return (TextView) card.getChildAt(index);
    }

    /** Calls a method of the object that the activity registered as AndroidBridge. */
    Object bridge(String method, String... args) throws Exception {
        Object bridge = web().getJavascriptInterface("AndroidBridge");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        return bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
    }

    /** Waits for the activity's connection probes to end, then runs what they posted to the main looper. */
    void awaitProbe() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // a probe's thread runs in MainActivity's code, or has only just started
            boolean probe = thread.getKey().getName().startsWith("Thread-") && thread.getValue().length <= 1;
            for (StackTraceElement frame : thread.getValue()) {
                probe |= frame.getClassName().equals(MainActivity.class.getName());
            }
            if (probe) thread.getKey().join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the URL the WebView was told to load, as a WebView would, and tells its client how it went. */
    void loadPage() {
        String url = web().getLastLoadedUrl();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.getResponseCode();
            conn.disconnect();
            web().getWebViewClient().onPageFinished(webView, url);
        } catch (IOException e) {
            web().getWebViewClient().onReceivedError(webView, request(url, true), null);
        }
    }

    String describe() {
        if (webView.getVisibility() == View.VISIBLE) return "WebView shows " + web().getLastLoadedUrl();
        return "Offline card:\n" + cardView(0).getText() + "\n" + cardView(1).getText() + "\n" + cardView(2).getText();
    }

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
}
