/*
 * Compares strings ignoring case, treating two nulls as equal and null versus non-null as unequal.
 */
package com.teltatra.core.utils.text;

public class StringUtils {

    public static boolean isStringEqualsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
