/*
 * Background service that loads the app key, digest credentials and device id into ErpConstants
 * and then asks the ERP server to verify the app key. onCreate fills the constants and builds
 * mhandler. Each onStartCommand sends a GET through HttpOperate.request, whose reply comes back to
 * mhandler, which only logs the verification outcome. The Android lifecycle runs onCreate before
 * onStartCommand, so the constants are set before the first request reads them.
 */
package com.welteren.erp.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;

import org.json.JSONObject;

public class WelterenService extends Service {
    private static final String TAG = WelterenService.class.getSimpleName();
    public Handler mhandler;

    @SuppressLint("HandlerLeak")
    public void onCreate() {
        Log.i(TAG, "mothed:onCreate");
        super.onCreate();
        try {
            // All values are read in one try block, so a failure at any step, such as missing
            // meta-data or a refused device id, skips every assignment after it and is only
            // logged.
            ApplicationInfo info=getPackageManager().getApplicationInfo (getPackageName(), PackageManager.GET_META_DATA);
            TelephonyManager phoneMgr=(TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
            ErpConstants.WELTEREN_APPKEY=info.metaData.getString("WELTEREN_APPKEY");
            ErpConstants.WELTEREN_USERNAME=info.metaData.getString("WELTEREN_USERNAME");
            // The password is read with get and String.valueOf rather than getString, so a
            // meta-data value stored as a number is still turned into text.
            ErpConstants.WELTEREN_PASSWORD=String.valueOf(info.metaData.get("WELTEREN_PASSWORD"));
            ErpConstants.WELTEREN_MID=phoneMgr.getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        mhandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == HttpOperate.NETWORK_FAILED) {
                    Log.e(TAG,"request enterprise verify fail,Please check the network is free,or whether enterprise exists,enterprise has expired");
                } else{
                    // Reaching here means REQUEST_SUCCESS or REQUEST_FAILED. For REQUEST_FAILED,
                    // obj holds HttpOperate's fixed body with code 1, which lands in the "server
                    // or data exception" branch.
                    String result=msg.obj.toString();
                    try {
                        JSONObject obj=new JSONObject(result);
                        if(!obj.getString("code").equals("0")){
                            Log.e(TAG,"enterprise verify key fail,server or data exception");
                        }else{
                            // With code "0", data "false" means the key was rejected, "ever" means
                            // it never expires, and any other value is taken as success.
                            String datacode=obj.getString("data");
                            if(datacode.equals("false")){
                                Log.e(TAG,"enterprise verify key fail,Authentication failure");
                            }else if(datacode.equals("ever")){
                                Log.e(TAG,"enterprise verify key success,Authentication success and never expire");
                            }else{
                                Log.i(TAG,"enterprise verify key success,this supplement is login and register");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "mothed:onStartCommand");
        if(ErpConstants.WELTEREN_APPKEY!=null && !"".equals(ErpConstants.WELTEREN_APPKEY)){
            // For an app key abc the URL is ENTERPRISE_VERIFYKEY followed by /abc/android. With a
            // null or empty app key no request is made.
            String verifykey=ErpConstants.ENTERPRISE_VERIFYKEY.concat("/").concat(ErpConstants.WELTEREN_APPKEY).concat("/android");
            HttpOperate.request(mhandler,verifykey,HttpOperate.METHOD_GET,null);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "mothed:onDestroy");
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
