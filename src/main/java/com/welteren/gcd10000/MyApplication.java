/*
 * Application entry point that records itself and the screen size in static fields, initializes
 * DevicesManage, and registers SettingListener as its callback. It then starts WelterenService and
 * creates the DecodeVideoManage singleton at startup. onTerminate releases what DevicesManage set
 * up.
 */
package com.welteren.gcd10000;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.welteren.erp.service.WelterenService;
import com.welteren.gcd10000.core.global.DecodeVideoManage;
import com.welteren.gcd10000.core.global.DevicesManage;

public class MyApplication extends Application {
    public static MyApplication app;
    public static int iScreenWidth;
    public static int iScreenHeight;
    @Override
    public void onCreate() {
        // app is assigned before anything else so the static reference is available to code run
        // during startup, including the Intent built below.
        app = this;
        super.onCreate();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        iScreenWidth = wm.getDefaultDisplay().getWidth();
        iScreenHeight = wm.getDefaultDisplay().getHeight();
        DevicesManage.getInstance().initAll();
        DevicesManage.getInstance().setCallBack(SettingListener.getInstance());
        startService(new Intent(app, WelterenService.class));
        //创建解码manage
        DecodeVideoManage.getInstance();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DevicesManage.getInstance().deinitAll();
    }
}
