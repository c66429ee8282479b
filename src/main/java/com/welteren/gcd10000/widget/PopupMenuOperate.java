/*
 * Builds a drop-down menu once and shows it on demand. A ListView with its own adapter over
 * menuList sits in a focusable PopupWindow, whose width is widthDp converted to pixels and whose
 * height wraps the content. Item clicks go straight to the caller's listener. showLocation opens
 * the window under a view and hideLocation closes it.
 */
package com.welteren.gcd10000.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.PopupMenuVO;

import java.util.List;

/**
 * A drop-down menu of icon and text entries, shown under a view.
 */
public class PopupMenuOperate {
	private Activity activity;
	private PopupWindow popupWindow;

	public PopupMenuOperate(Activity activity, final List<PopupMenuVO> menuList, int widthDp,
			AdapterView.OnItemClickListener listener) {
		this.activity = activity;
		ListView listView = new ListView(activity);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return menuList.size();
			}

			@Override
			public Object getItem(int position) {
				return menuList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The id is the position, so the click listener's id and position arguments are
				// equal.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every field is set again below; otherwise a reused row
				// would keep the icon or padding of the entry it showed before.
				if (convertView == null) {
					convertView = LayoutInflater.from(PopupMenuOperate.this.activity).inflate(R.layout.item_popupmenu_list, parent, false);
				}
				PopupMenuVO vo = menuList.get(position);
				ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				iv_icon.setImageResource(vo.getIconId());
				// Each entry's paddings are given in dp, converted here, and applied alike to all
				// four sides.
				int iconPadding = PublicFunction.dip2px(PopupMenuOperate.this.activity, vo.getIconPadding());
				iv_icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				int textPadding = PublicFunction.dip2px(PopupMenuOperate.this.activity, vo.getTextPadding());
				tv_title.setPadding(textPadding, textPadding, textPadding, textPadding);
				tv_title.setText(vo.getTitle());
				return convertView;
			}
		});
		// Clicks are not wrapped, so the menu stays open after a choice unless the listener calls
		// hideLocation.
		listView.setOnItemClickListener(listener);
		// The last argument makes the window focusable, so it takes key input while shown.
		popupWindow = new PopupWindow(listView, PublicFunction.dip2px(activity, widthDp), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background and outside touches enabled, a tap outside the window dismisses it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
		popupWindow.setOutsideTouchable(true);
	}

	public void showLocation(View anchor) {
		// Opens just below the anchor, lined up with its left edge.
		popupWindow.showAsDropDown(anchor);
	}

	public void hideLocation() {
		popupWindow.dismiss();
	}
}
