/*
 * Same binding and listeners as GroupAdapter; only the layout differs.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.HomeFragment;

import java.util.List;

/**
 * The account's groups as column rows (item_group_column_list).
 */
public class GroupColumnAdapter extends GroupAdapter {

	public GroupColumnAdapter(Context context, HomeFragment homeFragment, List<GroupVO> list) {
		super(context, homeFragment, list);
		// Set after super(), so getView inflates the column layout from layoutId.
		layoutId = R.layout.item_group_column_list;
	}
}
