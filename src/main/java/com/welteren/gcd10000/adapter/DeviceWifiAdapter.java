/*
 * Keeps WifiHotspotAdapter's binding but swaps the row layout and its name view.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;

import com.welteren.gcd10000.R;

import java.util.List;

/**
 * The networks that a camera can join (item_device_wifi_list).
 */
public class DeviceWifiAdapter extends WifiHotspotAdapter {

	public DeviceWifiAdapter(Context context, List<String> list) {
		super(context, list);
		// Both are set after super(), so they replace the defaults that getView reads.
		layoutId = R.layout.item_device_wifi_list;
		textId = R.id.tv_ssid;
	}
}
