/*
 * Runs a process-wide analytics client kept entirely in static fields. init stores the application
 * context and keys, then restores the cached event and commit hosts. It also loads StatRegistry
 * and registers a receiver for the update broadcast. Finally it either fetches config (when the
 * last good fetch is at least a week old) or schedules the repeating alarm. fetchConfig always
 * ends by scheduling that alarm, and each firing runs flushStats and NoticeManager.start. The
 * requesting flag keeps a config fetch and a stats commit from overlapping.
 */
package com.wiyun.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import org.apache.commons.codec.binary.Base64;
import com.wiyun.common.codec.FixLengthCrypter;
import com.wiyun.common.info.StatRegistry;
import com.wiyun.common.info.device.LocationHelper;
import com.wiyun.common.notice.NoticeManager;
import com.wiyun.common.utils.LocalStore;
import com.wiyun.common.utils.ThrottleGate;
import com.wiyun.common.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WiCommon {
    /**
     * Hosts are kept without a scheme; getEventUrl and getCommitUrl add https or http for each
     * request. They stay empty until a config is read, and while empty, events and flushes are not
     * sent.
     */
    private static String eventUrl;
    private static String commitUrl;

    /**
     * This is the alarm's repeat interval. It is replaced from the server config, and anything
     * below 30000 ms falls back to one hour.
     */
    public static long updateInterval = 60 * 60 * 1000L; // in millisecs, 1h

    /**
     * True while a config fetch or a stats commit is in flight. sendEvent and flushStats check it
     * so they do not start a second request.
     */
    private static boolean requesting;

    public static String packageName;

    private static Context context;

    private static String appId;
    private static String appKey;
    private static String secretKey;

    /**
     * These are two semicolon-joined lists kept in step: the nth version belongs to the nth SDK
     * name.
     */
    private static String registeredSdks = "";
    private static String registeredSdkVersions = "";

    private static boolean wifiConnected;

    /**
     * Receives the alarm broadcast set up by scheduleUpdate. It is registered on the application
     * context in init, so it lasts as long as the process.
     */
    private static BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wiyun.common.update".equals(action)) {
                WiCommon.flushStats();
                NoticeManager.start();
            }
        }
    };



    /**
     * Only the first call does setup. Later calls only fill in the keys while appKey is still
     * null. So WiLauncher's init(ctx, null, null) never wipes keys the app set, and an app can
     * supply keys after a launcher-triggered init. Example: boot calls init with nulls, so appKey
     * stays null. The app then calls init(ctx, "k", "s"), which sets the keys and appId without
     * registering the receiver twice.
     */
    public static void init(final Context ctx, String ak, String sk) {
        if (context != null) {
            if (appKey == null) {
                appKey = ak;
                secretKey = sk;
                appId = FixLengthCrypter.decodeAppId(appKey);
            }
            return;
        }

        // The application context is stored rather than ctx itself, so the static field holds no
        // activity.
        context = ctx.getApplicationContext();

        packageName = context.getPackageName();

        appKey = ak;
        secretKey = sk;
        appId = FixLengthCrypter.decodeAppId(appKey);

        // "wic_s" holds the raw config JSON saved by fetchConfig. If parsing fails, both hosts
        // stay unset.
        LocalStore ls = new LocalStore("wic_s");
        String c = ls.read();
        if (!TextUtils.isEmpty(c)) {
            try {
                JSONObject o = new JSONObject(c);
                eventUrl = o.optString("event_url");
                eventUrl = stripScheme(eventUrl);
                commitUrl = o.optString("commit_url");
                commitUrl = stripScheme(commitUrl);
            } catch (JSONException e) {

            }
        }

        StatRegistry.load();

        // This sets the starting wifi flag; WiLauncher keeps it current through updateWifiState.
        wifiConnected = Utilities.checkWifi(context);

        IntentFilter filter = new IntentFilter("com.wiyun.common.update");
        context.registerReceiver(updateReceiver, filter);

        // The else branch is needed only here, because fetchConfig schedules the alarm itself once
        // it finishes.
        if (shouldFetchConfig()) {
            fetchConfig();
        }
        else {
            scheduleUpdate();
        }
    }

    static void updateWifiState(Intent intent) {
        // A network-state broadcast with no "networkInfo" extra counts as disconnected.
        NetworkInfo ni = intent.getParcelableExtra("networkInfo");
        if (ni != null && ni.isConnected()) {
            wifiConnected = true;
        }
        else {
            wifiConnected = false;
        }
    }

    private static void scheduleUpdate() {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent("com.wiyun.common.update");
            // FLAG_RECEIVER_REGISTERED_ONLY sends the broadcast only to runtime receivers such as
            // updateReceiver. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so repeated
            // calls keep one schedule. The first trigger is the current elapsedRealtime, so a
            // flush follows almost at once.
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), updateInterval, sender);
        }
    }

    public static void registerSDK(String sdk, String version) {
        // Wrapping both sides in ';' forces a whole-name match. With "ad;game" registered, "ad" is
        // found but "a" is not. A duplicate name returns early, so its version is ignored too.
        if ((";" + registeredSdks + ";").indexOf(";" + sdk + ";") != -1) {
            return;
        }
        if (!TextUtils.isEmpty(registeredSdks)) {
            registeredSdks += ";";
        }
        registeredSdks += sdk;
        if (!TextUtils.isEmpty(registeredSdkVersions)) {
            registeredSdkVersions += ";";
        }
        registeredSdkVersions += version;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static String getRegisteredSdks() {
        return registeredSdks;
    }

    public static String getRegisteredSdkVersions() {
        return registeredSdkVersions;
    }

    public static boolean isWifiConnected() {
        return wifiConnected;
    }

    private static boolean shouldFetchConfig() {
        LocalStore ls = new LocalStore("wic_slg");
        long last = ls.readLong();
        // refetch the config once a week
        if (System.currentTimeMillis() - last >= DateUtils.WEEK_IN_MILLIS) {
            return true;
        }
        return false;
    }


    /**
     * Puts an event of specified id.
     *
     * @param event
     *            The event name
     */
    public static void beginEvent(String event) {
        beginEvent(event, null, null);
    }

    /**
     * The begin and end variants only prefix the name with "begin_" or "end_" before passing it to
     * sendEvent.
     */
    public static void beginEvent(String event, byte[] binary, String ...extras) {
        sendEvent("begin_" + event, binary, extras);
    }

    public static void endEvent(String event) {
        endEvent(event, null, null);
    }

    public static void endEvent(String event, byte[] binary, String ...extras) {
        sendEvent("end_" + event, binary, extras);
    }

    /**
     * Puts an event.
     *
     * @param event
     *            The event name
     */
    public static void sendEvent(String event) {
        sendEvent(event, null, null);
    }

    /**
     * This method sends a specific event with additional binary data and extra parameters.
     *
     * <pre>
     * WiCommon.sendEvent(&quot;pick_station&quot;, bytes, &quot;lat&quot;, &quot;37.7&quot;, &quot;lng&quot;, &quot;120.3&quot;);
     * </pre>
     *
     * @param event
     *            The event id
     * @param binary
     *            Raw binary data which will be encoded into base64 format
     * @param extras
     *            Additional string data with friendly key
     */

    public static void sendEvent(final String event, final byte[] binary, final String ...extras) {
        // With no event host known, the event is dropped rather than queued. A config fetch is
        // started unless one is already running.
        if (TextUtils.isEmpty(eventUrl)) {
            if (!requesting) {
                fetchConfig();
            }
            return;
        }

        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                DefaultHttpClient client = null;

                try {
                    client = Utilities.createHttpClient();

                    // The body is the common params, then ce=event, an optional ceb, then ext_
                    // pairs. Everything is '&'-joined and URL-encoded, and the whole string then
                    // goes through encodeParams.
                    StringBuilder sb = new StringBuilder();
                    appendCommonParams(sb);
                    appendQueryParam(sb, "ce", event);

                    if (binary != null) {
                        appendQueryParam(sb, "ceb", Utilities.getUTF8String(Base64.encodeBase64(binary)));
                    }

                    // Extras are read as key/value pairs. ("lat", "37.7", "lng", "120.3") becomes
                    // ext_lat=37.7&ext_lng=120.3. The overloads that pass (null, null) give a null
                    // extras array, hence this check.
                    if (extras != null) {
                        for (int i = 0; i < extras.length; i += 2) {
                            appendQueryParam(sb, "ext_" + extras[i], extras[i + 1]);
                        }
                    }

                    String params = encodeParams(sb.toString());
                    HttpPost post = new HttpPost(String.format("%s?pkg=%s", getEventUrl(), context.getPackageName()));
                    post.setEntity(new StringEntity(params));
                    // The status code is read and thrown away, and every error is swallowed. The
                    // finally block always shuts down the connection manager.
                    client.execute(post).getStatusLine().getStatusCode();
                }
                catch (Exception e) {
                }
                finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();

    }

    /**
     * The same encoding is used for event, config and commit bodies. It passes the text to
     * Utilities.encrypt with the "WiAnalytics" argument and turns the result into UTF-8 text.
     */
    public static String encodeParams(String param) {
        return Utilities.getUTF8String(Utilities.encrypt(null, param, "WiAnalytics"));
    }

    private static String stripScheme(String originalUrl) {
        if (TextUtils.isEmpty(originalUrl)) {
            return originalUrl;
        }

        if (originalUrl.startsWith("http://")) {
            return originalUrl.substring(7);
        }
        if (originalUrl.startsWith("https://")) {
            return originalUrl.substring(8);
        }
        return originalUrl;
    }

    private static String getConfigUrl() {
        // https is used on wifi or when no proxy is set; plain http only when off wifi and behind
        // a proxy. The two methods below follow the same rule.
        if (isWifiConnected() || !Utilities.hasProxy()) {
            return "https://r.analytics.example/config";
        }
        return "http://r.analytics.example/config";
    }

    private static String getEventUrl() {
        if (isWifiConnected() || !Utilities.hasProxy()) {
            return "https://" + eventUrl;
        }
        return "http://" + eventUrl;
    }

    private static String getCommitUrl() {
        if (isWifiConnected() || !Utilities.hasProxy()) {
            return "https://" + commitUrl;
        }
        return "http://" + commitUrl;
    }

    /**
     * Sends the common params to the config URL. On a status below 300 with a non-empty body, the
     * raw body goes to "wic_s" before parsing. So an unparsable body still replaces the stored
     * config, but it never updates the "wic_slg" timestamp. The finally block clears requesting
     * and reschedules the alarm whatever the outcome.
     */
    static void fetchConfig() {
        new Thread() {
            @Override
            public void run() {
                requesting = true;
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                DefaultHttpClient client = null;
                try {
                    client = Utilities.createHttpClient();

                    StringBuilder sb = new StringBuilder();
                    appendCommonParams(sb);
                    String params = encodeParams(sb.toString());

                    HttpPost post = new HttpPost(String.format("%s?pkg=%s", getConfigUrl(), context.getPackageName()));
                    post.setEntity(new StringEntity(params));

                    HttpResponse response = client.execute(post);
                    if (response.getStatusLine().getStatusCode() < 300) {
                        String result = Utilities.getBodyAsString(response.getEntity());
                        if (!TextUtils.isEmpty(result)) {
                            LocalStore ls = new LocalStore("wic_s");
                            ls.write(result);

                            try {
                                JSONObject o = new JSONObject(result);
                                eventUrl = o.optString("event_url");
                                eventUrl = stripScheme(eventUrl);
                                commitUrl = o.optString("commit_url");
                                commitUrl = stripScheme(commitUrl);
                                // optLong gives 0 for a missing key, so a missing value or
                                // anything under 30000 resets to 3600000. For example, 10000
                                // becomes 3600000, while 120000 is kept.
                                updateInterval = o.optLong("update_interval");
                                if (updateInterval < 30000) {
                                    updateInterval = 60 * 60 * 1000L;
                                }

                                // The timestamp is written only after a full parse, so the next
                                // init refetches when the last body was not valid JSON.
                                ls = new LocalStore("wic_slg");
                                ls.write(String.valueOf(System.currentTimeMillis()));
                            }
                            catch (JSONException e) {
                            }
                        }
                    }
                }
                catch (Exception e) {

                }
                finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }

                    requesting = false;
                    scheduleUpdate();
                }
            }
        }.start();
    }

    public static void appendParam(StringBuilder sb, String key, String value) {
        try {
            if (sb.length() > 0) {
                sb.append('?');
            }
            // UTF-8 is a charset every Java runtime must support, so the catch is not reached for
            // encoding reasons.
            sb.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
        }
    }

    public static void appendQueryParam(StringBuilder sb, String key, String value) {
        try {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * touch(time) runs before format, so the entry is refreshed with the caller's timestamp before
     * it is read. A key missing from the registry, or one that formats to null, adds nothing.
     */
    static void appendTimedParam(StringBuilder sb, String key, long time) {
        try {
            StatRegistry.StatEntry e = StatRegistry.entries().get(key);
            if (e != null) {
                e.touch(time);
                String s = e.format();
                if (s != null) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(key).append('=').append(URLEncoder.encode(s, "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Same as appendTimedParam, but for an entry already in hand: nothing is touched, and the key
     * is the entry's own name.
     */
    static void appendEntryParam(StringBuilder sb, StatRegistry.StatEntry e) {
        try {
            if (e != null) {
                String s = e.format();
                if (s != null) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(e.name).append('=').append(URLEncoder.encode(s, "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e1) {
        }
    }

    public static void appendCommonParams(StringBuilder sb) {
        // One timestamp is shared by every entry touched in this call. The keys always go out in
        // this fixed order.
        long time = System.currentTimeMillis();

        appendTimedParam(sb, "u", time);
        appendTimedParam(sb, "ma", time);
        appendTimedParam(sb, "a", time);
        appendTimedParam(sb, "ak", time);
        appendTimedParam(sb, "as", time);
        appendTimedParam(sb, "v", time);
        appendTimedParam(sb, "vs", time);
        appendTimedParam(sb, "pkg", time);
        appendTimedParam(sb, "ts", time);
        appendTimedParam(sb, "l", time);
        appendTimedParam(sb, "cc", time);
        appendTimedParam(sb, "ch", time);
        appendTimedParam(sb, "lat", time);
        appendTimedParam(sb, "lon", time);
        appendTimedParam(sb, "n", time);
        appendTimedParam(sb, "pf", time);
        appendTimedParam(sb, "psn", time);
        appendTimedParam(sb, "ps", time);
    }


    /**
     * Nothing is sent if init has not run, no commit host is known, a request is in flight, or
     * ThrottleGate refuses this package.
     */
    static void flushStats() {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(commitUrl) || requesting) {
            return;
        }

        if (!ThrottleGate.allow(packageName)) {
            return;
        }

        // StatRegistry.commit runs before the entries are read, and they are then read in the
        // registry map's iteration order.
        StatRegistry.commit();

        final StringBuilder sb = new StringBuilder();
        appendCommonParams(sb);
        StringBuilder lastValues = new StringBuilder();
        lastValues.append('{');
        Iterator<Map.Entry<String, StatRegistry.StatEntry>> it = StatRegistry.entries().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StatRegistry.StatEntry> e = it.next();
            StatRegistry.StatEntry se = e.getValue();
            // Every entry goes into the lastValues snapshot, but only dirty ones are added to the
            // request. Their dirty flag is cleared as each one is added, before the post has run.
            lastValues.append(se.name + ":" + se.value + ",");
            if (se.dirty) {
                appendEntryParam(sb, se);
                se.dirty = false;
            }
        }

        // This removes the trailing comma. With a=1 and b=2 the snapshot is "{a:1,b:2}"; with no
        // entries it stays "{}".
        if (lastValues.charAt(lastValues.length() - 1) == ',') {
            lastValues.deleteCharAt(lastValues.length() - 1);
        }
        lastValues.append('}');

        final String body = encodeParams(sb.toString());

        LocalStore ls = new LocalStore("wic_lt");
        ls.write(lastValues.toString());

        // requesting is set on the calling thread before the worker starts, so a flushStats or
        // sendEvent right after this sees it.
        requesting = true;
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                DefaultHttpClient client = null;
                try {
                    client = Utilities.createHttpClient();

                    HttpPost post = new HttpPost(String.format("%s?pkg=%s", getCommitUrl(), context.getPackageName()));
                    post.setEntity(new StringEntity(body));
                    client.execute(post).getStatusLine().getStatusCode();
                }
                catch (Exception e) {

                }
                finally {
                    if (client != null)
                        client.getConnectionManager().shutdown();

                    requesting = false;
                }
            }
        }.start();

        // The throttle records the attempt as soon as the thread is started, whether or not the
        // post later succeeds.
        ThrottleGate.record(packageName);
    }

    /**
     * Gets the configuration value of a string with a key
     *
     * @param key
     *            The key
     * @return A string value
     */
    public static String getString(String key) {
        // The typed getters below all hand the key straight to the matching StatRegistry getter.
        return StatRegistry.getString(key);
    }

    /**
     * Gets the configuration value of a bool with a key
     *
     * @param key
     *            The key
     * @return A boolean value
     */
    public static boolean getBoolean(String key) {
        return StatRegistry.getBoolean(key);
    }

    /**
     * Gets the configuration value of a int with a key
     *
     * @param key
     *            The key
     * @return A int value
     */
    public static int getInt(String key) {
        return StatRegistry.getInt(key);
    }

    /**
     * Gets the configuration value of a long with a key
     *
     * @param key
     *            The key
     * @return A long value
     */
    public static long getLong(String key) {
        return StatRegistry.getLong(key);
    }

    /**
     * Gets the configuration value of a float with a key
     *
     * @param key
     *            The key
     * @return A float value
     */
    public static float getFloat(String key) {
        return StatRegistry.getFloat(key);
    }

    /**
     * Gets the configuration value of a double with a key
     *
     * @param key
     *            The key
     * @return A double value
     */
    public static double getDouble(String key) {
        return StatRegistry.getDouble(key);
    }

    public static boolean hasLocation() {
        return LocationHelper.hasLocation();
    }
}
