/*
 * Declares a camera from system properties and streams the log to standard output while the
 * started service runs. It then opens the launcher activity and walks its view tree. The service
 * wait reuses AppStartTest.logged, so both check the same log tag.
 */
package com.welteren.dingdingkan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.erp.service.WelterenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.CameraStandIn;
import standin.ErpStandIn;

/**
 * Starts the app in its host, Robolectric, with the ERP and camera stand-ins on 127.0.0.1, and
 * prints what starting it shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ErpStandIn.start();
        // camera.did and camera.password can be set with -D; without them a fixed DID and the
        // password "admin" are used.
        CameraStandIn.declare(System.getProperty("camera.did", "AZWYZP00000000001"), "admin", System.getProperty("camera.password", "admin"));
        // Streaming ShadowLog to stdout shows the start-up log as it happens. It is switched off
        // again before the screen is built, so only the screen listing follows.
        ShadowLog.stream = System.out;
        System.out.println("== started application " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WelterenService.class, service).create().startCommand(0, 1);
        // Waits at most about three seconds, 30 rounds of 100 ms, idling the main looper each
        // round so that posted work runs. It goes on even if the line never appears.
        for (int i = 0; i < 30 && !AppStartTest.logged("enterprise verify"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowLog.stream = null;
        // The launch intent names the launcher activity, so the first screen is the one the app
        // declares rather than a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("== first screen: " + first.getClass().getSimpleName());
        print(first.getWindow().getDecorView(), "");
    }

    /** Prints the visible views that show text, as the screen shows them. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
            // An empty text shows its hint instead, as the screen would.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            System.out.println(indent + "[" + kind + "] " + (shown == null ? "" : shown));
        } else if (view instanceof ImageView) {
            System.out.println(indent + "[image]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
