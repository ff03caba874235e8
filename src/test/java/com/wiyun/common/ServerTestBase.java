/*
 * The first setup copies notices.json and demo.apk into a temporary folder and serves it on a free
 * port. Each test gets an empty "received" folder, WiCommon's context and URLs nulled by
 * reflection, and the app's manifest permissions granted. The helpers wait for the configuration
 * alarm, fire alarms, read back the decrypted bodies the server saved, and poll for conditions.
 */
package com.wiyun.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.AnalyticsServer;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.wiyun.common.utils.Utilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the analytics server replacement once, points the device proxy at it, and gives each test
 * a library that has not been started yet (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * This is 16 hex digits, the form FixLengthCrypter needs; RulesTest expects it to decode to
     * 10086.
     */
    static final String SAMPLE_KEY = "5a3cb9175a3c9e71";
    /**
     * Static, so the server starts only once per JVM.
     */
    static File folder;
    Application app;

    @Before
    public void resetLibrary() throws Exception {
        if (folder == null) {
            folder = Files.createTempDirectory("server").toFile();
            new File(folder, "files").mkdirs();
            for (String name : new String[] {"notices.json", "files/demo.apk"}) {
                Files.copy(new File("example/server", name).toPath(), new File(folder, name).toPath());
            }
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address.
            HttpServer server = AnalyticsServer.start(0, folder);
            // These JVM-wide proxy properties send the requests to the example hosts to the local
            // server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        // Emptied so received() sees only this test's bodies.
        Utilities.deleteFileRecursively(new File(folder, "received"));
        new File(folder, "received").mkdirs();
        // Only these three fields are reset; other static state carries over between tests.
        for (String name : new String[] {"context", "eventUrl", "commitUrl"}) {
            Field f = WiCommon.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // an app that targets an SDK before 23 holds the permissions of its manifest from its install
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    void initAndWaitForConfig() throws Exception {
        WiCommon.init(app, SAMPLE_KEY, null);
        // The first scheduled alarm is taken as the sign that init has finished fetching its
        // configuration.
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    void tick() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bodies of one kind (event or commit) that the server received, decrypted. */
    static List<String> received(String kind) {
        List<String> bodies = new ArrayList<String>();
        for (File f : new File(folder, "received").listFiles()) {
            if (f.getName().startsWith(kind + "-")) {
                // Decrypted with the same arguments RulesTest uses for the round trip.
                bodies.add(Utilities.decrypt(null, Utilities.getUTF8String(Utilities.dataOfFile(f)), "WiAnalytics"));
            }
        }
        return bodies;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 25 ms, about 5 s, draining the looper each round; the final
        // assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }
}
