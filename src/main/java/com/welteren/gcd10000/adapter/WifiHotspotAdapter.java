/*
 * Binds SSID strings to rows, setting each row's text view to the string as given. layoutId and
 * textId are protected so a subclass can swap both in its constructor, before any row is inflated.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;

import java.util.List;

/**
 * Network names (SSIDs), one a row.
 */
public class WifiHotspotAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;
	/** The row layout and its name view; DeviceWifiAdapter uses its own. */
	protected int layoutId = R.layout.item_wifi_hotspot_list;
	protected int textId = R.id.tv_wifi_name;

	public WifiHotspotAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Replaces the list reference and redraws; an empty list shows no rows.
	 */
	public void update(List<String> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable across update.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		((TextView) convertView.findViewById(textId)).setText(list.get(position));
		return convertView;
	}
}
