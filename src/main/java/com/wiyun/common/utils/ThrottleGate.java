/*
 * Keeps one timestamp per package name in the "wic_tg" file. allow compares the current time with
 * it against WiCommon.updateInterval, and record stores the current time, so callers must record
 * after each commit that was allowed.
 */
package com.wiyun.common.utils;

import com.wiyun.common.WiCommon;

import java.io.File;

/**
 * Lets a package commit its stats at most once per update interval, across restarts.
 */
public class ThrottleGate {
	public static boolean allow(String pkg) {
		return System.currentTimeMillis() - Utilities.getLongProperty(pkg, file()) >= WiCommon.updateInterval;
	}

	public static void record(String pkg) {
		Utilities.setValue(pkg, String.valueOf(System.currentTimeMillis()), file());
	}

	private static String file() {
		return new File(WiCommon.getContext().getFilesDir(), "wic_tg").getAbsolutePath();
	}
}
