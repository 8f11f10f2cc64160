/*
 * Capacitor activity that, after the bridge starts, asks for microphone, camera, notification and
 * Bluetooth permissions and then sets up the bridge WebView. The WebView grants in-page permission
 * requests only to the app's own origin, plays media without a tap, exposes a calendar object to
 * JavaScript and passes downloads to an external app. Each step sits in a try block that discards
 * exceptions, so a failed step ends setup silently.
 */
package com.calnelia.egitim;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mikrofon, kamera, bildirim ve Bluetooth izinlerini iste
        try {
            // Request code 42 marks this batch in the permission-result callback.
            requestPermissions(new String[] {
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.BLUETOOTH_CONNECT
            }, 42);
        } catch (Exception ignored) {}

        try {
            // Uygulamanın kendi kökeninden gelen WebView izin isteklerini otomatik onayla
            bridge.getWebView().setWebChromeClient(new com.getcapacitor.BridgeWebChromeClient(bridge) {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Uygulama kökeni için istenen tüm kaynakları UI iş parçacığında onayla, diğerlerini reddet
                    if (uygulamaKokeni(request.getOrigin())) {
                        runOnUiThread(() -> request.grant(request.getResources()));
                    } else {
                        runOnUiThread(request::deny);
                    }
                }
            });

            // Lets audio and video start from script without a user tap.
            bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);

            // Takvim köprüsü
            bridge.getWebView().addJavascriptInterface(new RavzaTakvim(), "RavzaTakvim");

            // İndirme bağlantılarını harici bir uygulamada aç
            bridge.getWebView().setDownloadListener((url, ua, cd, mt, len) -> {
                try {
                    // The prefix check admits both http and https, while other schemes such as
                    // blob or data are ignored.
                    if (url != null && url.startsWith("http")) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    private boolean uygulamaKokeni(android.net.Uri koken) {
        if (koken == null) return false;
        // An origin counts as the app's own if it matches either the local URL or the configured
        // server URL.
        return ayniKoken(koken, bridge.getLocalUrl()) || ayniKoken(koken, bridge.getServerUrl());
    }

    private static boolean ayniKoken(android.net.Uri koken, String url) {
        if (url == null || url.isEmpty()) return false;
        android.net.Uri hedef = android.net.Uri.parse(url);
        // Without a scheme or host on either side there is nothing to compare, so the origin is
        // refused.
        if (koken.getScheme() == null || koken.getHost() == null || hedef.getHost() == null) return false;
        return koken.getScheme().equalsIgnoreCase(hedef.getScheme())
            && koken.getHost().equalsIgnoreCase(hedef.getHost())
            && port(koken) == port(hedef);
    }

    private static int port(android.net.Uri u) {
        if (u.getPort() != -1) return u.getPort();
        if ("https".equalsIgnoreCase(u.getScheme())) return 443;
        if ("http".equalsIgnoreCase(u.getScheme())) return 80;
        return -1;
    }

    // Web tarafı window.RavzaTakvim.ekle(...) diye çağırabilir.
    public class RavzaTakvim {
        @JavascriptInterface
        public boolean ekle(String baslik, double baslangicMs, double bitisMs, String aciklama, String konum) {
            try {
                Intent i = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) baslangicMs)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) bitisMs)
                    .putExtra(CalendarContract.Events.TITLE, baslik)
                    .putExtra(CalendarContract.Events.DESCRIPTION, aciklama)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, konum)
                    .putExtra(CalendarContract.Events.HAS_ALARM, 1)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Returns false when no app handles the insert intent. True only means the editor
                // opened, not that the event was saved.
                if (i.resolveActivity(getPackageManager()) == null) return false;
                startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
