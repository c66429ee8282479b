package com.welteren.dingdingkan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
        CameraStandIn.declare(System.getProperty("camera.did", "AZWYZP00000000001"), "admin", System.getProperty("camera.password", "admin"));
        ShadowLog.stream = System.out;
        System.out.println("== started application " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WelterenService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 30 && !AppStartTest.logged("enterprise verify"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowLog.stream = null;
    }
}
