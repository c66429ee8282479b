/*
 * Builds and switches a grid of video monitor cells for an Activity, four cells per row arranged
 * as two stacked horizontal strips of two. createFourMonitor creates every view in code and gives
 * each one an id of the form base constant plus row or cell index. Later calls (viewSingle,
 * viewMore, fullScreenView, isSelectedChannel) find those views again through
 * Activity.findViewById with the same id arithmetic, so they work only after createFourMonitor has
 * added the views to the Activity's layout. viewSingle and viewMore first reset everything through
 * hideAllView, then reveal just the chosen row or cell.
 */
package com.welteren.gcd10000.widget.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.ArrayList;
import java.util.List;

public class MonitorView {

    //监视器的id
    public static final int MAIN_ID = 11000;
    /**
     * Each base id is offset by a row number (main, up and down strips) or by a cell index (cell,
     * monitor, header, progress bar, label); for example cell 5's label is 17005. Lookups stay
     * unambiguous only while row and cell indexes stay below the gap to the next base, which is
     * 100 between the two strip bases.
     */
    public static final int FORMAT_UP_ID = 12000;
    public static final int FORMAT_DOWN_ID = 12100;
    public static final int MONITOR_RL_ID = 13000;
    public static final int MONITOR_ID = 14000;
    public static final int HEADER_ID = 15000;
    public static final int PROGRESSBAR_ID = 16000;
    public static final int TEXT_ID = 17000;

    /**
     * Supplies the context for new views, resources, and the findViewById lookups that every
     * public method depends on.
     */
    private Activity activity;

    public MonitorView(Activity act) {
        this.activity = act;
    }

