/*
 * Signs a user in against the server or starts phone registration, and skips the screen entirely
 * when a user id is already stored. onCreate checks the default SharedPreferences first. onClick
 * reads the account into a field that login and register both use, because their reply handlers
 * read it later. Each request goes through HttpOperate with an anonymous Handler that dismisses
 * the shared progress dialog before it reads the reply. Only a successful login writes to the
 * preferences; registration leaves them as they are.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

/**
 * Sign in with account and password; the register entry sends a verification code to the phone
 * typed as account and opens PhoneVerifyActivity. A stored USER_ID goes straight to MainActivity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	/** The country code of the phone accounts (AccountInfoActivity shows it too). */
	private static final String COUNTRY_CODE = "86";
	private Context mContext;
	private EditText et_login, et_password;
	private Button btn_login, btn_register;
	private SharedPreferences session;
	private ProgressDialog pd;
	private String account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		// Any non-empty USER_ID counts as signed in. The return comes before setContentView, so
		// the view fields stay null and no click listener is wired.
		if (!Tools.isEmpty(session.getString("USER_ID", ""))) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		et_login = (EditText) findViewById(R.id.et_login);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		// Prefills the account saved by the last successful login in the reply handler below.
		et_login.setText(session.getString("account", ""));
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The account is trimmed but the password is not, so spaces around a password are sent as
		// typed.
		account = et_login.getText().toString().trim();
		if (v.getId() == R.id.btn_login) {
			login(et_password.getText().toString());
		} else if (v.getId() == R.id.btn_register) {
			register();
		}
	}

	@SuppressLint("HandlerLeak")
	private void login(String password) {
		if (Tools.isEmpty(account)) {
			Toast.makeShort(mContext, R.string.user_null);
			return;
		}
		if (Tools.isEmpty(password)) {
			Toast.makeShort(mContext, R.string.pwd_null);
			return;
		}
		// A JSON failure is only logged, so the request still goes out with whatever keys were
		// set.
		JSONObject json = new JSONObject();
		try {
			json.accumulate("account", account);
			json.accumulate("pwd", password);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		pd = Utils.loading(mContext, getString(R.string.logining));
		// A Handler built with no arguments runs on the thread that created it, here the UI thread
		// of onClick, so it may touch the dialog and start activities.
		HttpOperate.request(new Handler() {
			public void handleMessage(Message msg) {
				// Dismissed first, so every branch below, including the network failure and the
				// catch, closes the dialog.
				pd.dismiss();
				if (msg.what == HttpOperate.NETWORK_FAILED) {
					Toast.makeShort(mContext, R.string.server_data_exception);
					return;
				}
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// Only code "0" is success, and its data becomes the new USER_ID; any other
					// code shows the wrong user or password message. A missing key or a body that
					// is not JSON throws and lands in the catch.
					if ("0".equals(json.getString("code"))) {
						// commit writes synchronously, so USER_ID is stored before MainActivity
						// starts and the check in onCreate will pass next time.
						session.edit().putString("account", account).putString("USER_ID", json.getString("data")).commit();
						// Emptied so MainActivity starts without entries held from before this
						// sign-in.
						FList.getInstance().clear();
						startActivity(new Intent(mContext, MainActivity.class));
						finish();
					} else {
						Toast.makeShort(mContext, R.string.user_pwd_error);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
					Toast.makeShort(mContext, R.string.login_fail);
				}
			}
		}, ErpConstants.TERMINAL_LOGIN + "/" + ErpConstants.WELTEREN_APPKEY, HttpOperate.METHOD_POST, json.toString());
	}

	@SuppressLint("HandlerLeak")
	private void register() {
		// The account field is used as the phone number; only emptiness is checked here, and the
		// server judges the format (reply "2").
		if (Tools.isEmpty(account)) {
			Toast.makeShort(mContext, R.string.input_phone_number);
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.accumulate("phone", account);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		pd = Utils.loading(mContext, getString(R.string.loading));
		HttpOperate.request(new Handler() {
			public void handleMessage(Message msg) {
				pd.dismiss();
				// DataUtils.alert turns the message into a data string. "1" opens verification,
				// "2" and "3" show their messages, and any other value, null included, does
				// nothing more here.
				String data = DataUtils.alert(mContext, msg);
				if ("1".equals(data)) {
					Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
					intent.putExtra("phone", account);
					intent.putExtra("countryCode", COUNTRY_CODE);
					startActivity(intent);
				} else if ("2".equals(data)) {
					Toast.makeShort(mContext, R.string.phone_format_error);
				} else if ("3".equals(data)) {
					Toast.makeShort(mContext, R.string.phone_number_used);
				}
			}
		}, ErpConstants.QUERY_CODE + "/" + ErpConstants.WELTEREN_APPKEY, HttpOperate.METHOD_GET, json.toString());
	}
}
