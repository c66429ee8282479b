/*
 * Runs a screen that either registers a new device or edits an existing one. onCreate reads the
 * DID extra; when DID is set and lan is 0, it loads the DeviceVO from FList and switches the form
 * to edit mode. Submitting validates the fields, fills deviceVO and POSTs it as JSON through
 * HttpOperate. The reply reaches mhandler, which saves to DBManager and FList on success, or on
 * network failure, and then closes the screen. A RET_MODIFY_PWD broadcast with result "ok" sends
 * the modify request again for the current deviceVO. deviceVO, operateType and loading form the
 * state shared between these stages.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.scan.CaptureActivity;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class DeviceAddActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = DeviceAddActivity.class.getSimpleName();
	
	private Context mcontext;
	private LinearLayout ll_device_id;
	private LinearLayout ll_device_username;
	private LinearLayout ll_device_password;
	private TextView tv_id_line;
	private TextView tv_username_line;
	private TextView tv_password_line;
	private ImageView iv_qr_code;
	private EditText et_device_id;
	private EditText et_device_name;
	private EditText et_device_username;
	private EditText et_device_password;
	
	private Button btn_submit;
	private SharedPreferences session;
	
	private Handler mhandler;
	private ProgressDialog loading;
	
	/**
	 * Holds the loaded device in edit mode and stays null in add mode until addDevice creates it;
	 * the handler and the receiver both read it.
	 */
	private DeviceVO deviceVO;
	
	private String DID;
	
	/**
	 * Only 0 enables edit mode; any other value keeps the add form with the DID already filled in
	 * by initView.
	 */
	private int lan = 0;
	/**
	 * A value above 0 hides the id and password rows, so that only the name can be edited.
	 */
	private int type;
	/**
	 * Set by addDevice or modifyDevice just before a request; the handler reads it to choose
	 * between insert and update.
	 */
	private int operateType = 0;//0 add;1 modify
	
	private boolean isRegFilter = false;
	/**
	 * Set to true only where a loading dialog is created, so that the handler dismisses only a
	 * dialog that exists.
	 */
	private boolean isProgressShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
		
		String title = getString(R.string.add_device);
		
		Intent intent = getIntent();
		mcontext = this;
		DID = intent.getStringExtra("DID");
		
		// initTitleView must run before hideRightOperate, which would otherwise see a null view
		// and do nothing. initView and initHandler must run before the edit-mode block and before
		// any request.
		initTitleView();
		hideRightOperate();
		
		session = PreferenceManager.getDefaultSharedPreferences(this);
		regFilter();
		initView();
		initHandler();
		
		if(!Tools.isEmpty(DID)){
			lan = intent.getIntExtra("lan", 0);
			if(lan==0){
				type = intent.getIntExtra("type", 0);
				title = getString(R.string.modify_device);
				// If FList has no such device, the add layout stays in place but the title still
				// reads as modify.
				deviceVO = FList.getInstance().getDeviceVOById(DID);
				if(deviceVO!=null){
					iv_qr_code.setVisibility(View.GONE);
					ll_device_username.setVisibility(View.GONE);
					tv_username_line.setVisibility(View.GONE);
					String name = deviceVO.getName();
					String password = deviceVO.getPassword();
					et_device_id.setText(deviceVO.getDid());
					et_device_id.setFocusable(false);
					et_device_name.setText(name);
					et_device_password.setText(password);
					
					if(type>0){
						tv_id_line.setVisibility(View.GONE);
						tv_password_line.setVisibility(View.GONE);
						ll_device_id.setVisibility(View.GONE);
						ll_device_password.setVisibility(View.GONE);
					}
				}
			}
		}
		// The title is applied last so that the edit-mode title replaces the default.
		tv_page_title.setText(title);
	}
	
	public void regFilter(){
		// The flag tells onDestroy to unregister the receiver.
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_MODIFY_PWD); 
		registerReceiver(receiver, filter);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		mhandler = new Handler(){
			public void handleMessage(Message msg) {
				// Dismisses the dialog before any outcome, so no result path leaves it showing.
				if(isProgressShow){
					loading.dismiss();
				}
				// On network failure the device is still stored locally and success is reported;
				// in add mode it then carries no server id.
				if(msg.what==HttpOperate.NETWORK_FAILED){
					if(operateType==0){
						DBManager.addDevice(mcontext, deviceVO);
						FList.getInstance().insert(deviceVO);
						Toast.makeShort(mcontext, getString(R.string.add_device_success));
					}else{
						DBManager.updateDevice(mcontext, deviceVO);
						FList.getInstance().update(deviceVO);
						Toast.makeShort(mcontext, getString(R.string.modify_device_success));
					}
					finish();
				}else{
					// Otherwise msg.obj holds the response text, read as JSON with string fields
					// "code" and "data".
					String obj = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(obj);
						String code = json.getString("code");
						String data = json.getString("data");
						// code "1" with data "2" means the device already exists; the screen stays
						// open so the input can be corrected.
						if("1".equals(code) && "2".equals(data)){
							Toast.makeShort(mcontext, getString(R.string.device_exists,""));
						}else if("0".equals(code) && (!"0".equals(data))){
							if(operateType==0){
								deviceVO.setId(Integer.parseInt(data));
								DBManager.addDevice(mcontext, deviceVO);
								FList.getInstance().insert(deviceVO);
								Toast.makeShort(mcontext, getString(R.string.add_device_success));
							}else{
								DBManager.updateDevice(mcontext, deviceVO);
								FList.getInstance().update(deviceVO);
								Toast.makeShort(mcontext, getString(R.string.modify_device_success));
							}
							finish();
						}
					} catch (Exception e) {
						Log.e(TAG,e.toString(),e);
					}
				}
			}
		};
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) { 
        	// Only "ok" acts, by sending the modify request again with the current deviceVO; the
        	// "pwd" and "usr" results are ignored.
        	if(intent.getAction().equals(Constants.Action.RET_MODIFY_PWD)){
    			String result = intent.getStringExtra("result");
    			Log.e(TAG, "retModifyPwd:"+result);
    			if("ok".equals(result)){
    				modifyOperate(deviceVO);
    			}else if("pwd".equals(result)){
    				// password change failed: nothing to do
    			}else if("usr".equals(result)){
    				// user name change failed: nothing to do
    			}
    		}
        }
        
    };
	
	private void initView(){
		ll_device_id = (LinearLayout)findViewById(R.id.ll_device_id);
		ll_device_username = (LinearLayout)findViewById(R.id.ll_device_username);
		ll_device_password = (LinearLayout)findViewById(R.id.ll_device_password);
		iv_qr_code = (ImageView)findViewById(R.id.iv_qr_code);
		et_device_id = (EditText)findViewById(R.id.et_device_id);
		et_device_name = (EditText)findViewById(R.id.et_device_name);
		et_device_username = (EditText)findViewById(R.id.et_device_username);
		// The username defaults to admin; in edit mode its row is hidden and addDevice reads it
		// only in add mode.
		et_device_username.setText("admin");
		et_device_password = (EditText)findViewById(R.id.et_device_password);
		
		tv_id_line = (TextView)findViewById(R.id.tv_id_line);
		tv_username_line = (TextView)findViewById(R.id.tv_username_line);
		tv_password_line = (TextView)findViewById(R.id.tv_password_line);
		btn_submit = (Button)findViewById(R.id.btn_submit);
		iv_qr_code.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		if(!Tools.isEmpty(DID)){
			et_device_id.setText(DID);
		}
		regFilter();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_qr_code:
			getQRCode();
			break;
		case R.id.btn_submit:
			// A missing deviceVO or a deviceVO without an id selects the add path; otherwise the
			// loaded device is updated.
			if(Tools.isEmpty(deviceVO) || Tools.isEmpty(deviceVO.getId())){
				addDevice();
			}else{
				modifyDevice();
			}
			break;
		}
	}
	/**
	 * 添加设备
	 * @param vo
	 */
	private void addOperate(DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.ADD_DEVICE);
		// The URL ends with "?" while the JSON travels as the POST body; the reply arrives
		// asynchronously at mhandler.
		url.append("?");
		JSONObject json = new JSONObject();
		try {
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			// account comes from default preferences and falls back to an empty string when it is
			// missing.
			json.accumulate("account",session.getString("account", ""));
			json.accumulate("did",vo.getDid());
			json.accumulate("username",vo.getUsername());
			json.accumulate("pwd",vo.getPassword());
			json.accumulate("alias",vo.getName());
		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
		HttpOperate.request(mhandler, url.toString(), HttpOperate.METHOD_POST, json.toString());
	}
	/**
	 * 修改设备信息
	 * @param vo
	 */
	private void modifyOperate(DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.MODIFY_DEVICE);
		JSONObject json = new JSONObject();
		try {
			// Unlike addOperate, the server id is sent as a string and no "?" is appended to the
			// URL.
			json.accumulate("id", String.valueOf(vo.getId()));
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account",session.getString("account", ""));
			json.accumulate("did",vo.getDid());
			json.accumulate("username",vo.getUsername());
			json.accumulate("pwd",vo.getPassword());
			json.accumulate("alias",vo.getName());
		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
		HttpOperate.request(mhandler, url.toString(), HttpOperate.METHOD_POST, json.toString());
	}

	private void modifyDevice() {
		
		operateType = 1;
		
		String name = et_device_name.getText().toString();
		String password = et_device_password.getText().toString();
		
		// Only the name is required; the password may be empty.
		if(Tools.isEmpty(name)){
			Toast.makeShort(this, getString(R.string.device_name_valid));
		}else{
			loading = Utils.loading(mcontext, getString(R.string.loading));
			Log.i(TAG, "update device info");
			// The edits are written into deviceVO before the request, so that the handler stores
			// the new values.
			deviceVO.setName(name);
			deviceVO.setPassword(password);
			isProgressShow = true;
			modifyOperate(deviceVO);
		}
	}
	
	private void addDevice() {
		
		operateType = 0;
		
		String did = et_device_id.getText().toString();
		String name = et_device_name.getText().toString();
		String username = et_device_username.getText().toString();
		String password = et_device_password.getText().toString();
		
		// The checks run in order and the first failure shows its toast. The length < 5 test
		// guards substring, and characters 1 to 4 must be ZWYZ, so "AZWYZ" plus 12 more characters
		// (17 in total) passes. A string such as "ZWYZ1234" fails the format check, since its
		// substring(1, 5) is "WYZ1".
		if(Tools.isEmpty(did)){
			Toast.makeShort(this, getString(R.string.device_id_valid));
		}else if(did.length()<5 || !"ZWYZ".equals(did.substring(1, 5))){
			Toast.makeShort(this, getString(R.string.device_id_format));
		}else if(did.length()!=19 && did.length()!=17){
			Toast.makeShort(this, getString(R.string.device_id_length));
		}else if(Tools.isEmpty(name)){
			Toast.makeShort(this, getString(R.string.device_name_valid));
		}else if(Tools.isEmpty(username)){
			Toast.makeShort(this, getString(R.string.device_username_valid));
		}else{
			isProgressShow = true;
			loading = Utils.loading(mcontext, getString(R.string.loading));
			Log.i(TAG, "add device info");
			deviceVO = new DeviceVO();
			// USER_ID is read from the same default preferences as account and is empty when it is
			// missing.
			deviceVO.setUserId(session.getString("USER_ID", ""));
			deviceVO.setDid(did);
			deviceVO.setName(name);
			deviceVO.setUsername(username);
			deviceVO.setPassword(password);
			addOperate(deviceVO);
		}
	}

	private void getQRCode(){
		Intent intent = new Intent(this, CaptureActivity.class);
		// Request code 300 must match the check in onActivityResult.
		startActivityForResult(intent, 300);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a scan result from request 300 is accepted, and its content extra replaces the
		// device id text.
		if (CaptureActivity.RESULT_SCANNED == resultCode && 300 == requestCode) {
			if(et_device_id != null){
				et_device_id.setText(data.getStringExtra("content"));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters only if regFilter ran, and does so before super.onDestroy.
		if(isRegFilter){
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	
	
}
