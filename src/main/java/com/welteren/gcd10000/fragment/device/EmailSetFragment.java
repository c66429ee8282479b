/*
 * Edits a device's mail settings. During setup it registers for the get and set replies, shows a
 * loading dialog and asks DevicesManage for the current settings of the DID taken from the
 * arguments. The get reply fills the seven fields in FIELDS order. Submitting checks that host,
 * port, sender and the first receiver are filled, then sends all seven as one JSON object together
 * with an action object and waits for the set reply. progressShow records that a dialog is open,
 * so a reply dismisses it only once.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

/**
 * Reads and sets the device's mail settings: server, port, sender and its password, receivers.
 */
public class EmailSetFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = EmailSetFragment.class.getSimpleName();
	/** The mail fields, in the order of their views. */
	private static final String[] FIELDS = {"host", "port", "sender_addr", "sender_psw", "receiver1", "receiver2", "receiver3"};
	/**
	 * Must match FIELDS in length and order: the key at index i of FIELDS belongs to the view at
	 * index i here.
	 */
	private static final int[] VIEWS = {R.id.et_host, R.id.et_port, R.id.et_sender_addr, R.id.et_sender_psw,
			R.id.et_receiver1, R.id.et_receiver2, R.id.et_receiver3};
	private Context mcontext;
	private EditText[] fields = new EditText[FIELDS.length];
	private ProgressDialog pd;
	/**
	 * True while pd is showing; the first matching reply clears it.
	 */
	private boolean progressShow = false;
	/**
	 * Set by regFilter, so onDestroy unregisters only a receiver that was actually registered.
	 */
	private boolean isRegFilter = false;
	private String DID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_email, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_email));
		for (int i = 0; i < FIELDS.length; i++) {
			fields[i] = (EditText) getView().findViewById(VIEWS[i]);
		}
		getView().findViewById(R.id.btn_email_submit).setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		DID = getArguments().getString("DID");
		regFilter();
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		DevicesManage.getInstance().getEmailSetting(DID);
	}

	@Override
	public void onClick(View v) {
		String host = fields[0].getText().toString();
		String port = fields[1].getText().toString();
		String sender = fields[2].getText().toString();
		if (Tools.isEmpty(host) || Tools.isEmpty(port) || Tools.isEmpty(sender)) {
			Toast.makeShort(mcontext, R.string.email_field_required);
			return;
		}
		// Index 4 is receiver1; receivers 2 and 3 may stay empty.
		if (Tools.isEmpty(fields[4].getText().toString())) {
			Toast.makeShort(mcontext, R.string.email_receiver_least);
			return;
		}
		JSONObject email = new JSONObject();
		JSONObject action = new JSONObject();
		try {
			for (int i = 0; i < FIELDS.length; i++) {
				// Each key is new to the object, so accumulate just stores one string per key.
				// Empty fields are sent as empty strings.
				email.accumulate(FIELDS[i], fields[i].getText().toString());
			}
			// Every submit sends enable as "1" in the action object, whatever the fields hold.
			action.accumulate("enable", "1");
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		DevicesManage.getInstance().setEmailSetting(DID, email.toString(), action.toString());
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_GET_EMAIL_SETTING);
		filter.addAction(Constants.Action.RET_SET_EMAIL_SETTING);
		mcontext.registerReceiver(receiver, filter);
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
		public void onReceive(Context context, Intent intent) {
			// Replies for other devices are ignored and leave the dialog as it is.
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String result = intent.getStringExtra("result");
			// A non-"ok" result of either kind shows an error. Otherwise a get reply refills the
			// views and a set reply only confirms the change.
			if (!"ok".equals(result)) {
				Utils.errorMessage(mcontext, result);
			} else if (Constants.Action.RET_GET_EMAIL_SETTING.equals(intent.getAction())) {
				for (int i = 0; i < FIELDS.length; i++) {
					fields[i].setText(intent.getStringExtra(FIELDS[i]));
				}
			} else {
				Toast.makeShort(mcontext, R.string.email_modify_success);
			}
		}
	};
}
