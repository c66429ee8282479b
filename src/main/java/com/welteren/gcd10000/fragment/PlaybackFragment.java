/*
 * Lists up to ten of the user's devices from the local database. Choosing one asks the device,
 * through DevicesManage, for today's recordings on channel 0; the answer comes back as a
 * RET_GET_RECORDINFO_BY_DAY broadcast, which receiver parses into records. Choosing a record first
 * stops any current playback, then registers monitor_view as the device's AV listener, opens a
 * stream at quality MIDDLE and starts playback of that record's time range. device is the device
 * chosen last, playingDID is the one now playing, and stop() uses both when the page is hidden or
 * destroyed.
 */
package com.welteren.gcd10000.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.RecordAdapter;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.RecordVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The playback tab: the user's devices; a device shows its recordings of the day, and a recording
 * plays in the monitor until another is chosen or the page goes away.
 */
public class PlaybackFragment extends Fragment {
	private static final String TAG = PlaybackFragment.class.getSimpleName();
	private static final String CHANNEL = "0";
	private ListView lv_playback_device, lv_video_recode;
	private TextView tv_playback_time;
	private Monitor monitor_view;
	private List<DeviceVO> devices = new ArrayList<DeviceVO>();
	private List<String> deviceNames = new ArrayList<String>();
	private List<RecordVO> records = new ArrayList<RecordVO>();
	private ArrayAdapter<String> deviceAdapter;
	private RecordAdapter recordAdapter;
	/**
	 * The device tapped last. receiver ignores broadcasts for any other did, and play and stop use
	 * its username and password.
	 */
	private DeviceVO device;
	/**
	 * Non-null only while playback is open. stop() closes the playback and clears this, so calling
	 * stop twice does nothing more.
	 */
	private String playingDID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_playback, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lv_playback_device = (ListView) getView().findViewById(R.id.lv_playback_device);
		lv_video_recode = (ListView) getView().findViewById(R.id.lv_video_recode);
		tv_playback_time = (TextView) getView().findViewById(R.id.tv_playback_time);
		monitor_view = (Monitor) getView().findViewById(R.id.monitor_view);
		deviceAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_video_list, R.id.tv_device_name, deviceNames);
		lv_playback_device.setAdapter(deviceAdapter);
		recordAdapter = new RecordAdapter(getActivity(), records);
		lv_video_recode.setAdapter(recordAdapter);
		lv_playback_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showRecords(devices.get(position));
			}
		});
		lv_video_recode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(records.get(position));
			}
		});
		IntentFilter filter = new IntentFilter(Constants.Action.RET_GET_RECORDINFO_BY_DAY);
		// Registered here and unregistered in onDestroy, so replies that arrive while the page is
		// hidden still update the list.
		getActivity().registerReceiver(receiver, filter);
		loadVideoInfo(0, 10);
	}

	/** Lists the user's devices from the start-th, at most limit of them. */
	public void loadVideoInfo(int start, int limit) {
		devices.clear();
		deviceNames.clear();
		devices.addAll(DBManager.findBatchDevices(getActivity(), new DeviceVO(NpcCommon.getUserID(getActivity()), null), start, limit));
		for (DeviceVO vo : devices) {
			deviceNames.add(vo.getName());
		}
		deviceAdapter.notifyDataSetChanged();
	}

	private void showRecords(DeviceVO vo) {
		device = vo;
		// Clears the previous device's records at once, so they are not shown while today's list
		// is on its way.
		records.clear();
		recordAdapter.update(records);
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. For MONTH 2 and day 5 the text reads
		// yyyy-03-05.
		tv_playback_time.setText(String.format("%04d-%02d-%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH)));
		// Returns nothing; records fills only when receiver gets the matching broadcast.
		DevicesManage.getInstance().getRecordInfoByDay(vo.getDid(), CHANNEL, "0", String.valueOf(today.get(Calendar.YEAR)),
				String.valueOf(today.get(Calendar.MONTH) + 1), String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
	}

	private void play(RecordVO record) {
		// Closes any earlier playback first, so only one stream and one listener stay attached to
		// the monitor.
		stop();
		playingDID = device.getDid();
		monitor_view.setDID(playingDID);
		DevicesManage.getInstance().regAVListener(playingDID, monitor_view);
		DevicesManage.getInstance().openVideoStream(playingDID, device.getUsername(), device.getPassword(), CHANNEL,
				String.valueOf(ConstantsCore.ZWP2P_QUALITY_LEVEL.MIDDLE));
		// The order is listener, then stream, then playback, and stop() undoes them in reverse
		// order.
		DevicesManage.getInstance().playbackStart(playingDID, CHANNEL, record.getType(), record.getStartTime(), record.getEndTime());
	}

	private void stop() {
		if (playingDID != null) {
			DevicesManage.getInstance().playbackClose(playingDID);
			DevicesManage.getInstance().closeVideoStream(playingDID, device.getUsername(), device.getPassword(), CHANNEL);
			DevicesManage.getInstance().unregAVListener(playingDID, monitor_view);
			playingDID = null;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A hidden tab keeps its view, so playback has to be stopped here.
		if (hidden) {
			stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
		getActivity().unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores answers for any device other than the one chosen last, including late
			// answers after the user has switched devices.
			if (device == null || !device.getDid().equals(intent.getStringExtra("DID"))) {
				return;
			}
			String result = intent.getStringExtra("result");
			// Any result other than "ok" is shown as an error, and the list that showRecords
			// cleared stays empty.
			if (!"ok".equals(result)) {
				Utils.errorMessage(getActivity(), result);
				return;
			}
			// Cleared again so that a repeated broadcast replaces the list instead of adding to
			// it.
			records.clear();
			try {
				JSONArray array = new JSONArray(intent.getStringExtra("record"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject record = array.getJSONObject(i);
					// A recording has no week value, so that field is left empty.
					records.add(new RecordVO(record.getString("record_type"), "", record.getString("start_time"),
							record.getString("end_time")));
				}
			} catch (Exception e) {
				// A malformed entry stops the parsing, but the records parsed before it are still
				// shown.
				Log.e(TAG, e.toString(), e);
			}
			recordAdapter.update(records);
		}
	};
}
