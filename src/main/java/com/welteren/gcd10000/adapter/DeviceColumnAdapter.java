/*
 * Fills a grid-style list of devices from the shared list returned by FList.getInstance(), so the
 * count, the items and the positions all follow that list, and update() only asks for a redraw.
 * Each row shows the device name, an online, offline or loading status, and either one cover image
 * or four small images, picked by the character at index 5 of the DID. Taps on a row go to one
 * MyOnClickListener per row. That listener checks the network, the device state and the login
 * flags before it opens the matching activity. Delete taps, and long presses on the cover or the
 * multi-camera area, pass the device and its position to HomeFragment.deleteDevice.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.HeaderView;
import com.welteren.erp.operate.HttpOperate;

public class DeviceColumnAdapter extends BaseAdapter
{
    /**
     * Used to inflate rows, read resources, show toasts and start every activity that a click
     * opens.
     */
    private       Context    context;
    /**
     * Receives delete requests from both the delete button and the long-press listener.
     */
    private HomeFragment     homeFragment;
    /** The row layout; DeviceAdapter shows the same views as a list. */
    protected int layoutId = R.layout.item_device_column_list;

    public DeviceColumnAdapter(final Context context, HomeFragment homeFragment) {
        this.context = context;
        this.homeFragment = homeFragment;
    }

    @Override
    public int getCount() {
        // The size is read on every call, so changes to the shared list appear once update()
        // triggers notifyDataSetChanged.
        return FList.getInstance().size();
    }

    @Override
    public Object getItem(int i) {
        return FList.getInstance().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the ID, so IDs do not stay with a device when the list changes.
        return i;
    }

    /**
     * Holds no data of its own: callers change the shared list first, then call this so the
     * attached view asks for getCount and getView again.
     */
    public void update() {
        notifyDataSetChanged();
       
    }
    
    @SuppressLint("DefaultLocale")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only for a new row. Recycled rows reuse the ViewHolder
        // stored as the tag, so every field set below must be reset for each position.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder.tv_device_name = (TextView)convertView.findViewById(R.id.tv_device_name);
            holder.pb_device_online = (ProgressBar)convertView.findViewById(R.id.pb_device_online);
            holder.iv_device_delete = (ImageView)convertView.findViewById(R.id.iv_device_delete);
            holder.iv_device_modify = (ImageView)convertView.findViewById(R.id.iv_device_modify);
            holder.iv_device_set = (ImageView)convertView.findViewById(R.id.iv_device_set);
            holder.iv_offline_img = (ImageView)convertView.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = (TextView)convertView.findViewById(R.id.tv_offline_text);
            holder.ll_more_camera = (LinearLayout)convertView.findViewById(R.id.ll_more_camera);

            holder.iv_device_img = (HeaderView)convertView.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView)convertView.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView)convertView.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView)convertView.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView)convertView.findViewById(R.id.iv_device_img3);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        DeviceVO vo = FList.getInstance().get(position);
        String did = vo.getDid();
        boolean fourthCn = false;

        // The DID must have at least six characters or substring throws. A sixth character of 'n'
        // or 'N' marks a multi-camera device: the four-image block replaces the single cover, and
        // fourthCn controls image loading below.
        String type = did.substring(5, 6);
        if(type.toUpperCase().equals("N"))
        {
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
            fourthCn = true;
        }
        else
        {
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
        }
        int isOnline = vo.getIsOnline();
        // onlineImageId stays 0 unless the state is exactly ONLINE or OFFLINE; any other state,
        // such as ONLINING, falls through to the spinner branch.
        int onlineImageId = 0;
        int onlineTextId = 0;

        // A recycled row may still carry the gray filter from an offline device, so every image is
        // cleared here before the offline check reapplies the filter.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();
        if(Constants.DeviceState.ONLINE == isOnline)
        {
            onlineImageId = R.drawable.online_icon;
            onlineTextId = R.string.online;
        }
        else if(Constants.DeviceState.OFFLINE == isOnline)
        {
            onlineImageId = R.drawable.no_online_icon;
            onlineTextId = R.string.offline;
        }
        // Generated resource IDs are positive, so a value above 0 means one of the two known
        // states matched.
        if(onlineImageId > 0)
        {
            holder.pb_device_online.setVisibility(View.GONE);
            holder.iv_offline_img.setVisibility(View.VISIBLE);
            Drawable onlineImage = context.getResources().getDrawable(onlineImageId);
            holder.iv_offline_img.setImageDrawable(onlineImage);
            String onLineText = context.getResources().getString(onlineTextId);
            holder.tv_offline_text.setText(onLineText);
        }
        else
        {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
            holder.iv_offline_img.setVisibility(View.GONE);
        }
        holder.tv_device_name.setText(vo.getName());
        // New listeners are built on each bind, so they capture this row's DeviceVO and position
        // rather than those of the device the view showed before.
        MyOnClickListener myOnClickListener = new MyOnClickListener(vo, position);
        DeleteOnLongClickListener longClick = new DeleteOnLongClickListener(vo, position, convertView);
        // Drops any bitmap left over from a previous device before updateImage loads this DID's
        // images.
        holder.iv_device_img.setImageBitmap(null);
        holder.iv_device_img0.setImageBitmap(null);
        holder.iv_device_img1.setImageBitmap(null);
        holder.iv_device_img2.setImageBitmap(null);
        holder.iv_device_img3.setImageBitmap(null);
        // Multi-camera rows pass "0" to "3" to the four small views. Single rows pass "0" to the
        // cover, and only the cover gets the click and long-click listeners.
        if(fourthCn){
            holder.iv_device_img0.updateImage(did,"0");
            holder.iv_device_img1.updateImage(did,"1");
            holder.iv_device_img2.updateImage(did,"2");
            holder.iv_device_img3.updateImage(did,"3");
      	}else{
        	holder.iv_device_img.updateImage(did,"0");	
        	holder.iv_device_img.setOnLongClickListener(longClick);
        	holder.iv_device_img.setOnClickListener(myOnClickListener);
      	}
        //图片置灰
        if(Constants.DeviceState.OFFLINE == isOnline)
        {
            // DARKEN keeps the darker of the image pixel and the gray, so images of offline
            // devices appear dimmed; the filter is applied to all five views.
            int color = context.getResources().getColor(R.color.grayest);
            holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }
        // The name, the multi-camera area and the three buttons share one listener, which tells
        // them apart by view ID.
        holder.tv_device_name.setOnClickListener(myOnClickListener);
        holder.ll_more_camera.setOnClickListener(myOnClickListener);
        holder.ll_more_camera.setOnLongClickListener(longClick);
        holder.iv_device_modify.setOnClickListener(myOnClickListener);
        holder.iv_device_set.setOnClickListener(myOnClickListener);
        holder.iv_device_delete.setOnClickListener(myOnClickListener);
        
        return convertView;
    }

    /**
     * Returns true and shows a toast when the device is still connecting (ONLINING) or is offline,
     * so the caller stops. Any other state returns false with no message.
     */
    private boolean loadingWait(int isOnline)
    {
        if (isOnline == Constants.DeviceState.ONLINING)
        {
        	Toast.makeShort(context, context.getString(R.string.loading_wait));
            return true;
        }else if (Constants.DeviceState.OFFLINE == isOnline) {
        	Toast.makeShort(context, context.getString(R.string.device_offline));
            return true;
        }
        	return false;
    }
    

    @SuppressLint("NewApi")
    public class MyOnClickListener implements View.OnClickListener{
        DeviceVO mDeviceVO;
        int position;
        public MyOnClickListener(DeviceVO vo, int position){
             mDeviceVO = vo;
             this.position = position;
        }
        @SuppressLint("DefaultLocale")
		@Override
        public void onClick(View view) {
            // When there is no network, every action in this listener is blocked, delete and
            // modify included.
            if(HttpOperate.getAPNType(context) == HttpOperate.NETWORK_FAILED){
                Toast.makeShort(context, R.string.server_data_exception);
            }else {
                // Dispatches on the clicked view's ID; a click on any other view does nothing.
                int id = view.getId();
                if(id == R.id.iv_device_img) {//封面
                    int isOnline = mDeviceVO.getIsOnline();
                    String did = mDeviceVO.getDid();
                    // The checks run in a fixed order: connection state, then too many clients,
                    // then isValidPwd. The first check that hits shows its toast and ends the
                    // click; when isValidPwd() returns true, the password error is shown.
                    if(loadingWait(isOnline)){
                        return;
                    }
                    if(mDeviceVO.isTooMany()) {
                        Toast.makeShort(context, context.getString(R.string.too_many_client));
                        return;
                    }
                    if(mDeviceVO.isValidPwd()) {
                        Toast.makeShort(context, context.getString(R.string.pwd_error));
                        return;
                    }
                    // Passes the DID and the stored credentials as extras under the keys "DID",
                    // "username" and "password".
                    Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
                    String usr = mDeviceVO.getUsername();
                    String pwd = mDeviceVO.getPassword();
                    itMonitor.putExtra("DID", did);
                    itMonitor.putExtra("username", usr);
                    itMonitor.putExtra("password", pwd);
                    context.startActivity(itMonitor);
                }
                else if(id == R.id.tv_device_name) {//设备名字
                	int isOnline = mDeviceVO.getIsOnline();
                	if(loadingWait(isOnline))
                	{
                		return;
                	}
    				if(mDeviceVO.isTooMany())
    				{
                       Toast.makeShort(context, context.getString(R.string.too_many_client));
                	   return;
    				}
    				if(mDeviceVO.isValidPwd())
    				{
                       Toast.makeShort(context, context.getString(R.string.pwd_error));
                       return;
                    }
                    String did = mDeviceVO.getDid();
                    Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
                    // Same index-5 test as in getView: an 'n' or 'N' there swaps the target to
                    // DeviceMoreActivity, so tapping the name opens the multi-camera screen for
                    // those devices.
                    String type = did.substring(5, 6);//判断是不是多摄像头N
                    if (type.toUpperCase().equals("N")) {
                        itMonitor = new Intent(context, DeviceMoreActivity.class);
                    }
                    String usr = mDeviceVO.getUsername();
                    String pwd = mDeviceVO.getPassword();
                    itMonitor.putExtra("DID", did);
                    itMonitor.putExtra("username", usr);
                    itMonitor.putExtra("password", pwd);
                    context.startActivity(itMonitor);
                }
                else if(id == R.id.iv_device_modify) {//修改
                    // Modify skips the state and login checks, so it opens even for offline
                    // devices, and it passes only the DID.
                    Intent intent = new Intent(context, DeviceAddActivity.class);
                    intent.putExtra("DID", mDeviceVO.getDid());
                    context.startActivity(intent);
                }
                else if(id == R.id.iv_device_set) {//设置
                    int isOnline = mDeviceVO.getIsOnline();
                    if(loadingWait(isOnline)){
                        return;
                    }
                    if(mDeviceVO.isTooMany()) {
                        Toast.makeShort(context, context.getString(R.string.too_many_client));
                        return;
                    }
                    if(mDeviceVO.isValidPwd()) {
                        Toast.makeShort(context, context.getString(R.string.pwd_error));
                        return;
                    }
                    // Settings receive only the DID, without the credentials.
                    Intent set = new Intent(context, DeviceSetActivity.class);
                    set.putExtra("DID", mDeviceVO.getDid());
                    context.startActivity(set);
                }
                else if(id == R.id.ll_more_camera) {//多镜头
                    int isOnline = mDeviceVO.getIsOnline();
                    String did = mDeviceVO.getDid();
                    if(loadingWait(isOnline)){
                        return;
                    }
                    if(mDeviceVO.isTooMany()) {
                        Toast.makeShort(context, context.getString(R.string.too_many_client));
                        return;
                    }
                    if(mDeviceVO.isValidPwd()) {
                        Toast.makeShort(context, context.getString(R.string.pwd_error));
                        return;
                    }
                    Intent itMonitor = new Intent(context, DeviceMoreActivity.class);
                    String usr = mDeviceVO.getUsername();
                    String pwd = mDeviceVO.getPassword();
                    itMonitor.putExtra("DID", did);
                    itMonitor.putExtra("username", usr);
                    itMonitor.putExtra("password", pwd);
                    context.startActivity(itMonitor);
                }
                else if(id == R.id.iv_device_delete) {//删除
                    // Delete skips the device-state checks; HomeFragment.deleteDevice gets the
                    // device and the position it had in the shared list when the row was bound.
                    homeFragment.deleteDevice(mDeviceVO, position);
                }
            }
        }
    }

    /**
     * A long press on the cover or on the multi-camera area asks HomeFragment to delete the
     * device.
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener{
        DeviceVO mDeviceVO;
        int position;
        View view;
        public DeleteOnLongClickListener(DeviceVO vo, int position, View view){
            mDeviceVO = vo;
            this.position = position;
            this.view = view;
        }
        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteDevice(mDeviceVO, position);
            // Returning true consumes the event, so no click fires after the long press.
            return true;
        }
    }

    /**
     * Holds the child views of one row and is stored as the row view's tag, so getView skips
     * findViewById when a view is reused.
     */
    class ViewHolder
    {
        TextView tv_device_name;
        /*在线或离线*/
        ProgressBar pb_device_online;
        ImageView iv_offline_img;
        TextView tv_offline_text;
        /*四个按钮*/
        ImageView iv_device_delete;
        ImageView iv_device_modify;
        ImageView iv_device_set;
        LinearLayout ll_more_camera;
        /*封面*/
        HeaderView iv_device_img;
        //多镜头的四幅图像
        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;
    }
    

}
