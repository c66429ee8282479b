/*
 * Finds camera hotspots and lets the user join one. A repeating timer waits for the phone's Wi-Fi
 * to connect, giving up with a toast after about eight seconds. Once connected, it starts a
 * ten-second timeout and posts a message that runs one scan. Any scanned SSID containing VIEWCAM-,
 * in any case, is posted to a single main-thread handler, which appends it to the shared list
 * shown by the adapter while isRadaring is true. Tapping an entry asks for confirmation, then adds
 * a network configuration for that SSID and opens DeviceWifiActivity with it.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.WifiHotspotAdapter;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备热点Wifi搜索界面
 */
public class DeviceWifiHotspotActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/** 设备找到热点Wifi */
	private static final int SEARCHED_DEVICE_HOTSPOT = 3;
	/** 开始扫描 */
	private static final int RADARDING_START = 1;
	/** 扫描超时 */
	private static final int TIMEOUT_SHOWDIALOG = 2;
	private static final String TAG = DeviceWifiHotspotActivity.class.getSimpleName();
	
	/**
	 * Set to this activity in onCreate; used by the timer tasks, dialogs and the Wi-Fi helper.
	 */
	private Context context;

	private WifiAdmin wifiAdmin;
	private WifiHotspotAdapter wifiHotspotAdapter;

	private TextView tv_wifi_hotspot,tv_wifi_hotspot_line;
	private ListView lv_wifi_hotspot;
	/**
	 * SSID the user tapped; stays null until an item click, and the ten-second timeout only
	 * reports while it is still empty.
	 */
	private String searchResult;
	/** 是否已经开始雷达扫描 */
	private boolean isRadaring=false;
	/**扫描热点列表*/
	private List<String> list = new ArrayList<String>();
	/** 加载对话框 */
	private ProgressDialog pd;
	/** 加载对话框是否已经显示 */
	private boolean isProgressShow = false;
	/** 加载时间 */
	private long loadTimeOut = 0;
	Timer mTimer;
	/**
	 * One-shot ten-second timer from excuteTimeOutTimer, cancelled by stopTimer.
	 */
	Timer timeOutTimer;
	/**
	 * Repeating timer from getWifiInfo that waits for Wi-Fi; cancelled by its own task or in
	 * onDestroy.
	 */
	private Timer timer;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi_hotspot);
		context = this;
		initTitleView();
		tv_page_title.setText(getString(R.string.wifi_hotspot_search));
		initView();
		// initView must come first, since setUpView sets the adapter on the list view it finds.
		setUpView();
	}

	private void initView() {
		tv_wifi_hotspot = (TextView) findViewById(R.id.tv_wifi_hotspot);
		lv_wifi_hotspot = (ListView) findViewById(R.id.lv_wifi_hotspot);
		tv_wifi_hotspot_line = (TextView) findViewById(R.id.tv_wifi_hotspot_line);
		lv_wifi_hotspot.setOnItemClickListener(this);
	}
	
	private void setUpView() {
		wifiAdmin = new WifiAdmin(context);
		showSearch();
		// The adapter gets the same list object that the handler later appends to.
		wifiHotspotAdapter = new WifiHotspotAdapter(DeviceWifiHotspotActivity.this, list);
		lv_wifi_hotspot.setAdapter(wifiHotspotAdapter);
		getWifiInfo();
	}
	
	
	/**
	 * 显示正在加载
	 */
	private void showSearch()
	{
		tv_wifi_hotspot.setVisibility(View.VISIBLE);
		tv_wifi_hotspot_line.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏正在加载
	 */
	private void hideSearch()
	{
		tv_wifi_hotspot.setVisibility(View.GONE);
		tv_wifi_hotspot_line.setVisibility(View.GONE);
	}
	
	/**
	 * 等待Wifi连接，连接后开始扫描设备热点
	 */
	private void getWifiInfo() {
		pd = Utils.loading(context, getString(R.string.loading));
		isProgressShow = true;
		timer = new Timer("delay_loading_timer");
		// Runs on the timer's own thread, first after two seconds and then every second.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				long currentTimeMillis = System.currentTimeMillis();
				// The first tick stores its time, so the limit counts from there: with the first
				// tick at 2 s, the difference first exceeds 8000 ms at about the 11 s tick.
				if (loadTimeOut == 0) {
					loadTimeOut = currentTimeMillis;
				}
				if (currentTimeMillis - loadTimeOut > 8 * 1000) {
					pd.dismiss();
					timer.cancel();
					loadTimeOut = 0;
					Toast.makeShort(context, getString(R.string.wifi_not_connect));
				}
				// Once Wi-Fi is connected the wait ends, the timeout and scan start, and the
				// handler may accept found hotspots.
				if (isWifiConnected(context) && isProgressShow) {
					pd.dismiss();
					timer.cancel();
					startTimeOut();
					isRadaring = true;
				}
			}
		}, 2000, 1000);
	}

	/**
	 * Reports only the TYPE_WIFI network's connection state from ConnectivityManager.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifiNetworkInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifiNetworkInfo.isConnected();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same list the adapter shows, so the tapped SSID becomes the
		// selection.
		searchResult = list.get(position);
		wifiNext();
	}
	
	/**
	 * searchResult不为空，才能进入下一环节
	 */
	private void wifiNext() {
		if (searchResult == null) {
			Toast.makeShort(this, R.string.wifi_hotspot_not_exsit);
		} else {
			PublicFunction.showDialog(getString(R.string.alert_info),getString(R.string.wifi_modify_net_warning), getString(R.string.cancel), getString(R.string.ok), this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Adds the network off the main thread, then opens the next screen
								// with the SSID as the searchResult extra.
								new Thread(new Runnable() {
									@Override
									public void run() {
										addWifiConfig();
										Intent intent = new Intent(context, DeviceWifiActivity.class);
										intent.putExtra("searchResult", searchResult);
										startActivity(intent);
									}
								}).start();
							}
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * 添加设备热点的Wifi配置
	 */
	private void addWifiConfig() {
		// Builds a configuration for the chosen SSID with a fixed key and a type argument of 3, as
		// WifiAdmin defines it, then registers it.
		WifiConfiguration wifiConfig = wifiAdmin.createWifiInfo(searchResult, "iloveipc",3);
		wifiAdmin.addNetwork(wifiConfig);
	}
	
	/**
	 * 启动定时
	 */
	public void excuteTimeOutTimer() {
		timeOutTimer = new Timer();
		TimerTask mTask = new TimerTask() {
			public void run() {
				// Runs once after ten seconds; if no hotspot was tapped by then, it hands the
				// timeout to the handler on the main thread.
				if (Tools.isEmpty(searchResult)) {
					Message message = new Message();
					message.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(message);
				}
			}
		};
		timeOutTimer.schedule(mTask, 10 * 1000);
	}
	
	/**
	 * 开始扫描
	 */
	@SuppressLint("DefaultLocale")
	public void startSearch() {
		// Any exception from scanning or reading results ends the search with nothing further
		// posted.
		try {
			wifiAdmin.startScan();
			// 得到扫描结果
			List<ScanResult> results = wifiAdmin.getWifiList();
			for (ScanResult scan : results) {
				if (!Tools.isEmpty(scan)) {//如果SSID包含有特定关键字,则视为摄像机的热点
					String sSID = scan.SSID;
					// The SSID is upper-cased only for matching, so any case of "viewcam-" matches.
					// The SSID as it is gets listed and later passed on as searchResult.
					if (sSID.toUpperCase().contains("VIEWCAM-")){//VIEWCAM-xxxxxx
						Message result = new Message();
						result.what = SEARCHED_DEVICE_HOTSPOT;
						result.obj = sSID;
						mHandler.sendMessage(result); 
					}
				}
			}
		} catch (Exception e) {}
	}
 
	/**
	 * 手机扫描Wifi超时计时
	 */
	public void startTimeOut() {
		// The timeout is armed first; the scan is requested by posting RADARDING_START, so
		// startSearch runs on the handler's thread.
		excuteTimeOutTimer();
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = RADARDING_START;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so messages from timer and
	 * worker threads are handled there, where list and views may be changed.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case RADARDING_START:
				startSearch();
				break;

			case TIMEOUT_SHOWDIALOG:
				viewDialog();
				break;

			case SEARCHED_DEVICE_HOTSPOT:// 找到具有某特定替识别的设备
				// Hotspots that arrive after the timeout has cleared isRadaring are dropped.
				if (isRadaring) {
					if(!Tools.isEmpty(msg.obj)){
						// The searching text is hidden as soon as the first hotspot arrives.
						hideSearch();
						String result = msg.obj.toString();
						list.add(result);
						wifiHotspotAdapter.update(list);
						Log.i(TAG, "search-result:" + searchResult);
					}
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the timeout timers when the screen is left; the Wi-Fi wait timer is cancelled
		// only in onDestroy.
		stopTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/** 停止循环定时器 */
	private void stopTimer() {
		// Either timer may never have been created, hence the null checks.
		if (null != mTimer) {
			mTimer.cancel();
		}
		if (null != timeOutTimer) {
			timeOutTimer.cancel();
		}
	}
	
	private void viewDialog() {
		// Clearing isRadaring first makes the handler ignore later hotspot messages; the not-found
		// text appears only if none arrived.
		isRadaring = false;
		stopTimer();
		if (list.size() <= 0) {
			showSearch();
			tv_wifi_hotspot.setText(getString(R.string.wifi_hotspot_not_exsit));
		}
	}
}
