/*
 * Gives pages that share the in_title header a common setup. Once the activity is created, it
 * looks up the title views and then calls the subclass's initView and setUpView, in that order.
 * Any title view may be missing from a subclass's layout, so each helper does nothing when its
 * view is null. The left button, when present, finishes the hosting activity.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

/**
 * A page with the shared title views (in_title). Once its view exists the title views are found,
 * then initView() and setUpView() run.
 */
public abstract class BaseFragment extends Fragment {
	protected LinearLayout ll_page_title;
	protected TextView tv_page_title;
	protected LinearLayout left_operate;
	protected ImageView left_operate_img;
	protected TextView tv_page_device;
	protected TextView tv_page_group;
	protected TextView right_operate;
	protected TextView right_cut_operate;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Title views are found first so that initView can already use them, as EmailSetFragment
		// does with tv_page_title.
		initTitleView();
		initView();
		// Runs last, after initView has found the page's own views.
		setUpView();
	}

	protected abstract void initView();

	protected abstract void setUpView();

	protected void initTitleView() {
		// Needs the subclass's onCreateView to have returned a view; otherwise view is null and
		// the lookups below throw.
		View view = getView();
		ll_page_title = (LinearLayout) view.findViewById(R.id.ll_page_title);
		tv_page_title = (TextView) view.findViewById(R.id.tv_page_title);
		left_operate = (LinearLayout) view.findViewById(R.id.left_operate);
		left_operate_img = (ImageView) view.findViewById(R.id.left_operate_img);
		tv_page_device = (TextView) view.findViewById(R.id.tv_page_device);
		tv_page_group = (TextView) view.findViewById(R.id.tv_page_group);
		right_operate = (TextView) view.findViewById(R.id.right_operate);
		right_cut_operate = (TextView) view.findViewById(R.id.right_cut_operate);
		if (left_operate != null) {
			left_operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
	}

	public void showLeftOperate() {
		if (left_operate != null) {
			left_operate.setVisibility(View.VISIBLE);
		}
	}

	public void hideRightOperate() {
		if (right_operate != null) {
			right_operate.setVisibility(View.GONE);
		}
	}

	public void showRightCutOperate() {
		if (right_cut_operate != null) {
			right_cut_operate.setVisibility(View.VISIBLE);
		}
	}

	public void modifyLeftImage(int iconId) {
		if (left_operate_img != null) {
			left_operate_img.setImageResource(iconId);
		}
	}

	@SuppressLint("NewApi")
	public void modifyRightImage(int iconId) {
		if (right_operate != null) {
			right_operate.setBackgroundResource(iconId);
		}
	}

	@SuppressLint("NewApi")
	public void modifyRightCutImage(int iconId) {
		if (right_cut_operate != null) {
			right_cut_operate.setBackgroundResource(iconId);
		}
	}
}
