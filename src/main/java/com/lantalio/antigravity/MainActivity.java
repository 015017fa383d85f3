/*
 * Hosts a full-screen WebView that loads a server's mobile app page, with a native offline overlay
 * on top whenever no server answers. onCreate builds the views, registers the AndroidBridge
 * JavaScript object and calls connectZeroPortAnywhere. That method loads a preferred base URL at
 * once, then probes candidate servers on a background thread and posts the result back through the
 * main-thread handler. Saved state lives in SharedPreferences (custom URL, last working tunnel
 * URL, pairing code) and in the volatile fields activeConnectedBaseUrl, isConnecting,
 * hasMainFrameError and pendingShareJson, which link page callbacks, permission checks and bridge
 * calls. Incoming shares become a JSON string that the page pulls through consumePendingShare, and
 * QR scans and the pairing dialog write preferences and then reconnect.
 */
package com.lantalio.antigravity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * LANTALIO AI OS Android client.
 * - Switchable launcher icons (manifest activity aliases).
 * - Notification channel integrated with OS JS (pushNativeNotification).
 * - Auto connects web link on launch (offline overlay fallback).
 */
public class MainActivity extends Activity {
    /**
     * Preference file and keys: KEY_CUSTOM_URL holds a URL the user or page chose, KEY_TUNNEL_URL
     * the last base URL that passed the health probe, and KEY_PAIRING_CODE the code shown in the
     * badge.
     */
    private static final String PREFS_NAME = "lantalio_agy_prefs_v2";
    private static final String KEY_PAIRING_CODE = "pairing_code";
    private static final String KEY_TUNNEL_URL = "tunnel_url";
    private static final String KEY_CUSTOM_URL = "custom_url";
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    private static final int REQ_QR_SCAN = 202;
    private static final String NOTIF_CHANNEL_ID = "lantalio_ai_os_channel";
    /**
     * Every alias that switchLauncherIconAlias can pick is in this array, and it disables each
     * entry other than its target, so a name here must match an activity-alias declared for the
     * package.
     */
    private static final String[] ICON_ALIASES = new String[]{
        ".MainActivityDefault", ".MainActivityFalcon", ".MainActivityGem", ".MainActivityShield", 
        ".MainActivityBlob", ".MainActivityPebble", ".MainActivityTablet", ".MainActivityHex",
        ".MainActivityCloud", ".MainActivityPrism", ".MainActivityStar", ".MainActivityPointer"
    };

