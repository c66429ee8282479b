/*
 * Test helpers that run the Robolectric main looper while the app's background threads finish
 * their work. until polls a condition, and broadcast, clickUntilToast and clickUntilStarted each
 * act first and then wait through it. The static block runs once when the class loads, before any
 * test that uses these helpers starts threads.
 */
package com.welteren.gcd10000;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Waiting, on the main looper, for what the app's threads hand back. */
public class Waits {

    static {
        // Robolectric's native graphics set up their JNI constants lazily and not thread-safely;
        // doing it once here keeps two decode threads from racing on it, which aborts the JVM.
        android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.RGB_565)
                .copyPixelsFromBuffer(java.nio.ByteBuffer.allocate(8));
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // 200 rounds with 50 ms sleeps give the ten seconds. Idling before each check lets
        // main-thread work run first, so a condition that already holds returns without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the action and returns the first broadcast of the given action for the DID. */
    public static Intent broadcast(String action, final String did, Runnable send) throws Exception {
        final List<Intent> got = new ArrayList<Intent>();
        // Intents for another DID, or with no DID extra, are ignored; every match is collected but
        // only the first is returned.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (did.equals(intent.getStringExtra("DID"))) {
                    got.add(intent);
                }
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        // Registering before send.run() means a broadcast sent straight away is not missed, and
        // finally removes the receiver even when the wait times out.
        app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        try {
            send.run();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return !got.isEmpty();
                }
            });
        } finally {
            app.unregisterReceiver(receiver);
        }
        assertNotNull(got.get(0));
        return got.get(0);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for the toast, or the started activity, that the click leads to. */
    public static void clickUntilToast(final Activity activity, int id, final String toast) throws Exception {
        activity.findViewById(id).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Only the most recent toast is compared, so a toast replaced by another before a
                // check is not seen.
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static Intent clickUntilStarted(final Activity activity, int id, final Class<?> next) throws Exception {
        activity.findViewById(id).performClick();
        final Intent[] started = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll takes the next started activity off the queue, so an activity of
                // another class started earlier is consumed and skipped.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null && next.getName().equals(started[0].getComponent().getClassName());
            }
        });
        return started[0];
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
