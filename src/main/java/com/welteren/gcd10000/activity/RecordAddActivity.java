/*
 * Edits a weekly record schedule held as a map from a weekday string ("0" to "6") to that day's
 * slot string, then sends the whole map to one device and waits for its broadcast reply. onCreate
 * builds the time labels, restores a passed RecordVO into the views and registers the receiver.
 * save validates the choice and, when editing, blanks the old span first. It then writes the new
 * span into each selected day and sends the schedule through DevicesManage. The receiver, filtered
 * by DID, closes the dialog and finishes on "ok".
 */
package com.welteren.gcd10000.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.RecordVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds a span to the record schedule, or changes the one shown: a type, the weekdays and a start
 * and end half hour. The span is written into each chosen day's 48-slot string and the whole
 * schedule is sent to the device.
 */
public class RecordAddActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = RecordAddActivity.class.getSimpleName();
	/**
	 * The order matters: index i stands for type i + 1, both in selectType and when a record is
	 * restored.
	 */
	private static final int[] TYPE_VIEWS = {R.id.btn_record_timer, R.id.btn_record_alarm, R.id.btn_record_move};
	/** The weekday views, Sunday ("0") first. */
	private static final int[] DAY_VIEWS = {R.id.ll_sunday, R.id.ll_monday, R.id.ll_tuesday, R.id.ll_wednesday,
			R.id.ll_thursday, R.id.ll_friday, R.id.ll_saturday};
	private Context mcontext;
	private Spinner sn_start_time, sn_end_time;
	private String DID;
	private String channel;
	private HashMap<String, String> scheMap;
	private RecordVO record;
	private String type;
	private ProgressDialog pd;
	private boolean progressShow = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_record_add);
		mcontext = this;
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		channel = intent.getStringExtra("channel");
		// A null map becomes an empty one, so every day without an entry starts from the default
		// built in slots.
		scheMap = (HashMap<String, String>) intent.getSerializableExtra("scheMap");
		if (scheMap == null) {
			scheMap = new HashMap<String, String>();
		}
		record = (RecordVO) intent.getSerializableExtra("record");
		initTitleView();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.record_add_plan));
		List<String> times = new ArrayList<String>();
		// The inclusive bound gives RECORD_SLOTS + 1 labels. Because save needs start before end,
		// the last label can only be an end time.
		for (int slot = 0; slot <= Utils.RECORD_SLOTS; slot++) {
			times.add(Utils.convertRecordTime(slot));
		}
		sn_start_time = (Spinner) findViewById(R.id.sn_start_time);
		sn_end_time = (Spinner) findViewById(R.id.sn_end_time);
		sn_start_time.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, times));
		sn_end_time.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, times));
		for (int id : TYPE_VIEWS) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : DAY_VIEWS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.btn_save).setOnClickListener(this);
		if (record != null) {
			// A record type of "1" to "3" picks TYPE_VIEWS[0] to [2]; for example, type "2"
			// selects btn_record_alarm and sets type to "2".
			selectType(TYPE_VIEWS[Integer.parseInt(record.getType()) - 1]);
			for (String day : record.getWeek().split(",")) {
				// week is a comma list of day indexes; for example, "1,3" marks Monday and
				// Wednesday.
				findViewById(DAY_VIEWS[Integer.parseInt(day)]).setSelected(true);
			}
			// Positions are found by label text, so a record's times must match the text
			// convertRecordTime(slot) produces.
			sn_start_time.setSelection(times.indexOf(record.getStartTime()));
			sn_end_time.setSelection(times.indexOf(record.getEndTime()));
		}
		// Paired with unregisterReceiver in onDestroy; it carries the device's answer to the
		// setRecordSchedule call in save.
		registerReceiver(receiver, new IntentFilter(Constants.Action.RET_SET_RECORD_SCHEDULE));
	}

	/**
	 * Marks only the given view and stores its 1-based position as type. An id not in TYPE_VIEWS
	 * clears every mark and leaves type unchanged.
	 */
	private void selectType(int viewId) {
		for (int i = 0; i < TYPE_VIEWS.length; i++) {
			findViewById(TYPE_VIEWS[i]).setSelected(TYPE_VIEWS[i] == viewId);
			if (TYPE_VIEWS[i] == viewId) {
				type = String.valueOf(i + 1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_save) {
			save();
			return;
		}
		for (int typeView : TYPE_VIEWS) {
			if (typeView == id) {
				selectType(id);
				return;
			}
		}
		// Any other view is a weekday; its selected state is toggled here and read back in save.
		v.setSelected(!v.isSelected());
	}

	/**
	 * Returns the day's slot string. A day with no entry gets what convertRecordTime makes of an
	 * empty string with a 00:00 to 00:00 span of type "0".
	 */
	private String slots(String day) {
		String value = scheMap.get(day);
		return value == null ? Utils.convertRecordTime("", "00:00", "00:00", "0") : value;
	}

	private void save() {
		List<String> days = new ArrayList<String>();
		for (int day = 0; day < DAY_VIEWS.length; day++) {
			if (findViewById(DAY_VIEWS[day]).isSelected()) {
				days.add(String.valueOf(day));
			}
		}
		String startTime = (String) sn_start_time.getSelectedItem();
		String endTime = (String) sn_end_time.getSelectedItem();
		if (type == null) {
			Toast.makeShort(mcontext, R.string.record_type_null);
		} else if (days.isEmpty()) {
			Toast.makeShort(mcontext, R.string.record_week_null);
		} else if (sn_start_time.getSelectedItemPosition() >= sn_end_time.getSelectedItemPosition()) {
			Toast.makeShort(mcontext, R.string.record_start_end);
		} else {
			// When editing, the old span is first rewritten as type "0" on its old days, so moving
			// the span or dropping a day leaves no old slots behind.
			if (record != null) {
				for (String day : record.getWeek().split(",")) {
					scheMap.put(day, Utils.convertRecordTime(slots(day), record.getStartTime(), record.getEndTime(), "0"));
				}
			}
			// Each selected day gets the new span written over its current string, so other spans
			// on that day stay as they were.
			for (String day : days) {
				scheMap.put(day, Utils.convertRecordTime(slots(day), startTime, endTime, type));
			}
			JSONArray schedule = new JSONArray();
			try {
				// Every day in the map is sent, including days this edit did not touch, so the
				// device always gets the full schedule.
				for (Map.Entry<String, String> entry : scheMap.entrySet()) {
					schedule.put(new JSONObject().put("day", entry.getKey()).put("time", entry.getValue()));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			// Tells the receiver a dialog from save is open; a reply that comes without one skips
			// the dismiss.
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			DevicesManage.getInstance().setRecordSchedule(DID, channel, schedule.toString());
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies for another DID are ignored and leave the dialog open.
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String result = intent.getStringExtra("result");
			// Only "ok" counts as success. Any other result, null included, goes to
			// Utils.errorMessage and the screen stays open to try again.
			if ("ok".equals(result)) {
				Toast.makeShort(mcontext, R.string.record_set_success);
				finish();
			} else {
				Utils.errorMessage(mcontext, result);
			}
		}
	};
}
