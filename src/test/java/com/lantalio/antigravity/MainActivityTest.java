/*
 * Drives MainActivity under Robolectric through launch, offline card, settings, QR pairing, the
 * page's AndroidBridge calls, notifications, launcher aliases, shares, capture permissions, link
 * handling and back navigation. Each test seeds the app's shared preferences, starts the activity
 * with launch, which waits for its connection probe, and then acts on the WebView client, the
 * chrome client or the bridge through Screen. Checks read back the saved preferences, the
 * WebView's last loaded URL and the visibility of WebView and card. Probes against a port with no
 * listener fail, while CompanionStub answers them, so the tests choose the outcome by the URL they
 * give.
 */
package com.lantalio.antigravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CompanionStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected text of the card's title view (index 0) once a failed probe has filled the card in.
     */
    private static final String PAIRING_TITLE = "اربط جوالك بالكمبيوتر";
    /**
     * Expected text of the pairing-code badge (index 2) when no pairing code is saved.
     */
    private static final String NOT_PAIRED = "لم يتم ربط الكمبيوتر بعد";

    /**
     * The preferences file whose keys the activity reads and writes (custom_url, tunnel_url,
     * pairing_code), so tests seed it before launch and check it afterwards.
     */
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("lantalio_agy_prefs_v2", 0);
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    /**
     * Kept from the last launch so a test can deliver a later intent to the same activity through
     * newIntent.
     */
    private ActivityController<MainActivity> controller;

    /** A loopback URL that nothing listens on. */
    private static String closedUrl() throws Exception {
        // Binding port 0 makes the system pick a free port; the socket closes when the try block
        // ends, so a probe or load against that URL fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * custom_url is written with commit before the activity is built, because setup runs the
     * lifecycle that reads it. Waiting for the probe makes its posted UI changes land first.
     * Clearing the started activities means later checks see only what the test itself caused.
     */
    private Screen launch(Intent intent, String customUrl) throws Exception {
        prefs.edit().putString("custom_url", customUrl).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Screen screen = new Screen(controller.get());
        screen.awaitProbe();
        shadowOf(screen.activity).clearNextStartedActivities();
        return screen;
    }

    private Screen launch(String customUrl) throws Exception {
        return launch(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), customUrl);
    }

    /** The WebView's part: its main-frame load failed, which puts the card up. */
    private static void failLoad(Screen screen) {
        // A main-frame request with a null error object is enough for the client to take the
        // WebView down and show the card.
        screen.web().getWebViewClient().onReceivedError(screen.webView, Screen.request("http://x/", true), null);
        assertEquals(View.VISIBLE, screen.overlay.getVisibility());
    }

    private static void assertLoaded(Screen screen, String baseUrl, String hash) {
        assertEquals(baseUrl + "/app?mode=mobile" + hash, screen.web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.webView.getVisibility());
        assertEquals(View.GONE, screen.overlay.getVisibility());
    }

    @Test
    public void launcherOpensTheCompanionAndSavesItAsTunnel() throws Exception {
        // Port 0 puts the stub on a free port. Its /api/os/life answers 200, so the probe
        // succeeds, and the URL that answered is then saved as tunnel_url.
        HttpServer companion = CompanionStub.start(0);
        try {
            String url = "http://127.0.0.1:" + companion.getAddress().getPort();
            Screen screen = launch(url);
            assertLoaded(screen, url, "#home");
            assertEquals(url, prefs.getString("tunnel_url", ""));
            NotificationManager nm = screen.activity.getSystemService(NotificationManager.class);
            assertNotNull(nm.getNotificationChannel("lantalio_ai_os_channel"));
            assertTrue(Arrays.asList(shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        } finally {
            companion.stop(0);
        }
    }

    @Test
    public void firstLoadTakesCustomThenTunnelThenLocalUrl() throws Exception {
        // Two distinct closed ports, so each assertion below shows which source the first load
        // came from.
        String custom = closedUrl();
        String tunnel = closedUrl();
        prefs.edit().putString("tunnel_url", tunnel).commit();
        assertEquals(custom + "/app?mode=mobile#home", launch(custom).web().getLastLoadedUrl());
        // An empty custom_url counts as unset, so the saved tunnel wins.
        assertEquals(tunnel + "/app?mode=mobile#home", launch("").web().getLastLoadedUrl());
        prefs.edit().remove("tunnel_url").commit();
        // With neither custom nor tunnel URL saved, the fallback is the loopback companion on port
        // 5115.
        assertEquals("http://127.0.0.1:5115/app?mode=mobile#home", launch("").web().getLastLoadedUrl());
    }

    @Test
    public void offlineCardShowsOnLoadErrorAndFailedProbeAndRetryConnects() throws Exception {
        String url = closedUrl();
        Screen screen = launch(url);
        failLoad(screen);
        assertEquals(View.GONE, screen.webView.getVisibility());
        // Index 3 is the retry view; it reloads the same base URL and brings the WebView back.
        screen.cardView(3).performClick();
        assertLoaded(screen, url, "#home");
        failLoad(screen);
        // The failed load also starts a probe. On the closed port it fails, which fills the card
        // with the pairing title, a non-empty text and the not-paired badge, since no code is
        // saved.
        screen.awaitProbe();
        assertEquals(View.GONE, screen.webView.getVisibility());
        assertEquals(PAIRING_TITLE, screen.cardView(0).getText().toString());
        assertTrue(screen.cardView(1).getText().length() > 0);
        assertEquals(NOT_PAIRED, screen.cardView(2).getText().toString());
    }

    @Test
    public void onlyMainFrameNetworkErrorsAndServerErrorsShowTheCard() throws Exception {
        Screen screen = launch(closedUrl());
        WebViewClient client = screen.web().getWebViewClient();
        // A failed sub-resource (isForMainFrame false) must not take the page down.
        client.onReceivedError(screen.webView, Screen.request("http://x/a.js", false), null);
        client.onReceivedHttpError(screen.webView, Screen.request("http://x/", true),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // A main-frame 404 leaves the page up as well; only the 502 below puts the card in its
        // place.
        assertEquals(View.VISIBLE, screen.webView.getVisibility());
        client.onReceivedHttpError(screen.webView, Screen.request("http://x/", true),
            new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertEquals(View.GONE, screen.webView.getVisibility());
        assertEquals(View.VISIBLE, screen.overlay.getVisibility());
    }

    @Test
    public void settingsFromCardOrPageSaveCodeAndUrlThenConnect() throws Exception {
        Screen screen = launch(closedUrl());
        String target = closedUrl();
        failLoad(screen);
        // Index 4 is the settings view. Its dialog holds the code field at child 1 and the URL
        // field at child 3.
        screen.cardView(4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup box = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) box.getChildAt(1)).setText(" AB-12 ");
        ((EditText) box.getChildAt(3)).setText(target.substring("http://".length()) + "/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so it must be run before the
        // saved values are read.
        shadowOf(Looper.getMainLooper()).idle();
        String https = target.replace("http://", "https://");
        assertEquals("AB-12", prefs.getString("pairing_code", ""));
        assertEquals(https, prefs.getString("custom_url", ""));
        assertLoaded(screen, https, "#home");
        screen.awaitProbe();

        // The page can open the same settings dialog; a new dialog instance must be showing.
        screen.bridge("openSettings");
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void qrScannerResultSavesPairingLinkOrUrl() throws Exception {
        Screen screen = launch(closedUrl());
        screen.bridge("openQrScanner");
        // With no activity resolving the scan intent, nothing is started and a dialog is shown
        // instead.
        assertEquals(null, shadowOf(screen.activity).getNextStartedActivityForResult());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        // Registers an activity for the SCAN action with the default category so the scan intent
        // now resolves.
        shadowOf(pm).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(scanner, filter);
        // The card is up before the scan, so the load that follows a scan result must bring the
        // page back.
        failLoad(screen);

        screen.bridge("openQrScanner");
        ShadowActivity.IntentForResult scan = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        String target = closedUrl();
        shadowOf(screen.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
            .putExtra("SCAN_RESULT", "lantalio://pair?url=" + Uri.encode(target) + "&code=QR-7"));
        assertEquals(target, prefs.getString("custom_url", ""));
        assertEquals("QR-7", prefs.getString("pairing_code", ""));
        assertLoaded(screen, target, "#home");
        screen.awaitProbe();

        String plain = closedUrl();
        shadowOf(screen.activity).receiveResult(scan.intent, Activity.RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", plain + "/"));
        assertEquals(plain, prefs.getString("custom_url", ""));
        screen.awaitProbe();

        shadowOf(screen.activity).receiveResult(scan.intent, Activity.RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", "just some text"));
        // Text that is neither a pairing link nor a URL changes no saved value.
        assertEquals(plain, prefs.getString("custom_url", ""));
        assertEquals("QR-7", prefs.getString("pairing_code", ""));
    }

    @Test
    public void pageSavesPairingTargetAndHttpsTunnelOnly() throws Exception {
        HttpServer companion = CompanionStub.start(0);
        String target = "http://127.0.0.1:" + companion.getAddress().getPort();
        try {
            Screen screen = launch(closedUrl());
            // The bridge trims the code and drops the target's trailing slash. Because the stub
            // answers, the probe succeeds and the target also becomes tunnel_url.
            screen.bridge("savePairingTarget", target + "/", " PG-1 ");
            assertEquals(target, prefs.getString("custom_url", ""));
            assertEquals("PG-1", prefs.getString("pairing_code", ""));
            screen.awaitProbe();
            assertLoaded(screen, target, "#home");

            // A non-http(s) target is refused: neither URL nor code changes, even though an empty
            // code was passed.
            screen.bridge("savePairingTarget", "ftp://127.0.0.1/", "");
            screen.awaitProbe();
            assertEquals(target, prefs.getString("custom_url", ""));
            assertEquals("PG-1", prefs.getString("pairing_code", ""));

            screen.bridge("saveTunnelUrl", "http://127.0.0.1:7/");
            // An http tunnel URL is refused. tunnel_url still holds the target that the earlier
            // probe saved.
            assertEquals(target, prefs.getString("tunnel_url", ""));
            screen.bridge("saveTunnelUrl", "https://127.0.0.1:7/");
            assertEquals("https://127.0.0.1:7", prefs.getString("tunnel_url", ""));

            // a page of another origin in the WebView changes no saved target
            screen.webView.loadUrl("https://127.0.0.1:8/");
            // With the WebView on another origin, these bridge calls are ignored, so all three
            // saved values keep what the earlier calls set.
            screen.bridge("savePairingTarget", "https://127.0.0.1:8", "X-1");
            screen.bridge("saveTunnelUrl", "https://127.0.0.1:8/");
            screen.awaitProbe();
            assertEquals(target, prefs.getString("custom_url", ""));
            assertEquals("PG-1", prefs.getString("pairing_code", ""));
            assertEquals("https://127.0.0.1:7", prefs.getString("tunnel_url", ""));
        } finally {
            companion.stop(0);
        }
    }

    @Test
    public void notificationPostsOnChannelAndOpensApp() throws Exception {
        Screen screen = launch(closedUrl());
        screen.bridge("pushNativeNotification", "Build done", "All green");
        NotificationManager nm = screen.activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification is posted per bridge call, on the channel created at launch.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("lantalio_ai_os_channel", n.getChannelId());
        assertEquals("Build done", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity again.
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void launcherIconLeavesOneAliasEnabled() throws Exception {
        Screen screen = launch(closedUrl());
        // Each preset maps to one activity alias. Enabling one leaves every other launcher alias
        // disabled, and an unknown name falls back to the default alias.
        screen.bridge("setLauncherIcon", "hex");
        assertEquals(List.of(".MainActivityHex"), launcherEntries());
        screen.bridge("setLauncherIcon", "no-such-preset");
        assertEquals(List.of(".MainActivityDefault"), launcherEntries());
    }

    private List<String> launcherEntries() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            // Cuts the package name off the front of the class name, turning
            // "com.lantalio.antigravity.MainActivityHex" into ".MainActivityHex".
            names.add(info.activityInfo.name.substring(info.activityInfo.packageName.length()));
        }
        return names;
    }

    @Test
    public void sharedTextAndFileReachThePageOnce() throws Exception {
        File file = File.createTempFile("share", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        // SEND_MULTIPLE carries both the text and a stream list with one file URI, so one launch
        // checks both paths.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
            .putExtra(Intent.EXTRA_TEXT, "look at this")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(file))));
        String url = closedUrl();
        Screen screen = launch(send, url);
        // A launch that carries a share opens the page at #phone instead of #home.
        assertLoaded(screen, url, "#phone");
        JSONObject shared = new JSONObject((String) screen.bridge("consumePendingShare"));
        assertEquals("look at this", shared.getString("text"));
        // The filename field is the fixed "shared_file", not the temp file's own name.
        assertEquals("shared_file", shared.getString("filename"));
        assertEquals("ZmlsZSBib2R5", shared.getString("data_b64"));
        // The share is handed out once; a second call returns an empty string.
        assertEquals("", screen.bridge("consumePendingShare"));

        // A share arriving while the activity runs is not loaded as a new URL. The page is told
        // through this script, which calls the hook only if the page defined it.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "again"));
        assertEquals("window.LANTALIO_onAndroidShare && window.LANTALIO_onAndroidShare();",
            screen.web().getLastEvaluatedJavascript());
        assertEquals("again", new JSONObject((String) screen.bridge("consumePendingShare")).getString("text"));
    }

    /** A page's request for capture devices, as the WebView hands it to the chrome client. */
    private static final class CaptureRequest extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        CaptureRequest(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() {
            // Asks for a protected media ID as well as audio and video, so the test can see that
            // only audio and video are granted.
            return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void captureIsGrantedToTrustedOriginsOnly() throws Exception {
        Screen screen = launch(closedUrl());
        String[] audioVideo = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // Granted: the loopback companion on 5115, and https on the companion's domain or one of
        // its subdomains.
        for (String origin : new String[]{"http://127.0.0.1:5115", "https://companion.example", "https://a.companion.example"}) {
            CaptureRequest request = new CaptureRequest(origin);
            screen.web().getWebChromeClient().onPermissionRequest(request);
            assertTrue(origin, Arrays.equals(audioVideo, request.granted));
        }
        // Denied: another https host, plain http on the companion's domain, and a file URL.
        for (String origin : new String[]{"https://elsewhere.test", "http://companion.example", "file:///x"}) {
            CaptureRequest request = new CaptureRequest(origin);
            screen.web().getWebChromeClient().onPermissionRequest(request);
            assertTrue(origin, request.denied);
        }
    }

    @Test
    public void linksToOtherHostsOpenInTheBrowser() throws Exception {
        String url = closedUrl();
        Screen screen = launch(url);
        WebViewClient client = screen.web().getWebViewClient();
        // A link on the loaded origin returns false, so the WebView follows it and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, Screen.request(url + "/app#tasks", true)));
        assertEquals(null, shadowOf(screen.activity).getNextStartedActivity());
        // A link to another host returns true and is handed to an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, Screen.request("https://elsewhere.test/doc", true)));
        Intent browser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.test/doc", browser.getDataString());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() throws Exception {
        Screen screen = launch(closedUrl());
        // While the WebView can go back, back steps back in the page and keeps the activity; once
        // it cannot, back finishes the activity.
        screen.web().setCanGoBack(true);
        screen.activity.onBackPressed();
        assertEquals(1, screen.web().getGoBackInvocations());
        assertFalse(screen.activity.isFinishing());
        screen.web().setCanGoBack(false);
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }
}
