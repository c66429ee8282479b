/*
 * Shows a short system toast, re-posting the call to the main looper when it comes from any other
 * thread. The resource overload resolves the string first and then takes the same path.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Short toasts from a text or a string resource, shown on the main thread whatever thread calls.
 */
public class Toast {

    public static void makeShort(final Context context, final String text) {
        // Comparing loopers tells whether this is the main thread; a thread with no looper gets
        // null and so posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This re-call runs on the main thread, so it takes the first branch and shows
                    // the toast.
                    makeShort(context, text);
                }
            });
        }
    }

    public static void makeShort(Context context, int resId) {
        // The string is looked up on the calling thread before any posting.
        makeShort(context, context.getString(resId));
    }
}
