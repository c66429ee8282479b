/*
 * Everything except the row layout comes from DeviceColumnAdapter.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.HomeFragment;

/**
 * The devices of FList as list rows (item_device_list), with the same views and actions as the
 * column rows.
 */
public class DeviceAdapter extends DeviceColumnAdapter {

    public DeviceAdapter(Context context, HomeFragment homeFragment) {
        super(context, homeFragment);
        // Set after super() returns, so this value replaces any the parent constructor set.
        layoutId = R.layout.item_device_list;
    }
}
