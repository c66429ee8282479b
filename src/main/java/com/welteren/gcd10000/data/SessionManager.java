/*
 * Stores and reads app-wide int and boolean values in the default SharedPreferences through one
 * lazily created instance. Writes go through apply(), so they are queued rather than written
 * before the call returns. getIntValue returns 0 for a key that was never written, and MyFragment
 * treats that 0 as "no value".
 */
package com.welteren.gcd10000.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values of the app's session (welcome pictures, logo, switches), kept in the default
 * SharedPreferences.
 */
public class SessionManager {
    private static SessionManager manager = null;

    private SessionManager() {
    }

    /**
     * Synchronized so that two first calls at the same time still create only one instance.
     */
    public static synchronized SessionManager getInstance() {
        if (manager == null) {
            manager = new SessionManager();
        }
        return manager;
    }

    public void putValue(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public void putValue(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public int getIntValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }
}
