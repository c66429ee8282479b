/*
 * Builds one DeviceVO per cell, either from a group or from the four channels of one DID, and asks
 * MonitorView for Monitor views to fill a grid of channelSize cells. For each cell, its monitor
 * and a per-cell CellListener register with DevicesManage before that cell's stream opens. Touches
 * go through CellTouch to cellTapped, which tracks selected and isSingle. Index i means the same
 * cell in cells, monitors and listeners, and onDestroy walks them in that order to save covers,
 * close streams and unregister.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.widget.device.MonitorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Four cells of live video: the four channels of a four-channel device (extra DID), or the
 * channels of a group (extra "group"), one a cell. Tapping a cell selects it; tapping the
 * selected cell switches between it alone and all four.
 */
public class DeviceMoreActivity extends BaseActivity {
	private static final int CELLS = 4;
	private Context mcontext;
	private MonitorView monitorView;
	/**
	 * One entry per video cell, holding its DID, channel, display name and credentials.
	 */
	private List<DeviceVO> cells = new ArrayList<DeviceVO>();
	private List<Monitor> monitors;
	private List<IAVListener> listeners = new ArrayList<IAVListener>();
	/**
	 * The grid size: a multiple of four, at least four.
	 */
	private int channelSize;
	/**
	 * Index of the highlighted cell; it starts at cell 0.
	 */
	private int selected = 0;
	private boolean isSingle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_more);
		mcontext = this;
		initTitleView();
		hideRightOperate();
		Intent intent = getIntent();
		GroupVO group = (GroupVO) intent.getSerializableExtra("group");
		if (group != null) {
			tv_page_title.setText(group.getName());
			for (GroupDeviceVO device : group.getDevices()) {
				DeviceVO vo = new DeviceVO(NpcCommon.getUserID(this), device.getDid());
				vo.setChannel(device.getChannel());
				vo.setName(device.getAlias());
				vo.setUsername(device.getUsername());
				vo.setPassword(device.getPwd());
				cells.add(vo);
			}
		} else {
			String did = intent.getStringExtra("DID");
			tv_page_title.setText(did);
			// All four channels 0..3 of one DID share the credentials from the intent.
			for (int channel = 0; channel < CELLS; channel++) {
				DeviceVO vo = new DeviceVO(NpcCommon.getUserID(this), did);
				vo.setChannel(String.valueOf(channel));
				// Names read as the "pass" string followed by 1 to 4.
				vo.setName(getString(R.string.pass) + " " + (channel + 1));
				vo.setUsername(intent.getStringExtra("username"));
				vo.setPassword(intent.getStringExtra("password"));
				cells.add(vo);
			}
		}
		// Rounds the cell count up to a multiple of four, with four as the minimum: 0 or 3 cells
		// give 4, 5 give 8, and 9 give 12.
		channelSize = Math.max(CELLS, (cells.size() + CELLS - 1) / CELLS * CELLS);
		monitorView = new MonitorView(this);
		// monitors.get(i) below expects at least one monitor for each cell.
		monitors = monitorView.createFourMonitor((LinearLayout) findViewById(R.id.ll_monitor_content), cells, 0, channelSize);
		for (int i = 0; i < cells.size(); i++) {
			DeviceVO vo = cells.get(i);
			// Each listener keeps its cell index, so the matching cell's cover is hidden.
			IAVListener listener = new CellListener(i);
			listeners.add(listener);
			DevicesManage.getInstance().regAVListener(vo.getDid(), monitors.get(i));
			DevicesManage.getInstance().regAVListener(vo.getDid(), listener);
			DevicesManage.getInstance().openVideoStream(vo.getDid(), vo.getUsername(), vo.getPassword(), vo.getChannel(),
					String.valueOf(ConstantsCore.ZWP2P_QUALITY_LEVEL.MIDDLE));
		}
		// Every monitor gets a touch handler, including empty ones past the last cell, so empty
		// cells can be selected too.
		for (int i = 0; i < monitors.size(); i++) {
			monitors.get(i).setOnTouchListener(new CellTouch(i));
		}
		// Starts in the four-up view with cell 0 highlighted.
		monitorView.viewMore(0, channelSize, true);
		monitorView.isSelectedChannel(selected);
	}

	/** A tap on cell selects it, or switches the selected one between alone and with the others. */
	private void cellTapped(int cell) {
		// A tap on another cell only selects it; later taps on the same cell toggle it. For
		// example, tapping cell 2 selects it, a second tap shows it alone, and a third returns to
		// the grid.
		if (cell != selected) {
			selected = cell;
			monitorView.isSelectedChannel(selected);
		} else if (isSingle) {
			isSingle = false;
			monitorView.viewMore(selected, channelSize, false);
		} else {
			isSingle = true;
			monitorView.viewSingle(selected, channelSize, false);
		}
	}

	private class CellTouch implements View.OnTouchListener {
		private final int cell;

		CellTouch(int cell) {
			this.cell = cell;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				cellTapped(cell);
			}
			// Returning false leaves the event to the monitor's own touch handling.
			return false;
		}
	}

	/** Hides a cell's cover and progress once its first frame arrives. */
	private class CellListener implements IAVListener {
		private final int cell;
		/**
		 * Guards the hide, since frames keep arriving after the first one.
		 */
		private boolean shown = false;

		CellListener(int cell) {
			this.cell = cell;
		}

		private void show() {
			if (!shown) {
				shown = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Views are looked up by id and cell index, and hidden on the UI thread.
						monitorView.findView(MonitorView.HEADER_ID, cell).setVisibility(View.GONE);
						monitorView.findView(MonitorView.PROGRESSBAR_ID, cell).setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		public void updateVFrame(Bitmap bmp) {
			show();
		}

		@Override
		public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
			// All cells of a DID share its listeners, so a multi-channel frame counts only for the
			// cell whose channel matches: the channel "2" cell reacts only to channel 2.
			if (String.valueOf(channel).equals(cells.get(cell).getChannel())) {
				show();
			}
		}

		@Override
		public void updateAVInfo(int codeInfo, int errCode, String strInfo) {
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

	@Override
	protected void onDestroy() {
		// Loops over cells rather than monitors, matching exactly what onCreate registered and
		// opened.
		for (int i = 0; i < cells.size(); i++) {
			DeviceVO vo = cells.get(i);
			// The cover is stored per DID and channel before the stream closes.
			monitors.get(i).saveLastPicture(mcontext, NpcCommon.getUserID(mcontext), vo.getDid(), vo.getChannel());
			DevicesManage.getInstance().closeVideoStream(vo.getDid(), vo.getUsername(), vo.getPassword(), vo.getChannel());
			DevicesManage.getInstance().unregAVListener(vo.getDid(), monitors.get(i));
			DevicesManage.getInstance().unregAVListener(vo.getDid(), listeners.get(i));
		}
		super.onDestroy();
	}
}
