/*
 * Hashes text to a 32-character lower-case hex MD5 string; any failure, including a null text, is
 * logged and reported as null instead of thrown.
 */
package com.welteren.core.utils;

import android.util.Log;

import java.security.MessageDigest;

public class PwdPolicyUtils {
    private static final String TAG = PwdPolicyUtils.class.getSimpleName();

    /** Lower-case hex MD5 of the UTF-8 text; null when it cannot be made. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF keeps each value in 0..255, so %02x writes exactly two digits: byte -1
                // gives "ff", not "ffffffff".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }
}
