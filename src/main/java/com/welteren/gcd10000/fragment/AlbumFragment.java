/*
 * Shows up to ten of the signed-in user's devices from the local database. Each row has the device
 * name, a HeaderView updated with its did and "0", and the number of .jpg snapshots found for it.
 * loadDevInfo fills the devices list and notifies the adapter, whose getView reads that same list.
 * Tapping a row starts AlbumActivity with the device's did under the "DID" extra. The count is
 * worked out again each time a row is drawn, so onResume only has to notify the adapter to show
 * new snapshots.
 */
package com.welteren.gcd10000.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * The album tab: the user's devices with their number of snapshots; a device opens its album.
 */
public class AlbumFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView lv_album_device;
	/**
	 * The adapter reads this list directly and keeps no copy. Every change must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private List<DeviceVO> devices = new ArrayList<DeviceVO>();
	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lv_album_device = (ListView) getView().findViewById(R.id.lv_album_device);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return devices.size();
			}

			@Override
			public Object getItem(int position) {
				return devices.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_album_list, parent, false);
				}
				DeviceVO vo = devices.get(position);
				((TextView) convertView.findViewById(R.id.tv_device_name)).setText(vo.getName());
				// Utils.getImageOrVideoPath is called twice: first with "Image" and the did, then
				// on that result with 1 and ".jpg". The size of the returned list is the number
				// shown.
				int count = Utils.getImageOrVideoPath(Utils.getImageOrVideoPath(getActivity(), "Image", vo.getDid()), 1, ".jpg").size();
				((TextView) convertView.findViewById(R.id.tv_number)).setText(String.valueOf(count));
				((HeaderView) convertView.findViewById(R.id.iv_device_img)).updateImage(vo.getDid(), "0");
				return convertView;
			}
		};
		lv_album_device.setAdapter(adapter);
		lv_album_device.setOnItemClickListener(this);
		// Loads the first page only, with start 0 and limit 10, so devices after the tenth are not
		// listed.
		loadDevInfo(0, 10);
	}

	/** Lists the user's devices from the start-th, at most limit of them. */
	public void loadDevInfo(int start, int limit) {
		devices.clear();
		devices.addAll(DBManager.findBatchDevices(getActivity(), new DeviceVO(NpcCommon.getUserID(getActivity()), null), start, limit));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), AlbumActivity.class);
		intent.putExtra("DID", devices.get(position).getDid());
		startActivity(intent);
	}
}
