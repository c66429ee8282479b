/*
 * Binds GroupVO entries to rows that show the name and the device count. getView wires two
 * listeners on each row. Delete hands the group and its position to HomeFragment.deleteGroup. A
 * tap on the row passes the group as the "group" extra to DeviceMoreActivity. update swaps the
 * backing list and redraws, and subclasses change only layoutId.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.HomeFragment;

import java.util.List;

/**
 * The account's groups as list rows: a tap opens the group's devices in DeviceMoreActivity, the
 * delete button asks the home page to delete the group.
 */
public class GroupAdapter extends BaseAdapter {
	private Context context;
	private HomeFragment homeFragment;
	private List<GroupVO> list;
	/** The row layout; GroupColumnAdapter shows the same views as columns. */
	protected int layoutId = R.layout.item_group_list;

	public GroupAdapter(Context context, HomeFragment homeFragment, List<GroupVO> list) {
		this.context = context;
		this.homeFragment = homeFragment;
		this.list = list;
	}

	/**
	 * The list is held by reference, not copied, so later changes the caller makes to it show on
	 * the next redraw.
	 */
	public void update(List<GroupVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled: the text and both listeners are set again on every call, so a reused
		// view matches its new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		final GroupVO vo = list.get(position);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		TextView tv_number = (TextView) convertView.findViewById(R.id.tv_number);
		tv_name.setText(vo.getName());
		// A null device list counts as zero, so a group with none shows "0".
		tv_number.setText(String.valueOf(vo.getDevices() == null ? 0 : vo.getDevices().size()));
		convertView.findViewById(R.id.iv_device_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the vo and position captured at this bind, which is why the listener is
				// rebuilt on every getView.
				homeFragment.deleteGroup(vo, position);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DeviceMoreActivity.class);
				// The GroupVO travels in the Intent as an extra, so it must stay Serializable or
				// Parcelable.
				intent.putExtra("group", vo);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
