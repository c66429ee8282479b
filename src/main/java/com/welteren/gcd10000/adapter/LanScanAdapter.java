/*
 * Lists the DeviceVO entries found by a LAN search, and each row shows only getDid. update
 * replaces the list reference and redraws.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.List;

/**
 * The cameras found on the LAN, by DID.
 */
public class LanScanAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceVO> list;

	public LanScanAdapter(Context context, List<DeviceVO> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * The caller's list is used directly, so changing it afterwards needs another update or
	 * notifyDataSetChanged.
	 */
	public void update(List<DeviceVO> list) {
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
		// The position doubles as the id, so ids do not follow a device when update reorders the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device_search_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_device_id)).setText(list.get(position).getDid());
		return convertView;
	}
}
