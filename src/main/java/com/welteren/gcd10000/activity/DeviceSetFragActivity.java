/*
 * Opens one device-settings screen chosen by the launching Intent: onCreate reads the "type" and
 * "DID" extras, then initView matches the type against a fixed set of R.id values and adds the
 * matching settings fragment into rl_frag_container. Every fragment receives the same argument
 * Bundle, holding the device id under "DID" and the type under "operateType". At most one fragment
 * is added per launch, and a type that matches no branch leaves the container empty.
 */
package com.welteren.gcd10000.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.device.EmailSetFragment;
import com.welteren.gcd10000.fragment.device.IRCutSetFragment;
import com.welteren.gcd10000.fragment.device.MirrorSetFragment;
import com.welteren.gcd10000.fragment.device.NetworkSetFragment;
import com.welteren.gcd10000.fragment.device.RecordSetFragment;
import com.welteren.gcd10000.fragment.device.SDCardSetFragment;
import com.welteren.gcd10000.fragment.device.SecuritySetFragment;
import com.welteren.gcd10000.fragment.device.TimeSetFragment;
import com.welteren.gcd10000.fragment.device.WifiSetFragment;

/**
 * 设备具体管理Activity
 * **/
public class DeviceSetFragActivity extends FragmentActivity {
	
	//跳转类型
	private int operateType;
	
	//设备ID
	private String DID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set_frag);
		
		Intent i=getIntent();
		// A missing "type" extra gives 0, which equals none of the R.id values tested in initView,
		// so the screen then shows no fragment.
		operateType=i.getIntExtra("type", 0);
		// DID is null when the extra is absent; it is passed on to the fragment as it is.
		DID=i.getStringExtra("DID");
		
		initView();
	}
	
	private void initView(){
		
		// One Bundle is built before the branches so every fragment reads the same two keys; each
		// branch attaches it with setArguments before the transaction adds the fragment.
		Bundle bundle=new Bundle();
		bundle.putString("DID",DID);
		bundle.putInt("operateType", operateType);
		
		// The type is compared to layout view ids of the ll_set_* rows, so the sender must pass
		// one of these exact ids; the branches are exclusive and tested in order.
		if(operateType==R.id.ll_set_time){
			TimeSetFragment timeSetFragment=new TimeSetFragment();
			timeSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			// Each fragment is tagged with its localized title string, so looking it up by tag
			// later needs the same getString result under the current locale.
			ft.add(R.id.rl_frag_container,timeSetFragment,getString(R.string.set_time))
			.show(timeSetFragment).commit();
		}else if(operateType==R.id.ll_set_security){
			SecuritySetFragment securitySetFragment=new SecuritySetFragment();
			securitySetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,securitySetFragment,getString(R.string.set_security))
			.show(securitySetFragment).commit();
		}else if(operateType==R.id.ll_set_mirror){
			MirrorSetFragment mirrorSetFragment=new MirrorSetFragment();
			mirrorSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,mirrorSetFragment,getString(R.string.set_mirror))
			.show(mirrorSetFragment).commit();
		}else if(operateType==R.id.ll_set_network){
			NetworkSetFragment networkSetFragment=new NetworkSetFragment();
			networkSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,networkSetFragment,getString(R.string.set_network))
			.show(networkSetFragment).commit();
		}else if(operateType==R.id.ll_set_email){
			EmailSetFragment emailSetFragment=new EmailSetFragment();
			emailSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,emailSetFragment,getString(R.string.set_email))
			.show(emailSetFragment).commit();
		}else if(operateType==R.id.ll_set_video){
			RecordSetFragment recordSetFragment=new RecordSetFragment();
			recordSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,recordSetFragment,getString(R.string.set_video))
			.show(recordSetFragment).commit();
			
		}else if(operateType==R.id.ll_set_ircut){
			IRCutSetFragment irCutSetFragment=new IRCutSetFragment();
			irCutSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,irCutSetFragment,getString(R.string.set_ircut))
			.show(irCutSetFragment).commit();
			
		}else if(operateType==R.id.ll_set_sdcard){
			SDCardSetFragment sdCardSetFragment=new SDCardSetFragment();
			sdCardSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.add(R.id.rl_frag_container,sdCardSetFragment,getString(R.string.set_sdcard))
			.show(sdCardSetFragment).commit();
			
		}else if(operateType==R.id.ll_set_wifi){
			WifiSetFragment wifiSetFragment=new WifiSetFragment();
			wifiSetFragment.setArguments(bundle);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			// This branch takes its tag from menu_wifi_config rather than a set_* string, the same
			// string DeviceWifiActivity uses as its page title.
			ft.add(R.id.rl_frag_container,wifiSetFragment,getString(R.string.menu_wifi_config))
			.show(wifiSetFragment).commit();
			
		}
	}

}
