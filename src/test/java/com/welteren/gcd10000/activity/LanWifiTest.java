/*
 * Covers finding cameras on the local network and setting up their Wi-Fi: the LAN scan list, the
 * list of camera hotspots, sending Wi-Fi credentials through the hotspot flow, and sending them
 * from device settings. CameraStandIn declares the cameras that answer. The Robolectric Wi-Fi and
 * connectivity services report a connected Wi-Fi with a chosen scan list. setUp empties FList so
 * that no earlier device hides a new camera, and tearDown stops ShakeManager and clears declared
 * cameras so that nothing carries into the next test.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.Waits.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class LanWifiTest {
    /**
     * Two DIDs share the AZWYZP prefix used elsewhere; FOREIGN_CAMERA has another prefix and is
     * expected to be left out of the scan list.
     */
    private static final String NEW_CAMERA = "AZWYZP00000000301";
    private static final String ADDED_CAMERA = "AZWYZP00000000302";
    private static final String FOREIGN_CAMERA = "AXXXXP00000000303";
    private WifiManager wifi;

    @Before
    public void setUp() {
        FList.getInstance().clear();
        Context app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // An empty DhcpInfo gives the screens a DHCP record to read, with every field 0.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // Reports Wi-Fi as connected so that screens needing Wi-Fi proceed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        ShakeManager.getInstance().stopShaking();
        CameraStandIn.clear();
    }

    private void scanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            // Each result gets a BSSID ending in its list index, so HomeNet, the hotspot and
            // Office end in :00, :01 and :02, all using WPA2, -40 dBm and 2412 MHz.
            results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + results.size(), "[WPA2-PSK]", -40, 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    private static void untilListed(final ListView list, final int count) throws Exception {
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for at least count rows; callers that need an exact count assert it
                // afterwards.
                return list.getAdapter().getCount() >= count;
            }
        });
    }

    @Test
    public void lanScanListsEachNewValidCameraOnceAndRescansOnReturn() throws Exception {
        CameraStandIn.declare(NEW_CAMERA, "admin", "admin");
        CameraStandIn.declare(ADDED_CAMERA, "admin", "admin");
        CameraStandIn.declare(FOREIGN_CAMERA, "admin", "admin");
        // The short DID "AZW", FOREIGN_CAMERA and ADDED_CAMERA, which is put in FList below, are
        // all expected to be filtered out, leaving only NEW_CAMERA.
        CameraStandIn.declare("AZW", "admin", "admin");
        FList.getInstance().put(new DeviceVO("u", ADDED_CAMERA));
        ActivityController<DeviceLANScanActivity> controller = Robolectric.buildActivity(DeviceLANScanActivity.class).setup();
        DeviceLANScanActivity scan = controller.get();
        final ListView list = (ListView) scan.findViewById(R.id.lv_lan_scan);
        untilListed(list, 1);
        // The 2.5 second pause gives late answers time to arrive, so the count of 1 shows that no
        // duplicate or filtered camera turned up later.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(NEW_CAMERA, ((DeviceVO) list.getAdapter().getItem(0)).getDid());

        // Tapping the row opens DeviceAddActivity for a result, with the DID and lan set to 1.
        list.performItemClick(null, 0, 0);
        Intent add = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(DeviceAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(NEW_CAMERA, add.getStringExtra("DID"));
        assertEquals(1, add.getIntExtra("lan", 0));
        // Returning from the add screen empties the list at once and scans again, which the next
        // wait checks.
        shadowOf(scan).receiveResult(add, 0, null);
        assertEquals(0, list.getAdapter().getCount());
        untilListed(list, 1);
        // The lock is read through reflection, and after destroy it must no longer be held.
        java.lang.reflect.Field lock = DeviceLANScanActivity.class.getDeclaredField("multicastLock");
        lock.setAccessible(true);
        controller.pause().stop().destroy();
        assertFalse(((WifiManager.MulticastLock) lock.get(scan)).isHeld());
    }

    @Test
    public void lanScanNeedsWifiAndTellsWhenNothingAnswers() throws Exception {
        // With Wi-Fi off, the scan screen is expected to show the wifi_not_connected toast.
        wifi.setWifiEnabled(false);
        DeviceLANScanActivity off = Robolectric.buildActivity(DeviceLANScanActivity.class).setup().get();
        assertEquals(text(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());

        wifi.setWifiEnabled(true);
        DeviceLANScanActivity scan = Robolectric.buildActivity(DeviceLANScanActivity.class).setup().get();
        // The timeout code is read from the static TIMEOUT_SHOWDIALOG field and sent straight to
        // mHandler, instead of waiting for the screen's own timeout.
        java.lang.reflect.Field handler = DeviceLANScanActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        java.lang.reflect.Field timeout = DeviceLANScanActivity.class.getDeclaredField("TIMEOUT_SHOWDIALOG");
        timeout.setAccessible(true);
        ((Handler) handler.get(scan)).sendEmptyMessage(timeout.getInt(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.scan_time_out), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        scan.finish();
    }

    @Test
    public void wifiSetupThroughTheCamerasHotspotHandsOverToAdd() throws Exception {
        final CameraStandIn camera = CameraStandIn.declare(NEW_CAMERA, "admin", "admin");
        // The hotspot name is VIEWCAM- followed by the camera's MAC in lower case without colons;
        // for example, 00:1A:2B:3C:4D:5E gives VIEWCAM-001a2b3c4d5e.
        String hotspot = "VIEWCAM-" + camera.mac().replace(":", "").toLowerCase();
        // Of the three networks, only the camera's hotspot should be listed.
        scanResults("HomeNet", hotspot, "Office");
        DeviceWifiHotspotActivity hotspots = Robolectric.buildActivity(DeviceWifiHotspotActivity.class).setup().get();
        ListView found = (ListView) hotspots.findViewById(R.id.lv_wifi_hotspot);
        untilListed(found, 1);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(hotspot, found.getAdapter().getItem(0));
        // The tap opens a dialog whose positive button adds the hotspot to the phone's configured
        // networks, which configured checks below.
        found.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        final DeviceWifiHotspotActivity from = hotspots;
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(hotspot, next[0].getStringExtra("searchResult"));
        assertTrue(configured(hotspot));

        final DeviceWifiActivity setup = Robolectric.buildActivity(DeviceWifiActivity.class, next[0]).setup().get();
        final ListView networks = (ListView) setup.findViewById(R.id.lv_wifi_list);
        // Waits for at least two rows and for the success toast, so that row 1 is Office when it
        // is read.
        untilListed(networks, 2);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text(R.string.wifi_get_info_success));
            }
        });
        View office = networks.getAdapter().getView(1, null, networks);
        assertEquals("Office", ((TextView) office.findViewById(R.id.tv_ssid)).getText().toString());
        networks.performItemClick(office, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty password gives pwd_null and leaves the dialog open, so the second click sends
        // the typed one.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(text(R.string.pwd_null), ShadowToast.getTextOfLatestToast());
        type(dialog, "pass1234");
        dialog.findViewById(R.id.btn_ok).performClick();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return setup.isFinishing();
            }
        });
        // The camera records the SSID and password it received, Office is configured on the phone,
        // and the setup screen hands the DID to DeviceAddActivity.
        assertEquals("Office", camera.wifiSsid);
        assertEquals("pass1234", camera.wifiPassword);
        assertTrue(configured("Office"));
        Intent add = shadowOf(setup).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(NEW_CAMERA, add.getStringExtra("DID"));
    }

    @Test
    public void wifiSetupStopsWaitingForWifiWhenLeft() throws Exception {
        ActivityController<DeviceWifiActivity> controller = Robolectric.buildActivity(DeviceWifiActivity.class,
                new Intent().putExtra("searchResult", "VIEWCAM-001a2b3c4d5e")).setup();
        // The timer is taken through reflection before destroy. A cancelled java.util.Timer throws
        // IllegalStateException on schedule, so only a timer still running reaches fail.
        java.lang.reflect.Field field = DeviceWifiActivity.class.getDeclaredField("timer");
        field.setAccessible(true);
        java.util.Timer timer = (java.util.Timer) field.get(controller.get());
        controller.pause().stop().destroy();
        try {
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
            fail("still polling");
        } catch (IllegalStateException cancelled) {
        }
    }

    private static void type(AlertDialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.et_wifi_pwd)).setText(password);
    }

    private boolean configured(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // WifiConfiguration keeps SSIDs in double quotes, so the name is quoted before
            // comparing.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hotspotScreenSaysSoWhenNoCameraHotspotIsFound() throws Exception {
        scanResults("HomeNet");
        final DeviceWifiHotspotActivity hotspots = Robolectric.buildActivity(DeviceWifiHotspotActivity.class).setup().get();
        // Sleeping 13 seconds gives the screen's own search time to end before its message is
        // checked.
        Thread.sleep(13000);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.string.wifi_hotspot_not_exsit).equals(((TextView) hotspots.findViewById(R.id.tv_wifi_hotspot)).getText().toString());
            }
        });
        assertEquals(0, ((ListView) hotspots.findViewById(R.id.lv_wifi_hotspot)).getAdapter().getCount());
    }

    @Test
    public void wifiSettingsOfAConnectedCameraAreReadAndSet() throws Exception {
        final CameraStandIn camera = CameraStandIn.declare(NEW_CAMERA, "admin", "admin");
        scanResults("HomeNet", "Office");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetFragActivity.class);
        intent.putExtra("DID", NEW_CAMERA);
        // type carries the id of the Wi-Fi settings row, which selects the page that
        // DeviceSetFragActivity opens.
        intent.putExtra("type", R.id.ll_set_wifi);
        DeviceSetFragActivity page = Robolectric.buildActivity(DeviceSetFragActivity.class, intent).setup().get();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text(R.string.wifi_get_info_success));
            }
        });
        ListView networks = (ListView) page.findViewById(R.id.lv_wifi_list);
        View office = networks.getAdapter().getView(1, null, networks);
        networks.performItemClick(office, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog, "pass9999");
        dialog.findViewById(R.id.btn_ok).performClick();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Office".equals(camera.wifiSsid);
            }
        });
        assertEquals("pass9999", camera.wifiPassword);
    }
}
