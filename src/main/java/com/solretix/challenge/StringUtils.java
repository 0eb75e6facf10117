/*
 * Null-tolerant helpers for the char arrays a ChallengeRequest holds: each passes null through
 * unchanged, and isEmpty counts null and zero length alike. wipe zeroes an array in place, so
 * every holder of that same array sees the blank.
 */
package com.solretix.challenge;

import java.util.Arrays;

/**
 * Converts between strings and the char arrays that ChallengeRequest holds, and wipes them.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static char[] toChars(final String value) {
        return value == null ? null : value.toCharArray();
    }

    // null stays null, so org.json leaves the key out
    public static String asString(final char[] value) {
        return value == null ? null : new String(value);
    }

    public static boolean isEmpty(final char[] value) {
        return value == null || value.length == 0;
    }

    // overwrites every char in place
    public static void wipe(final char[] value) {
        if (value != null) {
            Arrays.fill(value, '\0');
        }
    }
}
