/*
 * Configures a device's Wi-Fi in two phases, then finds the device on the LAN. Once the phone's
 * Wi-Fi is connected, it lists nearby networks and broadcasts GET_WIFI_INFO for the MAC taken from
 * the "searchResult" extra, and the reply stores MAC, SSID and random. Picking a network and
 * entering a password broadcasts SET_WIFI_INFO; a successful reply makes the phone join that
 * network and search repeatedly until a device with the same MAC answers, which opens
 * DeviceAddActivity. Timer, broadcaster and worker-thread results all arrive through mHandler, and
 * isGetWifi tells which phase a reply belongs to.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceWifiAdapter;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.XEditText;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams"})
public class DeviceWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = DeviceWifiActivity.class.getSimpleName();
	private Context context;
	private ProgressDialog pd;
	
	private ListView lv_wifi_list;
	private DeviceWifiAdapter wifiAdapter;
	private WifiAdmin wifiAdmin;
	private WifiManager wifiManager;
	private String random;
	private String MAC;
	private String SSID;
	private String searchResult;
	private String password;
	// False before the phone's Wi-Fi connects and again after setWifiInfo sends; true during the
	// get phase. searchOutWifiInfo branches on it.
	private boolean isGetWifi=false;
	boolean isRegFilter = false;
	private boolean isProgressShow=false;
	
	private static final int RADARDING_START = 1;
	private static final int TIMEOUT_SHOWDIALOG = 2;
	private static final int WIFI_LIST_INFO = 3;

	private Timer timer;
	// list is the same object handed to wifiAdapter and holds the SSIDs shown; results keeps the
	// matching ScanResult objects in the same order. Both are only ever appended to.
	private List<String> list = new ArrayList<String>();
	private List<ScanResult> results = new ArrayList<ScanResult>();
		
	// Built while the activity is constructed on the main thread, so every case below runs there,
	// whichever thread sent the message.
	private Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressLint("DefaultLocale")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RADARDING_START:
				getWifiInfo();
				break;
			case TIMEOUT_SHOWDIALOG:
				viewToast();
				break;
			case WIFI_LIST_INFO:
				// The adapter refresh is posted here rather than done in startSearch, which runs
				// on the polling timer's thread.
				wifiAdapter.update(list);
				break;
				
			case WifiManager.WIFI_SEARCH_END:
				Log.e(TAG, "测试是否显示");
				break;
				
			// Replies to both the GET_WIFI_INFO and SET_WIFI_INFO broadcasts arrive here; empty
			// payloads are dropped.
			case WifiManager.WIFI_RECEIVE_INFO:
				String re = msg.obj.toString();
				if (!Tools.isEmpty(re)) {
					searchOutWifiInfo(re);
				}

				break;
				
				
			// Messages with what 18 are parsed as JSON holding "DID" and "mac". Only the first one
			// whose mac equals MAC while isSearchDevice is set opens DeviceAddActivity, because
			// the flag is cleared before anything else; malformed JSON is silently ignored.
			case 18:
				try {
					String result = msg.obj.toString();
					JSONObject jso = new JSONObject(result);
					String result_DID = jso.getString("DID");
					String mac = jso.getString("mac");
					if (!Tools.isEmpty(MAC) && MAC.equals(mac) && isSearchDevice) {
						isSearchDevice = false;
						ShakeManager.getInstance().stopShaking();
						if(isProgressShow&&pd!=null){
							pd.dismiss();
						}
						Intent i = new Intent(context, DeviceAddActivity.class);
						i.putExtra("DID", result_DID);
						i.putExtra("lan", 1);
						startActivity(i);
						finish();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			// Returning false lets Handler's own handleMessage run after this callback as well.
			return false;
		}
	});
	private AlertDialog dialog;
	private boolean mIsShow = false;
	// 0 means the device search has not started yet; the first pass of startSearchDevice's loop
	// stores the current time here.
	long search_last_time = 0;
	// Loop condition for startSearchDevice's thread; cleared on a MAC match, after 120 s, or in
	// onDestroy.
	boolean isSearchDevice = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi);
		context = this;
		Intent i = getIntent();
		
		initTitleView();
		tv_page_title.setText(getString(R.string.menu_wifi_config));
		searchResult = i.getStringExtra("searchResult");

		initView();
		setUpView();

	}
	
	private void initView(){
		lv_wifi_list = (ListView) findViewById(R.id.lv_wifi_list);
	}
	
	private void setUpView() {
		wifiAdmin = new WifiAdmin(context);
		wifiAdapter = new DeviceWifiAdapter(context, list);
		lv_wifi_list.setAdapter(wifiAdapter);
		lv_wifi_list.setOnItemClickListener(this);
		wifiManager = WifiManager.getInstance();
		initWifiInfo();
	}

	private void initWifiInfo() {
		pd =Utils.loading(context, getString(R.string.loading));
		isProgressShow=true;
		// Polls once a second, first after 2 s, until the phone reports a connected Wi-Fi network.
		// The task then cancels its own timer, so startSearch and startTimeOut run exactly once.
		// It runs on the Timer's thread.
		timer = new Timer("delay_loading_timer");
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isWifiConnected(context) && isProgressShow) {
					pd.dismiss();
					timer.cancel();
					startSearch();
					startTimeOut();
					// Marks the get phase so that replies are stored rather than treated as a
					// finished set.
					isGetWifi=true;
				}
			}

		}, 2000, 1 * 1000);

	}

	private void getWifiInfo() {
		if (searchResult != null) {
			// Expects the form prefix-hexmac; for "X-001122AABBCC" the second segment becomes
			// "00:11:22:AA:BB:CC". The substrings run before the try block and need at least 12
			// characters in that segment.
			String[] ss = searchResult.split("-");
			if (ss.length > 1) {
				String mac = ss[1];
				StringBuffer sb = new StringBuffer();
				sb.append(mac.substring(0, 2));
				sb.append(":");
				sb.append(mac.substring(2, 4));
				sb.append(":");
				sb.append(mac.substring(4, 6));
				sb.append(":");
				sb.append(mac.substring(6, 8));
				sb.append(":");
				sb.append(mac.substring(8, 10));
				sb.append(":");
				sb.append(mac.substring(10, 12));
				MAC = sb.toString();
				Log.e(TAG, "mac:" + sb.toString());
				try {
					JSONObject object = new JSONObject();
					object.accumulate("mac", sb.toString());
					byte[] data = object.toString().getBytes();
					// Sends {"mac": MAC} as a GET_WIFI_INFO broadcast for 10 s; replies reach
					// mHandler as WIFI_RECEIVE_INFO.
					WifiData wifiData = new WifiData(ConstantsCore.eBroadcastCMD.GET_WIFI_INFO, data, data.length);
					wifiManager.setHandler(mHandler);
					wifiManager.setWifiData(wifiData);
					wifiManager.setSearchTime(10000);
					wifiManager.shaking();
				} catch (Exception e1) {
				}
			}
		}

	}
	
	@SuppressLint("DefaultLocale")
	public void startSearch() {

		try {

			// Appends every scanned SSID except those containing "VIEWCAM-", then posts
			// WIFI_LIST_INFO. Any exception abandons the scan without showing a message.
			wifiAdmin.startScan();
			List<ScanResult> res = wifiAdmin.getWifiList();
			for (ScanResult scan : res) {
				if (!Tools.isEmpty(scan)) {
					String sSID = scan.SSID;
					if (sSID.contains("VIEWCAM-")) {
					} else {
						list.add(sSID);
						results.add(scan);
					}
				}
			}
			Message msg = new Message();
			msg.what = WIFI_LIST_INFO;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			return;
		}
	}
	
	
	// Looks only at the TYPE_WIFI network, so a phone online through mobile data still counts as
	// not connected.
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	@Override
	public void onClick(View v) {
	
	}
	
	Timer timeOutTimer;

	public void excuteTimeOutTimer() {

		// One-shot check 30 s after the get broadcast starts.
		timeOutTimer = new Timer();
		TimerTask mTask = new TimerTask() {
			@Override
			public void run() {
				// random is filled only by a successful get reply, so if it is still empty after
				// 30 s the device never answered, and the failure toast is shown.
				if (!Tools.isEmpty(random)) {

				} else {
					Message message = new Message();
					message.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(message);
				}
			}
		};
		timeOutTimer.schedule(mTask, 30 * 1000);
	}
	
	private void searchOutWifiInfo(String obj) {
		try {
			JSONObject json = new JSONObject(obj);
			String result = json.getString("result");
			// Replies whose result is not "ok" are ignored, so the broadcast and the timeout keep
			// running.
			if (result.equals("ok")) {
				String msg = "";
				wifiManager.stopShaking();
				stopSearch();
				String mac = json.getString("mac");
				String ssid = json.getString("ssid");
				String ranInfo = json.getString("random");

				// isGetWifi false means this reply answers SET_WIFI_INFO: the phone then joins
				// ssid using the password field set when the dialog's OK was pressed.
				if(!isGetWifi){
					msg = getString(R.string.wifi_set_info_success);
					addWifiConfig(ssid, password);
				}else{
					// In the get phase, a reply that matches the stored MAC, SSID and random only
					// reports that the settings already exist; any other reply overwrites all
					// three fields.
					if (!Tools.isEmpty(MAC) && !Tools.isEmpty(SSID)
							&& !Tools.isEmpty(random)) {
						if (MAC.equals(mac) && SSID.equals(ssid)
								&& random.equals(ranInfo)) {
							msg = getString(R.string.wifi_set_exist_success);
						} else {
							MAC = mac;
							SSID = ssid;
							random = ranInfo;
							msg = getString(R.string.wifi_get_info_success);
						}
					} else {
						MAC = mac;
						SSID = ssid;
						random = ranInfo;
						msg = getString(R.string.wifi_get_info_success);
					}
				}
				
				
					
					Log.i(TAG, "search-result:" + result);
				Toast.makeShort(context, msg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void startTimeOut() {
		excuteTimeOutTimer();

		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = RADARDING_START;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopSearch();
	}
	
	// Cancels only the 30 s timeout; the WifiManager broadcast is stopped separately.
	private void stopSearch() {
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
		}
	}

	private void viewToast() {
		Toast.makeShort(context, getString(R.string.wifi_get_info_failed));
		stopSearch();
	}

	private void viewDialog(final String ssid) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.dialog_set_wifi_layout, null);
		TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
		tv_wifi_name.setText(ssid);
		final XEditText et_wifi_pwd = (XEditText) view.findViewById(R.id.et_wifi_pwd);
		Drawable right = getResources().getDrawable(R.drawable.wifi_pwd_show_hide);
		// The show/hide icon is given fixed 80×80 pixel bounds, which setCompoundDrawables needs
		// because it does not size the drawable itself.
		right.setBounds(0, 0, 80, 80);
		et_wifi_pwd.setCompoundDrawables(null, null, right, null);
		et_wifi_pwd.setDrawableRightListener(new XEditText.DrawableRightListener() {
			public void onDrawableRightClick(View view) {
				// mIsShow is a field, so the visible/hidden state carries over to the next dialog
				// opened.
				if (!mIsShow) {
					et_wifi_pwd.setSelected(true);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					et_wifi_pwd.setSelected(false);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				mIsShow = !mIsShow;

			}
		});

		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in a field because addWifiConfig reads it later, when the set reply
				// arrives.
				password = et_wifi_pwd.getText().toString();
				setWifiInfo(ssid, password);
			}
		});

		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(et_wifi_pwd, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();

	}

	private void setWifiInfo(String ssid, String pwd) {
		// The set command cannot be sent before a get reply has supplied random, and an empty
		// password is refused.
		if (Tools.isEmpty(random)) {
			Toast.makeShort(context, getString(R.string.wifi_no_get_device));
		} else if (Tools.isEmpty(pwd)) {
			Toast.makeShort(context, getString(R.string.pwd_null));
		} else {
			isGetWifi=false;
			pd =Utils.loading(context, getString(R.string.loading));
			isProgressShow=true;
			// The device receives Base64 of "random:pwd"; for random "r1" and pwd "p" this is
			// "cjE6cA==" plus the line break that Base64.DEFAULT appends.
			String password = random + ":" + pwd;
			String encod = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
			JSONObject json = new JSONObject();
			try {
				json.accumulate("mac", MAC);
				json.accumulate("random", random);
				json.accumulate("ssid", ssid);
				json.accumulate("password", encod);
			} catch (Exception e1) {
			}

			wifiManager.setHandler(mHandler);
			WifiData wifiData = new WifiData(ConstantsCore.eBroadcastCMD.SET_WIFI_INFO, json.toString().getBytes(), json.toString().getBytes().length);
			wifiManager.setWifiData(wifiData);
			// Uses the same 10 s broadcast window as the get request; the reply comes back through
			// WIFI_RECEIVE_INFO with isGetWifi now false.
			wifiManager.setSearchTime(10 * 1000);
			wifiManager.shaking();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The SSID is read from the clicked row's view rather than from list by position.
		TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
		String ssid = tv_ssid.getText().toString();
		viewDialog(ssid);
	}
	
	
	

	private void addWifiConfig(final String ssid, final String pwd) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if(isProgressShow){
			pd.dismiss();
		}
		// Replaces pd with a new loading dialog that stays up until a device is found or the 120 s
		// search gives up.
		pd =Utils.loading(context, getString(R.string.wifi_search_loading));
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				WifiConfiguration wifiInfo = wifiAdmin.createWifiInfo(ssid, pwd,3);
				wifiAdmin.addNetwork(wifiInfo);
				// Waits in 100 ms steps while the Wi-Fi radio is switching on or off, then starts
				// the LAN search.
				while (wifiAdmin.checkState() == android.net.wifi.WifiManager.WIFI_STATE_DISABLING
						|| wifiAdmin.checkState() == android.net.wifi.WifiManager.WIFI_STATE_ENABLING) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} 
				startSearchDevice();
			}
		}).start();
	}

	private void startSearchDevice() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					while (isSearchDevice) {
						long time = System.currentTimeMillis();
						// The start time is stored only once, so the 120 s limit runs from the
						// first pass and not from each broadcast.
						if (search_last_time == 0) {
							search_last_time = time;
						}
						// After 120 s without a match, the search stops: the dialog is closed and
						// the loop ends at its next check.
						if (time-search_last_time > 1000*120) {
							if(isProgressShow&&pd!=null){
								pd.dismiss();
							}
							ShakeManager.getInstance().stopShaking();
							isSearchDevice = false;
						}
						// Each pass broadcasts for 5 s, then sleeps 5 s, so matching replies come
						// into mHandler as what 18.
						ShakeManager.getInstance().setHandler(mHandler);
						ShakeManager.getInstance().setSearchTime(1000*5);
						ShakeManager.getInstance().shaking();
						Thread.sleep(5000);
					}

				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing isSearchDevice ends startSearchDevice's loop at its next check, and both
		// broadcasters are told to stop.
		timer.cancel();
		isSearchDevice = false;
		wifiManager.stopShaking();
		ShakeManager.getInstance().stopShaking();
	}

}
