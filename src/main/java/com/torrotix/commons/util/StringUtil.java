package com.torrotix.commons.util;

/**
 * String helpers.
 */
public class StringUtil {

    //**********************************************************************************************
    //
    // Public Methods
    //
    //**********************************************************************************************

    /**
     * Returns the string trimmed, or null if it is null or only whitespace.
     */
    public static String trimToNull(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    /**
     * Returns true if the string is null or has no characters.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Joins the values with the separator between each two.
     */
    public static String join(String[] values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(values[i]);
        }
        return joined.toString();
    }
}
