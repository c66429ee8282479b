/*
 * Lists the recording schedule of one device channel and lets the user add, edit or delete
 * entries. The device reports the schedule as a map from day to an encoded time string.
 * handlerData splits each day into typed time segments and merges segments of the same type and
 * time range across days into one RecordVO with a comma-separated week, which feeds the adapter.
 * Adding and editing happen in RecordAddActivity, which receives the device id, channel and raw
 * map; deleting rewrites the map here and sends it all back. A successful set, and each resume
 * after DID is known, triggers a fresh read so the list follows the device.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.RecordAddActivity;
import com.welteren.gcd10000.adapter.RecordAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.RecordVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Context mcontext;
	private Button btn_record_submit;
	private ListView lv_record_list;
	private RecordAdapter recordAdapter;
	private boolean isRegFilter = false;
	private ArrayList<RecordVO> list = new ArrayList<RecordVO>();
	/**
	 * Raw schedule as last read from the device. Deletes edit it in place before resending it, and
	 * the add activity receives it to edit.
	 */
	private HashMap<String, String> scheMap = new HashMap<String, String>();
	private String DID;
	private boolean progressShow = false;
	private ProgressDialog pd;
	/**
	 * Every request and the add activity use this channel; nothing in this class changes it from
	 * 0.
	 */
	private String currentChannel = "0";

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progressShow) { // 正在执行时才会产生进度条,以区分该界面的其他广播通知
				progressShow = false;
				pd.dismiss();
			}

			String action = intent.getAction();

			// 检索设备信息和参数
			if (Constants.Action.RET_DEVICEINFO.equals(action)) {
				intent.getStringExtra("channel");
			}
			// 获取设备的录像计划
			else if (Constants.Action.RET_GET_RECORD_SCHEDULE.equals(action)) {

				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					String channel = intent.getStringExtra("channel");
					scheMap = (HashMap<String, String>) intent
							.getSerializableExtra("schedule");
					handlerData(scheMap);
				}

			}
			// 设置设备的录像计划
			else if (Constants.Action.RET_SET_RECORD_SCHEDULE.equals(action)) {
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					// Re-reading after a successful set rebuilds the list from the device's data
					// rather than from the local edit.
					DevicesManage.getInstance().getRecordSchedule(DID,
							currentChannel);
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_record, container, false);
	}

	@Override
	protected void initView() {

		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_video));
		lv_record_list = (ListView) getView().findViewById(
				R.id.lv_record_list);
		btn_record_submit = (Button) getView().findViewById(
				R.id.btn_record_submit);
		btn_record_submit.setOnClickListener(this);

	}

	@Override
	protected void setUpView() {
		regFilter();
		// The adapter is built on list, which handlerData clears and refills before calling
		// update.
		recordAdapter = new RecordAdapter(mcontext, list);
		lv_record_list.setAdapter(recordAdapter);
		lv_record_list.setOnItemClickListener(this);
		lv_record_list.setOnItemLongClickListener(this);

		Bundle arguments = getArguments();
		DID = arguments.getString("DID");

		DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_record_submit) {
			Intent intent = new Intent(mcontext, RecordAddActivity.class);
			intent.putExtra("DID", DID);
			intent.putExtra("channel", currentChannel);
			// No record extra is passed here, unlike onItemClick, so the activity opens without an
			// existing entry.
			intent.putExtra("scheMap", scheMap);
			startActivity(intent);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		RecordVO vo = list.get(position);
		Intent intent = new Intent(mcontext, RecordAddActivity.class);
		intent.putExtra("DID", DID);
		intent.putExtra("record", vo);
		intent.putExtra("channel", currentChannel);
		intent.putExtra("scheMap", scheMap);
		startActivity(intent);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// Deleting clears the entry's range on every day in its week. For each day with a
		// non-empty string, convertRecordTime rewrites startTime to endTime with 0, the none type,
		// and then the whole map is sent. Returning true consumes the long press so onItemClick
		// does not also fire.
		PublicFunction.showDialog(getString(R.string.alert_info),
				getString(R.string.delete_device_ok),
				getString(R.string.cancel), getString(R.string.ok), mcontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {

							RecordVO vo = list.get(position);
							String startTime = vo.getStartTime();
							String endTime = vo.getEndTime();
							String week = vo.getWeek();
							String[] weeks = week.split(",");
							for (String key : weeks) {
								if (!Tools.isEmpty(key)) {
									String value = scheMap.get(key);
									if (!Tools.isEmpty(value)) {
										value = Utils.convertRecordTime(value,
												startTime, endTime, "0");
										scheMap.put(key, value);
									}
								}
							}
							
							setRecordInfo();
						}
						dialog.dismiss();

					}
				});

		return true;
	}

	/**
	 * 设置录像计划参数
	 */
	private void setRecordInfo() {
		try {
			if (null != scheMap && scheMap.size() > 0) {
				Set<Entry<String, String>> en = scheMap.entrySet();
				Iterator<Entry<String, String>> iter = en.iterator();
				JSONArray arr = new JSONArray();
				while (iter.hasNext()) {
					Entry<String, String> e = iter.next();
					JSONObject json = new JSONObject();
					json.accumulate("day", e.getKey());
					json.accumulate("time", e.getValue());
					arr.put(json);
				}
				DevicesManage.getInstance().setRecordSchedule(DID,
						currentChannel, arr.toString());
			}
		} catch (Exception e) {
			Log.e("RecordSetFragment", e.toString());
		}

	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_DEVICEINFO);
		filter.addAction(Constants.Action.RET_GET_RECORD_SCHEDULE);
		filter.addAction(Constants.Action.RET_SET_RECORD_SCHEDULE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mcontext.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Example: a segment keyed 10 with value 111 starts at convertRecordTime(10), ends at
	 * convertRecordTime(13) because the end index is start plus length, and has type 1. Each type
	 * has its own map keyed by start-end, so a timed and an alarm segment with the same range stay
	 * separate.
	 */
	private void handlerData(HashMap<String, String> vos) {

		list.clear();
		/**
		 * 将时间和type都一样的进行合并星期
		 */
		Map<String, RecordVO> timeMap = new HashMap<String, RecordVO>();
		Map<String, RecordVO> alarmMap = new HashMap<String, RecordVO>();
		Map<String, RecordVO> moveMap = new HashMap<String, RecordVO>();

		Set<Entry<String, String>> entrys = vos.entrySet();
		/**
		 * 遍历每天的数据
		 */
		for (Entry<String, String> vo : entrys) {

			String day = vo.getKey();// 当前天
			String time = vo.getValue();// 当前的时间拼接,需要解析
			Log.e("RecordSetFragment", "time:"+time+",day:"+day);

			Map<Integer, String> resultMap = Utils.recordHandler(day, time);
			Set<Entry<Integer, String>> es = resultMap.entrySet();

			for (Entry<Integer, String> e : es) {
				// value: 0:无,1:定时,2:报警,3:移动
				Integer key = e.getKey();
				String value = e.getValue();

				String startTime = Utils
						.convertRecordTime(key.intValue());
				String endTime = Utils.convertRecordTime(key
						.intValue() + value.length());

				// 以首字符作为该时间段的类型
				String type = value.substring(0, 1);
				
				Log.e("RecordSetFragment", "key:"+key+",value:"+value);

				RecordVO recordVO = new RecordVO(type, day, startTime, endTime);

				// Segments whose first character is 0 or any other type match no branch and are
				// dropped.
				if ("1".equals(type)) {
					String mapKey = startTime + "-" + endTime;
					RecordVO record = timeMap.get(mapKey);
					if (null == record) {
						timeMap.put(mapKey, recordVO);
					} else {
						// The first record seen for a range keeps its object, and later days are
						// appended to its week; days 1 then 3 give 1,3. Days arrive in HashMap
						// order, so week is not sorted.
						String week = record.getWeek();
						record.setWeek(week + "," + recordVO.getWeek());
						timeMap.put(mapKey, record);
					}

				} else if ("2".equals(type)) {
					String mapKey = startTime + "-" + endTime;
					RecordVO record = alarmMap.get(mapKey);
					if (null == record) {
						alarmMap.put(mapKey, recordVO);
					} else {
						String week = record.getWeek();
						record.setWeek(week + "," + recordVO.getWeek());
						alarmMap.put(mapKey, record);
					}

				} else if ("3".equals(type)) {
					String mapKey = startTime + "-" + endTime;
					RecordVO record = moveMap.get(mapKey);
					if (null == record) {
						moveMap.put(mapKey, recordVO);
					} else {
						String week = record.getWeek();
						record.setWeek(week + "," + recordVO.getWeek());
						moveMap.put(mapKey, record);
					}

				}
			}
		}

		// Timed entries come first, then alarm, then motion; order within each group follows
		// HashMap iteration.
		list.addAll(timeMap.values());
		list.addAll(alarmMap.values());
		list.addAll(moveMap.values());

		recordAdapter.update(list);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered through the activity, which is the context regFilter registered with; the
		// flag prevents unregistering a receiver that was never registered.
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// DID stays null until setUpView reads it from the arguments, so no request goes out
		// before then. Later resumes, such as returning from RecordAddActivity, reload the
		// schedule.
		if(null != DID){
			DevicesManage.getInstance().getRecordSchedule(DID,
					currentChannel);
		}
	}
}
