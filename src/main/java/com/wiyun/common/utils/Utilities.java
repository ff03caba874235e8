/*
 * Static helpers for an Android library: lenient number and version parsing, UTF-8 conversion, URL
 * escaping, file, asset and property-file I/O, a key-derivation and Base64 wrapper around
 * BytesCipher, HTTP client setup and device checks. Most methods swallow failures and return a
 * default (0, "", null, false or the input) rather than throwing, so callers must check results.
 * Many helpers read the shared context from WiCommon.getContext(), which must be set before
 * deriveKey, encrypt, decrypt, hasPermission, the package methods or startApp run. escapeUrl hands
 * each path piece to appendEncoded, which relies on indexOfAny, and compareVersion builds on
 * getInt.
 */
package com.wiyun.common.utils;

import android.Manifest.permission;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.wiyun.common.WiCommon;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	public static boolean isEmailValid(CharSequence email) {
		return EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Parses as a long and then narrows to int, so out-of-range values wrap: "ffffffff" in radix
	 * 16 is 4294967295 as a long and becomes -1. Null, blank or malformed text yields defaultInt,
	 * and surrounding whitespace is trimmed first.
	 */
	public static int getInt(int radix, String s, int defaultInt) {
		if (s == null) {
			return defaultInt;
		} else {
			try {
				return (int) Long.parseLong(s.trim(), radix);
			} catch (NumberFormatException nfe) {
				return defaultInt;
			}
		}
	}

	public static int getInt(int radix, String s) {
		return getInt(radix, s, 0);
	}

	public static int getInt(String s, int defaultInt) {
		return getInt(10, s, defaultInt);
	}

	public static int getInt(String s) {
		return getInt(10, s);
	}

	/**
	 * Null, empty and unparsable text all give 0, so a caller cannot tell "0" from bad input;
	 * getLong and getDouble follow the same rule.
	 */
	public static float getFloat(String s) {
		if (TextUtils.isEmpty(s)) {
			return 0.0f;
		} else {
			try {
				return Float.parseFloat(s.trim());
			} catch (NumberFormatException nfe) {
				return 0.0f;
			}
		}
	}

	public static long getLong(String s) {
		if (TextUtils.isEmpty(s)) {
			return 0L;
		} else {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException nfe) {
				return 0L;
			}
		}
	}

	public static double getDouble(String s) {
		if (TextUtils.isEmpty(s)) {
			return 0.0;
		} else {
			try {
				return Double.parseDouble(s.trim());
			} catch (NumberFormatException nfe) {
				return 0.0;
			}
		}
	}

	/**
	 * Null gives an empty array.
	 */
	public static byte[] getUTF8Bytes(String s) {
		if (s == null) return new byte[0];

		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Fallback when the runtime rejects the "UTF-8" name: writeUTF emits a two-byte length
			// prefix before the encoded text, so the first two bytes are dropped; a string too
			// long for writeUTF raises an IOException and yields an empty array.
			try {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(bos);
				dos.writeUTF(s);
				final byte[] bytes = bos.toByteArray();
				bos.close();
				dos.close();

				final byte[] newBytes = new byte[bytes.length - 2];
				System.arraycopy(bytes, 2, newBytes, 0, newBytes.length);

				return newBytes;
			} catch (IOException ex) {
			}
			return new byte[0];
		}
	}

	public static String getUTF8String(byte[] b) {
		if (b == null) return "";
		return Utilities.getUTF8String(b, 0, b.length);
	}

	/**
	 * offset and length must lie within b; an unsupported charset yields "" rather than an
	 * exception.
	 */
	public static String getUTF8String(byte[] b, int offset, int length) {
		if (b == null) return "";

		try {
			return new String(b, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The first child
	 * that cannot be deleted stops the walk with false, so part of the tree may already be gone;
	 * null gives false.
	 */
	public static boolean deleteFileRecursively(File dir) {
		if (dir == null) return false;
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			// listFiles returns null when the directory cannot be listed; deleting the directory
			// itself is still attempted.
			if (children != null) {
				for (File child : children) {
					if (!deleteFileRecursively(child)) {
						return false;
					}
				}
			}
			return dir.delete();
		} else {
			return dir.delete();
		}
	}

	public static String escapeUrl(String url) {
		return escapeUrl(url, "utf-8");
	}

	public static String escapeUrl(String url, String charset) {
		if (url == null)
			return null;

		try {
			int hostidx = url.indexOf("://");
			String[] segs = url.substring(hostidx + 3).split("/");
			StringBuilder buff = new StringBuilder(url.substring(0, hostidx + 3));
			buff.append(segs[0]).append('/');
			for (int i = 1; i < segs.length; ++i) {
				String s = segs[i];
				// keeps valid %XX escapes and escapes any other '%' as %25
				int toEncodeIdx = s.indexOf('%');
				if (toEncodeIdx != -1) {
					int codeIdx = 0;
					while (toEncodeIdx != -1) {
						appendEncoded(buff, s.substring(codeIdx, toEncodeIdx), charset);
						// A '%' as the last character cannot start an escape, so it becomes %25.
						if (toEncodeIdx == s.length() - 1) {
							buff.append("%25");
							toEncodeIdx = -1;
							codeIdx = s.length();
						} else if (toEncodeIdx < (s.length() - 2)) {
							char ch = s.charAt(toEncodeIdx + 1);
							if (ch == '%') {
								buff.append("%25");
								codeIdx = toEncodeIdx + 2;
								toEncodeIdx = s.indexOf('%', codeIdx);
							} else if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'F'))
									|| ((ch >= 'a') && (ch <= 'f'))) {
								ch = s.charAt(toEncodeIdx + 2);
								if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'F'))
										|| ((ch >= 'a') && (ch <= 'f'))) {
									// Both following characters are hex digits, so the
									// three-character escape is copied through unchanged.
									buff.append(s.substring(toEncodeIdx, toEncodeIdx + 3));
									codeIdx = toEncodeIdx + 3;
									toEncodeIdx = s.indexOf('%', codeIdx);
								} else {
									buff.append("%25");
									codeIdx = toEncodeIdx + 1;
									toEncodeIdx = s.indexOf('%', codeIdx);
								}
							} else {
								buff.append("%25");
								codeIdx = toEncodeIdx + 1;
								toEncodeIdx = s.indexOf('%', codeIdx);
							}
						} else {
							buff.append("%25");
							codeIdx = toEncodeIdx + 1;
							toEncodeIdx = s.indexOf('%', codeIdx);
						}
					}
					// Encodes whatever follows the last handled '%'.
					appendEncoded(buff, s.substring(codeIdx), charset);
				} else {
					appendEncoded(buff, s, charset);
				}
				if (i < segs.length - 1)
					buff.append('/');
			}
			return buff.toString();
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	/**
	 * Returns the smallest index at or after start of any character in any, or -1;
	 * Integer.MAX_VALUE marks "nothing found yet". Example: s "a=b&c", any "&=", start 0 finds '&'
	 * at 3 and '=' at 1, giving 1.
	 */
	private static int indexOfAny(String s, String any, int start) {
		int result = Integer.MAX_VALUE;
		for (int i = 0, n = any.length(); i < n; ++i) {
			int r = s.indexOf(any.charAt(i), start);
			if (r != -1) {
				result = Math.min(result, r);
			}
		}
		return (result == Integer.MAX_VALUE) ? -1 : result;
	}

	/**
	 * Keeps the delimiters ? & = : , ( ) + literal so query strings survive, and URL-encodes only
	 * the text between them. Spaces are written as %20 here instead of the '+' that URLEncoder
	 * would produce.
	 */
	private static void appendEncoded(StringBuilder buf, String s, String charset)
			throws UnsupportedEncodingException {
		char ch;
		int start = 0;
		int idx = indexOfAny(s, "?&=:,()+ ", start);
		if (idx != -1) {
			while (idx != -1) {
				buf.append(URLEncoder.encode(s.substring(start, idx), charset));
				ch = s.charAt(idx);
				if (ch == ' ') {
					buf.append("%20");
				} else {
					buf.append(ch);
				}
				start = idx + 1;
				idx = indexOfAny(s, "?&=:,()+ ", start);
			}
			buf.append(URLEncoder.encode(s.substring(start), charset));
		} else {
			buf.append(URLEncoder.encode(s, charset));
		}
	}

	/**
	 * Creates missing parent directories and replaces any existing content; only an IOException
	 * gives false, and the stream is closed on every path.
	 */
	public static boolean saveToFile(File file, byte[] data) {
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			Log.w("WiYun", "Failed to save to file: " + file.getAbsolutePath());
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Reads the whole named asset into memory; a null context, a missing asset or a read error
	 * yields null.
	 */
	public static byte[] dataOfAssetResource(Context ctx, String name) {
		if (ctx == null)
			return null;

		InputStream in = null;
		byte[] r = null;

		try {
			in = ctx.getAssets().open(name);
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch = 0;

			// ch starts at 0 so the first pass writes nothing; each later pass writes the bytes
			// read on the previous pass, and -1 ends the loop.
			while (ch != -1) {
				bos.write(buff, 0, ch);
				ch = in.read(buff);
			}

			r = bos.toByteArray();
			bos.flush();
			bos.close();
		} catch (IOException ioex) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioex) {
			}
		}

		return r;
	}

	/**
	 * Same read loop as dataOfAssetResource, but any Throwable, such as an unknown resource id,
	 * yields null.
	 */
	public static byte[] dataOfRawResource(Context ctx, int resId) {
		if (ctx == null)
			return null;

		InputStream in = null;
		byte[] r = null;

		try {
			in = ctx.getResources().openRawResource(resId);
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch = 0;

			while (ch != -1) {
				bos.write(buff, 0, ch);
				ch = in.read(buff);
			}

			r = bos.toByteArray();
			bos.flush();
			bos.close();
		} catch (Throwable ex) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioex) {
			}
		}

		return r;
	}

	/**
	 * Same loop for a plain file; a missing or unreadable file gives null.
	 */
	public static byte[] dataOfFile(File file) {
		InputStream in = null;
		byte[] r = null;

		try {
			in = new FileInputStream(file);
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch = 0;

			while (ch != -1) {
				bos.write(buff, 0, ch);
				ch = in.read(buff);
			}

			r = bos.toByteArray();
			bos.flush();
			bos.close();
		} catch (Throwable ex) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioex) {
			}
		}

		return r;
	}

	private static double toRadians(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Haversine great-circle distance between two points given in degrees, scaled by the Earth's
	 * equatorial radius of 6378.137 km, so the result is in kilometres. Two equator points one
	 * degree of longitude apart give about 111.3.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dlat1 = Utilities.toRadians(lat1);
		double dlat2 = Utilities.toRadians(lat2);
		double dlat = Math.sin((dlat1 - dlat2) / 2.0);
		double dlng = Math.sin((Utilities.toRadians(lon1) - Utilities.toRadians(lon2)) / 2.0);
		double a = Math.sqrt(Math.pow(dlat, 2.0) + Math.cos(dlat1) * Math.cos(dlat2) * Math.pow(dlng, 2.0));
		return 2.0 * Math.asin(a) * 6378.137;
	}

	/**
	 * Null and "" give ""; an unsupported charset returns the input as is.
	 */
	public static String urlDecode(String u) {
		if (TextUtils.isEmpty(u)) return "";

		try {
			return URLDecoder.decode(u, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return u;
		}
	}

	/**
	 * Emits a flat JSON object with every key and value quoted as a string, so a null value
	 * becomes the text "null". The trailing comma is removed, and an empty map gives "{}".
	 */
	public static String map2Json(Map<String, String> map) {
		StringBuffer buff = new StringBuffer();
		buff.append('{');
		for (Map.Entry<String, String> entry : map.entrySet()) {
			buff
					.append(JSONObject.quote(entry.getKey()))
					.append(':')
					.append(JSONObject.quote(String.valueOf(entry.getValue())))
					.append(',');
		}
		if (buff.length() > 1) buff.deleteCharAt(buff.length() - 1);
		buff.append('}');
		return buff.toString();
	}

	/**
	 * With isMultiChar the pattern is compared against every second byte of src from each offset,
	 * e.g. single-byte text inside two-bytes-per-character data. loopLength shrinks by
	 * subsequenceLength - 1 more so the last index read, srcKey + 2*(subsequenceLength-1), stays
	 * inside src: src length 10 and pattern 3 give loopLength 5 and highest index 9. An empty
	 * subsequence is always found; a src shorter than the pattern never is.
	 */
	public static boolean containBytes(final byte[] src, final byte[] subsequence,
			final boolean isMultiChar) {
		boolean found = false;
		for (int srcKey = 0, srcLength = src.length, subsequenceKey = 0, subsequenceLength = subsequence.length, loopLength = srcLength
				- subsequenceLength - (isMultiChar ? subsequenceLength - 1 : 0); srcKey <= loopLength; srcKey++) {
			for (subsequenceKey = 0; subsequenceKey < subsequenceLength; subsequenceKey++) {
				if (isMultiChar) {
					if (src[srcKey + subsequenceKey * 2] != subsequence[subsequenceKey]) break;
				} else {
					if (src[srcKey + subsequenceKey] != subsequence[subsequenceKey]) break;
				}
			}
			// The inner loop reaches the end only when every byte matched.
			if (subsequenceKey == subsequenceLength) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * True only for MEDIA_MOUNTED; isExternalStorageShared detects the case where the storage is
	 * shared over USB instead.
	 */
	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageShared() {
		return Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Compares dot-separated parts numerically, returning negative, zero or positive like
	 * compareTo. "1.2" vs "1.10" gives 2 - 10 = -8; when the common parts match the longer version
	 * wins, so "1.2" vs "1.2.0" gives -1. Non-numeric parts count as 0, and null acts as a version
	 * with no parts.
	 */
	public static int compareVersion(String versionA, String versionB) {
		String[] versionNumsA = versionA == null ? new String[0] : versionA.split("\\.");
		String[] versionNumsB = versionB == null ? new String[0] : versionB.split("\\.");
		int retVal = 0;
		final int minSize = Math.min(versionNumsA.length, versionNumsB.length);
		for (int i = 0; i < minSize; ++i) {
			retVal = getInt(versionNumsA[i]) - getInt(versionNumsB[i]);
			if (retVal != 0) break;
		}
		return retVal != 0 ? retVal : versionNumsA.length - versionNumsB.length;
	}

	// Derives the cipher key from the package name and the given key.
	private static byte[] deriveKey(String userKey) {
		// The package-name bytes are scrambled index by index with add, xor and add steps and then
		// hashed with MD5, so the key is always 16 bytes, depends on the package name, and is the
		// same for the same package and user key.
		byte[] keybytes = Utilities.getUTF8Bytes(WiCommon.getContext().getPackageName());
		for (int i = 0; i < keybytes.length; ++i) {
			keybytes[i] = (byte) (keybytes[i] + 2010 % (i + 6));
			keybytes[i] = (byte) (keybytes[i] ^ (i + 111));
			keybytes[i] = (byte) (keybytes[i] + 449 % (i + 6));
		}
		keybytes = DigestUtils.md5(keybytes);
		// Each key byte is XORed with the user-key digest read back to front: byte 0 with digest
		// byte 15. A null user key hashes the same as "".
		final byte[] userKeyDigest = DigestUtils.md5(Utilities.getUTF8Bytes(userKey));
		for (int i = 0; i < keybytes.length; ++i) {
			keybytes[i] = (byte) (keybytes[i] ^ userKeyDigest[keybytes.length - 1 - i]);
		}
		return keybytes;
	}

	/**
	 * Enciphers the UTF-8 bytes of data with the derived key and returns the result Base64-encoded
	 * as ASCII bytes. Null data gives an empty array and a null cipher is replaced by a new
	 * BytesCipher; decrypting needs the same user key and package.
	 */
	public static byte[] encrypt(BytesCipher cipher, String data, String userKey) {
		if (data == null) return new byte[0];

		if (cipher == null) cipher = new BytesCipher();
		final byte[] keybytes = deriveKey(userKey);
		return Base64.encodeBase64(cipher.encrypt(Utilities.getUTF8Bytes(data), keybytes));
	}

	public static byte[] encrypt(BytesCipher cipher, byte[] bytes, String userKey) {
		if (bytes == null) return new byte[0];

		if (cipher == null) cipher = new BytesCipher();
		final byte[] keybytes = deriveKey(userKey);
		return Base64.encodeBase64(cipher.encrypt(bytes, keybytes));
	}

	/**
	 * Reverses the String encrypt: Base64-decodes, deciphers with the same derived key and reads
	 * UTF-8. Empty input, a null cipher result or any exception gives null.
	 */
	public static String decrypt(BytesCipher cipher, String base64Src, String userKey) {
		if (TextUtils.isEmpty(base64Src)) return null;

		if (cipher == null) cipher = new BytesCipher();
		try {
			final byte[] keybytes = deriveKey(userKey);
			final byte[] tmp = cipher.decrypt(Base64.decodeBase64(Utilities.getUTF8Bytes(base64Src)),
					keybytes);
			return tmp == null ? null : Utilities.getUTF8String(tmp);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike the String form, an exception returns the input bytes unchanged instead of null.
	 */
	public static byte[] decrypt(BytesCipher cipher, byte[] base64Bytes, String userKey) {
		if (base64Bytes == null) return null;

		if (cipher == null) cipher = new BytesCipher();
		try {
			final byte[] keybytes = deriveKey(userKey);
			return cipher.decrypt(Base64.decodeBase64(base64Bytes), keybytes);
		} catch (Exception e) {
			return base64Bytes;
		}
	}

	/**
	 * Both paths sit on the external storage root and end with '/', so callers append file names
	 * directly.
	 */
	public static String getCacheRoot() {
		return Environment.getExternalStorageDirectory() + "/.wiyun/wic/";
	}

	public static String getWiAdCachePath() {
		return Environment.getExternalStorageDirectory() + "/.wiyun/wiad/";
	}

	/**
	 * Strips one trailing '/' then returns what follows the last separator: "/a/b/" gives "b",
	 * "name" gives itself, and "/" or "" give "". path must not be null.
	 */
	public static String lastPathComponent(String path) {
		if (path.length() < 1 || "/".equals(path)) return "";

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		final int i = path.lastIndexOf(File.separatorChar);
		if (i == -1) return path;
		return path.substring(i + 1);
	}

	/**
	 * A missing or unreadable file yields an empty Properties instead of an error.
	 */
	private static Properties loadProperties(String configFile) {
		Properties properties = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(configFile);
			properties.load(in);
		} catch (Exception error) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return properties;
	}

	/**
	 * Rewrites the whole file (append is false) with an empty header comment; failures are
	 * silently ignored.
	 */
	private static void storeProperties(Properties properties, String configFile) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(configFile, false);
			properties.store(out, "");
		} catch (Exception error) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Read-modify-write of the whole file, so other keys are kept; failures are not reported.
	 */
	public static void setValue(String key, String value, String configFile) {
		try {
			Properties properties = loadProperties(configFile);
			properties.setProperty(key, value);
			storeProperties(properties, configFile);
		} catch (Exception error) {
		}
	}

	/**
	 * "-1" is returned both for a missing key and when anything fails.
	 */
	public static String getStringProperty(String key, String configFile) {
		String value = "-1";
		try {
			Properties properties = loadProperties(configFile);
			value = properties.getProperty(key, "-1");
		} catch (Exception error) {
		}
		return value;
	}

	/**
	 * Returns -1 for a missing key, for a value that is not a long, and on any failure.
	 */
	public static long getLongProperty(String key, String configFile) {
		long value = -1;
		try {
			Properties properties = loadProperties(configFile);
			value = Long.parseLong(properties.getProperty(key, "-1"));
		} catch (Exception error) {
		}
		return value;
	}

	/**
	 * Writes the string as UTF-8 through the byte-array saveToFile.
	 */
	public static boolean saveToFile(File file, String content) {
		boolean ret = true;
		try {
			ret = saveToFile(file, content.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Drains the entity stream into memory with the same zero-first read loop; any exception,
	 * including a null entity, yields null.
	 */
	public static byte[] getBodyAsBytes(HttpEntity entity) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buff = new byte[2048];
			InputStream in = entity.getContent();

			int ch = 0;
			while (ch != -1) {
				b.write(buff, 0, ch);
				ch = in.read(buff);
			}
			return b.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * As getBodyAsBytes but decodes the body as UTF-8, and failures give "" instead of null.
	 */
	public static String getBodyAsString(HttpEntity entity) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buff = new byte[2048];
			InputStream in = entity.getContent();

			int ch = 0;
			while (ch != -1) {
				b.write(buff, 0, ch);
				ch = in.read(buff);
			}
			final byte[] bytes = b.toByteArray();
			return getUTF8String(bytes);
		} catch (Exception e) {
		}
		return "";
	}

	private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'a', 'b', 'c', 'd', 'e', 'f'};

	public static String bytesToHexStringWithoutSpace(byte[] bytes) {
		return bytesToHexStringWithoutSpace(bytes, 0, bytes == null ? 0 : bytes.length);
	}

	/**
	 * Writes two lowercase hex digits per byte with no separator, clamping the end to the array
	 * length; null gives the text "null". Example: {0x0A, -1} gives "0aff".
	 */
	public static String bytesToHexStringWithoutSpace(byte[] bytes, int offset, int count) {
		if (bytes == null)
			return "null";
		final int n = (offset + count) > bytes.length ? bytes.length : (offset + count);
		StringBuilder buff = new StringBuilder();
		for (int i = offset; i < n; ++i) {
			int b = bytes[i];
			// b is sign-extended, but masking with 0xf0 and 0xf keeps both indexes in 0..15, so -1
			// prints "ff".
			buff.append(HEX_DIGITS[(b & 0xf0) >>> 4]).append(HEX_DIGITS[b & 0xf]);
		}
		return buff.toString();
	}

	/**
	 * A top-level JSON array is wrapped as {"items": [...]}, so callers always get a JSONObject
	 * and find the array under "items"; anything else is parsed directly. Only the first character
	 * is checked, and malformed text throws JSONException.
	 */
	public static JSONObject safeParseJson(String json)
			throws JSONException {
		if (json.startsWith("[")) {
			StringBuilder b = new StringBuilder();
			b.append("{\"").append("items").append("\":");
			b.append(json);
			b.append('}');
			return new JSONObject(b.toString());
		} else {
			return new JSONObject(json);
		}
	}

	/**
	 * ThreadSafeClientConnManager lets one client serve several threads; requests use HTTP/1.1
	 * with UTF-8 content, no Expect: 100-continue, and TIMEOUT_MILLIS for both connecting and
	 * reading.
	 */
	public static DefaultHttpClient createHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// If SslSocketFactory cannot be created the error is swallowed and the client handles only
		// plain http.
		try {
			schemeRegistry.register(new Scheme("https", new SslSocketFactory(), 443));
		} catch (Exception ex) {
		}
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		// The system default proxy is applied only off Wi-Fi, and hasProxy is checked first
		// because getProxy assumes a host is set.
		if (!WiCommon.isWifiConnected() && Utilities.hasProxy()) {
			final HttpHost proxy = Utilities.getProxy();
			if (proxy != null) {
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
		return client;
	}

	/**
	 * Starts the query with '?'; a null or empty value is skipped entirely, '?' included. Values
	 * are URL-encoded as UTF-8, names are not.
	 */
	public static void appendFirstParams(StringBuilder url, String name, String value)
			throws UnsupportedEncodingException {
		if (value != null && value.length() > 0) {
			url.append("?").append(name).append("=")
					.append(URLEncoder.encode(value, HTTP.UTF_8));
		}
	}

	/**
	 * Appends "&name=value" under the same rules; the int overload always appends.
	 */
	public static void appendParams(StringBuilder url, String name, String value)
			throws UnsupportedEncodingException {
		if (value != null && value.length() > 0) {
			url.append("&").append(name).append("=")
					.append(URLEncoder.encode(value, HTTP.UTF_8));
		}
	}

	public static void appendParams(StringBuilder url, String name, int value) {
		url.append("&").append(name).append("=").append(value);
	}

	/**
	 * Removes every ISO control character (U+0000 to U+001F and U+007F to U+009F), so "a\tb\n"
	 * becomes "ab"; a null argument yields "".
	 */
	public static String escapeISOControl(String str) {
		String result = "";
		try {
			char[] c = str.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (!Character.isISOControl(c[i])) {
					result = result + String.valueOf(c[i]);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Accepts any non-null string with at least one character other than '0': "000" and "" fail,
	 * "0001" passes. Length and digits are not checked.
	 */
	public static boolean isIMEIValid(String imeiStr) {
		if (imeiStr == null) return false;
		final int l = imeiStr.length();
		for (int i = 0; i < l; ++i) {
			if (imeiStr.charAt(i) != '0') {
				return true;
			}
		}
		return false;
	}

	/**
	 * checkCallingOrSelfPermission covers this app's own grants as well as those of a caller in an
	 * IPC call.
	 */
	public static boolean hasPermission(String permName) {
		if (WiCommon.getContext().checkCallingOrSelfPermission(permName) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Divides by 1024 three times and formats in the default locale with at most three decimals:
	 * 1610612736 bytes gives "1.5". toMB divides twice.
	 */
	public static String toGB(double by) {
		double r = by / 1024.0 / 1024.0 / 1024.0;
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(3);
		return f.format(r);
	}

	public static String toMB(double by) {
		double r = by / 1024.0 / 1024.0;
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(3);
		return f.format(r);
	}

	/**
	 * getPackageGids throws NameNotFoundException for an unknown package, which is reported as
	 * false.
	 */
	public static boolean isAppInstalled(String packageName) {
		boolean installed = false;
		PackageManager pm = WiCommon.getContext().getPackageManager();
		try {
			if (pm.getPackageGids(packageName) != null) installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return installed;
	}

	/**
	 * True when versionName is newer than the installed version by compareVersion, e.g. "2.1"
	 * against an installed "2.0"; an absent package gives false.
	 */
	public static boolean isAppObsolete(String pkg, String versionName) {
		final PackageManager pm = WiCommon.getContext().getPackageManager();
		try {
			final PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
			return Utilities.compareVersion(versionName, pkgInfo.versionName) > 0;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Starts the first launcher activity found in the package. FLAG_ACTIVITY_NEW_TASK is needed
	 * because the shared context need not be an Activity; no launcher activity or a failed start
	 * gives false.
	 */
	public static boolean startApp(String packageName) throws ActivityNotFoundException {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setPackage(packageName);
		PackageManager pm = WiCommon.getContext().getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);
		if (!infos.isEmpty()) {
			try {
				ResolveInfo info = infos.get(0);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName(packageName, info.activityInfo.name);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				WiCommon.getContext().startActivity(intent);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * True only when the permission is granted, the Wi-Fi network is connected or connecting, and
	 * the supplicant has completed association; any missing service or info gives false. The
	 * permission is checked on the shared WiCommon context, not on ctx.
	 */
	public static boolean checkWifi(Context ctx) {
		if (!hasPermission(permission.ACCESS_WIFI_STATE)) return false;

		final ConnectivityManager connManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiNetwork = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork == null) return false;

		NetworkInfo.State state = wifiNetwork.getState();
		if (state == null) return false;
		if (!(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING))
			return false;

		final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return false;

		final WifiInfo currentWifi = wifiManager.getConnectionInfo();
		if (currentWifi == null
				|| currentWifi.getSupplicantState() != SupplicantState.COMPLETED)
			return false;

		return true;
	}

	/**
	 * Reads the system-wide default proxy; an empty or null host means none.
	 */
	public static boolean hasProxy() {
		return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());
	}

	public static HttpHost getProxy() {
		return new HttpHost(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort());
	}

	/**
	 * Returns the text after the last '.' of the final path component: "dir/file.txt" gives "txt"
	 * and "dir/file" gives "". path must not be null.
	 */
	public static final String getExtension(String path) {
		int i = path.lastIndexOf(File.separatorChar);
		if (i == -1) {
			i = 0;
		}

		String filename = path.substring(i);
		i = filename.lastIndexOf('.');
		if (i == -1 || i == 0) { return ""; }
		return filename.substring(i + 1);
	}

	/**
	 * Converts density-independent pixels to pixels with the display metrics, so 10 at density 1.5
	 * gives 15; without a context the value is returned unchanged.
	 */
	public static float DP(float dpValue) {
		final Context ctx = WiCommon.getContext();
		if (ctx == null) return dpValue;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, ctx
				.getResources().getDisplayMetrics());
	}

	private static final int TIMEOUT_MILLIS = 10 * 1000;
	/**
	 * A local part of 1 to 256 allowed characters, '@', a domain label of up to 65 characters
	 * starting with a letter or digit, then one or more '.'-prefixed labels of up to 26
	 * characters.
	 */
	public static final Pattern EMAIL_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
