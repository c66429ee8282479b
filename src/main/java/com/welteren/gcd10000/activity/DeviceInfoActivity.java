/*
 * Opens channel 0's video at middle quality on create, and closes it, with any open audio, on
 * destroy. Both the chosen monitor view and the activity register as the device's AV listeners:
 * frames reach the view, and the first frame hides the spinner here. ptzCap is asked at start; its
 * RET_PTZ_CAP broadcast, relayed by SettingListener, sets whether the plain monitor allows PTZ.
 * Exactly one of monitor_view and monitor_3d_view is set in onCreate, and later methods branch on
 * which one that is.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;

/**
 * Live view of a device's channel 0, with snapshot, sound and, on a PTZ camera, drag to move. A
 * fisheye device (ONE_3D) shows in the fisheye monitor. Leaving keeps the last frame as the
 * device's cover.
 */
public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener, IAVListener {
	private static final String CHANNEL = "0";
	private Context mcontext;
	private String DID, username, password;
	private Monitor monitor_view;
	private Monitor3D monitor_3d_view;
	/**
	 * Whichever view is in use; it is kept so onDestroy unregisters the very object that was
	 * registered.
	 */
	private IAVListener monitor;
	private ProgressBar prg_monitor;
	private boolean isAudioOpen = false;
	/**
	 * Flips once, so the spinner is hidden on the first frame only.
	 */
	private boolean isFirstFrame = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		// The sixth DID character (index 5) picks the layout; a missing DID, or one shorter than
		// six characters, throws here.
		if (Constants.ChannelType.ONE_3D.equals(DID.substring(5, 6))) {
			setContentView(R.layout.activity_device_info_3d);
			monitor_3d_view = (Monitor3D) findViewById(R.id.monitor_3d_view);
			monitor_3d_view.DID = DID;
			monitor = monitor_3d_view;
		} else {
			setContentView(R.layout.activity_device_info);
			monitor_view = (Monitor) findViewById(R.id.monitor_view);
			monitor_view.setDID(DID);
			monitor_view.setGestureDetector(new GestureDetector());
			monitor = monitor_view;
		}
		initTitleView();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.monitor));
		prg_monitor = (ProgressBar) findViewById(R.id.prg_monitor);
		findViewById(R.id.iv_cut_photo).setOnClickListener(this);
		findViewById(R.id.iv_monitor).setOnClickListener(this);
		// Registered before ptzCap is sent, so the reply cannot arrive unheard.
		registerReceiver(receiver, new IntentFilter(Constants.Action.RET_PTZ_CAP));
		// Listeners are registered before the stream opens, so the first frames have somewhere to
		// go.
		DevicesManage.getInstance().regAVListener(DID, monitor);
		DevicesManage.getInstance().regAVListener(DID, this);
		DevicesManage.getInstance().openVideoStream(DID, username, password, CHANNEL,
				String.valueOf(ConstantsCore.ZWP2P_QUALITY_LEVEL.MIDDLE));
		DevicesManage.getInstance().ptzCap(DID, CHANNEL);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_cut_photo) {
			String path = Utils.getImageOrVideoPath(mcontext, "Image", DID);
			// Each name comes from the current time in milliseconds, so captures taken at
			// different moments do not overwrite each other.
			String fileName = System.currentTimeMillis() + ".jpg";
			if (monitor_view != null) {
				monitor_view.saveCutPicture(mcontext, path, fileName);
			} else {
				monitor_3d_view.saveCutPicture(mcontext, path, fileName);
			}
			// Success is judged by the file existing afterwards; only then is it recorded in the
			// database.
			if (new java.io.File(path + fileName).exists()) {
				DBManager.addFileInfo(mcontext, new FileVO(DID, path + fileName));
				Toast.makeShort(mcontext, R.string.capture_success);
			} else {
				Toast.makeShort(mcontext, R.string.capture_failed);
			}
		} else if (v.getId() == R.id.iv_monitor) {
			if (isAudioOpen) {
				DevicesManage.getInstance().closeAudioStream(DID, CHANNEL);
			} else {
				DevicesManage.getInstance().openAudioStream(DID, CHANNEL);
			}
			// The flag flips right after the command is sent, without waiting for a reply; the
			// button's selected state mirrors it.
			isAudioOpen = !isAudioOpen;
			v.setSelected(isAudioOpen);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (monitor_view != null) {
			// The last frame is saved as the device's cover under the user's ID before the stream
			// is closed.
			monitor_view.saveLastPicture(mcontext, NpcCommon.getUserID(mcontext), DID);
		} else {
			monitor_3d_view.saveLastPicture(mcontext, NpcCommon.getUserID(mcontext), DID);
		}
		// Audio is closed only if this screen opened it.
		if (isAudioOpen) {
			DevicesManage.getInstance().closeAudioStream(DID, CHANNEL);
		}
		DevicesManage.getInstance().closeVideoStream(DID, username, password, CHANNEL);
		DevicesManage.getInstance().unregAVListener(DID, monitor);
		DevicesManage.getInstance().unregAVListener(DID, this);
		super.onDestroy();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies for other devices are ignored, and the fisheye view never receives the PTZ
			// flag.
			if (DID.equals(intent.getStringExtra("DID")) && monitor_view != null) {
				// PTZ is enabled only when result is "ok" and ptz is "1"; any other reply disables
				// it.
				monitor_view.isPTZCap = "ok".equals(intent.getStringExtra("result")) && "1".equals(intent.getStringExtra("ptz"));
			}
		}
	};

	/** The first frame ends the progress indicator. */
	@Override
	public void updateVFrame(Bitmap bmp) {
		if (isFirstFrame) {
			isFirstFrame = false;
			// Frames may arrive off the UI thread, so the view change is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prg_monitor.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The remaining AV callbacks are left empty; this screen only uses the single-view frame.
	 */
	@Override
	public void updateAVInfo(int codeInfo, int errCode, String strInfo) {
	}

	@Override
	public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
	}

	@Override
	public void updateDataAVInfo(byte[] data, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight) {
	}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] data, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight) {
	}

	@Override
	public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec) {
	}
}
