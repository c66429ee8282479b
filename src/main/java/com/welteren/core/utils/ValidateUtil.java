/*
 * Matches a whole string against a regular expression, compiling the pattern anew on each call.
 */
package com.welteren.core.utils;

import java.util.regex.Pattern;

public class ValidateUtil {

    /** True when the whole value matches the regular expression; false for null. */
    public static boolean check(String regex, String value) {
        return value != null && Pattern.matches(regex, value);
    }
}
