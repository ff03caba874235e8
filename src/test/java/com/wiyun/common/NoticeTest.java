/*
 * Runs the notice flow end to end against ServerTestBase's local server. Once the configuration
 * arrives, an alarm tick fetches the notices, and the test taps them by sending their content
 * intents. The second test covers the boot receiver, Wi-Fi tracking, and ignoring taps that name
 * another package.
 */
package com.wiyun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.wiyun.common.utils.Utilities;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

public class NoticeTest extends ServerTestBase {

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Sends the PendingIntent as a tap would, then drains the looper so the receiver runs; a
     * missing notification throws.
     */
    void tap(int id) throws Exception {
        notifications().getNotification(id).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noticesArePostedAndTheirTapsOpenThePageDownloadAndInstall() throws Exception {
        initAndWaitForConfig();
        tick();
        // Fetching and tap handling may finish off the test thread, so each step polls with
        // waitFor.
        waitFor(() -> notifications().size() == 2);
        Notification page = notifications().getNotification(1);
        assertEquals("A new page", shadowOf(page).getContentTitle().toString());

        tap(1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://r.analytics.example/files/page.html", browser.getStringExtra("page_url"));
        assertNotNull(browser.getParcelableExtra("down_intent"));
        assertNull(notifications().getNotification(1));

        File apk = new File(Utilities.getCacheRoot(), "demo.apk");
        // Deleting the file first means isFile below proves that this tap downloaded it.
        apk.delete();
        tap(2);
        // Notification 2 keeps its id, but its intent turns to FIT once the file is saved.
        waitFor(() -> notifications().getNotification(2) != null && "com.wiyun.common.FIT".equals(
                shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent().getAction()));
        assertTrue(apk.isFile());
        tap(2);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Uri.fromFile was used, so the data path equals the absolute file path.
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void launcherStartsTheLibraryFollowsWifiAndIgnoresOtherPackagesTaps() throws Exception {
        // The boot broadcast reaches the library's receiver, which must set WiCommon's context.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WiCommon.getContext());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("networkInfo", wifi));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WiCommon.isWifiConnected());

        app.sendBroadcast(new Intent("com.wiyun.common.DAP").putExtra("wce_pkg", "com.other.app")
                .putExtra("page_url", "http://r.analytics.example/files/page.html"));
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background handling time to start an activity; null afterwards shows the
        // tap was ignored.
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
