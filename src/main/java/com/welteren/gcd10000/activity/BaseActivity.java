/*
 * Provides an abstract activity base that binds a shared title bar and offers helpers that show,
 * hide or restyle its parts. A subclass must call initTitleView after setContentView, because
 * findViewById searches only the current content view. Until then every view field is null, and
 * each helper's null check turns it into a no-op instead of a crash. The left area always closes
 * the current activity.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

public abstract class BaseActivity extends FragmentActivity {

	protected LinearLayout ll_page_header;
	protected LinearLayout ll_page_title;
	protected TextView tv_page_title;
	protected LinearLayout left_operate;
	protected ImageView left_operate_img;
	protected TextView tv_page_device;
	protected TextView tv_page_group;
	protected TextView right_operate;
	protected TextView right_cut_operate;
	/**
	 * The layout must contain tv_page_title and left_operate, since both are used without a null
	 * check; the other views may be absent and their helpers then do nothing.
	 */
	protected void initTitleView(){
		ll_page_header = (LinearLayout) findViewById(R.id.in_title);
		ll_page_title = (LinearLayout) findViewById(R.id.ll_page_title);
		tv_page_title = (TextView) findViewById(R.id.tv_page_title);
		left_operate = (LinearLayout)findViewById(R.id.left_operate);
		left_operate_img = (ImageView)findViewById(R.id.left_operate_img);
		tv_page_device = (TextView) findViewById(R.id.tv_page_device);
		tv_page_group = (TextView) findViewById(R.id.tv_page_group);
		right_operate = (TextView) findViewById(R.id.right_operate);
		right_cut_operate = (TextView) findViewById(R.id.right_cut_operate);
		
		// Sets a default title text; subclasses overwrite it later through tv_page_title, as
		// DeviceAddActivity does at the end of onCreate.
		tv_page_title.setText(getString(R.string.title));
		
		// Makes the left area act as a back button for every subclass.
		left_operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void showTitle(){
		// This guard, repeated in every helper, keeps calls made before initTitleView harmless.
		if(ll_page_header!=null){
			ll_page_header.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTitle(){
		if(ll_page_header!=null){
			ll_page_header.setVisibility(View.GONE);
		}
	}

	public void showGroupTitle(){
		if(ll_page_title!=null){
			ll_page_title.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideGroupTitle(){
		if(ll_page_title!=null){
			ll_page_title.setVisibility(View.GONE);
		}
	}
	
	public void showLeftOpreate(){
		if(left_operate!=null){
			left_operate.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideLeftOpreate(){
		if(left_operate!=null){
			left_operate.setVisibility(View.GONE);
		}
	}
	
	public void showRightOperate(){
		if(right_operate!=null){
			right_operate.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideRightOperate(){
		if(right_operate!=null){
			right_operate.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * iconId must name an existing drawable resource, because getDrawable throws for an unknown
	 * id.
	 */
	public void modifyLeftImage(int iconId){
		if(left_operate_img!=null){
			Drawable drawable = getResources().getDrawable(iconId);
			left_operate_img.setImageDrawable(drawable);
		}
	}
	
	/**
	 * params are optional positional values: text, then width, then height, with width and height
	 * parsed as integer pixels; for example, (0, "Save", "120") sets the text to Save and the
	 * width to 120 and keeps the current background and height.
	 */
	@SuppressLint("NewApi")
	public void modifyRightImage(int iconId,String ... params){
		if(right_operate!=null){
			// An iconId of zero or less leaves the background unchanged, which allows a text-only
			// update.
			if(iconId>0){
				Drawable drawable  = getResources().getDrawable(iconId);
				right_operate.setBackground(drawable);
			}
			if(params!=null && params.length>0){
				right_operate.setText(params[0]);
			}
			if(params!=null && params.length>1){
				// The cast requires right_operate to sit directly inside a LinearLayout, and a
				// non-numeric size string throws NumberFormatException.
				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) right_operate.getLayoutParams();
				layout.width = Integer.parseInt(params[1]);
				if(params.length>2){
					layout.height = Integer.parseInt(params[2]);
				}
			}
		}
	}
	
	/**
	 * Unlike modifyRightImage there is no iconId > 0 check here, so the id must always be a real
	 * drawable.
	 */
	@SuppressLint("NewApi")
	public void modifyRightCutImage(int iconId){
		if(right_cut_operate!=null){
			Drawable drawable  = getResources().getDrawable(iconId);
			right_cut_operate.setBackground(drawable);
		}
	}
	
	public void showRightCutOperate(){
		if(right_cut_operate!=null){
			right_cut_operate.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideRightCutOperate(){
		if(right_cut_operate!=null){
			right_cut_operate.setVisibility(View.GONE);
		}
	}
	
}
