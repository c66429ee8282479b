/*
 * Keeps a fixed pool of DECODE_MAX started decode threads and assigns them to streams keyed by
 * device ID plus channel. openStream takes a free thread or resets one already assigned,
 * addVideoData queues bytes into the assigned thread's FIFO, and closeStream returns the thread to
 * the free list while it keeps running. The used map and free list are shared under the instance
 * lock, and stopDecode and setPlaybackFlag act on every pooled thread at once.
 */
package com.welteren.gcd10000.core.global;

import com.welteren.gcd10000.core.device.P2PDev;
import com.welteren.gcd10000.core.thread.DecodeVideoThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecodeVideoManage {
	public final static int DECODE_MAX = 4;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built pool to other
	 * threads.
	 */
	private static volatile DecodeVideoManage manager = null;
	private List<DecodeVideoThread> listDecodeVideoThread = new ArrayList<DecodeVideoThread>();
	private List<DecodeVideoThread> listUnusedDecodeVideoThread = new ArrayList<DecodeVideoThread>();
	private Map<String, DecodeVideoThread>  mapUsedDecodeVideoThread = new HashMap<String, DecodeVideoThread>();
	
	private DecodeVideoManage() {
		if (this.listDecodeVideoThread.isEmpty()) {
			// Each thread is started before it enters both lists, with a 10 ms pause before each
			// start.
			for (int i = 0; i < DECODE_MAX; i++) {
				DecodeVideoThread tmp_decodeVideoThread = new DecodeVideoThread();
				tmp_decodeVideoThread.iIndex = i;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				tmp_decodeVideoThread.go();
				this.listDecodeVideoThread.add(tmp_decodeVideoThread);
				this.listUnusedDecodeVideoThread.add(tmp_decodeVideoThread);
			}
		}
	}
	public static DecodeVideoManage getInstance() {
		if (null == manager) {
			synchronized (DecodeVideoManage.class) {
				if (null == manager) {
					manager = new DecodeVideoManage();
				}
			}
		}
		return manager;
	}
	public void stopDecode(Boolean bIsStop) {
		// Clears queued data on every thread, assigned or free, and marks each to treat its next
		// frame as the first.
		for (int i = 0; i < this.listDecodeVideoThread.size(); i++) {
			this.listDecodeVideoThread.get(i).videoFifo.removeAll();
			this.listDecodeVideoThread.get(i).bIsFirstFrame = true;
		}
	}

	public synchronized void setPlaybackFlag(Boolean bPlaybacklag) {
		for (int i = 0; i < this.listDecodeVideoThread.size(); i++) {
			this.listDecodeVideoThread.get(i).bIsPlaybackFlag = bPlaybacklag;
		}
	}
	public synchronized void openStream(String strDID,int iChannel, P2PDev in_P2pDev) {
		// The key is the DID followed by the channel number, so DID "A" with channel 1 gives "A1";
		// closeStream and addVideoData build the key the same way.
		String tmp_strKey = strDID + iChannel;
		// Removing first lets a reopened stream keep its thread, which is reset and put back under
		// the same key.
		DecodeVideoThread tmp_DecodeVideoThread = this.mapUsedDecodeVideoThread.remove(tmp_strKey);
		if (null == tmp_DecodeVideoThread) {
			// With all DECODE_MAX threads assigned, the stream gets none, and addVideoData then
			// ignores its data.
			if (!this.listUnusedDecodeVideoThread.isEmpty()) {
				this.listUnusedDecodeVideoThread.get(0).iNoIFrame = 0;
				this.listUnusedDecodeVideoThread.get(0).bIsFirstFrame = true;
				this.listUnusedDecodeVideoThread.get(0).iStreamId = -1;
				this.listUnusedDecodeVideoThread.get(0).strDID = strDID;
				this.listUnusedDecodeVideoThread.get(0).p2pDev = in_P2pDev;
				this.mapUsedDecodeVideoThread.put(tmp_strKey, this.listUnusedDecodeVideoThread.remove(0));
			}
		} else {
			tmp_DecodeVideoThread.iNoIFrame = 0;
			tmp_DecodeVideoThread.iStreamId = -1;
			tmp_DecodeVideoThread.bIsFirstFrame = true;
			tmp_DecodeVideoThread.strDID = strDID;
			tmp_DecodeVideoThread.p2pDev = in_P2pDev;
			this.mapUsedDecodeVideoThread.put(tmp_strKey, tmp_DecodeVideoThread);
		}
	}
	public synchronized void closeStream(String strDID,int iChannel) {
		String tmp_strKey = strDID + iChannel;
		DecodeVideoThread tmp_DecodeVideoThread = this.mapUsedDecodeVideoThread.get(tmp_strKey);
		if (null != tmp_DecodeVideoThread) {
			tmp_DecodeVideoThread.strDID = strDID;
			// The thread goes back to the free list without its FIFO being cleared.
			this.listUnusedDecodeVideoThread.add(tmp_DecodeVideoThread);
			this.mapUsedDecodeVideoThread.remove(tmp_strKey);
		}
	}
	public synchronized void addVideoData(String strDID,int iChannel, byte[] pData,int iDataLength) {
		String tmp_strKey = strDID + iChannel;
		DecodeVideoThread tmp_DecodeVideoThread = this.mapUsedDecodeVideoThread.get(tmp_strKey);
		// Data for a key without an open stream is ignored.
		if (null != tmp_DecodeVideoThread) {
			tmp_DecodeVideoThread.videoFifo.addLast(pData, iDataLength,iChannel);
		}
	}
}
