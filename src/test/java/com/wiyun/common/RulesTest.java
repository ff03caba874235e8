/*
 * Checks the library's small rules in isolation: byte and version helpers, the cipher round trip,
 * the per-package throttle, dirty tracking of stats and app-key decoding. Tests that touch stores
 * or keys first initialise WiCommon with the sample key so a context exists.
 */
package com.wiyun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wiyun.common.codec.FixLengthCrypter;
import com.wiyun.common.info.StatRegistry;
import com.wiyun.common.utils.LocalStore;
import com.wiyun.common.utils.ThrottleGate;
import com.wiyun.common.utils.Utilities;

import java.util.Locale;

import org.junit.Test;

public class RulesTest extends ServerTestBase {

    @Test
    public void helpers() throws Exception {
        assertTrue(Utilities.containBytes("abc".getBytes(), "bc".getBytes(), false));
        assertTrue(Utilities.containBytes("abc".getBytes(), "abc".getBytes(), false));
        assertFalse(Utilities.containBytes("abc".getBytes(), "bd".getBytes(), false));
        assertFalse(Utilities.containBytes("xa".getBytes("UTF-16LE"), "ab".getBytes(), true));
        // Parts compare as numbers, so 1.10 > 1.9, and a version with a missing trailing part is
        // lower: 1.2 < 1.2.1.
        assertTrue(Utilities.compareVersion("1.10", "1.9") > 0);
        assertTrue(Utilities.compareVersion("1.2", "1.2.1") < 0);
        // Spaces and "%" are percent-encoded while the scheme and slashes stay.
        assertEquals("http://h/a%20b/c%25d", Utilities.escapeUrl("http://h/a b/c%d"));
        assertEquals("a b", Utilities.urlDecode("a+b"));
        assertEquals(255, Utilities.getInt(16, "ff"));
        // A non-numeric string falls back to the given default.
        assertEquals(7, Utilities.getInt("x", 7));
        // A bare array is wrapped under "items".
        assertEquals(2, Utilities.safeParseJson("[1,2]").getJSONArray("items").length());
    }

    @Test
    public void cipherRoundTripNeedsTheSameKey() {
        WiCommon.init(app, SAMPLE_KEY, null);
        String sealed = Utilities.getUTF8String(Utilities.encrypt(null, "ce=x&ext_k=v", "WiAnalytics"));
        assertNotEquals("ce=x&ext_k=v", sealed);
        assertEquals("ce=x&ext_k=v", Utilities.decrypt(null, sealed, "WiAnalytics"));
        // Decrypting under a different name yields null rather than wrong text.
        assertNull(Utilities.decrypt(null, sealed, "Other"));
    }

    @Test
    public void throttleLetsOneCommitAnIntervalPerPackage() {
        WiCommon.init(app, SAMPLE_KEY, null);
        assertTrue(ThrottleGate.allow("com.a"));
        ThrottleGate.record("com.a");
        assertFalse(ThrottleGate.allow("com.a"));
        // Each package has its own timestamp, so recording com.a leaves com.b allowed.
        assertTrue(ThrottleGate.allow("com.b"));
    }

    @Test
    public void commitMarksDirtyOnlyTheValuesThatChanged() {
        WiCommon.init(app, SAMPLE_KEY, null);
        // The stored pkg differs from the real package and l equals the current language, so only
        // pkg turns dirty. lat stays clean because the test has no location.
        new LocalStore("wic_lt").write("{pkg:com.old,l:" + Locale.getDefault().getLanguage() + ",lat:null}");
        StatRegistry.load();
        StatRegistry.commit();
        assertTrue(StatRegistry.entries().get("pkg").dirty);
        assertFalse(StatRegistry.entries().get("l").dirty);
        assertFalse(StatRegistry.entries().get("lat").dirty);
    }

    @Test
    public void malformedAppKeysGiveNoAppId() {
        assertEquals("10086", FixLengthCrypter.decodeAppId(SAMPLE_KEY));
        assertNull(FixLengthCrypter.decodeAppId(null));
        // The first key is 15 characters and the second has a non-hex "z", so both give null.
        assertNull(FixLengthCrypter.decodeAppId("5a3cb9175a3c9e7"));
        assertNull(FixLengthCrypter.decodeAppId("5a3cb9175a3c9e7z"));
    }
}
