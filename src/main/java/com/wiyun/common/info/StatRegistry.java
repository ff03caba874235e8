/*
 * Keeps one static entry per statistic key, each holding the value last known and a dirty flag.
 * load restores the values from the "wic_lt" store and clears every flag. commit then reads each
 * value fresh from the device, app and library, and flags those that differ from the stored ones.
 * The typed getters go through touch, which fills a missing value lazily and restamps "ts" on
 * every read.
 */
package com.wiyun.common.info;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.wiyun.common.WiCommon;
import com.wiyun.common.info.device.LocationHelper;
import com.wiyun.common.utils.LocalStore;
import com.wiyun.common.utils.Utilities;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The statistics sent with each request: the last values sent, and the current ones.
 */
public class StatRegistry {
    /**
     * The entries are iterated in this order, because a LinkedHashMap keeps insertion order.
     */
    private static final String[] KEYS = {
        "u", "ma", "a", "ak", "as", "v", "vs", "pkg", "ts", "l", "cc", "ch", "lat", "lon", "n", "pf", "psn", "ps"
    };

    private static final Map<String, StatEntry> entries = new LinkedHashMap<String, StatEntry>();

    static {
        for (String key : KEYS) {
            entries.put(key, new StatEntry(key));
        }
    }

    /**
     * value is null while unknown; within this class dirty is set only by commit and cleared only
     * by load.
     */
    public static class StatEntry {
        public final String name;
        public String value;
        public boolean dirty;

        StatEntry(String name) {
            this.name = name;
        }

        /**
         * A non-null value other than "ts" is kept as it is, so a stale value is refreshed only by
         * commit or load.
         */
        public void touch(long time) {
            if ("ts".equals(name)) {
                value = String.valueOf(time);
            }
            else if (value == null) {
                value = current(name);
            }
        }

        public String format() {
            return value;
        }
    }

    public static Map<String, StatEntry> entries() {
        return entries;
    }

    /**
     * Reads the values last sent, as flushStats keeps them: {name:value,...}
     */
    public static void load() {
        // The first and last characters are dropped as braces without checking. Pairs split on
        // every comma and on the first colon, so values may hold colons but not commas. Example:
        // "{pkg:com.old,lat:null}" gives pkg "com.old" and lat "null".
        Map<String, String> last = new HashMap<String, String>();
        String s = new LocalStore("wic_lt").read();
        // Text of fewer than two characters is skipped; "{}" yields one empty pair, which has no
        // colon and is ignored.
        if (s != null && s.length() > 1) {
            for (String pair : s.substring(1, s.length() - 1).split(",")) {
                int i = pair.indexOf(':');
                if (i > 0) {
                    last.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
        }
        for (StatEntry e : entries.values()) {
            String v = last.get(e.name);
            // The text "null" is restored as null, so commit sees no change when the current value
            // is also absent.
            e.value = "null".equals(v) ? null : v;
            // Keys missing from the store are reset to null as well.
            e.dirty = false;
        }
    }

    /**
     * Refreshes the values, marking dirty those that changed.
     */
    public static void commit() {
        // The comparison counts a change to or from null. A flag set here stays set across later
        // commits until load clears it.
        for (StatEntry e : entries.values()) {
            String v = current(e.name);
            if (v == null ? e.value != null : !v.equals(e.value)) {
                e.value = v;
                e.dirty = true;
            }
        }
    }

    /**
     * Every call queries its source again; unknown keys and unavailable sources give null.
     */
    static String current(String name) {
        Context ctx = WiCommon.getContext();
        Location location;
        switch (name) {
            case "u":
                return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            case "ma":
                if (!Utilities.hasPermission(permission.ACCESS_WIFI_STATE)) {
                    return null;
                }
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                return wm == null || wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getMacAddress();
            case "a":
                return WiCommon.getAppId();
            case "ak":
                return WiCommon.getAppKey();
            case "as":
                return WiCommon.getRegisteredSdks();
            case "v":
                try {
                    return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            case "ts":
                return String.valueOf(System.currentTimeMillis());
            case "vs":
                return WiCommon.getRegisteredSdkVersions();
            case "pkg":
                return ctx.getPackageName();
            case "l":
                return Locale.getDefault().getLanguage();
            case "cc":
                return Locale.getDefault().getCountry();
            case "ch":
                try {
                    ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                            PackageManager.GET_META_DATA);
                    return ai.metaData == null ? null : ai.metaData.getString("channel");
                }
                catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            case "lat":
                location = LocationHelper.getLastLocation();
                return location == null ? null : String.valueOf(location.getLatitude());
            case "lon":
                location = LocationHelper.getLastLocation();
                return location == null ? null : String.valueOf(location.getLongitude());
            case "n":
                // Any state other than Wi-Fi, including no connection at all, reports "mobile".
                return WiCommon.isWifiConnected() ? "wifi" : "mobile";
            case "pf":
                return Build.VERSION.RELEASE;
            case "psn":
                return Build.MODEL;
            case "ps":
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                return dm.widthPixels + "x" + dm.heightPixels;
            default:
                return null;
        }
    }

    /**
     * An unknown key returns null without side effects; a known key is touched first so that a
     * null value is fetched before it is returned.
     */
    private static String value(String key) {
        StatEntry e = entries.get(key);
        if (e == null) {
            return null;
        }
        e.touch(System.currentTimeMillis());
        return e.format();
    }

    public static String getString(String key) {
        return value(key);
    }

    /**
     * Only "true", ignoring case, gives true; null gives false.
     */
    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(value(key));
    }

    public static int getInt(String key) {
        return Utilities.getInt(value(key));
    }

    public static long getLong(String key) {
        return Utilities.getLong(value(key));
    }

    public static float getFloat(String key) {
        return Utilities.getFloat(value(key));
    }

    public static double getDouble(String key) {
        return Utilities.getDouble(value(key));
    }
}
