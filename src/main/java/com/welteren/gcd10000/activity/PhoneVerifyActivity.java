/*
 * Second step of phone registration or password recovery, chosen by whether the "auth" extra is
 * empty. With no auth it runs a 180-second countdown for resending an SMS code and submits phone,
 * password and code; with auth it hides the code section and submits auth with the new password.
 * Requests go through HttpOperate.request, which hands results to registerHandler or
 * verifyHandler, while a Timer thread feeds countdown ticks to timerHandler. verifyTimerOut is the
 * shared counter read by the timer, the handler and repeatVerify.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneVerifyActivity extends BaseActivity implements View.OnClickListener {
	
	private Context mContext;
	private EditText et_pwd,et_confirm_pwd,et_verify_code;
	private Button btn_register,btn_verify_code;
	private LinearLayout ll_verify_code;
	private TextView tv_phone,tv_verify_info;

	private ProgressDialog pd;
	private boolean progressShow = true;
	private SharedPreferences session;
	private String phone;
	private String countryCode;
	private String auth;
	private Handler registerHandler,verifyHandler,timerHandler;
	private static final String TAG = PhoneVerifyActivity.class.getSimpleName();
	/**
	 * Seconds left before a new code may be requested; a value of 0 or less lets repeatVerify
	 * send.
	 */
	private int verifyTimerOut = 180;
	private Timer mtimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone_verify);
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		 this.countryCode = intent.getStringExtra("countryCode");
		 this.phone = intent.getStringExtra("phone");
		 this.auth = intent.getStringExtra("auth");
		initTitleView();
		initView();
		initHandler();
		setUpView();
	}


	@SuppressLint("HandlerLeak")
	private void initHandler() {
		registerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Result codes differ from verifyHandler's: 2 bad format, 3 phone exists, 4 number
				// used, 5 wrong code, 1 success. A canceled dialog suppresses every message here.
				if (progressShow) {
					pd.dismiss();
					String data = DataUtils.alert(mContext, msg);

					if("2".equals(data)){
						Toast.makeShort(mContext, getString(R.string.phone_format_error));
					}
					else if("3".equals(data)){
						Toast.makeShort(mContext, getString(R.string.phone_exist));
					}
					else if("4".equals(data)){
						Toast.makeShort(mContext, getString(R.string.phone_number_used));
					}
					else if("5".equals(data)){
						Toast.makeShort(mContext, getString(R.string.vfcode_error));
					}else if("1".equals(data)){//注册 or 找回密码 成功
						// The same success code means registration or password change; a non-empty
						// auth picks the password-change message.
						int reId = R.string.registersuccess;
						if(!Tools.isEmpty(auth)){
							reId = R.string.modify_pwd_success;
						}
						Toast.makeShort(mContext,getString(reId));
						finish();
						// The phone is stored under "account", the key ModifyPasswordActivity
						// reads as the account to send.
						session.edit().putString("account", phone).commit();
						startActivity(new Intent(mContext,LoginActivity.class));
						return;
					}
				}
			}
		};
		verifyHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Runs even if no dialog exists, since resending shows none; codes 4 and 5 mean a
				// code was sent within the minute or too many requests.
				String data = DataUtils.alert(mContext, msg);
				if("2".equals(data)){
					Toast.makeShort(mContext, getString(R.string.phone_format_error));
				}else if("3".equals(data)){
					Toast.makeShort(mContext, getString(R.string.phone_number_used));
				}else if("4".equals(data)){
					Toast.makeShort(mContext, getString(R.string.phone_minute_sended));
				}else if("5".equals(data)){
					Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
				}else if("1".equals(data)){
					Toast.makeShort(mContext, getString(R.string.verify_code_content, tv_phone.getText()));//send success
					return;
				}
			}
		};
		timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The tick value is the counter before decrement: the first tick shows "180s",
				// then "179s" and so on. On 0 it writes the counter back to 0, so each later tick
				// again carries 0 and the button keeps reading resend until repeatVerify sets 180.
				int second = msg.what;
				if(second==0){
					verifyTimerOut = 0;
					btn_verify_code.setText(getString(R.string.resend));
				}else{
					btn_verify_code.setText(second+"s");
				}
			}
		};
	}
	
	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.wizard));
		hideRightOperate();
		ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_verify_info = (TextView) findViewById(R.id.tv_verify_info);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		et_verify_code = (EditText) findViewById(R.id.et_verify_code);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_verify_code = (Button) findViewById(R.id.btn_verify_code);

		btn_register.setOnClickListener(this);
		btn_verify_code.setOnClickListener(this);
	}

	protected void setUpView() {
		String phoneStr = "+"+countryCode + " " + phone;
		tv_phone.setText(phoneStr);
		tv_verify_info.setText(getString(R.string.verify_code_content,phoneStr));
		// An empty auth means registration, so the code field stays and the countdown starts at
		// once; otherwise the code row and its hint are hidden and the button reads OK.
		if(Tools.isEmpty(auth)) {
			mtimer = new Timer("timer_verify_code");
			mtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					// Posting to timerHandler moves the value from the Timer thread to the main
					// thread before any view is touched.
					message.what = verifyTimerOut--;
					timerHandler.sendMessage(message);
				}
			}, 0, 1000);
		}else{
			ll_verify_code.setVisibility(View.GONE);
			tv_verify_info.setVisibility(View.GONE);
			btn_register.setText(getString(R.string.ok));
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			register();
			break;
		case R.id.btn_verify_code://重新获取验证码
			repeatVerify();
			break;
		default:
			break;
		}
	}

	private void repeatVerify(){
		// Taps are ignored while the countdown is still running; only at 0 or below is a new code
		// requested for the same phone.
		if (verifyTimerOut <= 0) {
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.QUERY_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("phone", phone);
			} catch (Exception e) {
				Log.e(TAG,e.toString(),e);
			}
			HttpOperate.request(verifyHandler, url.toString(),HttpOperate.METHOD_GET,jsonData.toString());
			// Resetting to 180 right after sending restarts the visible countdown, since the Timer
			// keeps ticking every second.
			verifyTimerOut = 180;
		}
	}

	private void register() {
		String pwd = et_pwd.getText().toString();
		String confirmPwd = et_confirm_pwd.getText().toString();
		String code = et_verify_code.getText().toString();

		// Password must be non-empty, at most 27 characters, confirmed and identical; the
		// verification code is not checked here and is sent as typed, even empty.
		if (pwd == null || "".equals(pwd)) {
			Toast.makeShort(mContext, R.string.inputpassword);
			return;
		}
		if(pwd.length()>27){
			Toast.makeShort(mContext, R.string.password_length_error);
			return;
		}

		if (confirmPwd == null || "".equals(confirmPwd)) {
			Toast.makeShort(mContext, R.string.reinputpassword);
			return;
		}
		
		if(!pwd.equals(confirmPwd)){
			Toast.makeShort(mContext, R.string.differentpassword);
			return;
		}
	
		// progressShow is reset for each attempt so a cancel from an earlier attempt no longer
		// hides this result.
		progressShow = true;
		pd = new ProgressDialog(mContext);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                Log.d(TAG, "EMClient.getInstance().onCancel");
                progressShow = false;
            }
        });
		pd.setMessage(getResources().getString(R.string.registering));
		pd.show();

		StringBuffer url = new StringBuffer();
		JSONObject jsonData = new JSONObject();
		try {
			// Registration sends phone, password and code to CHECK_CODE; recovery sends auth and
			// password to MODIFY_PWD_CODE, both with the app key appended after "/".
			if(Tools.isEmpty(auth)){ //注册
				url.append(ErpConstants.CHECK_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);
				jsonData.accumulate("phone",phone);
				jsonData.accumulate("password",String.valueOf(pwd));
				jsonData.accumulate("code",String.valueOf(code));
			}else{ //找回密码修改密码
				url.append(ErpConstants.MODIFY_PWD_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);
				jsonData.accumulate("auth",auth);
				jsonData.accumulate("password",pwd);
			}

		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
		// Sent with METHOD_GET and the JSON text as data; the reply reaches registerHandler, which
		// dismisses the dialog.
		HttpOperate.request(registerHandler, url.toString(),HttpOperate.METHOD_GET, jsonData.toString());
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Timer exists only in registration mode, so the null check is needed; cancelling
		// stops further ticks after the screen closes.
		if (mtimer != null)
			mtimer.cancel();
	}
}
