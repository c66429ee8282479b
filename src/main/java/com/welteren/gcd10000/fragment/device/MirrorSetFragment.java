/*
 * Shows and changes the mirror mode of device channel "0". setUpView registers the receiver, opens
 * a loading dialog and asks for the current mode. Get and set replies update the mode field and
 * the options panel. The disable image works as a toggle: while the panel is hidden, tapping only
 * reveals it; while it is shown, tapping sends "disable". Each mode button stores mode before
 * sending, so the set reply can describe the requested mode.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

public class MirrorSetFragment extends BaseFragment implements View.OnClickListener {

	private Context mcontext;
	private boolean isRegFilter = false;
	private LinearLayout ll_operate;
	private ImageView iv_disable;
	private Button btn_up_down, btn_left_right, btn_center;
	/**
	 * True while a loading dialog is open; the receiver dismisses it on the next broadcast it
	 * gets.
	 */
	private boolean progressShow = false;
	private ProgressDialog pd;
	private String DID;
	/**
	 * Fixed at "0"; every request in this fragment uses it.
	 */
	private String channel = "0";
	/**
	 * One of "disable", "up-down", "left-right" or "center"; written before each set request and
	 * by each get reply.
	 */
	private String mode = "disable";
	private TextView tv_operate_line;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_set_mirror, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_mirror));
		ll_operate = (LinearLayout) getView().findViewById(R.id.ll_operate);
		tv_operate_line = (TextView) getView().findViewById(
				R.id.tv_operate_line);
		iv_disable = (ImageView) getView().findViewById(R.id.iv_disable);
		btn_up_down = (Button) getView().findViewById(R.id.btn_up_down);
		btn_left_right = (Button) getView().findViewById(R.id.btn_left_right);
		btn_center = (Button) getView().findViewById(R.id.btn_center);
		btn_up_down.setOnClickListener(this);
		btn_left_right.setOnClickListener(this);
		btn_center.setOnClickListener(this);
		iv_disable.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		// Registered before the request so its reply is not missed.
		regFilter();
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		DID = getArguments().getString("DID");
		DevicesManage.getInstance().getMirrorMode(DID, channel);
		// Keeps the panel hidden until the current mode arrives.
		showOperate(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_up_down:
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			mode = "up-down";
			DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
			break;
		case R.id.btn_left_right:
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			mode = "left-right";
			DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
			break;
		case R.id.btn_center:
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			mode = "center";
			DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
			break;
		case R.id.iv_disable:
			// The selected state mirrors panel visibility, because showOperate sets it to isShow.
			boolean selected = iv_disable.isSelected();
			if (selected) {
				progressShow = true;
				pd = Utils.loading(mcontext, getString(R.string.loading));
				mode = "disable";
				DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
			} else {
				// Only reveals the panel locally; nothing is sent, and the button for the stored
				// mode is highlighted.
				showOperate(!selected);
			}
			break;
		}
	}

	/**
	 * Clears all three highlights, then, when showing, highlights the one matching mode; with mode
	 * "center" and true, only btn_center is selected. The panel, the divider line and the disable
	 * image's selected state all follow isShow.
	 */
	private void showOperate(boolean isShow) {
		btn_up_down.setSelected(false);
		btn_left_right.setSelected(false);
		btn_center.setSelected(false);
		int isShowInt;
		if (isShow) {
			isShowInt = View.VISIBLE;
			if ("up-down".equals(mode)) {
				btn_up_down.setSelected(true);
			} else if ("left-right".equals(mode)) {
				btn_left_right.setSelected(true);
			} else if ("center".equals(mode)) {
				btn_center.setSelected(true);
			}
		} else {
			isShowInt = View.GONE;
		}
		ll_operate.setVisibility(isShowInt);
		iv_disable.setSelected(isShow);
		tv_operate_line.setVisibility(isShowInt);
	}

	/**
	 * register the BroadcastReceiver for device capability and mirror mode results
	 */
	public void regFilter() {

		// Lets onDestroy unregister only when a registration happened.
		isRegFilter = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.Action.RET_DEVICECAP);
		intentFilter.addAction(Constants.Action.RET_GET_MIRROR_MODE);
		intentFilter.addAction(Constants.Action.RET_SET_MIRROR_MODE);
		mcontext.registerReceiver(receiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			// Any broadcast received here, including RET_DEVICECAP, closes a pending dialog.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = data.getAction();
			if (Constants.Action.RET_GET_MIRROR_MODE.equals(action)) {
				String result = data.getStringExtra("result");
				if ("ok".equals(result)) {
					// An unrecognised mode leaves key empty and the panel unchanged, but the toast
					// is still shown.
					mode = data.getStringExtra("mode");
					String key = "";
					if ("disable".equals(mode)) {
						key = getString(R.string.mirror_disable);
						showOperate(false);
					} else if ("up-down".equals(mode)) {
						key = getString(R.string.mirror_up_down)
								+ getString(R.string.mirror_mode_name);
						showOperate(true);
					} else if ("left-right".equals(mode)) {
						key = getString(R.string.mirror_left_right)
								+ getString(R.string.mirror_mode_name);
						showOperate(true);
					} else if ("center".equals(mode)) {
						key = getString(R.string.mirror_center)
								+ getString(R.string.mirror_mode_name);
						showOperate(true);
					}
					Toast.makeShort(
							mcontext,
							getString(
									R.string.mirror_current_mode, key));
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if (Constants.Action.RET_SET_MIRROR_MODE.equals(action)) {
				String result = data.getStringExtra("result");
				if ("ok".equals(result)) {
					// Only the result is read from the reply; the description and panel state come
					// from the mode stored by onClick.
					String key = "";
					if ("disable".equals(mode)) {
						key = getString(R.string.mirror_disable);
						showOperate(false);
					} else if ("up-down".equals(mode)) {
						key = getString(R.string.mirror_set)
								+ getString(R.string.mirror_up_down)
								+ getString(R.string.mirror_mode_name);
						showOperate(true);
					} else if ("left-right".equals(mode)) {
						key = getString(R.string.mirror_set)
								+ getString(R.string.mirror_left_right)
								+ getString(R.string.mirror_mode_name);
						showOperate(true);
					} else if ("center".equals(mode)) {
						key = getString(R.string.mirror_set)
								+ getString(R.string.mirror_center)
								+ getString(R.string.mirror_mode_name);
						showOperate(true);
					}
					Toast.makeShort(mcontext,
							getString(R.string.mirror_mode_info, key));
				} else {
					Utils.errorMessage(mcontext, result);
				}
			}
		}
	};

}
