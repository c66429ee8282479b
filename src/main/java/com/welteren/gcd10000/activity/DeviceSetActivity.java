/*
 * Shows one device's ID, name and stored snapshot, and lists its setting rows. Each row opens
 * DeviceSetFragActivity with the row's view ID as the "type" extra, except factory reset, which
 * asks for confirmation first. onCreate looks up the DeviceVO by the DID extra. setUpView then
 * registers the broadcast receiver before asking DevicesManage for the device's capabilities under
 * a loading dialog. The receiver closes that dialog on the first reply, hides the SD card row when
 * the device reports none, and reports the outcome of a factory reset; onResume re-reads the
 * DeviceVO and the snapshot, and onDestroy unregisters the receiver.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.core.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

/**
 * 设备设置中心(时间、安全、网络、镜像、视频、邮件、IRCut、SD卡、恢复出厂设置等)。
 */
public class DeviceSetActivity
        extends BaseActivity implements View.OnClickListener {
    private Context mcontext;
    
    private LinearLayout ll_set_time, ll_set_security, ll_set_network,
            ll_set_wifi, ll_set_mirror, ll_set_video, ll_set_email,
            ll_set_resume_factory, ll_check_device_update, ll_set_ircut, ll_set_sdcard;
    private TextView tv_device_id, tv_device_name, tv_set_time_line,
            tv_set_security_line, tv_set_network_line, tv_set_wifi_line,
            tv_set_mirror_line, tv_set_video_line, tv_set_email_line,
            tv_set_resume_factory_line, tv_check_device_update_line, 
            tv_set_ircut_line, tv_set_sdcard_line;
    private ImageView iv_device_image;
    /**
     * Device ID from the launching Intent; it is used for the lookup, the display, the snapshot
     * path and every device request.
     */
    private String DID;
    /**
     * Looked up in onCreate and again in each onResume; setUpView reads its name, username and
     * password.
     */
    private DeviceVO deviceVO;
    private ProgressDialog pd;
    /**
     * Lets onDestroy unregister the receiver only after regFilter has run.
     */
    private boolean isRegFilter = false;
    /**
     * True while pd is showing. The receiver dismisses pd and clears this flag, so a later
     * broadcast leaves the dialog alone.
     */
    private boolean progressShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set);
        mcontext = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.device_set));
        DID = getIntent().getStringExtra("DID");
        // deviceVO stays null when the extra is empty.
        if (!Tools.isEmpty(DID)) {
        	deviceVO = FList.getInstance().getDeviceVOById(DID);
        }
        initView();
        setUpView();
    }

    private void setUpView() {
        // The receiver is registered before getDeviceCap so that the capability reply broadcast
        // can reach it.
        regFilter();
        
        String deviceID = getString(R.string.device_id_info, DID);
        tv_device_id.setText(deviceID);
        String deviceName = getString(R.string.device_name_info, deviceVO.getName());
        tv_device_name.setText(deviceName);

        // The flag is set before the dialog is created; the receiver dismisses the dialog when
        // either action arrives.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // 查询设备能力
        DevicesManage.getInstance().getDeviceCap(DID, deviceVO.getUsername(), deviceVO.getPassword());
        
    	// initData also runs from onResume, so on first start the snapshot is decoded twice.
    	initData();
    }

    private void initData() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 1 decodes at full size. The path is SCREENSHOT_DIR, then the user ID, "/",
        // the DID and ".jpg"; a missing or unreadable file gives null and the current image is
        // kept.
        opts.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory
                .decodeFile(Constants.SCREENSHOT_DIR + NpcCommon.getUserID(this)
                                + "/" + DID + ".jpg", opts);
        if (bitmap != null) {
            iv_device_image.setImageBitmap(bitmap);
        }
    }

    @SuppressLint("NewApi")
    private void initView() {
        tv_device_id = (TextView) findViewById(R.id.tv_device_id);
        tv_device_name = (TextView) findViewById(R.id.tv_device_name);
        iv_device_image = (ImageView) findViewById(R.id.iv_device_image);
        ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
        ll_set_security = (LinearLayout) findViewById(R.id.ll_set_security);
        ll_set_network = (LinearLayout) findViewById(R.id.ll_set_network);
        ll_set_wifi = (LinearLayout) findViewById(R.id.ll_set_wifi);
        ll_set_mirror = (LinearLayout) findViewById(R.id.ll_set_mirror);
        ll_set_video = (LinearLayout) findViewById(R.id.ll_set_video);
        ll_set_email = (LinearLayout) findViewById(R.id.ll_set_email);
        ll_set_resume_factory = (LinearLayout) findViewById(R.id.ll_set_resume_factory);
        ll_check_device_update = (LinearLayout) findViewById(R.id.ll_check_device_update);
        ll_set_ircut= (LinearLayout) findViewById(R.id.ll_set_ircut);
        ll_set_sdcard = (LinearLayout) findViewById(R.id.ll_set_sdcard);
        
        tv_set_time_line = (TextView) findViewById(R.id.tv_set_time_line);
        tv_set_security_line = (TextView) findViewById(R.id.tv_set_security_line);
        tv_set_network_line = (TextView) findViewById(R.id.tv_set_network_line);
        tv_set_wifi_line = (TextView) findViewById(R.id.tv_set_wifi_line);
        tv_set_mirror_line = (TextView) findViewById(R.id.tv_set_mirror_line);
        tv_set_video_line = (TextView) findViewById(R.id.tv_set_video_line);
        tv_set_email_line = (TextView) findViewById(R.id.tv_set_email_line);
        tv_set_resume_factory_line = (TextView) findViewById(R.id.tv_set_resume_factory_line);
        tv_check_device_update_line = (TextView) findViewById(R.id.tv_check_device_update_line);
        tv_set_ircut_line= (TextView) findViewById(R.id.tv_set_ircut_line);
        tv_set_sdcard_line = (TextView) findViewById(R.id.tv_set_sdcard_line);

        // All eleven rows share this activity as their listener; onClick dispatches on the view
        // ID.
        initClickOperate(ll_set_time, ll_set_security, ll_set_network,
        		ll_set_wifi, ll_set_mirror, ll_set_video, ll_set_email, 
        		ll_set_resume_factory, ll_check_device_update, ll_set_ircut, ll_set_sdcard);
        // The Wi-Fi row and its divider are hidden whatever the device reports.
        ll_set_wifi.setVisibility(View.GONE);
        tv_set_wifi_line.setVisibility(View.GONE);
    }
    
    /**
     * 隐藏设置项目
     */
    private void hideOperate() {
    	// Hides eight rows with their dividers, leaving time, security and factory reset visible.
    	ll_set_network.setVisibility(View.GONE);
        ll_set_wifi.setVisibility(View.GONE);
        ll_set_mirror.setVisibility(View.GONE);
        ll_set_video.setVisibility(View.GONE);
        ll_set_email.setVisibility(View.GONE);
        ll_check_device_update.setVisibility(View.GONE);
        ll_set_ircut.setVisibility(View.GONE);
        ll_set_sdcard.setVisibility(View.GONE);
        
        tv_set_network_line.setVisibility(View.GONE);
        tv_set_wifi_line.setVisibility(View.GONE);
        tv_set_mirror_line.setVisibility(View.GONE);
        tv_set_video_line.setVisibility(View.GONE);
        tv_set_email_line.setVisibility(View.GONE);
        tv_check_device_update_line.setVisibility(View.GONE);
        tv_set_ircut_line.setVisibility(View.GONE);
        tv_set_sdcard_line.setVisibility(View.GONE);
    }

    private void initClickOperate(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every row except factory reset falls through to default, so a new row needs no new case
        // to open DeviceSetFragActivity.
        switch (v.getId()) {
            case R.id.ll_set_resume_factory:
                resumeFactory();
                break;
            default:
                Intent intent = new Intent(DeviceSetActivity.this, DeviceSetFragActivity.class);
                // The clicked row's layout resource ID is passed as "type", so the target screen
                // keys on these IDs.
                intent.putExtra("type", v.getId());
                intent.putExtra("DID", DID);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	FList flist = FList.getInstance();
    	if (flist != null) {
    		// Refreshes the device after returning from a settings screen, then reloads the
    		// snapshot.
    		deviceVO = flist.getDeviceVOById(DID);
    		initData();
    	}
    }
    
    // ////////////////////////////////// 广播接收 /////////////////////////////////////////////
    /**
     * 注册广播
     */
    public void regFilter() {
        // Set before registering, so onDestroy pairs one unregister with this registration.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.RET_DEVICECAP);
        filter.addAction(Constants.Action.RET_RESUME_FACTORY);
        // mcontext is this activity, which is where onDestroy unregisters.
        mcontext.registerReceiver(receiver, filter);
    }

    /**
     * 设备数据返回监听
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast of either action closes the loading dialog, whichever request was
            // pending.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if (Constants.Action.RET_RESUME_FACTORY.equals(action)) {
                String result = intent.getStringExtra("result");
                // Any result other than "ok", including null, is passed to Utils.errorMessage.
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                } else {
                    Toast.makeShort(mcontext, getString(R.string.resume_factory_success));
                }
            } else if (Constants.Action.RET_DEVICECAP.equals(action)) {
                // Capability extras are strings compared with "yes" or "no"; a missing extra is
                // null and matches neither.
                String sd = intent.getStringExtra("sd");
                String hdd = intent.getStringExtra("hdd");
                String wifi = intent.getStringExtra("wifi");
                String audio = intent.getStringExtra("audio");
                String two_way_audio = intent.getStringExtra("two_way_audio");
                String alarmin = intent.getStringExtra("alarmin");
                String alarmout = intent.getStringExtra("alarmout");
                String other = intent.getStringExtra("other");

                // 隐藏设置项
                if("no".equals(sd)) {
                	ll_set_sdcard.setVisibility(View.GONE);
                    tv_set_sdcard_line.setVisibility(View.GONE);
                }
                
                if("yes".equals(hdd)) {
                	
                }
                if("yes".equals(wifi)) {
                	
                }
                if("yes".equals(audio)) {
                	
                }
                if("yes".equals(two_way_audio)) {
                	
                }
                if("yes".equals(alarmin)) {
                	
                }
                if("yes".equals(alarmout)) {
                	
                }
                if("yes".equals(other)) {
                	
                }
            }
        }
    };


    // ///////////////////////// onDestroy解绑方法///////////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag keeps unregisterReceiver from running when regFilter never did.
        if (isRegFilter) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 恢复出厂设置
     */
    private void resumeFactory() {
        // Cancel is passed as the first button label and OK as the second.
        PublicFunction.showDialog(getString(R.string.set_resume_factory),
                getString(R.string.confirm_resume_factory),
                getString(R.string.cancel), getString(R.string.ok),
                DeviceSetActivity.this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the reset; every button closes the dialog.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                        	// Setting the flag lets the receiver close this dialog when the
                        	// RET_RESUME_FACTORY reply arrives.
                        	progressShow = true;
                            pd = Utils.loading(mcontext, getString(R.string.loading));
                            DevicesManage.getInstance().resumeFactory(DID);
                        }
                        dialog.dismiss();
                    }
                });
    }

}
