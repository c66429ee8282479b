/*
 * Wraps the system WifiManager, fetched through the application context so no activity is held.
 * startScan only requests a scan, and getWifiList reads whatever results the last scan left.
 * createWifiInfo builds the configuration that addNetwork then registers and joins.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: scanning, and adding and joining a network.
 */
public class WifiAdmin {
    public static final int TYPE_NO_PASSWORD = 1;
    public static final int TYPE_WEP = 2;
    private WifiManager wifiManager;

    public WifiAdmin(Context context) {
        // Using the application context keeps this object from holding on to the caller's
        // activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        List<ScanResult> results = wifiManager.getScanResults();
        // A null from the manager becomes an empty list, so callers can always iterate.
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    /** A network of the given type (1 open, 2 WEP, 3 WPA) named ssid. */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration reads a value in double quotes as a plain ASCII name or passphrase;
        // without the quotes it is taken as hex.
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_NO_PASSWORD) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == TYPE_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /** Adds the network and joins it; returns whether it could be joined. */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, and the && then skips enabling. enableNetwork with
        // true disables the other networks so this one is joined.
        return netId >= 0 && wifiManager.enableNetwork(netId, true);
    }

    /** The Wi-Fi state (WifiManager.WIFI_STATE_*): 0 disabling, 1 disabled, 2 enabling, 3 enabled. */
    public int checkState() {
        return wifiManager.getWifiState();
    }
}
