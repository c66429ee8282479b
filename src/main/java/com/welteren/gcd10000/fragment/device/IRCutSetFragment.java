/*
 * Lets the user view and change the IR-cut mode of one device channel, with an optional start and
 * end time. setUpView shows a loading dialog, registers the result receiver, sets the four time
 * wheels to the current time, and requests device info and the current IR-cut setting through
 * DevicesManage. It then starts a 5-second watchdog. Replies arrive as broadcasts: device info
 * rebuilds the channel list, the get reply fills channel, mode and wheels, and the set reply
 * closes the activity on success. Wheel scrolling keeps startTime and endTime as "hour:minute"
 * strings, which ircutSubmit sends along with the channel and mode.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.OnWheelScrollListener;
import com.welteren.gcd10000.widget.WheelView;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IRCutSetFragment extends BaseFragment implements View.OnClickListener {

	private TextView tv_ircut_time_line;
	private LinearLayout ll_ircut_time;
	private TextView tv_ircut_channel;

	/**
	 * The start pair feeds startTime and the end pair feeds endTime, through handlerTime.
	 */
	private WheelView start_hour, start_minute, end_hour, end_minute;
	private Spinner sn_ircut_channel, sn_ircut_mode;
	private ProgressDialog pd;
	private Context mcontext;
	private Button btn_ircutset_submit;
	private boolean isRegFilter = false;
	private Calendar calendar;
	/**
	 * True while the initial loading dialog is open; the first get-setting reply clears it, which
	 * keeps the watchdog from reporting a failure.
	 */
	private boolean progressShow = false;
	/**
	 * Zero means the watchdog has not started; its first loop pass stores the start time here.
	 */
	private long timelong = 0;
	private ArrayAdapter<String> channelAdapter, modeAdapter;
	/**
	 * Stored as "hour:minute" with no zero padding, for example "7:5". Both are filled by the
	 * device reply or by scrolling, and submit is refused while either is empty.
	 */
	private String startTime, endTime;
	private String DID;
	/**
	 * Zero-based spinner position kept as a string; it is sent to the device and parsed back into
	 * a spinner selection.
	 */
	private String currentChannel = "0";
	/**
	 * Holds one of the IRCUT_MODE_* keys; it starts as unsupported, so submit is blocked until a
	 * real mode is known.
	 */
	private String currentMode = "unsupport";
	/**
	 * Protocol keys in the same order as the modeAdapter labels, so spinner position i maps to key
	 * i, and indexOf maps a key back to a position.
	 */
	private List<String> modeList = new ArrayList<String>();

	/**
	 * Mode strings exchanged with the device in both the get and set requests.
	 */
	private static final String IRCUT_MODE_AUTO = "auto";
	private static final String IRCUT_MODE_DAY = "day";
	private static final String IRCUT_MODE_NIGHT = "night";
	private static final String IRCUT_MODE_TIME = "time";
	private static final String IRCUT_MODE_UNSUPPORT = "unsupport";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_ircut, container, false);
	}

	@Override
	protected void initView() {
		// The hosting activity, used for dialogs, toasts and registering the receiver.
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_ircut));
		tv_ircut_time_line = (TextView) getView().findViewById(
				R.id.tv_ircut_time_line);
		ll_ircut_time = (LinearLayout) getView().findViewById(
				R.id.ll_ircut_time);
		tv_ircut_channel = (TextView) getView()
				.findViewById(R.id.tv_ircut_channel);
		start_hour = (WheelView) getView().findViewById(R.id.start_hour);
		start_minute = (WheelView) getView().findViewById(R.id.start_minute);
		end_hour = (WheelView) getView().findViewById(R.id.end_hour);
		end_minute = (WheelView) getView().findViewById(R.id.end_minute);
		sn_ircut_channel = (Spinner) getView()
				.findViewById(R.id.sn_ircut_channel);
		sn_ircut_mode = (Spinner) getView().findViewById(R.id.sn_ircut_mode);
		btn_ircutset_submit = (Button) getView().findViewById(
				R.id.btn_ircutset_submit);
		// One listener serves all four wheels; handlerTime tells the pairs apart by view id.
		start_hour.addScrollingListener(scrolledListener);
		start_minute.addScrollingListener(scrolledListener);
		end_hour.addScrollingListener(scrolledListener);
		end_minute.addScrollingListener(scrolledListener);
		btn_ircutset_submit.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {

		// Set before any request so that the receiver and the watchdog both know the load dialog
		// is showing.
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// Registered before the requests below so their replies are not missed.
		regFilter();
		// Wheel index equals value (0 to 23), so setCurrentItem(hour) selects that hour; the same
		// adapter is shared by both hour wheels.
		DateNumericAdapter hourAdapter = new DateNumericAdapter(mcontext, 0,
				23);
		DateNumericAdapter minuteAdapter = new DateNumericAdapter(mcontext, 0,
				59);
		// At 14:30, for example, both pairs start at 14 and 30; startTime and endTime stay unset
		// until a scroll or a device reply.
		calendar = Calendar.getInstance();
		int curHours = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinutes = calendar.get(Calendar.MINUTE);
		start_hour.setViewAdapter(hourAdapter);
		start_hour.setCurrentItem(curHours);
		// Cyclic wheels wrap around, so scrolling past 23 returns to 0.
		start_hour.setCyclic(true);
		start_minute.setViewAdapter(minuteAdapter);
		start_minute.setCurrentItem(curMinutes);
		start_minute.setCyclic(true);
		end_hour.setViewAdapter(hourAdapter);
		end_hour.setCurrentItem(curHours);
		end_hour.setCyclic(true);
		end_minute.setViewAdapter(minuteAdapter);
		end_minute.setCurrentItem(curMinutes);
		end_minute.setCyclic(true);

		channelAdapter = new ArrayAdapter<String>(mcontext,
				android.R.layout.simple_spinner_item);
		channelAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Placeholder single entry until RET_DEVICEINFO rebuilds the list.
		channelAdapter.add(getString(R.string.pass) + " 1");
		sn_ircut_channel.setAdapter(channelAdapter);
		sn_ircut_channel
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position is zero-based, so the entry labelled "2" gives "1".
						currentChannel = String.valueOf(position);
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						parent.setVisibility(View.VISIBLE);
					}
				});

		// 自动、白天、夜晚、定时。
		modeAdapter = new ArrayAdapter<String>(mcontext,
				android.R.layout.simple_spinner_item);
		// Labels must stay in the same order as modeList below.
		modeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeAdapter.add(getString(R.string.ircut_auto));
		modeAdapter.add(getString(R.string.ircut_day));
		modeAdapter.add(getString(R.string.ircut_night));
		modeAdapter.add(getString(R.string.ircut_time));
		modeAdapter.add(getString(R.string.ircut_unsupport));

		modeList.add(IRCUT_MODE_AUTO);
		modeList.add(IRCUT_MODE_DAY);
		modeList.add(IRCUT_MODE_NIGHT);
		modeList.add(IRCUT_MODE_TIME);
		modeList.add(IRCUT_MODE_UNSUPPORT);

		sn_ircut_mode.setAdapter(modeAdapter);
		sn_ircut_mode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only the timed mode shows the time rows.
						currentMode = modeList.get(position);
						if (IRCUT_MODE_TIME.equals(currentMode)) {
							tv_ircut_time_line.setVisibility(View.VISIBLE);
							ll_ircut_time.setVisibility(View.VISIBLE);
						} else {
							tv_ircut_time_line.setVisibility(View.GONE);
							ll_ircut_time.setVisibility(View.GONE);
						}
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						parent.setVisibility(View.VISIBLE);
					}
				});
		// The device record supplies the credentials needed for the device-info request.
		DID = getArguments().getString("DID");
		DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
		DevicesManage.getInstance().getDeviceInfo(DID,
				deviceVO.getUsername(), deviceVO.getPassword());
		// The first query always uses channel "0", which is the default value of currentChannel.
		DevicesManage.getInstance().getIRcutSetting(DID, currentChannel);
		loadFailed();
	}

	/**
	 * A background thread polls every 100 ms. Once more than 5000 ms have passed, it shows a
	 * failure toast and dismisses the dialog if progressShow is still true, then exits either way.
	 * Any exception, including interruption, ends it silently.
	 */
	private void loadFailed() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						long current = System.currentTimeMillis();
						if (timelong == 0) {
							timelong = current;
						}
						if (current - timelong > 5 * 1000) {
							if (progressShow) {
								Toast.makeShort(mcontext,
										getString(R.string.ircut_get_failed));
								pd.dismiss();
							}
							break;
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Re-reads both wheels of the pair that holds the scrolled wheel and rewrites that pair's
	 * string; any other id is ignored.
	 */
	private void handlerTime(WheelView wheel) {
		int wid = wheel.getId();
		if (wid == R.id.start_hour || wid == R.id.start_minute) {
			int hour = start_hour.getCurrentItem();
			int minute = start_minute.getCurrentItem();
			convertTime(true, hour, minute);
		} else if (wid == R.id.end_hour || wid == R.id.end_minute) {
			int hour = end_hour.getCurrentItem();
			int minute = end_minute.getCurrentItem();
			convertTime(false, hour, minute);
		}
	}

	/**
	 * Runs on both scroll start and scroll finish, so the value kept is the one at finish.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
			handlerTime(wheel);
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			handlerTime(wheel);
		}
	};

	/**
	 * Parses an "H:M" string into wheel positions; for example, "6:30" sets hour 6 and minute 30.
	 * A string without a colon or with non-numeric parts throws. Nothing is done if the wheels are
	 * not bound.
	 */
	private void convertTime(boolean timeType, String timeString) {
		if (start_hour != null && end_hour != null) {
			String times[] = timeString.split(":");
			if (timeType) {
				start_hour.setCurrentItem(Integer.parseInt(times[0]));
				start_minute.setCurrentItem(Integer.parseInt(times[1]));
			} else {
				end_hour.setCurrentItem(Integer.parseInt(times[0]));
				end_minute.setCurrentItem(Integer.parseInt(times[1]));
			}
		}
	}

	/**
	 * Formats values without padding; hour 7 and minute 5 give "7:5".
	 */
	private void convertTime(boolean timeType, Integer hour, Integer minute) {
		if (start_hour != null && end_hour != null) {
			if (timeType) {
				startTime = hour + ":" + minute;
			} else {
				endTime = hour + ":" + minute;
			}
		}
	}

	/**
	 * register the BroadcastReceiver for device info and IR-cut setting results
	 */
	public void regFilter() {

		// Lets onDestroy unregister only when a registration happened.
		isRegFilter = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.Action.RET_DEVICEINFO);
		intentFilter.addAction(Constants.Action.RET_GET_IRCUT_SETTING);
		intentFilter.addAction(Constants.Action.RET_SET_IRCUT_SETTING);
		mcontext.registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			mcontext.unregisterReceiver(receiver);
		}
	}

	/**
	 * Handles the three result actions registered in regFilter.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (Constants.Action.RET_DEVICEINFO.equals(action)) {
				// Clears the list and rebuilds it from the "channel" count; "4" gives four entries
				// numbered 1 to 4. A count of "1" shows fixed text instead of the spinner.
				channelAdapter.clear();
				String channels = data.getStringExtra("channel");
				if ("1".equals(channels)) {
					tv_ircut_channel.setText(getString(R.string.pass) + " "
							+ channels);
					tv_ircut_channel.setVisibility(View.VISIBLE);
					sn_ircut_channel.setVisibility(View.GONE);
				} else {
					tv_ircut_channel.setVisibility(View.GONE);
					sn_ircut_channel.setVisibility(View.VISIBLE);
				}
				// The count is parsed as an integer, so a non-numeric extra throws here.
				for (int i = 0; i < Integer.parseInt(channels); i++) {
					channelAdapter.add(getString(R.string.pass) + " "
							+ (i + 1));
				}
			} else if (Constants.Action.RET_GET_IRCUT_SETTING
					.equals(action)) {
				// The first reply closes the load dialog and clears the flag, so the watchdog
				// stays silent.
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				String result = data.getStringExtra("result");
				if ("ok".equals(result)) {
					// The device's channel and mode replace the local values.
					currentChannel = data.getStringExtra("channel");
					currentMode = data.getStringExtra("mode");
					if (IRCUT_MODE_UNSUPPORT.equals(currentMode)) {
						Toast.makeShort(mcontext, getString(R.string.device)
								+ getString(R.string.ircut_unsupport));
					}
					if (IRCUT_MODE_TIME.equals(currentMode)) {
						tv_ircut_time_line.setVisibility(View.VISIBLE);
						ll_ircut_time.setVisibility(View.VISIBLE);
					} else {
						tv_ircut_time_line.setVisibility(View.GONE);
						ll_ircut_time.setVisibility(View.GONE);
					}
					// The device's times replace the local ones, and the convertTime calls below
					// move the wheels to match.
					startTime = data.getStringExtra("startTime");
					endTime = data.getStringExtra("endTime");
					sn_ircut_channel.setSelection(Integer
							.parseInt(currentChannel));
					int index = modeList.indexOf(currentMode);
					sn_ircut_mode.setSelection(index);
					convertTime(true, startTime);
					convertTime(false, endTime);
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if (Constants.Action.RET_SET_IRCUT_SETTING
					.equals(action)) {
				// Dismisses the dialog opened by ircutSubmit; on success the host activity is
				// closed.
				pd.dismiss();
				String result = data.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext,
							getString(R.string.ircut_set_success));
					getActivity().finish();
				} else {
					Toast.makeShort(mcontext, getString(R.string.ircut_set_fail));
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ircutset_submit:
			ircutSubmit();
			break;
		}
	}

	/**
	 * Requires both times and a supported mode, then opens a new loading dialog and sends the
	 * setting. The times are sent even when the mode is not timed.
	 */
	private void ircutSubmit() {
		if (Tools.isEmpty(startTime) || Tools.isEmpty(endTime)) {
			Toast.makeShort(mcontext, getString(R.string.ircut_notget_info));
			return;
		}
		if (IRCUT_MODE_UNSUPPORT.equals(currentMode)) {
			Toast.makeShort(mcontext, getString(R.string.device)
					+ getString(R.string.ircut_unsupport));
			return;
		} else {
			pd = Utils.loading(mcontext, getString(R.string.loading));
			DevicesManage.getInstance().setIRcutSetting(DID,
					currentChannel, currentMode, startTime, endTime);
		}
	}

}
