/*
 * Scans the local Wi-Fi network for devices that are not yet in the user's list, shows each new
 * one beside a radar view, and opens the add screen for a tapped one. When Wi-Fi is on, setUpView
 * builds the subnet broadcast address under a multicast lock, starts a 60 s timeout, loads the
 * sounds and sets isRadaring to true. A worker thread then posts RADARDING_START to mHandler,
 * which starts ShakeManager with mHandler as its handler. mHandler filters each JSON result by
 * DID, stores it by IP in deviceMap and in list, and asks voiceHandler to play the found sound.
 * Returning from the add screen clears both collections and runs setUpView again.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.LanScanAdapter;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.module.scan.radar.SearchDevicesView;
import com.welteren.core.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网扫描界面
 */
public class DeviceLANScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = DeviceLANScanActivity.class.getSimpleName();
    private SearchDevicesView sdv_lan_scan;
    private ListView lv_lan_scan;
    private LanScanAdapter lanScanAdapter;
    // 已扫描设备列表 Map key=ip value=did
    private Map<String, String> deviceMap = new HashMap<String, String>();
    /**
     * Backs lanScanAdapter. It is filled only on the main thread from mHandler, but its size is
     * read from the timeout timer's thread.
     */
    private List<DeviceVO> list = new ArrayList<DeviceVO>();
    private String ssid = "";
    /**
     * Broadcast address returned by allowMulticast, or null if that address could not be built.
     */
    InetAddress host;
    /**
     * 雷达音效播放池
     */
    private SoundPool poolRadar;
    /**
     * 雷达音效ID
     */
    private int radarVoiceId;
    /**
     * 搜索到设备音效ID
     */
    private int deviceVoiceId;
    /**
     * 雷达控件上同时显示的最大设备数量
     */
    private int deviceViewNum = 8;
    /**
     * 定时发送开始转圈消息的定时器
     */
    Timer mTimer;
    /**
     * 识别超时定时器
     */
    Timer timeOutTimer;
    /**
     * Created once in allowMulticast and set not to count references; onDestroy releases it only
     * while it is held.
     */
    WifiManager.MulticastLock multicastLock;
    /**
     * 开始雷达转圈
     */
    private static final int RADARDING_START = 1;
    /**
     * 播放雷达扫描音效
     */
    private static final int RADER_SCAN_VOICE = 1;
    /**
     * 播放搜索设备音效
     */
    private static final int SEARCH_OUT_VOICE = 2;
    /**
     * 识别超时弹出对话框提醒
     */
    private static final int TIMEOUT_SHOWDIALOG = 2;
    // 声音播放控制
    private Handler voiceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // RADER_SCAN_VOICE and SEARCH_OUT_VOICE share the values 1 and 2 with RADARDING_START
            // and TIMEOUT_SHOWDIALOG; the two sets do not collide because each set is handled by
            // its own Handler.
            switch (msg.what) {
                case RADER_SCAN_VOICE:
                    // A loop count of -1 repeats the radar sound until it is stopped; the found
                    // sound below uses 0 and plays once.
                    poolRadar.play(RADER_SCAN_VOICE, 1, 1, 0, -1, 1);
                    break;
                case SEARCH_OUT_VOICE:
                    poolRadar.play(SEARCH_OUT_VOICE, 1, 1, 0, 0, 1);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    // 局域网扫描控制
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 18: // 扫描到一台设备
                    // Results are dropped unless setUpView found Wi-Fi enabled and set this flag.
                    if (isRadaring) {
                        String jsonStr = msg.obj.toString();
                        if (Tools.isEmpty(jsonStr)) {
                            return false;
                        }
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(jsonStr);
                            String host = jsonObject.getString("ip");
                            String did = jsonObject.getString("DID");
                            if (FList.getInstance().isDeviceVO(did) != null) {// 已添加
                                return false;
                            }
                            // A DID is accepted only if it has "ZWYZ" at positions 1 to 4 and is
                            // 17 or 19 characters long; a shorter DID is skipped.
                            if (!Tools.isEmpty(did) && did.startsWith("ZWYZ", 1)
                                    && (did.length() == 19 || did.length() == 17)) {
                                // deviceMap is keyed on IP, so a device that answers again from
                                // the same address adds no second row and no second sound.
                                if (!deviceMap.containsKey(host)) {
                                    deviceMap.put(host, did);
                                    Message msg1 = new Message();
                                    msg1.what = SEARCH_OUT_VOICE;
                                    voiceHandler.sendMessage(msg1);
                                    DeviceVO deviceVO = new DeviceVO(NpcCommon.getUserID(DeviceLANScanActivity.this),
                                            did);
                                    list.add(deviceVO);
                                    Log.i(TAG, "search-result:ip=" + host + ",DID=" + did);
                                    // The adapter is handed the whole list again after each
                                    // addition.
                                    lanScanAdapter.update(list);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case RADARDING_START:// 开始转圈
                    // Each RADARDING_START message repeats these three calls: hand ShakeManager
                    // this Handler, set a 10 000 ms search time, then call shaking().
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(10 * 1000);
                    ShakeManager.getInstance().shaking();
                    break;
                case TIMEOUT_SHOWDIALOG:// 超时时显示对话框
                    viewDialog();
                    break;
                // Message 17 is only logged.
                case 17:
                    Log.e(TAG, "测试是否显示");
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Only setUpView changes this flag, and only to true; while it is false, case 18 ignores every
     * result.
     */
    private boolean isRadaring = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lan_scan);
        initTitleView();
        tv_page_title.setText(getString(R.string.lan_scan_device));
        // initView must run before setUpView, because the Wi-Fi check and the scan results use
        // sdv_lan_scan and lanScanAdapter.
        initView();
        setUpView();
    }

    private void initView() {
        lv_lan_scan = (ListView) findViewById(R.id.lv_lan_scan);
        sdv_lan_scan = (SearchDevicesView) findViewById(R.id.sdv_lan_scan);
        sdv_lan_scan.setWillNotDraw(false);
        // The radar starts in searching mode; setUpView switches it off only when Wi-Fi is
        // disabled.
        sdv_lan_scan.setSearching(true);
        lv_lan_scan.setOnItemClickListener(this);
        lanScanAdapter = new LanScanAdapter(DeviceLANScanActivity.this, list);
        lv_lan_scan.setAdapter(lanScanAdapter);
    }

    private void setUpView() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off nothing is scanned: there is no lock, timer, sound or isRadaring flag,
        // just a toast.
        if (!wifiManager.isWifiEnabled()) {
            sdv_lan_scan.setSearching(false);
            Toast.makeShort(DeviceLANScanActivity.this, getString(R.string.wifi_not_connected));
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            // Each call, including the rescan from onActivityResult, acquires the lock again and
            // creates new timers and a new SoundPool.
            host = allowMulticast();
            startTimaOut();
            initVoice();
            isRadaring=true;
        }
    }

    /**
     * 初始化设备搜索音效
     */
    private void initVoice() {
        // 同时最多播放的音效数量
        poolRadar = new SoundPool(deviceViewNum + 1, AudioManager.STREAM_MUSIC, 5);
        poolRadar.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // This listener fires once for each load below; only the radar sample's load
                // starts its loop.
                if (sampleId == radarVoiceId) {
                    voiceHandler.sendEmptyMessage(RADER_SCAN_VOICE);
                }
            }
        });
        // The completion listener starts the looping sound only for the sample whose ID equals
        // radarVoiceId.
        radarVoiceId = poolRadar.load(this, R.raw.device_search, 1);
        deviceVoiceId = poolRadar.load(this, R.raw.search_result, 3);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both timers are cancelled and stopRadarVideo releases the pool on every stop; only
        // setUpView creates a new pool.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
        stopRadarVideo();
    }

    /**
     * 停止设备搜索音效
     */
    private void stopRadarVideo() {
        // poolRadar is null only if setUpView never reached initVoice, as happens when Wi-Fi was
        // off.
        if (poolRadar != null) {
            poolRadar.stop(radarVoiceId);
            poolRadar.stop(deviceVoiceId);
            poolRadar.release();
        }
    }

    /**
     * 识别超时定时器（60S）
     */
    public void startTimaOut() {
        // The 60 s timer is armed first. A short-lived thread then posts RADARDING_START, so
        // ShakeManager is started from mHandler's callback rather than from the worker thread.
        excuteTimeOutTimer();
        // 开始扫描返回所有设备信息
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = DeviceLANScanActivity.RADARDING_START;
                mHandler.sendMessage(msg);
            };
        }.start();
    }

    public void excuteTimeOutTimer() {
        timeOutTimer = new Timer();
        TimerTask mTask = new TimerTask() {
            @Override
            public void run() {
                // 设备列表为空时提示超时
                if (list.size() <= 0) {
                    Message message = new Message();
                    message.what = TIMEOUT_SHOWDIALOG;
                    mHandler.sendMessage(message);
                }
            }
        };
        // Fires once, 60 000 ms after scheduling; if any device has been found by then, it posts
        // nothing.
        timeOutTimer.schedule(mTask, 60 * 1000);
    }

    /**
     * 定时发送开始转圈消息
     */
    public void excuteTimer() {
        mTimer = new Timer();
        TimerTask mTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = RADARDING_START;
                mHandler.sendMessage(message);
            }
        };
        // Sends the first RADARDING_START after 4000 ms, then one every 5000 ms until onStop
        // cancels mTimer.
        mTimer.schedule(mTask, 4 * 1000, 5 * 1000);
    }

    private void viewDialog() {
        // The alert has a single OK button whose listener only dismisses it.
        PublicFunction.showDialog(getResources().getString(R.string.alert_info),
                getResources().getString(R.string.scan_time_out), getResources().getString(R.string.ok), null, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private InetAddress allowMulticast() {
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (multicastLock == null) {
            multicastLock = manager.createMulticastLock("multicast.test");
            // A rescan acquires it again; one release at destroy lets it go.
            multicastLock.setReferenceCounted(false);
        }
        DhcpInfo dhcp = manager.getDhcpInfo();
        // 计算当前网络的广播地址
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The shift by k*8 and the byte cast keep bits 8k to 8k+7, so the int's low byte
            // becomes quads[0], the first octet.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xffff);
        }
        // The lock is acquired after the address is computed and stays held until onDestroy.
        multicastLock.acquire();
        InetAddress host = null;
        try {
            // If getByAddress throws, the exception is only logged and null is returned.
            host = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        return host;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes list directly because the same list object was given to the adapter.
        DeviceVO deviceVO = list.get(position);
        Intent intent = new Intent(DeviceLANScanActivity.this, DeviceAddActivity.class);
        intent.putExtra("DID", deviceVO.getDid());
        intent.putExtra("lan", 1);
        // Request code 1 is the value that onActivityResult tests for.
        startActivityForResult(intent, 1);
        Log.i(TAG, "itemClick");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Because of the ||, any return with request code 1 triggers a rescan, whatever resultCode
        // is.
        if (requestCode == 1 || resultCode == 1) {
            list.clear();
            deviceMap.clear();
            lanScanAdapter.update(list);
            // setUpView starts the timeout, the sounds and ShakeManager again against the emptied
            // list.
            setUpView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopShaking is called even when scanning never started because Wi-Fi was off.
        ShakeManager.getInstance().stopShaking();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }
}