    /**
     * 创建四个监视器
     */
    @SuppressLint("NewApi")
    public List<Monitor> createFourMonitor(LinearLayout layout,List<DeviceVO> deviceVOs,int currentSelect,int channelSize){
    	int deviceSize = deviceVOs.size();
    	List<Monitor> monitors = new ArrayList<Monitor>();
    	// Integer division drops any remainder: a channelSize of 6 gives one row and four cells,
    	// and 3 gives no rows and an empty list.
    	int rows = channelSize/4;
        //行数
        for(int row = 0; row < rows; row++){
            // Only the row that holds currentSelect starts visible; with currentSelect 5 that is
            // row 1, so cells 4 to 7 show and all other rows are built as GONE.
            int visibility = row == currentSelect/4?View.VISIBLE:View.GONE;
            LinearLayout main = addMainLL(row, visibility);
            LinearLayout upFormat = addFormatLL(row, FORMAT_UP_ID,visibility);
            LinearLayout downFormat = addFormatLL(row, FORMAT_DOWN_ID,visibility);
            // Cell indexes run across rows without restarting, so row 1 holds cells 4 to 7 and a
            // cell's index is also its position in deviceVOs.
            for(int monitorIndex = row * 4; monitorIndex < (row+1)*4; monitorIndex++){
            	RelativeLayout monitorRL = addRelative(monitorIndex, visibility);
            	// Replaces the white background set in addRelative; the 1dp padding lets the
            	// border drawable show around the monitor.
            	if(monitorIndex == currentSelect){
            		monitorRL.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color));
            	}
            	String deviceDID = null;
            	int mchannel = 0;
            	String deviceName = null;
            	int progress_visibility = visibility;
            	// Cells past the end of deviceVOs keep a null DID, channel 0 and a null name, so
            	// their label falls back to "Cam" plus the cell number and their progress bar
            	// starts hidden.
            	if(deviceSize>monitorIndex){
            		DeviceVO deviceVO = deviceVOs.get(monitorIndex);
            		deviceDID = deviceVO.getDid();
            		// Integer.parseInt throws NumberFormatException when the channel string is not
            		// a whole number, which aborts the whole build.
            		mchannel= Integer.parseInt(deviceVO.getChannel());
            		deviceName = deviceVO.getName();
            	}else{
            		progress_visibility = View.GONE;
            	}
            	// Children of a RelativeLayout are drawn in the order they are added, so the
            	// header placeholder covers the monitor, and the progress bar and label sit above
            	// both.
            	Monitor monitor = addMonitor(monitorIndex, deviceDID,mchannel,visibility);
            	monitorRL.addView(monitor);
            	monitorRL.addView(addHeaderView(monitorIndex,visibility));
            	monitorRL.addView(addProgressBar(monitorIndex,progress_visibility));
            	monitorRL.addView(addText(monitorIndex, deviceName,visibility));
            	// Positions 0 and 1 within a row go to the top strip and 2 and 3 to the bottom
            	// strip, which makes the 2x2 grid.
            	if(monitorIndex % 4 < 2){
            		upFormat.addView(monitorRL);
            	}else{
            		downFormat.addView(monitorRL);
            	}
            	monitors.add(monitor);
            }
            main.addView(upFormat);
            main.addView(downFormat);
            layout.addView(main);

        }
        // The list is in cell index order, one Monitor per cell, including cells with no device.
        return monitors;
    }

    /**
     * 查看单个监视器
     */
    @SuppressLint("NewApi")
    public void viewSingle(int selectedPosition,int channelSize,boolean isPlay){
    	 // 重置所有的
        hideAllView(channelSize);

        // Row of the chosen cell; for selectedPosition 6 this is row 1, and 6 % 4 = 2 picks the
        // bottom strip, id 12101.
        int rows = selectedPosition/4;

        LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + rows);
        LinearLayout upDownFormat;
        // The other strip of the row is left GONE by the reset, so in the vertical main layout the
        // weighted strip that remains takes the full height.
        if(selectedPosition%4 < 2){
        	upDownFormat = (LinearLayout) activity.findViewById(FORMAT_UP_ID + rows);
        }else{
        	upDownFormat = (LinearLayout) activity.findViewById(FORMAT_DOWN_ID + rows);
        }
        RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + selectedPosition);
        Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + selectedPosition);
        ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + selectedPosition);
        TextView textView = (TextView) activity.findViewById(TEXT_ID + selectedPosition);
        main.setVisibility(View.VISIBLE);
        upDownFormat.setVisibility(View.VISIBLE);
        // The neighbouring cell in the same strip stays GONE, so this weighted cell takes the full
        // width and fills the row area.
        relativeLayout.setVisibility(View.VISIBLE);
        // Zoom is turned on only in single view; hideAllView turns it off again on the next reset.
        monitor.support_zoom = true;
        monitor.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        // The header placeholder is hidden by hideAllView and never shown again here, so an empty
        // cell gets the placeholder bitmap drawn into the monitor instead, and its spinner stays
        // hidden.
        if(monitor.DID==null || "".equals(monitor.DID)){
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.info_backgound);
            monitor.updateVFrame(bitmap);
            pb.setVisibility(View.GONE);
        }else{
        	// When isPlay is false the progress bar keeps the GONE state from the reset.
        	if(isPlay){
        		pb.setVisibility(View.VISIBLE);
        	}
        }
    }

    /**
     * 显示多个通道的界面
     */
    @SuppressLint("NewApi")
    public void viewMore(int selectedPosition,int channelSize,boolean isPlay){
    	 // 重置所有的
        hideAllView(channelSize);

        int rows = selectedPosition/4;
        LinearLayout mainLinear = (LinearLayout) activity.findViewById(rows+MAIN_ID);
        LinearLayout upLinear = (LinearLayout) activity.findViewById(rows+FORMAT_UP_ID);
        LinearLayout downLinear = (LinearLayout) activity.findViewById(rows+FORMAT_DOWN_ID);
        mainLinear.setVisibility(View.VISIBLE);
        upLinear.setVisibility(View.VISIBLE);
        downLinear.setVisibility(View.VISIBLE);
        // Shows all four cells of the selected row; zoom stays off because this method does not
        // set support_zoom after the reset.
        for(int i = rows*4; i < (rows+1)*4; i++ ){
        	RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(MONITOR_RL_ID + i);
            Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + i);
            ProgressBar pb = (ProgressBar) activity.findViewById(PROGRESSBAR_ID + i);
            TextView textView = (TextView) activity.findViewById(TEXT_ID + i);
            relativeLayout.setVisibility(View.VISIBLE);
            monitor.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            if(monitor.DID==null || "".equals(monitor.DID)){
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.info_backgound);
                monitor.updateVFrame(bitmap);
                pb.setVisibility(View.GONE);
            }else{
            	if(isPlay){
            		pb.setVisibility(View.VISIBLE);
            	}
            }
        }
    }

    /**
     * Returns null when no view in the Activity has id resid + i, which isSelectedChannel uses to
     * detect the end of the cells.
     */
    public View findView(int resid,int i){
    	return activity.findViewById(resid + i);
    }

    /**
     * 隐藏所有界面
     */
    private void hideAllView(int totalChannel){
        // Uses the same division as createFourMonitor, so rows dropped there by a remainder are
        // never looked up here.
        int rows = totalChannel/4;
        for(int row = 0; row < rows; row++){
            View containerLinear = activity.findViewById(MAIN_ID + row);
            View upLinear =  activity.findViewById(FORMAT_UP_ID +row);
            View downLinear = activity.findViewById(FORMAT_DOWN_ID + row);
            // For each cell the loop visits, the monitor, header, spinner, label and cell
            // container are all set to GONE.
            for(int n = row; n < (row+1) * 4; n++){
                View view = activity.findViewById(MONITOR_RL_ID + n);
                Monitor monitor = (Monitor) activity.findViewById(MONITOR_ID + n);
                View header = activity.findViewById(HEADER_ID + n);
                View pb = activity.findViewById(PROGRESSBAR_ID + n);
                View text = activity.findViewById(TEXT_ID + n);
                monitor.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                // Zoom is turned off together with the hiding, so only viewSingle can turn it back
                // on.
                monitor.support_zoom = false;
            }
            upLinear.setVisibility(View.GONE);
            downLinear.setVisibility(View.GONE);
            containerLinear.setVisibility(View.GONE);
        }
    }

    /**
     * 设置全屏 页面
     * @param totalChannel
     */
    public void fullScreenView(int totalChannel,boolean isFullScreen){
    	// Changes only the height of every row's main layout: MATCH_PARENT when full screen,
    	// otherwise the device_img_h dimension used in addMainLL.
    	int rows = totalChannel/4;
        for(int row = 0; row < rows; row++){
        	LinearLayout main = (LinearLayout) activity.findViewById(MAIN_ID + row);
        	//设置传入monitor view 的布局参数
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT,isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT:(int)activity.getResources().getDimension(R.dimen.device_img_h));
            // The new parameters replace the old ones entirely, so the CENTER_VERTICAL gravity set
            // in addMainLL is not carried over.
            main.setLayoutParams(params);
        }
    }

    /**
     * 为选中的通道设置边框，其余恢复白色背景
     */
    @SuppressLint("NewApi")
    public void isSelectedChannel(int selectedChannel){
    	// Every cell of every row is changed, so a cell selected before in another row loses its
    	// border.
    	for(int i = 0; findView(MONITOR_RL_ID,i) != null; i++){
    		// The loop stops at the first index with no cell, so it relies on cell ids being
    		// contiguous from 0; an out-of-range selectedChannel leaves every cell white.
    		RelativeLayout relativeLayout = (RelativeLayout) findView(MONITOR_RL_ID,i);
    		if(i == selectedChannel){
    			relativeLayout.setBackground(activity.getResources().getDrawable(R.drawable.border_device_color));
    		}else{
    			// Setting a color replaces any border drawable set earlier.
    			relativeLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
    		}
    	}
    }

    /**
     * 设置边框
     * @param v
     * @param borderLocation
     * @param format
     */
    protected void borderLocation(View v, int borderLocation,int format) {
        // Padding of 1dp converted to pixels; the padded sides let the view's background show as a
        // border line on those sides.
        int borderWidth = PublicFunction.dip2px(activity,1);
        // format and borderLocation, each 0 to 3, pick which sides get padding; when the two are
        // equal all four sides are padded. For example, format 0 with location 3 pads only right
        // and bottom. Any other value leaves the padding unchanged.
        switch (format){
            case 0:
                switch(borderLocation){
                    case 0:
                        v.setPadding(borderWidth, borderWidth, borderWidth,
                                borderWidth);
                        break;
                    case 1:
                        v.setPadding(0, borderWidth, borderWidth,
                                borderWidth);
                        break;
                    case 2:
                        v.setPadding(borderWidth, 0, borderWidth,
                                borderWidth);
                        break;
                    case 3:
                        v.setPadding(0, 0, borderWidth,
                                borderWidth);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch(borderLocation){
                    case 0:
                        v.setPadding(borderWidth, borderWidth, 0,
                                borderWidth);
                        break;
                    case 1:
                        v.setPadding(borderWidth, borderWidth, borderWidth,
                                borderWidth);
                        break;
                    case 2:
                        v.setPadding(borderWidth, 0, 0,
                                borderWidth);
                        break;
                    case 3:
                        v.setPadding(borderWidth, 0,borderWidth,
                                borderWidth);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(borderLocation){
                    case 0:
                        v.setPadding(borderWidth, borderWidth, borderWidth,
                                0);
                        break;
                    case 1:
                        v.setPadding(0, borderWidth, borderWidth,
                                borderWidth);
                        break;
                    case 2:
                        v.setPadding(borderWidth, borderWidth, borderWidth,
                                borderWidth);
                        break;
                    case 3:
                        v.setPadding(0, 0, borderWidth,
                                borderWidth);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch(borderLocation){
                    case 0:
                        v.setPadding(borderWidth, borderWidth, 0,
                                0);
                        break;
                    case 1:
                        v.setPadding(borderWidth, borderWidth, borderWidth,
                                0);
                        break;
                    case 2:
                        v.setPadding(borderWidth, borderWidth, 0,
                                borderWidth);
                        break;
                    case 3:
                        v.setPadding(borderWidth, borderWidth, borderWidth,
                                borderWidth);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 添加内容区域
     */
    private LinearLayout addMainLL(int row,int visibility) {
        LinearLayout linearLayout = new LinearLayout(activity);

        // 宽度充满父布局，高度为 device_img_h
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,(int)activity.getResources().getDimension(R.dimen.device_img_h));
        // Height is fixed to device_img_h until fullScreenView replaces these parameters.
        linearParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(linearParams);
        // Vertical so the up and down strips stack; their weight of 1 makes them share the height
        // equally.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setId(MAIN_ID + row);
        linearLayout.setVisibility(visibility);
        return linearLayout;
    }

    /**
     * 添加线性布局（format）
     */
    private LinearLayout addFormatLL(int row, int formatID,int visibility) {
        LinearLayout formatLinear = new LinearLayout(activity);
        // Weight 1 in the vertical main layout splits the row height between the two strips, or
        // gives it all to one strip when the other is GONE.
        LinearLayout.LayoutParams formatParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1f);
        formatLinear.setLayoutParams(formatParams);
        formatLinear.setOrientation(LinearLayout.HORIZONTAL);
        formatLinear.setVisibility(visibility);
        formatLinear.setId(formatID + row);
        return formatLinear;
    }

    /**
     * 添加相对布局
     */
    @SuppressLint("NewApi")
    private RelativeLayout addRelative(int monitorIndex,int visibility) {
    	RelativeLayout relative = new RelativeLayout(activity);
        // Weight 1 in the horizontal strip splits its width between its two cells.
        LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        relative.setLayoutParams(relativeParams);
        relative.setBackgroundColor(activity.getResources().getColor(R.color.white));
        int borderWidth = PublicFunction.dip2px(activity,1);
        // The 1dp padding is the gap where the white background or the selection border shows
        // around the monitor.
        relative.setPadding(borderWidth,borderWidth,borderWidth,borderWidth);
        relative.setId(MONITOR_RL_ID + monitorIndex);
        relative.setVisibility(visibility);
        return relative;
    }

    /**
     * 创建 Monitor
     *
     */
    @SuppressLint("ClickableViewAccessibility")
    private Monitor addMonitor(int monitorIndex, String did,int realChannel,int visibility) {
        // A null DID marks an empty cell; viewSingle and viewMore treat both null and "" as having
        // no device.
        Monitor monitor = new Monitor(activity, null);

        // 填充整个父容器
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        monitor.setLayoutParams(relativeParams);
        monitor.setId(MONITOR_ID + monitorIndex);
        monitor.setVisibility(visibility);
        monitor.support_zoom = false;
        monitor.setDID(did);
        monitor.setMchannel(realChannel);
        return monitor;
    }

    /**
     * 添加HeaderView
     *
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private TextView addHeaderView(int monitorIndex,int visibility) {
        TextView headerView = new TextView(activity, null);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // Fills the cell with the placeholder drawable over the monitor until hideAllView hides
        // it.
        headerView.setBackground(activity.getResources().getDrawable(R.drawable.info_backgound));
        headerView.setLayoutParams(relativeParams);
        headerView.setId(HEADER_ID + monitorIndex);
        headerView.setVisibility(visibility);
        return headerView;
    }

    /**
     * 添加ProgressBar
     */
    private ProgressBar addProgressBar(int monitorIndex,int visibility) {
        ProgressBar pb = new ProgressBar(activity);
        int wh = (int) activity.getResources().getDimension(R.dimen.progress_width_height);
        // A square spinner of progress_width_height, centred in the cell.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(wh, wh);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pb.setLayoutParams(relativeParams);
        pb.setId(PROGRESSBAR_ID + monitorIndex);
        pb.setVisibility(visibility);
        return pb;
    }

    /**
     * 添加TextView,用来显示监视器的名称
     */
    private TextView addText(int monitorIndex,String text,int visibility) {
        TextView textView = new TextView(activity, null);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textView.setLayoutParams(relativeParams);
        textView.setId(TEXT_ID + monitorIndex);
        // With no device name the label counts from 1, so cell index 5 shows "Cam6".
        if(text==null){
        	textView.setText("Cam"+(monitorIndex+1));
        }else{
        	textView.setText(text);
        }
        // White text pinned to the bottom-left corner, drawn above the video because it is the
        // last child added.
        textView.setTextColor(activity.getResources().getColor(R.color.white));
        textView.setVisibility(visibility);
        return textView;
    }

}
