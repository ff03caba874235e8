/*
 * Serves fixed strings by array index; an index outside 0..1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.wiyun.common.i18n;

/**
 * The words that the library shows.
 */
public class MessageCatalog {
    private static final String[] MESSAGES = {
        "Cancel",
        "Download"
    };

    public static String getMessage(int index) {
        return MESSAGES[index];
    }
}
