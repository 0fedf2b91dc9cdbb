/*
 * Helpers that normalize strings: some turn null or empty input into a fallback, others turn empty
 * or blank input into null so callers need to test only one case.
 */
package com.solvirio.topplaces.Util;

import android.text.TextUtils;

import com.solvirio.topplaces.log.SmartLog;

import org.jsoup.helper.StringUtil;

public final class ATextUtils {
    /**
     * Null and empty input both become the empty string, so the result is never null.
     */
    public static String getNotNull(String inp) {
        return getNotEmpty(inp, "");
    }

    public static String getNotEmpty(String text, String defaultText) {
        if (defaultText == null) {
            SmartLog.errorOrThrow("ATextUtils", "getNotEmpty: 'defaultValue' shouldn't be null!");
        }

        if (text == null || text.isEmpty()) {
            if (defaultText == null) {
                // Be sure, that we'll throw exception
                throw new IllegalArgumentException("getNotEmpty: 'defaultValue' shouldn't be null!");
            }
            return defaultText;
        }
        return text;
    }


    public static String notEmptyOrNull(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return text;
    }

    /**
     * Returns the trimmed text, or null when nothing remains: "  a " gives "a", "   " gives null.
     */
    public static String notBlankOrNull(String text) {
        if (text == null) {
            return null;
        }
        return notEmptyOrNull(text.trim());
    }


    public static boolean isBlank(String text) {
        return StringUtil.isBlank(text);
    }


}
