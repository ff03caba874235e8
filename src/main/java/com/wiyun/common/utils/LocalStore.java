/*
 * Maps a name to one file in the app's files directory holding its whole text; read gives null
 * when no data comes back, and construction needs WiCommon's context.
 */
package com.wiyun.common.utils;

import com.wiyun.common.WiCommon;

import java.io.File;

/**
 * A small named store in the application's private files.
 */
public class LocalStore {
	private final File file;

	public LocalStore(String name) {
		file = new File(WiCommon.getContext().getFilesDir(), name);
	}

	public String read() {
		byte[] data = Utilities.dataOfFile(file);
		return data == null ? null : Utilities.getUTF8String(data);
	}

	public long readLong() {
		return Utilities.getLong(read());
	}

	public boolean write(String value) {
		return Utilities.saveToFile(file, value);
	}
}
