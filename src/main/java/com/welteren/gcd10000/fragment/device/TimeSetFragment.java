/*
 * Shows a device's clock and time zone and lets the user pick new values on six wheels, then sends
 * them to the device. setUpView asks DevicesManage for the device time and shows a progress
 * dialog. The reply arrives as a broadcast on the receiver registered at the end of initView,
 * which fills the labels and wheels. The submit button turns the wheel positions back into the
 * shared calendar and sends it, and a successful set reply closes the activity. The progressShow
 * flag ties each request to its reply: replies are handled only while it is set, and cancelling
 * the dialog clears it.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.widget.OnWheelScrollListener;
import com.welteren.gcd10000.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeSetFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = TimeSetFragment.class.getSimpleName();
	/**
	 * Read from the fragment arguments in setUpView and passed to every get and set call.
	 */
	private String DID;

	private TextView tv_time_zone;
	private TextView tv_date_time;
	
	private Button btn_timeset_submit;
	
	
	private WheelView date_zone;
	private WheelView date_year;
	private WheelView date_month;
	private WheelView date_day;
	private WheelView date_hour;
	private WheelView date_minute;
	
	/**
	 * Starts as the phone's current time so the wheels have first positions. A successful get
	 * reply replaces it, and submit edits and sends this same object.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Filled during construction; maps a whole-hour offset in seconds to its hour, e.g. 28800 to
	 * 8.
	 */
	private Map<Integer, Integer> zoneMap = convertTimeZone();
	
	/**
	 * Set only by regFilter, so onDestroy unregisters only a receiver that was actually
	 * registered.
	 */
	private boolean isRegFilter = false;
	/**
	 * True while a request's progress dialog is pending; a cancel clears it so late replies are
	 * ignored.
	 */
	private boolean progressShow = false;
	private ProgressDialog pd;
	
	
	/**
	 * Handles both get-time and set-time replies; the receiver has to be in place before the reply
	 * is broadcast or the reply is lost.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_GET_DEVICETIME);
		filter.addAction(Constants.Action.RET_SET_DEVICETIME);
		getActivity().registerReceiver(receiver, filter);
    }
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies are handled only while progressShow is true, so one arriving after the user
			// cancels is dropped; the dialog is dismissed for either action.
			if(progressShow){
				pd.dismiss();
				String action = intent.getAction();
				if(Constants.Action.RET_GET_DEVICETIME.equals(action)){
					String result = intent.getStringExtra("result");
					if("ok".equals(result)){
						// The device time arrives as a serialized Calendar and replaces the shared
						// one, so a later submit edits the received zone and fields.
						calendar = (Calendar) intent.getSerializableExtra("time");
						initDeviceSysTime();
					}
					
				}else if(Constants.Action.RET_SET_DEVICETIME.equals(action)){
					String result = intent.getStringExtra("result");
					// Only "ok" counts as success and finishes the hosting activity; any other
					// result shows a failure toast and keeps the screen open.
					if("ok".equals(result)){
						Toast.makeShort(getActivity(),getString(R.string.time_set_success));
						getActivity().finish();
					}else{
						Toast.makeShort(getActivity(),getString(R.string.time_set_fail));
					}
				}
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_time, container,false);
	}
	
	@Override
	protected void initView() {
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_time));
		tv_time_zone = (TextView) getView().findViewById(R.id.tv_time_zone);
		tv_date_time = (TextView) getView().findViewById(R.id.tv_date_time);
		btn_timeset_submit = (Button) getView().findViewById(R.id.btn_timeset_submit);
		btn_timeset_submit.setOnClickListener(this);
		
		
		// One listener is shared by the zone, year, month and day wheels; both the start and the
		// end of a scroll re-fit the day wheel to the chosen month.
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				updateStatus();
			}

			public void onScrollingFinished(WheelView wheel) {
				updateStatus();
			}
		};
		
		
		
		//指定时区
		int time_zone = 19;//东8区
		// Wheel index i stands for offset i - 11, so index 19 selects +8 and index 0 selects -11;
		// submit subtracts the same 11.
		date_zone = (WheelView) getView().findViewById(R.id.date_zone);
		date_zone.setViewAdapter(new DateNumericAdapter(getActivity(), -11, 12));
		date_zone.setCurrentItem(time_zone);
		date_zone.addScrollingListener(scrolledListener);
        date_zone.setCyclic(true);
		
		
		// 设置年
		int curYear = calendar.get(Calendar.YEAR);
		// The index is the year minus 2000 over 2000..2060, so 2024 sits at index 24.
		date_year = (WheelView) getView().findViewById(R.id.date_year);
		date_year.setViewAdapter(new DateNumericAdapter(getActivity(), 2000, 2060));
		date_year.setCurrentItem(curYear - 2000);
		date_year.addScrollingListener(scrolledListener);
		date_year.setCyclic(true);
		// 设置月
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		// The index runs 0..11 and so equals Calendar.MONTH directly, which submit and
		// initDeviceSysTime rely on.
		date_month = (WheelView) getView().findViewById(R.id.date_month);
		date_month.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 12));
		date_month.setCurrentItem(curMonth - 1);
		date_month.addScrollingListener(scrolledListener);
		date_month.setCyclic(true);
		// 设置日
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Starts with 31 days; updateStatus narrows it once the month or year is scrolled.
		date_day = (WheelView) getView().findViewById(R.id.date_day);
		date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 31));
		date_day.setCurrentItem(curDay - 1);
		date_day.addScrollingListener(scrolledListener);
		date_day.setCyclic(true);
		// 设置时
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		// The hour and minute wheels get no scrolling listener because they never change the day
		// count.
		date_hour = (WheelView) getView().findViewById(R.id.date_hour);
		date_hour.setViewAdapter(new DateNumericAdapter(getActivity(), 0, 23));
		date_hour.setCurrentItem(curHour);
		date_hour.setCyclic(true);
		// 设置分
		int curMinute = calendar.get(Calendar.MINUTE);
		date_minute = (WheelView) getView().findViewById(R.id.date_minute);
		date_minute.setViewAdapter(new DateNumericAdapter(getActivity(), 0, 59));
		date_minute.setCurrentItem(curMinute);
		date_minute.setCyclic(true);
		
		regFilter();
	}
	
	@Override
	protected void setUpView() {
		// The arguments must carry a "DID" string; the request goes out before the dialog appears.
		DID = getArguments().getString("DID");
	 	DevicesManage.getInstance().getDeviceSysTime(DID);
		initDataLoading();
	}
	
	/**
	 * Marks a request as pending and shows a progress dialog that outside taps cannot close; a
	 * back-press cancel clears progressShow so the pending reply is ignored.
	 */
	private void initDataLoading() {
		progressShow = true;
		pd = new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "EMClient.getInstance().onCancel");
				progressShow = false;
			}
		});
		pd.setMessage(getResources().getString(R.string.data_loading));
		pd.show();

	}
	
	/**
	 * Adjusts the day wheel to the number of days in the selected month
	 */
	public void updateStatus() {
		// Wheel indexes convert back to real values, e.g. indexes 24 and 1 give February 2024.
		int year = date_year.getCurrentItem() + 2000;
		int month = date_month.getCurrentItem() + 1;

		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {
			date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 31));
		} else if (month == 2) {
			boolean isLeapYear = false;
			// Century years are leap only when divisible by 400, other years when divisible by 4:
			// 2000 and 2024 are leap, 2100 is not.
			if(year % 100 == 0){
				if(year % 400 == 0){
					isLeapYear = true;
				}else{
					isLeapYear = false;
				}
			}else if(year % 4 == 0){
				isLeapYear = true;
			}else{
				isLeapYear = false;
			}
			
			if (isLeapYear) {
				// In a leap February the last valid index is 28 (day 29), so a selected day 30 or
				// 31 is scrolled away before the adapter shrinks to 29 entries.
				if(date_day.getCurrentItem() > 28){
					date_day.scroll(30, 2000);
				}
				date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 29));
			} else {
				// With 28 days, any index above 27 means day 29 to 31 is selected.
				if(date_day.getCurrentItem() > 27){
					date_day.scroll(30, 2000);
				}
				date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 28));
			}
		} else {
			// For 30-day months only index 30 (day 31) needs moving.
			if(date_day.getCurrentItem() > 29){
				date_day.scroll(30, 2000);
			}
			date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 30));
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void initDeviceSysTime(){
		// getSerializableExtra returns null when the reply has no "time" extra, and then nothing
		// is shown.
		if(calendar != null){
			// Both labels are formatted in the received calendar's own zone, so they show the
			// device's wall clock rather than the phone's.
			SimpleDateFormat sdf = new SimpleDateFormat("zzz");
			sdf.setTimeZone(calendar.getTimeZone());
			String format = sdf.format(calendar.getTime());
			tv_time_zone.setText(format);
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateFormat.setTimeZone(calendar.getTimeZone());
			format = dateFormat.format(calendar.getTime());
			tv_date_time.setText(format);
			
			// A new Calendar for the current moment, moved into the received zone; the zone and
			// date wheels take their values from it.
			Calendar instance = Calendar.getInstance();
			instance.setTimeZone(calendar.getTimeZone());
			TimeZone timeZone = instance.getTimeZone();
			int rawOffset = timeZone.getRawOffset();
			// The raw offset in milliseconds becomes seconds for the lookup: 28,800,000 ms gives
			// 28800, then hour 8, then wheel index 19.
			Integer zone = zoneMap.get(rawOffset / 1000);
			// A zone off the whole hours -11..12 leaves the wheel where it is.
			if (zone != null) {
				date_zone.setCurrentItem(zone + 11);
			}
			date_year.setCurrentItem(instance.get(Calendar.YEAR) - 2000);
			// Calendar.MONTH is already 0-based and matches the month wheel index with no
			// adjustment.
			date_month.setCurrentItem(instance.get(Calendar.MONTH));
			
			date_day.setCurrentItem(instance.get(Calendar.DAY_OF_MONTH) - 1);
			date_hour.setCurrentItem(instance.get(Calendar.HOUR_OF_DAY));
			date_minute.setCurrentItem(instance.get(Calendar.MINUTE));
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> convertTimeZone(){
		Map<Integer, Integer> zoneMap = new HashMap<Integer, Integer>();
		for(int i = -11;i <= 12;i ++){
			zoneMap.put(i * 60 * 60, i);
		}
		
		return zoneMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws, hence the flag.
		if(isRegFilter){
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_timeset_submit:
				submit();
				break;
	
			default:
				break;
			}
	}

	private void submit() {
		// Each wheel index turns back into a value: zone index 19 gives +8, day index 0 gives day
		// 1, and the month index stays 0-based for Calendar.set.
		int zone = date_zone.getCurrentItem() - 11;
		int year = date_year.getCurrentItem() + 2000;
		int month = date_month.getCurrentItem();
		int day = date_day.getCurrentItem() + 1;
		int hour = date_hour.getCurrentItem();
		int minute = date_minute.getCurrentItem();
		
		// The raw offset of the calendar's zone becomes the chosen hours in milliseconds (+8 gives
		// 28,800,000). The zone is set back on the calendar before the fields, so the fields are
		// taken in that zone.
		TimeZone timeZone = calendar.getTimeZone();
		timeZone.setRawOffset(zone * 60 * 60 * 1000);
		calendar.setTimeZone(timeZone);
		// Seconds and milliseconds keep whatever values calendar already held.
		calendar.set(year, month, day, hour, minute);
		DevicesManage.getInstance().setDeviceSysTime(DID, calendar);
		// Shows the dialog again so the receiver accepts the set reply.
		initDataLoading();
	}
}
