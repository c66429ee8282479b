/*
 * Reads a device's Wi-Fi settings and sends it a new network name and password. setUpView lists
 * the phone's scanned networks and, when the phone is on Wi-Fi, starts a ShakeManager search
 * through mHandler. A reply with a matching DID supplies the device's mac, which is then sent
 * through WifiManager to fetch the device's current ssid and random value. Tapping a network opens
 * a password dialog, and setWifiInfo sends mac, random, ssid and the encoded password the same
 * way. All results come back as messages on mHandler, and isGetWifi tells searchOutWifiInfo
 * whether a reply answers the get or the set.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceWifiAdapter;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.XEditText;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class WifiSetFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	private static final String TAG = WifiSetFragment.class.getSimpleName();

	/**
	 * Created by excuteTimeOutTimer and cancelled by stopSearch.
	 */
	Timer timeOutTimer;
	private ListView lv_wifi_list;

	private WifiManager wifiManager;
	private android.net.wifi.WifiManager wifiMgr;

	private Context mcontext;
	
	private DeviceWifiAdapter wifiAdapter;

	private ProgressDialog pd;

	/**
	 * True while replies answer the get request; setWifiInfo sets it false, so the next ok reply
	 * counts as the set result and closes the screen.
	 */
	private boolean isGetWifi = false;
	boolean isRegFilter = false;
	/**
	 * Tracks whether pd is showing, so the handler dismisses it only once.
	 */
	private boolean isProgressShow = false;
	/**
	 * list holds the SSIDs shown by wifiAdapter; results holds the matching ScanResult objects in
	 * the same order.
	 */
	private List<String> list = new ArrayList<String>();
	private List<ScanResult> results =new ArrayList<ScanResult>();
	private String DID;
	private String MAC;
	private String SSID;
	/**
	 * Taken from the device's get reply; setWifiInfo refuses to send until it is set and then
	 * prefixes it to the password.
	 */
	private String random;
	private AlertDialog dialog;
	private String password;
	
	private static final int WIFI_LIST_INFO = 0x0003;
	private static final int RADARDING_START = 0x0001;
	private static final int TIMEOUT_SHOWDIALOG = 0x0002;
	
	/**
	 * Bound to the Looper of the thread that constructs the fragment. Returning false lets
	 * Handler's own handleMessage run as well, which does nothing by default.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressLint("DefaultLocale")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Message 17 only closes the loading dialog, and only if it is up.
			case 17:
				if (isProgressShow) {
					isProgressShow = false;
					pd.dismiss();
				}
				break;
			case 18:
				// A reply is used only if its DID matches this screen's and no mac is stored yet,
				// so later duplicates are ignored; any parse failure is swallowed.
				try {
					String strret = msg.obj.toString();
					JSONObject jobj = new JSONObject(strret);
					String did = jobj.getString("DID");
					if (did.equals(DID)) {
						if (Tools.isEmpty(MAC)) {
							if (isProgressShow) {
								isProgressShow = false;
								pd.dismiss();
							}
							MAC = jobj.getString("mac");
							ShakeManager.getInstance().stopShaking();
							getWifiInfo();
						}
					}
				} catch (Exception e) {
					
				}
				break;
			case WifiManager.WIFI_SEARCH_END:
				Log.e(TAG, "测试是否显示");
				break;
			case WifiManager.WIFI_RECEIVE_INFO:
				// Empty payloads are skipped; others are parsed as the get or set result.
				String str = msg.obj.toString();
				if (!Tools.isEmpty(str)) {
					searchOutWifiInfo(str);
				}
				break;
				
			case WIFI_LIST_INFO:
				// Pushes the list filled by startSearch into the adapter.
				wifiAdapter.update(list);
				break;

			case RADARDING_START:
				// The device search reports to mHandler and runs with a search time of 10000.
				ShakeManager.getInstance().setHandler(mHandler);
				ShakeManager.getInstance().setSearchTime(10000L);
				ShakeManager.getInstance().shaking();
				break;
			case TIMEOUT_SHOWDIALOG:
				// Posted by the 30000 ms timer when no random value has arrived.
				viewToast();
				break;
			}
			return false;
		}
	});
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_wifi, container, false);
	}

	@Override
	protected void initView() {
		this.mcontext = getActivity();
		lv_wifi_list = (ListView) getView().findViewById(R.id.lv_wifi_list);

	}

	@Override
	protected void setUpView() {
		// Must be set before initWifiInfo, whose startSearch reads scan results from it.
		wifiMgr = (android.net.wifi.WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		DID = getArguments().getString("DID");
		wifiAdapter = new DeviceWifiAdapter(mcontext, list);
		lv_wifi_list.setAdapter(wifiAdapter);
		lv_wifi_list.setOnItemClickListener(this);
		wifiManager = WifiManager.getInstance();
		initWifiInfo();
	}

	private void initWifiInfo() {
		// When the phone is not on Wi-Fi nothing happens: no dialog, no search, and the list stays
		// empty.
		if (isWifiConnected(mcontext)) {
			pd = Utils.loading(mcontext, getString(R.string.loading));
			isProgressShow = true;
			startSearch();
			Message msg = new Message();
			msg.what = RADARDING_START;
			mHandler.sendMessage(msg);
			isGetWifi = true;
		}
	}

	/*
	 * 获取WiFi的具体信息
	 */
	private void getWifiInfo() {
		try {
			JSONObject params = new JSONObject();
			// The request body is {"mac": MAC}, sent as raw bytes with its length under
			// GET_WIFI_INFO; an exception here is swallowed and no request goes out.
			params.accumulate("mac", MAC);

			byte[] bytes = params.toString().getBytes();
			WifiData wifiData = new WifiData(ConstantsCore.eBroadcastCMD.GET_WIFI_INFO, bytes, bytes.length);

			wifiManager.setHandler(mHandler);
			wifiManager.setWifiData(wifiData);
			wifiManager.setSearchTime(10000L);
			wifiManager.shaking();
		} catch (Exception e) {
		}


	}
	/**
	 * 開始搜索
	 */
	@SuppressLint("DefaultLocale")
	public void startSearch() {
		/*
		 * 获取扫描到的WiFi列表
		 */
		try {
			// Uses the scan results the system already holds and starts no new scan. SSIDs
			// containing "VIEWCAM-" are left out. If this throws, the catch skips the refresh
			// message.
			List<ScanResult> res = wifiMgr.getScanResults();
			for (ScanResult scan:res) {
				if (!Tools.isEmpty(scan)) {
					String sSID = scan.SSID;
					if (!sSID.contains("VIEWCAM-")) {
						list.add(sSID);
						results.add(scan);
					}
				}
			}

			Message msg = new Message();
			msg.what = WIFI_LIST_INFO;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
		}
		
	}
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return wifiNetworkInfo.isConnected();
	}
	
	@Override
	public void onClick(View v) {
	
	}
	
	/*
	 * 开启一个超时启动器
	 */
	public void excuteTimeOutTimer() {
		// Makes a new Timer on each call; after 30000 ms it posts a timeout only if random is
		// still empty, so a successful get reply suppresses it.
		timeOutTimer = new Timer();
		TimerTask mTask = new TimerTask() {

			@Override
			public void run() {
				if (Tools.isEmpty(random)) {
					Message message = new Message();
					message.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(message);
				}
			}
		};
		timeOutTimer.schedule(mTask, 30000L);
	}
	
	/**
	 * 搜索结果解析
	 */
	private void searchOutWifiInfo(String obj) {
		try {
			JSONObject jobj = new JSONObject(obj);
			String result = jobj.getString("result");
			// Any result other than "ok" goes to Utils.errorMessage and changes no state.
			if (!result.equals("ok")) {
				Utils.errorMessage(mcontext, result);
			} else {
				

				// On ok, both the WifiManager search and the timeout timer stop before the fields
				// are read; a missing field throws JSONException, which is only printed.
				wifiManager.stopShaking();
				stopSearch();
				String mac = jobj.getString("mac");
				String ssid = jobj.getString("ssid");
				String ran = jobj.getString("random");
				String text;
				// After a set (isGetWifi false), the ok reply shows success, closes pd and
				// finishes the activity.
				if (!isGetWifi) {
					text = getString(R.string.wifi_set_info_success);
					Toast.makeShort(mcontext, text);
					pd.dismiss();
					getActivity().finish();
				} else {
					// On the first reply, or when any stored field is empty, all three are stored;
					// an identical repeat gets the "exist" message; any difference replaces all
					// three.
					if (Tools.isEmpty(MAC) || Tools.isEmpty(SSID) || Tools.isEmpty(random)) {
						MAC = mac;
						SSID = ssid;
						random = ran;
						text = getString(R.string.wifi_get_info_success);
					} else {
						if (MAC.equals(mac) && SSID.equals(ssid) && random.equals(ran)) {
							text = getString(R.string.wifi_set_exist_success);
						} else {
							MAC = mac;
							SSID = ssid;
							random = ran;
							text = getString(R.string.wifi_get_info_success);
						}
					}
					Log.i(TAG, "search-result:" + result);
					Toast.makeShort(mcontext, text);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	public void startTimeOut(){
		excuteTimeOutTimer();
		// The start message is posted from a new thread but handled on mHandler's thread.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = RADARDING_START;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onStop() {
		// Leaving the screen cancels only the timeout timer; the searches are stopped in
		// onDestroy.
		super.onStop();
		stopSearch();

	}
	/**
	 * 停止搜索
	 */
	private void stopSearch() {

		if (timeOutTimer != null) {
			timeOutTimer.cancel();
		}
		
	}

	private void viewToast() {
		Toast.makeShort(mcontext, getString(R.string.wifi_get_info_failed));
		stopSearch();

	}

	/**
	 * Whether the password is shown in plain text; flipped on each tap of the right drawable.
	 */
	private boolean mIsShow = false;
	private void viewDialog(final String ssid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		View view = View.inflate(mcontext, R.layout.dialog_set_wifi_layout, null);
		TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
		tv_wifi_name.setText(ssid);
		final XEditText et_wifi_pwd = (XEditText) view.findViewById(R.id.et_wifi_pwd);
		
		
		Drawable drawable = getResources().getDrawable(R.drawable.wifi_pwd_show_hide);
		// setCompoundDrawables draws only with bounds set, here 80 by 80 pixels.
		drawable.setBounds(0, 0, 80, 80);
		et_wifi_pwd.setCompoundDrawables(null, null, drawable, null);
		et_wifi_pwd.setDrawableRightListener(new XEditText.DrawableRightListener() {
			
			@Override
			public void onDrawableRightClick(View view) {
				// Switches between visible and masked password input, keeping TYPE_CLASS_TEXT; the
				// field's selected state follows mIsShow.
				if(!mIsShow){
					et_wifi_pwd.setSelected(true);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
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
				// The text is stored in the field and sent with the tapped ssid; the dialog stays
				// open.
				password = et_wifi_pwd.getText().toString();
				setWifiInfo(ssid,password);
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
		// Places the custom view with zero padding on all sides.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){

			@Override
			public void onShow(DialogInterface dialog) {
				// Asks for the keyboard once the dialog is on screen, when the field can take
				// input.
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    
				inputManager.showSoftInput(et_wifi_pwd, InputMethodManager.SHOW_IMPLICIT);
			}
			
		});
		dialog.show();
	}

	/*
	 * 设置wifi
	 */
	private void setWifiInfo(String ssid , String pwd) {
		
		// Requires a random value from an earlier get reply and a non-empty password.
		if (Tools.isEmpty(random)) {
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
		} else {
			if (Tools.isEmpty(pwd)) {
				Toast.makeShort(mcontext, getString(R.string.pwd_null));
			} else {
				isGetWifi = false;
				pd = Utils.loading(mcontext, getString(R.string.loading));
				isProgressShow = true;
				// The password sent is Base64 of "random:pwd" in Base64.DEFAULT, which adds a
				// trailing line break; random "ab" and pwd "x" give "YWI6eA==" plus a newline.
				String password = random + ":" + pwd;
				String encode = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

				JSONObject json = new JSONObject();
				try {
					json.accumulate("mac", MAC);
					json.accumulate("random", random);
					json.accumulate("ssid", ssid);
					json.accumulate("password", encode);

				} catch (Exception e) {
				}
				wifiManager.setHandler(mHandler);

				// The body holds mac, random, ssid and the encoded password, sent under
				// SET_WIFI_INFO with the same search time of 10000; the reply returns as
				// WIFI_RECEIVE_INFO.
				WifiData wifiData = new WifiData(ConstantsCore.eBroadcastCMD.SET_WIFI_INFO, json.toString().getBytes(),
						json.toString().getBytes().length);

				wifiManager.setWifiData(wifiData);

				wifiManager.setSearchTime(10000L);
				wifiManager.shaking();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes the SSID from the tapped row's text rather than from list.
		TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
		viewDialog(tv_ssid.getText().toString());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops both the WifiManager exchange and the ShakeManager search that this screen may
		// have started.
		wifiManager.stopShaking();
		ShakeManager.getInstance().stopShaking();
	}

}
