/*
 * Robolectric tests that build MainActivity with a set WebView package and a replaced
 * service-worker controller, then drive the activity's WebView through its shadow. They check the
 * loaded URL and JavaScript interface, the runtime permission request, origin-based grants in the
 * WebChromeClient, the calendar bridge's insert intent and the download listener. Every test
 * starts from the activity built in start().
 */
package com.calnelia.egitim;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.webkit.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** The host's part that Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns an anonymous controller whose settings getter yields null and whose client
            // setter does nothing, so the activity's setup calls succeed under Robolectric.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Records what the WebChromeClient decides: grant stores the array it receives and deny sets
     * denied, so each test reads the outcome from the fields.
     */
    static class Request extends PermissionRequest {
        String origin;
        String[] granted;
        boolean denied;
        /**
         * A null origin field makes getOrigin return null, which exercises the client's handling
         * of a request with no origin.
         */
        @Override public Uri getOrigin() { return origin == null ? null : Uri.parse(origin); }
        /**
         * Always asks for audio and video capture, so a full grant equals exactly this array.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Sets the WebView package that ShadowWebView reports before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Drops any activity started during setup, so getNextStartedActivity returns only what a
        // test triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void startsTheBridgeOnTheLocalPage() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("RavzaTakvim") instanceof MainActivity.RavzaTakvim);
    }

    @Test
    public void asksForTheRuntimePermissionsThatTheManifestDeclares() throws Exception {
        String[] wanted = {RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS, BLUETOOTH_CONNECT};
        // assertArrayEquals compares element by element, so the requested permissions must come in
        // this order.
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(wanted, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        String[] declared = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // containsAll checks only that each requested permission is declared in the manifest,
        // ignoring order and extra entries.
        assertTrue(Arrays.asList(declared).containsAll(Arrays.asList(wanted)));
    }

    @Test
    public void grantsWebViewPermissionsToTheAppsOwnOriginOnly() {
        String[] origins = {"https://localhost", "https://localhost:443", "https://example.com", "http://localhost",
            "https://localhost:8443", "file:///x", null};
        for (int i = 0; i < origins.length; i++) {
            Request request = new Request();
            request.origin = origins[i];
            shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
            // Only indexes 0 and 1, localhost with no port or the default 443, expect the full
            // grant; another host, http, port 8443, a file URL or null must get no grant. The
            // origin string is the failure message.
            assertArrayEquals(origins[i], i < 2 ? request.getResources() : null, request.granted);
            assertEquals(origins[i], i >= 2, request.denied);
        }
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void calendarBridgeOpensTheInsertScreenOnlyWhenACalendarAppIsThere() throws Exception {
        MainActivity.RavzaTakvim takvim = (MainActivity.RavzaTakvim) shadowOf(webView).getJavascriptInterface("RavzaTakvim");
        // With nothing resolving the insert intent, ekle returns false and starts no activity.
        assertFalse(takvim.ekle("Ders", 1500.9, 3600000, "Tecvid", "Sınıf"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent insert = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI);
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new android.content.pm.ActivityInfo();
        calendar.activityInfo.packageName = "com.android.calendar";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(insert, calendar);
        // Once a calendar activity resolves the intent, ekle returns true and starts it.
        assertTrue(takvim.ekle("Ders", 1500.9, 3600000, "Tecvid", "Sınıf"));
        // The expected intent shows the start time 1500.9 arriving as 1500L, the third argument
        // used as endTime unchanged, and an alarm flag of 1.
        insert.putExtra("beginTime", 1500L).putExtra("endTime", 3600000L).putExtra(Events.TITLE, "Ders")
            .putExtra(Events.DESCRIPTION, "Tecvid").putExtra(Events.EVENT_LOCATION, "Sınıf").putExtra(Events.HAS_ALARM, 1)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intents are compared through toUri(0) because Intent has no value equality.
        assertEquals(insert.toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
        // Without these <queries> Android 11+ hides every calendar app from resolveActivity.
        assertTrue(Files.readString(Path.of("src/main/AndroidManifest.xml")).contains("<queries>\n        <intent>\n"
            + "            <action android:name=\"android.intent.action.INSERT\" />\n"
            + "            <data android:mimeType=\"vnd.android.cursor.dir/event\" />"));
    }

    @Test
    public void opensHttpDownloadsInAnotherApp() {
        // The https and http URLs must each start a VIEW intent with NEW_TASK; the blob URL must
        // start nothing.
        for (String url : new String[] {"https://example.com/a.pdf", "http://example.com/a.pdf", "blob:https://localhost/1"}) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
            Intent started = shadowOf(activity).getNextStartedActivity();
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startsWith("http") matches both http and https, so only the blob URL expects null.
            assertEquals(url, url.startsWith("http") ? view.toUri(0) : null, started == null ? null : started.toUri(0));
        }
    }
}
