/*
 * Changes the admin password of one device. A click checks that the new password is not empty and
 * matches the confirmation, opens a loading dialog and calls modifyPwd with the device's username
 * from FList and both passwords. The device answers with a RET_MODIFY_PWD broadcast for this DID.
 * "ok" stores the new password and closes the activity, "pwd" reports a wrong old password, and
 * any other result goes to Utils.errorMessage. The newPassword field carries the typed value from
 * the click to the reply.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

/**
 * Changes the device's admin password; once the device accepts it the new password is kept in
 * FList, the local database and on the server.
 */
public class SecuritySetFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = SecuritySetFragment.class.getSimpleName();
	private Context mcontext;
	private EditText et_old_pwd, et_new_pwd, et_confirm_pwd;
	private Button btn_security_submit;
	private ProgressDialog pd;
	private boolean progressShow = false;
	private boolean isRegFilter = false;
	private String DID;
	/**
	 * Kept from the click until the reply, because savePassword reads it here rather than from the
	 * broadcast.
	 */
	private String newPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_security, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_security));
		et_old_pwd = (EditText) getView().findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) getView().findViewById(R.id.et_new_pwd);
		et_confirm_pwd = (EditText) getView().findViewById(R.id.et_confirm_pwd);
		btn_security_submit = (Button) getView().findViewById(R.id.btn_security_submit);
		btn_security_submit.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		DID = getArguments().getString("DID");
		regFilter();
	}

	@Override
	public void onClick(View v) {
		// The old password is not checked here; it is sent as typed and the device decides whether
		// it is right.
		String oldPwd = et_old_pwd.getText().toString();
		newPassword = et_new_pwd.getText().toString();
		// Checks run in order: the new password first, then an exact, case-sensitive match with
		// the confirmation. The device is asked only when both pass.
		if (Tools.isEmpty(newPassword)) {
			Toast.makeShort(mcontext, R.string.new_is_null);
		} else if (!newPassword.equals(et_confirm_pwd.getText().toString())) {
			Toast.makeShort(mcontext, R.string.pwd_inconsistence);
		} else {
			// The username sent with the change comes from the FList record for this DID, not from
			// the form.
			DeviceVO vo = FList.getInstance().getDeviceVOById(DID);
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			DevicesManage.getInstance().modifyPwd(DID, vo.getUsername(), oldPwd, newPassword);
		}
	}

	public void regFilter() {
		isRegFilter = true;
		// Listens for the single action of the password reply.
		mcontext.registerReceiver(receiver, new IntentFilter(Constants.Action.RET_MODIFY_PWD));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	/** Keeps the new password of the device in FList, the local database and on the server. */
	private void savePassword() {
		// Local copies are changed before the server request, and the server's answer is only
		// logged, so they keep the new password whatever the server says.
		DeviceVO vo = FList.getInstance().getDeviceVOById(DID);
		vo.setPassword(newPassword);
		DBManager.updateDevice(mcontext, vo);
		FList.getInstance().update(vo);
		// On a new object with distinct keys, accumulate stores each value as a plain entry. An
		// exception is logged and the request is still sent with the keys added up to that point.
		JSONObject json = new JSONObject();
		try {
			json.accumulate("id", String.valueOf(vo.getId()));
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			// The account comes from the default shared preferences and is "" when none was
			// stored.
			json.accumulate("account", PreferenceManager.getDefaultSharedPreferences(mcontext).getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		// The reply is only logged by its message code; nothing is retried and nothing is undone
		// on failure.
		HttpOperate.request(new Handler() {
			public void handleMessage(Message msg) {
				Log.i(TAG, "server device password saved:" + msg.what);
			}
		}, ErpConstants.MODIFY_DEVICE, HttpOperate.METHOD_POST, json.toString());
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			// The dialog is closed on every reply for this device, before the result is looked at.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String result = intent.getStringExtra("result");
			if ("ok".equals(result)) {
				savePassword();
				Toast.makeShort(mcontext, R.string.modify_device_pwd_success);
				// Success closes the hosting activity, so the user leaves this screen as soon as
				// the device accepts.
				getActivity().finish();
			} else if ("pwd".equals(result)) {
				Toast.makeShort(mcontext, R.string.old_pwd_error);
			} else {
				Utils.errorMessage(mcontext, result);
			}
		}
	};
}
