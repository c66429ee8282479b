/*
 * Account screen that shows the signed-in account from default SharedPreferences and opens the
 * password change screen. The stored account string is classified by an email pattern. A match is
 * shown as the email and the phone row reads unbound; otherwise the string is shown as a phone
 * number with a fixed +86 prefix. loadAccountInfo runs after the views are found in onCreate and
 * again in every onResume, so the rows are refreshed on return from other screens.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;

public class AccountInfoActivity extends BaseActivity implements View.OnClickListener{
    RelativeLayout modify_login_pwd,change_3c,change_email,change_phone;
    int imageMarginLeft;
    int textMarginLeft;
    int imageHight;
    TextView three_number_text,email_text,phone_text;
    Context mContext;

    private SharedPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // session must be set before initView and loadAccountInfo, which both read the account
        // key. loadAccountInfo also needs the text views that initView finds.
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext =this;
        initTitleView();
        initView();
        loadAccountInfo();
    }

    public void initView(){
        imageHight = (int) getResources().getDimension(R.dimen.dialog_image_info);
        imageMarginLeft = (int) getResources().getDimension(
                R.dimen.dialog_image_margin_left_info);
        change_3c = (RelativeLayout) findViewById(R.id.change_3c);
        change_email = (RelativeLayout) findViewById(R.id.change_email);
        change_phone = (RelativeLayout) findViewById(R.id.change_phone);

        three_number_text = (TextView) findViewById(R.id.three_number_text);
        String account = session.getString("account","");
        three_number_text.setText(account);



        email_text = (TextView) findViewById(R.id.email_text);
        phone_text = (TextView) findViewById(R.id.phone_text);

        modify_login_pwd = (RelativeLayout) findViewById(R.id.modify_login_pwd);
        tv_page_title.setText(getString(R.string.account_info));

        modify_login_pwd.setOnClickListener(this);
        change_3c.setOnClickListener(this);
        change_email.setOnClickListener(this);
        change_phone.setOnClickListener(this);
    }

    void addImageAndTextView(LinearLayout v, RelativeLayout rl_text, String value){
        float scale = mContext.getResources().getDisplayMetrics().density;

        // measure(0, 0) passes an unspecified size spec, so the views report their natural size
        // before layout, and these sizes drive the margins below.
        v.measure(0, 0);
        rl_text.measure(0, 0);
        int hT = rl_text.getMeasuredHeight();
        int h = v.getMeasuredHeight();
        int w = v.getMeasuredWidth();
        ImageView myDevice=new ImageView(this);
        myDevice.setImageResource(R.drawable.mydevice_info);

        Log.i("dxsinfo", "h" + h + "---->w" + w);

        myDevice.measure(0, 0);
        int hI = myDevice.getMeasuredHeight();
        RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsImage.topMargin = (int)( h*0.6);
        paramsImage.leftMargin= (int) (w * 0.07);

        TextView tx = new TextView(mContext);
        tx.setText(value);
        tx.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsText.topMargin = 8;
        // The new text is placed 30% of the container width from the left and 8 px from the top.
        // For example, a 300 px wide container gives a 90 px left margin.
        paramsText.leftMargin = (int) (w * 0.3);
        rl_text.addView(tx,paramsText);
    }

    void loadAccountInfo(){
        String account = session.getString("account","");
        Boolean is_email = ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account);
        String sEmail = is_email ? account : "";
        String sPhone = !is_email ? account : "";
        String sCountry_code = "86";
        if(!sEmail.equals("")) {
            email_text.setText(sEmail);
        }
        else{
            email_text.setText(R.string.unbound);
        }
        // An empty account or the text "0" both count as no phone bound.
        if(sPhone.equals("0")|| sPhone.equals("")){
            phone_text.setText(R.string.unbound);
        }else{
            phone_text.setText("+"+sCountry_code+"-"+sPhone);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.modify_login_pwd:
                startActivity(new Intent(this,ModifyPasswordActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAccountInfo();

    }
}
