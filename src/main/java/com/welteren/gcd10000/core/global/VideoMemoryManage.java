/*
 * Owns the preallocated frame and read buffers: one large main VideoMemory, DECODE_MAX sub
 * memories of 640x640 and DECODE_MAX read buffers of MAX_SIZE_BUF bytes. allocateVideoMemory maps
 * a stream key to the main memory for SUPPER quality and to a pooled sub memory otherwise,
 * getVideoMemory looks that mapping up, and freeVideoMemory returns sub memories to the pool. At
 * most one key holds the main memory at a time. Read buffers move between an unused and a used
 * list.
 */
package com.welteren.gcd10000.core.global;

import com.welteren.gcd10000.core.entity.VideoMemory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoMemoryManage {
	private static VideoMemoryManage manager = null;
	
	public List<VideoMemory> listSubVideoMemory = new ArrayList<VideoMemory>();
	public Map<String, VideoMemory> mapSubVideoMemory = new HashMap<String, VideoMemory>();
	public List<byte[]> listUnusedReadBuff = new ArrayList<byte[]>();
	public List<byte[]> listUsedReadBuff = new ArrayList<byte[]>();
	public boolean bIsHasMainVideoMemory = true;
	public VideoMemory mainVideoMemory = null;
	public final static int MAX_SIZE_BUF = 1024000;
	private final static int iMaxMainWidth = 1920;	public final static int iMaxSubWidth = 640;
	private final static int iMaxMainHeight = 1080;	private final static int iMaxSubHeight = 640;
	
	private VideoMemoryManage() {
		//主摄像机时使用
		this.mainVideoMemory = new VideoMemory(2000,1080);
		for (int i = 0; i < DecodeVideoManage.DECODE_MAX; i++)
			this.listSubVideoMemory.add(new VideoMemory(iMaxSubWidth,iMaxSubHeight));
		for (int i = 0; i < DecodeVideoManage.DECODE_MAX; i++)
			this.listUnusedReadBuff.add(new byte[MAX_SIZE_BUF]);
	}
	
	public synchronized static VideoMemoryManage getInstance() {
		if (null == manager) {
			synchronized (VideoMemoryManage.class) {
				manager = new VideoMemoryManage();
			}
		}
		return manager;
	}	
	/**
	 * 宽度超过子缓存时只返回主缓存
	 */
	public synchronized VideoMemory getVideoMemory(String strKey, int iWidth, int iHeight) {
		VideoMemory out_VideoMemory = null;
		// An unmapped key gives null; a width over 640 also needs the key mapped to the main
		// memory, so a 1280-wide frame on a key holding a sub memory gives null too.
		if (this.mapSubVideoMemory.containsKey(strKey)) {
			if (iWidth > iMaxSubWidth) {
				if (this.mainVideoMemory.equals(this.mapSubVideoMemory.get(strKey)))
					out_VideoMemory = this.mapSubVideoMemory.get(strKey);
			} else {
				out_VideoMemory = this.mapSubVideoMemory.get(strKey);
			}
		}
		return out_VideoMemory;
	}
	/**
	 * 最高画质使用主缓存，其余使用子缓存
	 */
	public synchronized void allocateVideoMemory(String strKey, int iQuality) {
		if (ConstantsCore.ZWP2P_QUALITY_LEVEL.SUPPER == iQuality) {
			// Frees this key's current memory first, so a sub memory it held goes back to the
			// pool.
			this.freeVideoMemory(strKey);
			for (String tmp_strKey : this.mapSubVideoMemory.keySet()) {//判断主摄像机是否使用
				// Takes the main memory away from whichever other key held it; the loop stops
				// right after the removal so the key set is not iterated after the map changes.
				if (this.mainVideoMemory.equals(this.mapSubVideoMemory.get(tmp_strKey))) {
					this.mapSubVideoMemory.remove(tmp_strKey);
					break;
				}
			}
			this.mapSubVideoMemory.put(strKey, this.mainVideoMemory);
		} else {
			// With no sub memory free nothing changes, so a key already on the main memory stays
			// on it.
			if (!this.listSubVideoMemory.isEmpty()) {
				if (!this.mapSubVideoMemory.containsKey(strKey)) {
					this.listSubVideoMemory.get(0).bIsFirstFrame = true;
					this.mapSubVideoMemory.put(strKey, this.listSubVideoMemory.remove(0));
				} else {
					// A key leaving SUPPER quality gives up the main memory for a sub memory.
					if (this.mainVideoMemory.equals(this.mapSubVideoMemory.get(strKey))) {
						this.mapSubVideoMemory.remove(strKey);
						this.listSubVideoMemory.get(0).bIsFirstFrame = true;
						this.mapSubVideoMemory.put(strKey, this.listSubVideoMemory.remove(0));
					} else {
						// A key that already holds a sub memory keeps it and only restarts from a
						// first frame.
						this.mapSubVideoMemory.get(strKey).bIsFirstFrame = true;
					}
				}
			}
		}
	}
	public synchronized void freeVideoMemory(String strKey) {
		if (this.mapSubVideoMemory.containsKey(strKey)) {			
			// The main memory is only unmapped and never enters the sub pool.
			if (this.mainVideoMemory.equals(this.mapSubVideoMemory.get(strKey))) {
				this.mapSubVideoMemory.remove(strKey);
			} else {
				this.listSubVideoMemory.add(this.mapSubVideoMemory.remove(strKey));
			}
		}
	}
	/**
	 * @return 空闲的读缓存，没有时返回 null
	 */
	public synchronized byte[] allocateReadBuffMemory() {
		synchronized (this.listUnusedReadBuff) {
			byte[] out_Buff = null;
			// Returns null once all DECODE_MAX buffers have been handed out.
			if (!this.listUnusedReadBuff.isEmpty()) {
				this.listUsedReadBuff.add(this.listUnusedReadBuff.get(0));
				out_Buff = this.listUnusedReadBuff.remove(0);
			}
			return out_Buff;
		}
	}
	public synchronized void freeReadBuffMemory(byte[] arryReadBuff) {
		// Only buffers handed out by allocateReadBuffMemory are accepted; contains compares arrays
		// by identity, so a copy of one is ignored.
		if (this.listUsedReadBuff.contains(arryReadBuff)) {
			this.listUnusedReadBuff.add(arryReadBuff);
			this.listUsedReadBuff.remove(arryReadBuff);
		}
	}
}
