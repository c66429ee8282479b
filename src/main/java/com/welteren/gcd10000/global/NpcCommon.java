/*
 * Reads the signed-in user's id, which Utils and HeaderView use to keep each user's screenshot
 * folders apart.
 */
package com.welteren.gcd10000.global;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values of the signed-in user.
 */
public class NpcCommon {

    /** The USER_ID that sign-in stored, or "" before sign-in. */
    public static String getUserID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", "");
    }
}
