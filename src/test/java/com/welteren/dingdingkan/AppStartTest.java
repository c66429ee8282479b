/*
 * Runs the service that the application starts and checks its log output, once with ErpStandIn
 * answering and once with it stopped. The two helpers are package-level so that AppStart can reuse
 * the same wait.
 */
package com.welteren.dingdingkan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welteren.erp.service.WelterenService;
import com.welteren.gcd10000.core.global.ConstantsCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ErpStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Runs the service that the application started, as Android would, and waits for its log line. */
    static void runStartedServiceUntilLogged(String text) throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WelterenService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(WelterenService.class, started).create().startCommand(0, 1);
        // At most 100 rounds of 100 ms, about ten seconds; idling the main looper lets replies
        // posted back from other threads be handled.
        for (int i = 0; i < 100 && !logged(text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no log: " + text, logged(text));
    }

    static boolean logged(String text) {
        // Searches only messages under the tag WelterenService, matching by substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WelterenService")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startInitialisesP2PAndDecodersAndTheLicenceCheckIsRefused() throws Exception {
        ErpStandIn.start();
        // Checks state left by application start-up before the service runs: the decoder flag is 0
        // and four threads whose class name ends in DecodeVideoThread$Main exist.
        assertEquals(0, ConstantsCore.m_nInitH264Decoder);
        int decodeThreads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("DecodeVideoThread$Main")) {
                decodeThreads++;
            }
        }
        assertEquals(4, decodeThreads);
        runStartedServiceUntilLogged("Authentication failure");
        // The verify request is expected as a GET under enterprise/verifyKey, with the key
        // followed by the platform android.
        assertTrue(ErpStandIn.requests.contains("GET enterprise/verifyKey/APPKEY_PLACEHOLDER/android"));
    }

    @Test
    public void withTheServerUnreachableTheServiceLogsTheNetworkFailureAndTheAppRuns() throws Exception {
        ErpStandIn.stop();
        runStartedServiceUntilLogged("request enterprise verify fail");
    }
}
