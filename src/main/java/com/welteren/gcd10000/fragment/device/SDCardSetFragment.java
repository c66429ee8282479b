/*
 * Shows the SD card figures of one device and formats the card on request. Setup registers the
 * receiver, opens a loading dialog and asks DevicesManage for the card info; every reply comes
 * back as a broadcast, and replies for other devices are dropped. After a confirmed format, the
 * format reply and each progress reply below 100 post askProgress one second later, and that asks
 * for progress again. Polling goes on until the device reports 100 or a failure, and then the info
 * is requested again. onDestroy cancels a pending poll and unregisters the receiver.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

/**
 * The device's SD card: total, available and status; formatting asks first, then shows the
 * device's progress until it is done.
 */
public class SDCardSetFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Delay between a progress reply and the next progress request, so the device is asked once a
	 * second while it formats.
	 */
	private static final long PROGRESS_POLL_MS = 1000;
	private Context mcontext;
	private TextView tv_sdcard_total, tv_sdcard_available, tv_sdcard_status;
	private ProgressDialog pd;
	/**
	 * True while a loading dialog is on screen; each branch that dismisses it clears this first,
	 * so a later reply does not dismiss it again.
	 */
	private boolean progressShow = false;
	/**
	 * Set on registration so that onDestroy unregisters only a receiver that was registered.
	 */
	private boolean isRegFilter = false;
	private String DID;
	private Handler handler = new Handler();
	/**
	 * Never run directly: the receiver posts it after each progress reply below 100, and the reply
	 * to its request posts it again.
	 */
	private final Runnable askProgress = new Runnable() {
		@Override
		public void run() {
			DevicesManage.getInstance().getSDcardFormattingProcess(DID);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_sdcard, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_sdcard));
		tv_sdcard_total = (TextView) getView().findViewById(R.id.tv_sdcard_total);
		tv_sdcard_available = (TextView) getView().findViewById(R.id.tv_sdcard_available);
		tv_sdcard_status = (TextView) getView().findViewById(R.id.tv_sdcard_status);
		getView().findViewById(R.id.btn_sdcard_submit).setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		// The receiver compares this id with the "DID" extra of every broadcast, so it must be
		// read before any reply can arrive.
		DID = getArguments().getString("DID");
		// Registering before the first request is sent means the info reply cannot come back
		// before anything listens for it.
		regFilter();
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		DevicesManage.getInstance().getSDcardInfo(DID);
	}

	@Override
	public void onClick(View v) {
		PublicFunction.showDialog(getString(R.string.sdcard_format), getString(R.string.sdcard_comfirm_format),
				getString(R.string.cancel), getString(R.string.ok), mcontext, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button starts formatting; the cancel button just
						// closes the dialog.
						if (DialogInterface.BUTTON_POSITIVE == which) {
							progressShow = true;
							pd = Utils.loading(mcontext, getString(R.string.sdcard_status_formatting));
							DevicesManage.getInstance().formatSDcard(DID);
						}
						dialog.dismiss();
					}
				});
	}

	private void showInfo(Intent intent) {
		// The device's "total" and "free" strings are shown as they come, with " MB" appended and
		// no conversion.
		tv_sdcard_total.setText(intent.getStringExtra("total") + " MB");
		tv_sdcard_available.setText(intent.getStringExtra("free") + " MB");
		String status = intent.getStringExtra("status");
		// Any status other than "ro" or "formatting", null included, shows as sdcard_status_rw.
		int statusId = R.string.sdcard_status_rw;
		if ("ro".equals(status)) {
			statusId = R.string.sdcard_status_ro;
		} else if ("formatting".equals(status)) {
			statusId = R.string.sdcard_status_formatting;
		}
		tv_sdcard_status.setText(statusId);
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_GET_SDCARD_INFO);
		filter.addAction(Constants.Action.RET_FORMAT_SDCARD);
		filter.addAction(Constants.Action.RET_GET_SDCARD_FORMATTING_PROCESS);
		mcontext.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a queued poll from asking the device after the fragment is gone.
		handler.removeCallbacks(askProgress);
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies for other devices are ignored, so several screens can listen to the same
			// actions.
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			String action = intent.getAction();
			String result = intent.getStringExtra("result");
			// The format reply and the progress replies share one failure message and the progress
			// branch below.
			boolean formatting = Constants.Action.RET_FORMAT_SDCARD.equals(action)
					|| Constants.Action.RET_GET_SDCARD_FORMATTING_PROCESS.equals(action);
			// Any result other than "ok", null included, ends the wait and shows a failure toast
			// chosen by the kind of request.
			if (!"ok".equals(result)) {
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				Toast.makeShort(mcontext, formatting ? R.string.sdcard_format_failed : R.string.sdcard_get_failed);
			} else if (Constants.Action.RET_GET_SDCARD_INFO.equals(action)) {
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				showInfo(intent);
			} else {
				// A format reply counts as 0%, which starts polling; a progress reply carries
				// "process" as a decimal string. "37" shows the formatting message with " 37%" and
				// asks again in a second, while "100" ends the loop.
				int process = Constants.Action.RET_FORMAT_SDCARD.equals(action) ? 0
						: Integer.parseInt(intent.getStringExtra("process"));
				if (process < 100) {
					pd.setMessage(getString(R.string.sdcard_status_formatting) + " " + process + "%");
					handler.postDelayed(askProgress, PROGRESS_POLL_MS);
				} else {
					progressShow = false;
					pd.dismiss();
					Toast.makeShort(mcontext, R.string.sdcard_format_success);
					// Refreshes the figures after formatting; the reply goes through the info
					// branch, and progressShow is already false, so no dialog is touched there.
					DevicesManage.getInstance().getSDcardInfo(DID);
				}
			}
		}
	};
}
