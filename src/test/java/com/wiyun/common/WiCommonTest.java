/*
 * Checks WiCommon's public calls against the analytics server, using the helpers and the
 * application of ServerTestBase. Every test starts with init. The tests then cover five things:
 * the config kept after init, events held back until the config is known, one commit per update
 * interval, values read back from the stats and the location manager, and SDK registration without
 * duplicates. The state the library keeps is read straight from the LocalStore names wic_s,
 * wic_slg and wic_lt.
 */
package com.wiyun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.wiyun.common.info.StatRegistry;
import com.wiyun.common.utils.LocalStore;

import java.util.List;

import org.junit.Test;

public class WiCommonTest extends ServerTestBase {

    @Test
    public void initFetchesAndKeepsTheConfigThenSetsTheUpdateAlarm() throws Exception {
        initAndWaitForConfig();
        assertEquals("10086", WiCommon.getAppId());
        assertTrue(new LocalStore("wic_s").read().contains("\"commit_url\":\"http://r.analytics.example/commit\""));
        // The long under wic_slg must be a time in milliseconds from the last minute, so it was
        // written by this test's init and not left from an earlier run.
        assertTrue(System.currentTimeMillis() - new LocalStore("wic_slg").readLong() < 60000);
    }

    @Test
    public void sendEventFetchesTheConfigFirstThenPostsOneEncryptedBody() throws Exception {
        WiCommon.init(app, SAMPLE_KEY, null);
        WiCommon.sendEvent("x", new byte[] {1, 2}, "k", "v");
        // The alarm appears once the config has been handled. At that point the event sent before
        // the config was known has still not reached /event.
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(0, received("event").size());

        WiCommon.sendEvent("x", new byte[] {1, 2}, "k", "v");
        WiCommon.beginEvent("b");
        WiCommon.endEvent("b");
        // Three bodies are expected, one each for the sendEvent, beginEvent and endEvent made
        // after the config arrived.
        waitFor(() -> received("event").size() == 3);
        String all = String.join("\n", received("event"));
        // (?s) lets . cross the newlines that join the bodies. ceb is the Base64 of bytes {1, 2},
        // "AQI=", URL-encoded as AQI%3D. The extra key k goes out as ext_k, and the trailing group
        // lets that body be last or be followed by others.
        assertTrue(all, all.matches("(?s).*pkg=com.wiyun.common&.*&ce=x&ceb=AQI%3D&ext_k=v(\n.*|)"));
        assertTrue(all.contains("&ce=begin_b") && all.contains("&ce=end_b"));
    }

    @Test
    public void updateTickCommitsOncePerIntervalAndKeepsTheValuesSent() throws Exception {
        initAndWaitForConfig();
        tick();
        waitFor(() -> received("commit").size() == 1);
        assertTrue(received("commit").get(0).contains("a=10086&ak=" + SAMPLE_KEY));
        assertTrue(new LocalStore("wic_lt").read().matches("\\{u:.*,pkg:com.wiyun.common,.*\\}"));

        // A second tick inside the same interval must not commit. Nothing can be polled for a
        // request that never comes, so a fixed sleep gives it the chance to show up.
        tick();
        Thread.sleep(300);
        assertEquals(1, received("commit").size());
    }

    @Test
    public void valuesAreReadFromTheStatsAndLocationFollowsTheLocationManager() throws Exception {
        WiCommon.init(app, SAMPLE_KEY, null);
        assertEquals("com.wiyun.common", WiCommon.getString("pkg"));
        assertEquals(10086, WiCommon.getInt("a"));
        assertFalse(WiCommon.hasLocation());

        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(31.5);
        l.setLongitude(121.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        // No new init is needed: hasLocation follows the shadow's last known network location, so
        // the value is read on each call.
        assertTrue(WiCommon.hasLocation());
        // A delta of 0 asks for the exact latitude that was set.
        assertEquals(31.5, WiCommon.getDouble("lat"), 0);
    }

    @Test
    public void registeredSdksAreKeptOnceAndGoOutWithTheStats() throws Exception {
        WiCommon.init(app, SAMPLE_KEY, null);
        WiCommon.registerSDK("sdk_one", "1.2");
        WiCommon.registerSDK("sdk_one", "1.2");
        // split with limit -1 keeps trailing empty strings, so the piece count minus one counts
        // every occurrence, even when sdk_one ends the string; registering twice must still give
        // 1.
        assertEquals(1, WiCommon.getRegisteredSdks().split("sdk_one", -1).length - 1);
        StatRegistry.commit();
        // After the commit, the as and vs entries end with the last registered name and version.
        assertTrue(StatRegistry.entries().get("as").format().endsWith("sdk_one"));
        assertTrue(StatRegistry.entries().get("vs").format().endsWith("1.2"));
    }
}
