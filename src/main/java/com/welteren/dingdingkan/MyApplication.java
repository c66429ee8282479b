/*
 * On startup registers this instance, runs the parent setup, then stores three welcome images, a
 * logo and a true ddmall flag in SessionManager.
 */
package com.welteren.dingdingkan;

import com.welteren.gcd10000.data.SessionManager;

public class MyApplication extends com.welteren.gcd10000.MyApplication {
    @Override
    public void onCreate() {
        // Assigned before super.onCreate(), so the parent's setup already sees this instance.
        app = this;
        super.onCreate();

        SessionManager.getInstance().putValue(this, "img_welcome1", R.drawable.img_welcome_pic1);
        SessionManager.getInstance().putValue(this, "img_welcome2", R.drawable.img_welcome_pic2);
        SessionManager.getInstance().putValue(this, "img_welcome3", R.drawable.img_welcome_pic3);
        SessionManager.getInstance().putValue(this, "my_logo", R.drawable.logoddkan);
        SessionManager.getInstance().putValue(this, "ddmall", true);
    }
}
