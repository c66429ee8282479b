/*
 * Lists every channel of the account's devices from FList, lets the user tick any of them, and on
 * save posts the name and ticked channels as JSON to the ADD_GROUP endpoint. channels holds every
 * row and chosen the ticked ones; the adapter reads both, so each tap toggles chosen and redraws
 * the list. The screen closes only when DataUtils.alert returns non-null for the server's reply.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DataUtils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a group of the account from a name and the chosen device channels.
 */
public class GroupAddActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = GroupAddActivity.class.getSimpleName();
	private Context mContext;
	private EditText et_group_name;
	private ListView lv_device_info;
	/**
	 * Built once in onCreate; its positions are the list rows.
	 */
	private List<GroupDeviceVO> channels = new ArrayList<GroupDeviceVO>();
	/**
	 * Holds objects taken from channels, in tap order, so remove and contains find the same row
	 * objects.
	 */
	private List<GroupDeviceVO> chosen = new ArrayList<GroupDeviceVO>();
	private BaseAdapter adapter;
	private SharedPreferences session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_add);
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		initTitleView();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.add_group));
		et_group_name = (EditText) findViewById(R.id.et_group_name);
		lv_device_info = (ListView) findViewById(R.id.lv_device_info);
		findViewById(R.id.btn_save).setOnClickListener(this);
		for (DeviceVO vo : FList.getInstance().list()) {
			// The sixth DID character (index 5) marks a four-channel device, which gives four
			// rows; every other device gives one.
			int count = Constants.ChannelType.FOUR.equals(vo.getDid().substring(5, 6)) ? 4 : 1;
			for (int channel = 0; channel < count; channel++) {
				GroupDeviceVO device = new GroupDeviceVO();
				device.setDid(vo.getDid());
				// Only multi-channel devices get the numbers 1 to 4 after their name.
				device.setAlias(count > 1 ? vo.getName() + " " + (channel + 1) : vo.getName());
				device.setChannel(String.valueOf(channel));
				device.setUsername(vo.getUsername());
				device.setPwd(vo.getPassword());
				channels.add(device);
			}
		}
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return channels.size();
			}

			@Override
			public Object getItem(int position) {
				return channels.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a new row only when there is no recycled view to reuse.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_add_list, parent, false);
				}
				GroupDeviceVO device = channels.get(position);
				((TextView) convertView.findViewById(R.id.tv_device_name)).setText(device.getAlias());
				// The check mark reflects membership in chosen, and notifyDataSetChanged redraws
				// it.
				convertView.findViewById(R.id.iv_option_check).setSelected(chosen.contains(device));
				return convertView;
			}
		};
		lv_device_info.setAdapter(adapter);
		lv_device_info.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GroupDeviceVO device = channels.get(position);
		// remove returns false when the row was not ticked, so one call both unticks and, failing
		// that, ticks.
		if (!chosen.remove(device)) {
			chosen.add(device);
		}
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(View v) {
		String name = et_group_name.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces counts as empty.
		if (Tools.isEmpty(name)) {
			Toast.makeShort(mContext, R.string.group_name_isnull);
			return;
		}
		if (chosen.isEmpty()) {
			Toast.makeShort(mContext, R.string.device_channel_isnull);
			return;
		}
		JSONObject json = new JSONObject();
		try {
			// The devices array follows chosen, so it lists the channels in the order they were
			// ticked.
			JSONArray devices = new JSONArray();
			for (GroupDeviceVO device : chosen) {
				devices.put(new JSONObject().put("did", device.getDid()).put("alias", device.getAlias())
						.put("channel", device.getChannel()).put("username", device.getUsername()).put("pwd", device.getPwd()));
			}
			// accumulate on a key not yet present acts like put.
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			// The account comes from the default shared preferences, or "" when none is stored.
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("name", name);
			json.put("devices", devices);
		} catch (Exception e) {
			// A JSON error is only logged, and whatever body was built so far is still sent.
			Log.e(TAG, e.toString(), e);
		}
		// The Handler is made in onClick on the UI thread, so handleMessage can show toasts and
		// finish the activity directly.
		HttpOperate.request(new Handler() {
			public void handleMessage(Message msg) {
				if (DataUtils.alert(mContext, msg) != null) {
					Toast.makeShort(mContext, R.string.add_group_success);
					finish();
				}
			}
		}, ErpConstants.ADD_GROUP, HttpOperate.METHOD_POST, json.toString());
	}
}
