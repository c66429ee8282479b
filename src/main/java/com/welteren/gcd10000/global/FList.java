/*
 * Keeps the user's devices in memory twice: as an ordered list for positional access and as a
 * HashMap keyed by device id for lookup, and the add, update and delete methods write both. Both
 * collections are static and reached through the eagerly created singleton, so all callers share
 * one copy. put, insert and update register devices; insert, update and updateOnlineState then
 * call DevicesManage.checkStatus for each device's online state. Only updateOnlineState is
 * synchronized.
 */
package com.welteren.gcd10000.global;

import android.os.Handler;
import android.util.Log;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FList{

	/**
	 * 获取全局的 FList 实例
	 */
	private static FList manager = new FList();
	public static FList getInstance(){
		return manager;
	}

	/**
	 * 数据
	 */
	private static List<DeviceVO> lists;//当前所有的设备信息
	private static HashMap<String, DeviceVO> maps ;//当前所有的设备信息，按设备ID索引
	static{
		maps = new HashMap<String, DeviceVO>();
		lists = new ArrayList<DeviceVO>();
	}

	/**
	 * 取得链表
	 */
	public List<DeviceVO> list(){
		return lists;
	}

	public HashMap<String, DeviceVO> map(){
		return maps;
	}

	/**
	 * 获取指定位置的 camera
	 */
	public DeviceVO get(int position){
		// Returns null past the end of the list; a negative position still throws from
		// ArrayList.get.
		if(position>=lists.size())
			return null;
		return lists.get(position);
	}
	public DeviceVO getDeviceVOById(String did) {
		return maps.get(did);
	}

	/**
	 * 取得指定 camera 的链接状态
	 */
	public int getState(String did){
		// An id missing from the map counts as OFFLINE (2) rather than an error.
		DeviceVO deviceVO = maps.get(did);
		if(deviceVO == null)
			return Constants.DeviceState.OFFLINE;
		return deviceVO.getIsOnline();
	}

	//设置所有设备为离线状态
	public void setAllOffLine(){
		if(lists.size()>0){
			for(DeviceVO deviceVO:lists){
				deviceVO.setIsOnline(Constants.DeviceState.OFFLINE);
				maps.put(deviceVO.getDid(), deviceVO);
			}
		}
	}

	/**
	 * 设置指定 camera 的链接状态
	 */
	public void setState(String DID, int state){
		if(maps == null)
			return ;
		// Linear scan of the list: only the first entry with this id is changed, and an unknown id
		// changes nothing.
		for(DeviceVO s: lists){
			if(s.getDid().equals(DID)){
				s.setIsOnline(state);
				maps.put(DID, s);
				return ;
			}
		}
	}

	/**
	 * 设置指定 camera 的密码是否正确
	 */
	public void setValidPwd(String DID, boolean isValidPwd){
		if(maps == null) {
			return ;
		}
		for(DeviceVO s: lists){
			if(s.getDid().equals(DID)){
				s.setValidPwd(isValidPwd);
				maps.put(DID, s);
				return ;
			}
		}
	}

	/**
	 * 取得 camera 的总数
	 */
	public int size(){
		return lists.size();
	}

	/**
	 * 删除指定的 camera
	 */
	public void delete(DeviceVO deviceVO, int position, Handler handler){
		// Removes by id from the map but by index from the list, so position must be where
		// deviceVO sits or the two collections diverge; the handler gets message what 0 after both
		// removals.
		maps.remove(deviceVO.getDid());
		lists.remove(position);		
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * 删除指定的 camera
	 */
	public void delete(DeviceVO deviceVO, int position){
		maps.remove(deviceVO.getDid());
		lists.remove(position);
	}

	/**
	 * 添加一个 camera
	 * @param deviceVO: 目标camera
	 */
	public void put(DeviceVO deviceVO) {
		if(deviceVO != null) {
			// A known id keeps its existing object: only the new online state is copied onto it,
			// and the other fields of the passed DeviceVO are dropped.
			if(maps.containsKey(deviceVO.getDid())) {
				setState(deviceVO.getDid(), deviceVO.getIsOnline());
			} else {
				maps.put(deviceVO.getDid(), deviceVO);
				lists.add(deviceVO);
			}
		}
	}
	
	/**
	 * 清空所有 camera
	 */
	public void clear(){
		lists.clear();
		maps.clear();
	}

	/**
	 * 插入一个 camera
	 * @param deviceVO: 目标camera
	 */
	public void insert(DeviceVO deviceVO){
		
		Log.e("flist","insert");
		
		// Unlike put, there is no duplicate check: inserting a known id adds a second list entry
		// while the map keeps only the new object.
		lists.add(deviceVO);
		final String did = deviceVO.getDid();
		maps.put(did, deviceVO);

		// The status is fetched on a new thread, so insert returns before the device's state is
		// known.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//获取该设备在线状态,存入到maps中
				DevicesManage.getInstance().checkStatus(did);
			}
		});
		thread.start();	
	}

	/**
	 * 更新一个 camera
	 * @param deviceVO: 目标camera
	 */
	public void update(DeviceVO deviceVO){
		int i = 0;	
		for(DeviceVO u: lists){
			if(u.getDid().equals(deviceVO.getDid())){
				lists.set(i, deviceVO);
				break;
			}
			i++;
		}


		final String did = deviceVO.getDid();
		// Runs even when no list entry matched, so an unknown id ends up in the map but not in the
		// list.
		maps.put(did, deviceVO);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//获取该设备在线状态,存入到maps中
				DevicesManage.getInstance().checkStatus(did);
			}
		});
		thread.start();	
	}

	public DeviceVO isDeviceVO(String deviceDId) {

		return maps.get(deviceDId);
	}
	
	public boolean isLocalDevice(String did){
		DeviceVO deviceVO = isDeviceVO(did);
		if(deviceVO!=null)
			return true;
		else
			return false;
	}

	/**
	 * 更新设备在线状态
	 */
	public  synchronized void updateOnlineState() {	
		// Calls checkStatus on the calling thread for each device in list order; the size is
		// re-read on every pass, and any exception ends the loop, leaving later devices unchecked.
		if(lists.size()>0){
			int i = 0;
			try{
				for(;i<lists.size();){
					DeviceVO deviceVO = lists.get(i);
					final String did = deviceVO.getDid();
					//获取该设备在线状态,存入到maps中
					DevicesManage.getInstance().checkStatus(did);
					i++;
				}
			}catch(Exception e){
				Log.e("Flist", e.toString(),e);
			}
		}		
	}
}