    private SharedPreferences prefs;
    private WebView webView;
    private TextView statusTitleView;
    private TextView statusSubView;
    private TextView badgeCodeView;
    private Button retryBtn;
    private LinearLayout disconnectedOverlay;
    /**
     * Bound to the main looper so the probe thread in connectZeroPortAnywhere can hand its result
     * back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by handleMainFrameFailure and cleared at the start of each connect and on a successful
     * probe; while set, onPageFinished will not reveal the web view, and a failed probe will show
     * the overlay.
     */
    private volatile boolean hasMainFrameError = false;
    /**
     * Re-entrancy guard for connectZeroPortAnywhere; cleared when the probe result arrives or
     * showDisconnectedState runs, so a retry works again.
     */
    private volatile boolean isConnecting = false;
    /**
     * Base URL the web view was last pointed at; empty until the first connect, and used for the
     * origin checks in isConnectedPage, onPermissionRequest and shouldOverrideUrlLoading.
     */
    private volatile String activeConnectedBaseUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Status and navigation bar styling
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        createNotificationChannel();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request; request code 101 is not checked anywhere in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Main WebView
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        // The web view starts hidden behind the overlay and is made visible by
        // connectZeroPortAnywhere or onPageFinished.
        webView.setVisibility(View.GONE); 

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // With mixed content never allowed, an https page cannot load http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Methods of this object run on a WebView background thread, not the UI thread, which is
        // why each one that touches views, webView.getUrl() or preferences-plus-reconnect wraps
        // its work in runOnUiThread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openSettings() {
                runOnUiThread(() -> showPairingDialog());
            }

            @JavascriptInterface
            public void openQrScanner() {
                runOnUiThread(() -> launchQrScannerOrPairing());
            }

            @JavascriptInterface
            public void saveTunnelUrl(String url) {
                runOnUiThread(() -> {
                    // Accepts only https URLs, and only while the current page is at the connected
                    // origin, so a page from another origin cannot change where the app
                    // reconnects; trailing slashes are stripped by cleanUrl before saving.
                    if (url != null && url.startsWith("https://") && isConnectedPage(webView.getUrl())) {
                        prefs.edit().putString(KEY_TUNNEL_URL, cleanUrl(url)).apply();
                    }
                });
            }

            @JavascriptInterface
            public void pushNativeNotification(String title, String body) {
                runOnUiThread(() -> showAndroidNotification(title, body));
            }

            @JavascriptInterface
            public void setLauncherIcon(String preset) {
                runOnUiThread(() -> switchLauncherIconAlias(preset));
            }

            // Read-then-clear makes a share one-shot: the first call returns the JSON and any
            // later call returns "" until a new share intent arrives.
            @JavascriptInterface
            public String consumePendingShare() {
                String out = pendingShareJson;
                pendingShareJson = "";
                return out != null ? out : "";
            }

            @JavascriptInterface
            public void savePairingTarget(String baseUrl, String code) {
                // Both values go through cleanUrl on the bridge thread. On the UI thread the base
                // URL is saved only if isWebUrl accepts it, and an empty code leaves the saved
                // code as it was. The reconnect is ignored if a connect is already running.
                String cleanBase = cleanUrl(baseUrl);
                String cleanCode = cleanUrl(code);
                runOnUiThread(() -> {
                    if (!isConnectedPage(webView.getUrl())) return;
                    SharedPreferences.Editor ed = prefs.edit();
                    if (isWebUrl(cleanBase)) ed.putString(KEY_CUSTOM_URL, cleanBase);
                    if (!cleanCode.isEmpty()) ed.putString(KEY_PAIRING_CODE, cleanCode);
                    ed.apply();
                    connectZeroPortAnywhere();
                });
            }
        }, "AndroidBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Scheme and host are lowercased, and a missing origin, scheme or host becomes "",
                // which the check below always denies.
                runOnUiThread(() -> {
                    Uri origin = request.getOrigin();
                    String scheme = (origin != null && origin.getScheme() != null)
                        ? origin.getScheme().toLowerCase()
                        : "";
                    String host = (origin != null && origin.getHost() != null)
                        ? origin.getHost().toLowerCase()
                        : "";

                    // A parse failure or a base with no host leaves activeHost empty, and a
                    // non-empty origin host can then never equal it.
                    String activeHost = "";
                    try {
                        if (!activeConnectedBaseUrl.isEmpty()) {
                            Uri activeUri = Uri.parse(activeConnectedBaseUrl);
                            if (activeUri.getHost() != null) activeHost = activeUri.getHost().toLowerCase();
                        }
                    } catch (Exception ignored) {
                    }

                    boolean isLoopback = host.equals("127.0.0.1") || host.equals("localhost");
                    boolean trusted = !host.isEmpty() && (
                        (isLoopback && ("http".equals(scheme) || "https".equals(scheme))) ||
                        ("https".equals(scheme) && (
                            host.equals(activeHost) ||
                            host.equals("companion.example") ||
                            host.endsWith(".companion.example")
                        ))
                    );

                    if (!trusted) {
                        request.deny();
                        return;
                    }

                    // Only microphone and camera capture are granted; any other requested resource
                    // is dropped, and a request holding none of these two is denied outright.
                    List<String> allowed = new ArrayList<>();
                    for (String res : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                            || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                            allowed.add(res);
                        }
                    }

                    if (allowed.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(allowed.toArray(new String[0]));
                    }
                });
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String activeHost = activeConnectedBaseUrl.isEmpty() ? null : Uri.parse(activeConnectedBaseUrl).getHost();
                if (uri.getHost() != null && activeHost != null && !uri.getHost().equalsIgnoreCase(activeHost)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // about: and chrome-error: pages are skipped so the about:blank load in
                // handleMainFrameFailure, or a browser error page, never reveals the web view over
                // the overlay.
                if (url != null && !url.startsWith("about:") && !url.startsWith("chrome-error:")) {
                    if (!hasMainFrameError) {
                        webView.setVisibility(View.VISIBLE);
                        disconnectedOverlay.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images or scripts are ignored; only a failed
                // top-level page switches to the offline state.
                if (request.isForMainFrame()) {
                    handleMainFrameFailure();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only 5xx responses for the top-level page count as a failure; a 4xx page is
                // still shown to the user.
                if (request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                    handleMainFrameFailure();
                }
            }
        });

        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Offline/retry overlay
        disconnectedOverlay = new LinearLayout(this);
        // The overlay fills the same FrameLayout as the web view and is visible from the start, so
        // the user sees the status card until a page finishes loading.
        disconnectedOverlay.setOrientation(LinearLayout.VERTICAL);
        disconnectedOverlay.setGravity(Gravity.CENTER);
        disconnectedOverlay.setPadding(64, 64, 64, 64);
        disconnectedOverlay.setBackgroundColor(Color.BLACK);
        disconnectedOverlay.setVisibility(View.VISIBLE);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(60, 68, 60, 68);
        
        // Rounded, thin-bordered background for the status card; radius and stroke are in pixels.
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#0D0D10"));
        cardBg.setCornerRadius(64f);
        cardBg.setStroke(2, Color.parseColor("#2A2A32"));
        card.setBackground(cardBg);

        statusTitleView = new TextView(this);
        statusTitleView.setText("غير متصل بالكمبيوتر");
        statusTitleView.setTextColor(Color.WHITE);
        statusTitleView.setTextSize(19f);
        statusTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        statusTitleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleLp.setMargins(0, 8, 0, 16);
        card.addView(statusTitleView, titleLp);

        statusSubView = new TextView(this);
        statusSubView.setText("اتصال سحابي مشفّر من أي مكان بدون فتح أي بورت على السيرفر");
        statusSubView.setTextColor(Color.parseColor("#A3A3A3"));
        statusSubView.setTextSize(13.5f);
        statusSubView.setGravity(Gravity.CENTER);
        card.addView(statusSubView);

        badgeCodeView = new TextView(this);
        // Badge text is set from the saved pairing code here and refreshed each time
        // showDisconnectedState runs.
        String initCode = getPairingCode();
        badgeCodeView.setText(initCode.isEmpty() ? "لم يتم ربط الكمبيوتر بعد" : "كود الربط: " + initCode);
        badgeCodeView.setTextColor(Color.parseColor("#D4D4D4"));
        badgeCodeView.setTextSize(12f);
        badgeCodeView.setGravity(Gravity.CENTER);
        badgeCodeView.setPadding(36, 14, 36, 14);
        
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.parseColor("#18181D"));
        badgeBg.setCornerRadius(999f);
        badgeBg.setStroke(1, Color.parseColor("#33333D"));
        badgeCodeView.setBackground(badgeBg);

        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        badgeLp.setMargins(0, 32, 0, 24);
        card.addView(badgeCodeView, badgeLp);

        retryBtn = createStyledButton("إعادة الاتصال بالكمبيوتر", "#FFFFFF", "#000000", false);
        // Pressing retry while a connect is running does nothing, because connectZeroPortAnywhere
        // returns early on isConnecting.
        retryBtn.setOnClickListener(v -> connectZeroPortAnywhere());
        card.addView(retryBtn);

        Button configBtn = createStyledButton("إعدادات كود الربط السحابي", "#141418", "#FFFFFF", true);
        configBtn.setOnClickListener(v -> showPairingDialog());
        card.addView(configBtn);

        disconnectedOverlay.addView(card, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Added after the web view so the overlay draws on top of it when both are visible.
        root.addView(disconnectedOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);
        // The share is parsed before connecting so pendingShareJson is already set when
        // connectZeroPortAnywhere picks the "#phone" fragment instead of "#home".
        handleIncomingShareIntent(getIntent());
        connectZeroPortAnywhere();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls return this one rather than the
        // launch intent.
        setIntent(intent);
        handleIncomingShareIntent(intent);
        // When a page is already showing and a share is waiting, the page's share hook is called
        // through JavaScript (the script checks that the hook exists); otherwise a connect loads
        // the app with the "#phone" fragment.
        if (webView != null && webView.getVisibility() == View.VISIBLE && pendingShareJson != null && !pendingShareJson.isEmpty()) {
            webView.evaluateJavascript("window.LANTALIO_onAndroidShare && window.LANTALIO_onAndroidShare();", null);
        } else {
            connectZeroPortAnywhere();
        }
    }

    /**
     * JSON of the last received share, or "" when none is waiting; written on the UI thread and
     * read and cleared on the bridge thread, hence volatile.
     */
    private volatile String pendingShareJson = "";

    private void switchLauncherIconAlias(String preset) {
        // The preset is trimmed and lowercased, with null becoming "", so " Hex " maps to
        // .MainActivityHex; any name not matched below keeps .MainActivityDefault.
        String p = preset == null ? "" : preset.trim().toLowerCase();
        String targetAlias = ".MainActivityDefault";
        
        if ("wedge".equals(p) || "falcon_glider".equals(p) || "rounded".equals(p)) {
            targetAlias = ".MainActivityFalcon";
        } else if ("squircle".equals(p) || "liquid_gem".equals(p) || "square".equals(p)) {
            targetAlias = ".MainActivityGem";
        } else if ("teardrop".equals(p) || "obsidian_shield".equals(p)) {
            targetAlias = ".MainActivityShield";
        } else if ("blob".equals(p) || "wave_spirit".equals(p)) {
            targetAlias = ".MainActivityBlob";
        } else if ("pebble".equals(p) || "desert_pebble".equals(p) || "circle".equals(p) || "star_core".equals(p)) {
            targetAlias = ".MainActivityPebble";
        } else if ("tablet".equals(p) || "island_capsule".equals(p)) {
            targetAlias = ".MainActivityTablet";
        } else if ("hex".equals(p) || "origami_prism".equals(p)) {
            targetAlias = ".MainActivityHex";
        } else if ("cloud".equals(p) || "orbit_visor".equals(p)) {
            targetAlias = ".MainActivityCloud";
        } else if ("prism".equals(p)) {
            targetAlias = ".MainActivityPrism";
        } else if ("star".equals(p)) {
            targetAlias = ".MainActivityStar";
        } else if ("pointer".equals(p)) {
            targetAlias = ".MainActivityPointer";
        }

        // The target alias is enabled before the others are disabled, so at no point are all
        // launcher entries off; DONT_KILL_APP keeps the running process alive through each change.
        PackageManager pm = getPackageManager();
        String pkg = getPackageName();
        ComponentName targetCn = new ComponentName(pkg, pkg + targetAlias);
        // Calls are skipped for components already in the wanted state, so repeating the same
        // preset changes nothing.
        if (pm.getComponentEnabledSetting(targetCn) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(
                targetCn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
            );
        }
        for (String alias : ICON_ALIASES) {
            if (!alias.equals(targetAlias)) {
                ComponentName cn = new ComponentName(pkg, pkg + alias);
                if (pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    pm.setComponentEnabledSetting(
                        cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                    );
                }
            }
        }
    }

    private void handleIncomingShareIntent(Intent intent) {
        // Only SEND and SEND_MULTIPLE are handled; any other intent leaves pendingShareJson as it
        // was.
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        try {
            JSONObject obj = new JSONObject();
            String txt = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (txt != null) obj.put("text", txt);
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // For a multiple share with no single stream extra, only the first URI in the list is
            // used.
            if (streamUri == null && Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null && !uris.isEmpty()) streamUri = uris.get(0);
            }
            if (streamUri != null) {
                // The display name falls back to "shared_file" when the query fails, returns no
                // rows or has no DISPLAY_NAME column.
                String name = "shared_file";
                try {
                    Cursor cursor = getContentResolver().query(streamUri, null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                                if (idx >= 0) name = cursor.getString(idx);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception ignored) {}
                obj.put("filename", name);
                try {
                    InputStream is = getContentResolver().openInputStream(streamUri);
                    if (is != null) {
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[16384];
                            int n; int total = 0;
                            // The read happens before the size test, so copying ends at the first
                            // read after the running total reaches 4 * 1024 * 1024 = 4,194,304
                            // bytes, and a larger file is sent as a prefix of its bytes.
                            while ((n = is.read(buf)) > 0 && total < 4 * 1024 * 1024) {
                                bos.write(buf, 0, n); total += n;
                            }
                            // NO_WRAP keeps the Base64 on one line inside the JSON; the text is
                            // about 4/3 of the byte count. data_b64 is left out when the stream
                            // cannot be opened.
                            obj.put("data_b64", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                        } finally {
                            is.close();
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Replaces any earlier share, including with "{}" when the intent has neither text nor
            // a stream, which still counts as a pending share.
            pendingShareJson = obj.toString();
        } catch (Exception ignored) {}
    }

    private void handleMainFrameFailure() {
        // The flag is set at once, before the posted block runs, so an onPageFinished for the
        // failed URL arriving in between will not reveal the web view.
        hasMainFrameError = true;
        runOnUiThread(() -> {
            webView.stopLoading();
            // Loading about:blank drops the failed page; its own onPageFinished is ignored by the
            // about: check.
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE); 
            showDisconnectedState(
                "غير متصل بالكمبيوتر",
                "الكمبيوتر غير متصل حالياً أو تم إيقاف تشغيل LANTALIO AI OS.\n" +
                "يمكنك الاتصال من أي مكان في العالم فور تشغيل التطبيق على الكمبيوتر بدون فتح أي بورت."
            );
        });
    }

    private void showDisconnectedState(String title, String subtitle) {
        // Clearing isConnecting here lets the retry button start a new connect.
        isConnecting = false;
        webView.setVisibility(View.GONE);
        disconnectedOverlay.setVisibility(View.VISIBLE);
        statusTitleView.setText(title);
        statusSubView.setText(subtitle);
        badgeCodeView.setText(getPairingCode().isEmpty() ? "لم يتم ربط الكمبيوتر بعد" : "كود الربط السحابي: " + getPairingCode());
        retryBtn.setEnabled(true);
        retryBtn.setText("إعادة الاتصال بالكمبيوتر");
    }

    private void connectZeroPortAnywhere() {
        // Every caller runs on the UI thread, so this check-and-set is not contested; a second
        // call while a probe runs is dropped rather than queued.
        if (isConnecting) return;
        isConnecting = true;
        hasMainFrameError = false;

        // Pick the custom or cached URL (or the local default) before probing
        String fastCached = cleanUrl(prefs.getString(KEY_CUSTOM_URL, ""));
        // Order of choice is the custom URL, then the last working tunnel URL, then the loopback
        // server on port 5115, so the value below is never empty.
        if (fastCached.isEmpty()) {
            fastCached = cleanUrl(prefs.getString(KEY_TUNNEL_URL, ""));
        }
        if (fastCached.isEmpty()) {
            fastCached = "http://127.0.0.1:5115";
        }
        
        // Load immediately without waiting for the probe
        if (webView.getVisibility() != View.VISIBLE && !fastCached.isEmpty()) {
            activeConnectedBaseUrl = fastCached;
            disconnectedOverlay.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            String targetHash = (pendingShareJson != null && !pendingShareJson.isEmpty()) ? "#phone" : "#home";
            webView.loadUrl(fastCached + "/app?mode=mobile" + targetHash);
        }

        // The probes do blocking network I/O, which Android does not allow on the main thread, so
        // they run on a fresh thread.
        new Thread(() -> {
            String workingBaseUrl = resolveReachableZeroPortUrl();

            handler.post(() -> {
                isConnecting = false;
                retryBtn.setEnabled(true);
                retryBtn.setText("إعادة المحاولة");

                if (workingBaseUrl != null && !workingBaseUrl.isEmpty()) {
                    String prevUrl = activeConnectedBaseUrl;
                    activeConnectedBaseUrl = workingBaseUrl;
                    hasMainFrameError = false;
                    prefs.edit().putString(KEY_TUNNEL_URL, workingBaseUrl).apply();
                    if (!workingBaseUrl.equals(prevUrl) || webView.getVisibility() != View.VISIBLE) {
                        // Always load in mobile mode, with target hash
                        String targetHash = (pendingShareJson != null && !pendingShareJson.isEmpty()) ? "#phone" : "#home";
                        webView.loadUrl(workingBaseUrl + "/app?mode=mobile" + targetHash);
                    }
                } else {
                    // On failure, a page that is still visible and had no main-frame error stays
                    // up; only a hidden view or a failed load switches to the pairing
                    // instructions.
                    if (hasMainFrameError || webView.getVisibility() != View.VISIBLE) {
                        showDisconnectedState(
                            "اربط جوالك بالكمبيوتر",
                            "١. افتح تطبيق LANTALIO في الكمبيوتر\n" +
                            "٢. ادخل قسم الهاتف واضغط «إضافة جوال»\n" +
                            "٣. امسح رمز الربط أو أدخل الرمز أدناه"
                        );
                    }
                }
            });
        }).start();
    }

    private String resolveReachableZeroPortUrl() {
        // Candidates are tried in order: loopback first, then the custom URL, then the saved
        // tunnel, skipping exact duplicates. Each probe can take up to 650 + 800 = 1,450 ms, so
        // three unreachable candidates can take about 4.35 s.
        List<String> candidates = new ArrayList<>();
        candidates.add("http://127.0.0.1:5115");

        String custom = cleanUrl(prefs.getString(KEY_CUSTOM_URL, ""));
        if (!custom.isEmpty() && !candidates.contains(custom)) {
            candidates.add(custom);
        }

        String savedTunnel = cleanUrl(prefs.getString(KEY_TUNNEL_URL, ""));
        if (!savedTunnel.isEmpty() && !candidates.contains(savedTunnel)) {
            candidates.add(savedTunnel);
        }

        for (String base : candidates) {
            if (probeServerHealthy(base)) return base;
        }
        // An empty string means no candidate answered; the caller treats it as a failed connect.
        return "";
    }

    private boolean probeServerHealthy(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) return false;
        HttpURLConnection conn = null;
        try {
            // A base counts as healthy only when GET /api/os/life returns status 200; a malformed
            // URL, a timeout or any other exception yields false.
            URL u = new URL(baseUrl + "/api/os/life");
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(650); // Short timeouts
            conn.setReadTimeout(800);
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is released on every path, including after an exception.
            if (conn != null) conn.disconnect();
        }
    }

    private void createNotificationChannel() {
        // Creating a channel with an existing ID does not add a second channel, so calling this on
        // each onCreate is harmless; IMPORTANCE_HIGH lets notifications pop up on screen.
        NotificationChannel ch = new NotificationChannel(
            NOTIF_CHANNEL_ID, "LANTALIO AI OS", NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("إشعارات LANTALIO AI OS");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private void showAndroidNotification(String title, String body) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Tapping a notification opens MainActivity. Request code 0 and an identical intent mean
        // every notification shares the same immutable PendingIntent.
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder b = new Notification.Builder(this, NOTIF_CHANNEL_ID);
        // A null title falls back to the app name and a null body to "".
        b.setContentTitle(title != null ? title : "LANTALIO AI OS")
         .setContentText(body != null ? body : "")
         .setSmallIcon(R.drawable.ic_launcher)
         .setContentIntent(pi)
         .setAutoCancel(true);
        // The ID is the current time in milliseconds modulo 100,000, giving 0 to 99,999, for
        // example ...123456 ms gives 23456; IDs repeat every 100 seconds, and a matching ID
        // replaces the earlier notification.
        nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
    }

    /**
     * Builds a full-width pill button (corner radius 999 px) with a 22 px top margin; colours go
     * through Color.parseColor, which throws on a malformed hex string.
     */
    private Button createStyledButton(String label, String bgHex, String fgHex, boolean withBorder) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.parseColor(fgHex));
        b.setAllCaps(false);
        b.setTextSize(13.5f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.parseColor(bgHex));
        d.setCornerRadius(999f);
        if (withBorder) {
            d.setStroke(2, Color.parseColor("#2E2E38"));
        }
        b.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 22, 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    private String cleanUrl(String raw) {
        String s = raw == null ? "" : raw.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Returns "" when no code has been saved.
     */
    private String getPairingCode() {
        return cleanUrl(prefs.getString(KEY_PAIRING_CODE, ""));
    }

    private boolean isWebUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        return ("http".equals(scheme) || "https".equals(scheme))
            && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    // The page may change the saved target only from the origin that the app connected to
    private boolean isConnectedPage(String pageUrl) {
        if (pageUrl == null || activeConnectedBaseUrl.isEmpty()) return false;
        Uri page = Uri.parse(pageUrl);
        Uri active = Uri.parse(activeConnectedBaseUrl);
        return String.valueOf(page.getScheme()).equalsIgnoreCase(active.getScheme())
            && String.valueOf(page.getAuthority()).equalsIgnoreCase(active.getAuthority());
    }

    private void launchQrScannerOrPairing() {
        try {
            // Asks any installed scanner app that handles this SCAN action for a QR code; if none
            // resolves or anything throws, the manual pairing dialog opens instead.
            Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
            scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            if (scanIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(scanIntent, REQ_QR_SCAN);
                return;
            }
        } catch (Exception ignored) {}
        showPairingDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_QR_SCAN && resultCode == RESULT_OK && data != null) {
            String raw = cleanUrl(data.getStringExtra("SCAN_RESULT"));
            if (!raw.isEmpty()) {
                try {
                    Uri uri = Uri.parse(raw);
                    if ("lantalio".equalsIgnoreCase(uri.getScheme()) && "pair".equalsIgnoreCase(uri.getHost())) {
                        String targetUrl = cleanUrl(uri.getQueryParameter("url"));
                        String code = cleanUrl(uri.getQueryParameter("code"));
                        SharedPreferences.Editor ed = prefs.edit();
                        if (isWebUrl(targetUrl)) ed.putString(KEY_CUSTOM_URL, targetUrl);
                        if (!code.isEmpty()) ed.putString(KEY_PAIRING_CODE, code);
                        ed.apply();
                        connectZeroPortAnywhere();
                        return;
                    }
                } catch (Exception ignored) {}
                if (raw.startsWith("http://") || raw.startsWith("https://")) {
                    prefs.edit().putString(KEY_CUSTOM_URL, raw).apply();
                    connectZeroPortAnywhere();
                }
            }
        }
    }

    /**
     * The dialog is pre-filled with the saved code and custom URL; nothing changes unless the
     * positive button is pressed.
     */
    private void showPairingDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 24, 48, 12);

        TextView lbl1 = new TextView(this);
        lbl1.setText("كود الربط (من قسم الهاتف داخل التطبيق على الكمبيوتر):");
        lbl1.setTextSize(12.5f);
        box.addView(lbl1);

        EditText codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        codeInput.setText(getPairingCode());
        codeInput.setHint("أدخل كود الربط");
        box.addView(codeInput);

        TextView lbl2 = new TextView(this);
        lbl2.setText("\nأو رابط السيرفر / النفق المباشر:");
        lbl2.setTextSize(12.5f);
        box.addView(lbl2);

        EditText tunnelInput = new EditText(this);
        // Reads the raw stored custom URL, so what the user sees is exactly what was saved.
        tunnelInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        tunnelInput.setText(prefs.getString(KEY_CUSTOM_URL, ""));
        tunnelInput.setHint("https://xxxx.trycloudflare.com");
        box.addView(tunnelInput);

        new AlertDialog.Builder(this)
            .setTitle("الربط الآمن بالكمبيوتر")
            .setView(box)
            .setPositiveButton("حفظ واتصال", (d, w) -> {
                String codeVal = cleanUrl(codeInput.getText().toString());
                String customVal = cleanUrl(tunnelInput.getText().toString());
                if (!customVal.isEmpty() && !customVal.startsWith("http")) {
                    customVal = "https://" + customVal;
                }
                // Unlike the bridge and QR paths, both keys are written even when empty, so
                // clearing a field erases the saved value and the next connect falls back to the
                // tunnel URL or loopback.
                prefs.edit()
                    .putString(KEY_PAIRING_CODE, codeVal)
                    .putString(KEY_CUSTOM_URL, customVal)
                    .apply();
                connectZeroPortAnywhere();
            })
            .setNegativeButton("إلغاء", null)
            .show();
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view's history while a page is shown; with no history or the overlay
        // showing, the default back handling runs.
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
