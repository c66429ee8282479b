/*
 * Shows recording schedule entries from a caller-supplied list, one row per RecordVO with its
 * start time, end time, repeat days and recording type. The adapter keeps the list reference it is
 * given, and update swaps in a new reference and redraws. getView turns the week digit string into
 * localized day names and the type code into a label.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.RecordVO;

import java.util.List;

public class RecordAdapter extends BaseAdapter
{
    private Context            context;
    /**
     * Must not be null, because getCount calls size() on it.
     */
    private List<RecordVO> list;

    public RecordAdapter(Context context, List<RecordVO> list) {
        this.list = list;
        this.context = context;
    }

    public void update(List<RecordVO> list) {
        // Only the reference is replaced, so later changes to the passed list show on the next
        // redraw.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated once per row and then reused through the ViewHolder tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_set_record_list,parent,false);
            holder.tv_record_type = (TextView)convertView.findViewById(R.id.tv_record_type);
            holder.tv_record_week = (TextView)convertView.findViewById(R.id.tv_record_week);
            holder.tv_start_time = (TextView)convertView.findViewById(R.id.tv_start_time);
            holder.tv_end_time = (TextView)convertView.findViewById(R.id.tv_end_time);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        RecordVO vo = list.get(position);
        String startTime = vo.getStartTime();
        String endTime = vo.getEndTime();
        String week = vo.getWeek();
        String type = vo.getType();

        holder.tv_start_time.setText(startTime);
        holder.tv_end_time.setText(endTime);

        // Each digit from 0 to 6 found anywhere in week adds one day, 0 for Sunday through 6 for
        // Saturday, always in that order and once each; other characters are ignored. For example,
        // "531" gives Monday,Wednesday,Friday. week must not be null.
        String repeat = "";
        if(week.contains("0")) {
            repeat += context.getString(R.string.sunday) + ",";
        }
        if(week.contains("1")) {
            repeat += context.getString(R.string.monday) + ",";
        }
        if(week.contains("2")) {
            repeat += context.getString(R.string.tuesday) + ",";
        }
        if(week.contains("3")) {
            repeat += context.getString(R.string.wednesday) + ",";
        }
        if(week.contains("4")) {
            repeat += context.getString(R.string.thursday) + ",";
        }
        if(week.contains("5")) {
            repeat += context.getString(R.string.friday) + ",";
        }
        if(week.contains("6")) {
            repeat += context.getString(R.string.saturday) + ",";
        }
        // Removes the trailing comma; a week with no day digits leaves the text empty.
        if(repeat.length() > 0) {
            repeat = repeat.substring(0, repeat.length() - 1);
        }
        holder.tv_record_week.setText(repeat);

        // Type "1" is a timer recording, "2" an alarm recording and "3" motion detection; any
        // other value, null included, leaves the label blank.
        String recordType = "";
        if("1".equals(type)) {
            recordType = context.getString(R.string.timer_record);
        }else if("2".equals(type)) {
            recordType = context.getString(R.string.alarm_record);
        }
        else if("3".equals(type))
        {
        	recordType = context.getString(R.string.motion_detection);
        }
        holder.tv_record_type.setText(recordType);

        return convertView;
    }

    class ViewHolder{
        TextView tv_record_type;
        TextView tv_record_week;
        TextView tv_start_time;
        TextView tv_end_time;
    }
}
