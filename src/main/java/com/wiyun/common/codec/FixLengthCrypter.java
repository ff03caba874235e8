/*
 * Recovers the app id by parsing both 8-digit halves of the key as hex and XORing them; a key not
 * exactly 16 characters long, or one holding a non-hex digit, yields null.
 */
package com.wiyun.common.codec;

/**
 * An app key is 16 hex digits: the app id, a 32-bit number, XOR the last 8 digits, then the last 8
 * digits, so that "5a3cb9175a3c9e71" holds the app id 10086.
 */
public class FixLengthCrypter {
    public static String decodeAppId(String appKey) {
        if (appKey == null || appKey.length() != 16) {
            return null;
        }
        try {
            long mask = Long.parseLong(appKey.substring(8), 16);
            return String.valueOf(Long.parseLong(appKey.substring(0, 8), 16) ^ mask);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
