/*
 * Shows the account name saved under "account" in the default SharedPreferences, and the logo
 * resource id that SessionManager keeps under "my_logo" if one is set. Tapping ll_account_set
 * opens AccountInfoActivity. Both values are read once in onActivityCreated, so later changes
 * appear only when the view is created again.
 */
package com.welteren.gcd10000.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AccountInfoActivity;
import com.welteren.gcd10000.data.SessionManager;

/**
 * The "my" tab: the signed-in account and the app's logo; the account entry opens its details.
 */
public class MyFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView account_name = (TextView) getView().findViewById(R.id.account_name);
		ImageView iv_my_logo = (ImageView) getView().findViewById(R.id.iv_my_logo);
		// With no saved account, the name shows as an empty string.
		account_name.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("account", ""));
		int logo = SessionManager.getInstance().getIntValue(getActivity(), "my_logo");
		// 0 is SessionManager's result for a missing key and is not a valid resource id. In that
		// case the layout's own image stays.
		if (logo != 0) {
			iv_my_logo.setImageResource(logo);
		}
		getView().findViewById(R.id.ll_account_set).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_account_set) {
			startActivity(new Intent(getActivity(), AccountInfoActivity.class));
		}
	}
}
