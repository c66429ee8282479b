/*
 * Lets a logged-in user change the password: onClick validates the three input fields, shows a
 * cancelable progress dialog and starts ModifyPasswordTask. The task posts the account (read from
 * default SharedPreferences under "account"), the old password and the new password to the server
 * off the main thread, then onPostExecute turns the returned code/data pair into a toast. On
 * success the stored USER_ID is removed and the user is sent to LoginActivity. progressShow is
 * shared between the dialog's cancel listener and onPostExecute so a canceled request shows
 * nothing.
 */
package com.welteren.gcd10000.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    Button btn_save;
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    EditText et_old_pwd, et_new_pwd, et_re_new_pwd;
    String password_old, password_new, password_re_new;
    SharedPreferences session;
    ProgressDialog pd;
    Context mContext;
    /**
     * Set true before each request and false when the dialog is canceled; onPostExecute does
     * nothing at all while it is false.
     */
    boolean progressShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;
        initTitleView();
        initView();
    }

    public void initView() {
        tv_page_title.setText(getString(R.string.modify_login_pwd));
        btn_save = (Button) findViewById(R.id.btn_save);
        et_old_pwd = (EditText) findViewById(R.id.old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.new_pwd);
        et_re_new_pwd = (EditText) findViewById(R.id.re_new_pwd);
        et_old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_re_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

        btn_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                password_old = et_old_pwd.getText().toString();//旧密码
                password_new = et_new_pwd.getText().toString();//新密码
                password_re_new = et_re_new_pwd.getText().toString();//重复新密码
                // Checks run in a fixed order and stop at the first failure with one toast.
                // Emptiness is tested on trimmed text, so a blank-only entry is rejected, but the
                // untrimmed text is what gets sent.
                if("".equals(password_old.trim())){
                    Toast.makeShort(mContext, getString(R.string.input_old_pwd));
                    return;
                }else if("".equals(password_new.trim())){
                    Toast.makeShort(mContext, getString(R.string.input_new_pwd));
                    return;
                }else if(password_old.length()>10){
                    Toast.makeShort(mContext, getString(R.string.old_pwd_too_long));
                    return;
                }
                else if(password_new.length()>10){
                    Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
                    return;
                }else if("".equals(password_re_new.trim())){
                    Toast.makeShort(mContext, getString(R.string.input_re_new_pwd));
                    return;
                }else if (!password_re_new.equals(password_new)) {
                    Toast.makeShort(mContext, getString(R.string.pwd_inconsistence));
                    return;
                }


                // A fresh dialog is built per request; touching outside does not dismiss it, but
                // the back key cancels it through the listener below.
                progressShow = true;
                pd = new ProgressDialog(ModifyPasswordActivity.this);
                pd.setCanceledOnTouchOutside(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Log.d(TAG, "EMClient.getInstance().onCancel");
                        // Cancel only hides the result; the background request still runs to
                        // completion.
                        progressShow = false;
                    }
                });
                pd.setMessage(getResources().getString(R.string.logining));
                pd.show();

                // Falls back to an empty account when none was saved, and the request is still
                // sent.
                String account = session.getString("account", "");
                new ModifyPasswordTask(account,password_old, password_new, password_re_new).execute();
        }
    }

    class ModifyPasswordTask extends AsyncTask{
        String account,oldPwd,newPwd,rePwd;

        public ModifyPasswordTask(String account,String oldPwd, String newPwd, String rePwd) {
            this.account = account;
            this.oldPwd = oldPwd;
            this.newPwd = newPwd;
            this.rePwd = rePwd;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Waits one second before the network call, so the progress dialog is visible for at
            // least that long.
            Utils.sleepThread(1000L);
            StringBuffer url = new StringBuffer();
            // Endpoint is the MODIFY_PASSWORD path followed by "/" and the app key.
            url.append(ErpConstants.MODIFY_PASSWORD).append("/").append(ErpConstants.WELTEREN_APPKEY);
            JSONObject json = new JSONObject();
            try {
                json.accumulate("account", account);
                json.accumulate("pwd", oldPwd);
                // The repeated new password is sent as npwd; validation in onClick has already
                // made it equal to newPwd. If accumulate throws, the error is logged and a partly
                // filled JSON body is still posted.
                json.accumulate("npwd", rePwd);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // Whatever requestPost returns becomes the argument of onPostExecute on the main
            // thread.
            return HttpOperate.requestPost(url.toString(),json.toString());
        }

        @Override
        protected void onPostExecute(Object object) {

            // The dialog is dismissed only here, so after a cancel it is never dismissed again.
            if (progressShow) {
                pd.dismiss();
                if(object==null){
                    Toast.makeShort(mContext, getString(R.string.server_data_exception));
                    return;
                }
                try {
                   // String equality with an Object argument is true only when the result is the
                   // String "-7777", which is reported as a parameter error before any JSON
                   // parsing.
                   if("-7777".equals(object)){
                       Toast.makeShort(mContext, getString(R.string.param_error));
                       return;
                   }
                    // A body without "data" or "code" throws here and is only logged, leaving the
                    // user with no message.
                    JSONObject json = new JSONObject(object.toString());
                    String data = json.getString("data");
                    String code = json.getString("code");

                    // Only three code/data pairs are recognised: 1/1 parameter error, 1/2 wrong
                    // old password, 0/1 success; any other pair shows nothing.
                    if("1".equals(code) && "1".equals(data)){//1 参数错误
                        Toast.makeShort(mContext, getString(R.string.param_error));
                    }else if ("1".equals(code) && "2".equals(data)) {//2 原密码错误
                        Toast.makeShort(mContext, getString(R.string.old_pwd_error));
                    } else if ("0".equals(code) && "1".equals(data)) {//1 成功
                        Toast.makeShort(mContext, getString(R.string.modify_pwd_success));
                        // Removing USER_ID and opening LoginActivity forces a new login with the
                        // changed password; finish keeps this screen off the back stack.
                        session.edit().remove("USER_ID").commit();
                        startActivity(new Intent(ModifyPasswordActivity.this,LoginActivity.class));//跳转到登录页面，重新登录
                        finish();
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        }
    }
}
