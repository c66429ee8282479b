/*
 * Decodes one device's live or playback video on its own worker thread. Producers push framed
 * packets into videoFifo, and the FIFO drops frames while full until the next I-frame. Main pops
 * packets, parses the header, shifts the payload over it and decodes through FfmpegIF under a key
 * built from iIndex. The decoded RGB565 pixels are then copied into a Bitmap and handed to p2pDev.
 * DIDs with "N" as their sixth character take a per-channel path keyed by DID and channel, and
 * every other DID shares the main VideoMemory. iIndex must be set before go, because the decoder
 * key is fixed when the thread starts.
 */
package com.welteren.gcd10000.core.thread;

import android.graphics.Bitmap;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.device.P2PDev;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoMemory;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.VideoMemoryManage;
import com.welteren.gcd10000.utils.Utils;

import java.nio.Buffer;
import java.util.LinkedList;

public class DecodeVideoThread
{
	private static final String TAG = DecodeVideoThread.class.getSimpleName();
	private static final int MAX_NO_IFRAME_COUNT = 5;
	private volatile Main main;
	/**
	 * Filled by the producer through addLast and drained only by Main.
	 */
	public FIFOVideo videoFifo = new FIFOVideo();
	/**
	 * While true, non-I-frames are skipped, so decoding restarts at a keyframe.
	 */
	public Boolean bIsFirstFrame = false;
	/**
	 * Turns on the timestamp pacing in sleepVideoTime; live video is not delayed.
	 */
	public Boolean bIsPlaybackFlag = false;
	public String strDID = "";
	public int iIndex;
	boolean isRun = false;
	public P2PDev p2pDev = null;
	private long lLastFrameTime = 0;
	private long lUpdateTime = 0;
	public int iNoIFrame = 0;
	private String strDecodeKey = "decode";
	public  int iStreamId = -1;//解码前判断streamid是否发生变化

	/**
	 * Starts a thread only when none is alive, so repeated calls don't create parallel decoders.
	 * For example, iIndex 2 gives the key "decode2".
	 */
	public void go() {
		if (main == null || !main.isAlive()) {
			strDecodeKey = "decode" + iIndex;
			main = new Main();
			main.start();
		}
	}

	/**
	 * The running thread is not interrupted; it leaves its loop after the current frame, and a
	 * thread that go starts after it does not keep it running.
	 */
	public void kill() {
		isRun = false;
		main = null;
	}
	// 回看时按帧时间间隔控制播放速度
	private void sleepVideoTime(long lFrameTime) {
		// Example: the last frame was stamped 1000 ms and this one 1040 ms, and 25 ms have passed
		// since the last update, so the thread sleeps 15 ms. Timestamps that go backwards give a
		// negative span and no sleep.
		long lTick = System.currentTimeMillis();
		long lTimespan = lTick - lUpdateTime;
		long lShowFramespan = lFrameTime - lLastFrameTime;

		// 回看时，如果距上次显示的时间不足帧间隔，则暂停
		if (bIsPlaybackFlag && (0 != lLastFrameTime) && (lTimespan < lShowFramespan)) {
			long lSleepTime = lShowFramespan - lTimespan;// 要sleep 的时长
			if (lSleepTime > 1000) {
				lSleepTime = 1000;
			}

			try {
				Thread.sleep(lSleepTime);// 按算出来的时间休眠
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Updated on every call, even without a sleep, so the next span is measured from this
		// frame.
		lUpdateTime = lTick;
		lLastFrameTime = lFrameTime;
	}
	
	/**
	 * A size-bounded queue of copied packets. Every method that changes the list is synchronized,
	 * so producer threads and Main can share it.
	 */
	public class FIFOVideo {
		public static final int MAXSIZE_CONTAIN = 655360;
		RealMediaHeader stRealMediaHeader = new RealMediaHeader();
		RealMediaHeader stRealMediaHeaderRemove = new RealMediaHeader();
		int bytSize = 0;
		int nNum = 0;

		LinkedList<byte[]> listData = new LinkedList<byte[]>();

		/**
		 * Starts true, so the first frame accepted is an I-frame.
		 */
		private boolean bIsLostFrame = true;
		public int getSize() {
			return this.bytSize;
		}

		public int getCount() {
			return this.nNum;
		}

		public synchronized boolean isEmpty() {
			return this.listData.isEmpty();
		}

		/**
		 * The size is checked before adding, so the queue can exceed MAXSIZE_CONTAIN by one
		 * packet. Once it is over, incoming packets are dropped and every later non-I-frame is
		 * refused until an I-frame arrives, because following P-frames could not be decoded.
		 */
		public synchronized void addLast(byte[] node, int nodeSizeInBytes, int iChannel) {
			if (this.bytSize > MAXSIZE_CONTAIN) {
				bIsLostFrame = true;
			} else {
				stRealMediaHeader.setData(node);
				if (bIsLostFrame) {
					if(stRealMediaHeader.getFrametype() != ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I) {
						Log.e(TAG, "addLast bIsLostFrame=" + bIsLostFrame+strDID+iChannel);
						return;
					}
				}
				bIsLostFrame = false;

				this.bytSize += nodeSizeInBytes;
				this.nNum += 1;
				byte[] bytNode = new byte[nodeSizeInBytes];
				// Only the first nodeSizeInBytes bytes are kept, so the caller may reuse its
				// buffer.
				System.arraycopy(node, 0, bytNode, 0, nodeSizeInBytes);
				this.listData.addLast(bytNode);
			}
		}

		/**
		 * Returns null when empty. The byte count drops by the stored copy's length, which matches
		 * what addLast added.
		 */
		public synchronized byte[] removeHead() {
			byte[] node = null;
			if (this.listData.isEmpty()) {
				return null;
			}
			node = this.listData.removeFirst();
			this.bytSize -= node.length;
			this.nNum -= 1;
			return node;
		}

		public synchronized void removeAll() {
			if (!this.listData.isEmpty()) {
				this.listData.clear();
			}
			this.bytSize = 0;
			this.nNum = 0;
		}
	}

    /**
     * The worker loop. It stays alive only while it is still the instance that main points to.
     */
    class Main extends Thread {
    	
    	RealMediaHeader stRealMediaHeader = new RealMediaHeader();

    	VideoMemoryManage instance = VideoMemoryManage.getInstance();
    	
	    @Override
		public void run() {
			isRun = true;
			byte[] activityData = null;

			Utils.sleepThread(1000);

			// Opens the decoder context under strDecodeKey. Every later decode call on this thread
			// uses the same key.
			FfmpegIF.DecodeInitWithStringChannel(strDecodeKey, 10, 10, 28);

			// main == this makes an old thread exit once kill clears main or go installs a
			// replacement.
			while (isRun && main == this) {
				activityData = videoFifo.removeHead();
				// Packets that are null or shorter than the header are not decoded; the loop waits
				// 30 ms instead.
				if (activityData != null && activityData.length >= RealMediaHeader.LEN_HEAD) {
					// 解析视频数据
					stRealMediaHeader.setData(activityData);

					// 去掉32字节的帧头
					System.arraycopy(activityData, RealMediaHeader.LEN_HEAD, activityData, 0, activityData.length - RealMediaHeader.LEN_HEAD);

					// After the shift, the payload starts at index 0 and its length is the array
					// length minus the header.
					myDoVideoData(activityData, activityData.length - RealMediaHeader.LEN_HEAD);
					Utils.sleepThread(10);

				} else {
					Utils.sleepThread(30);
				}
			}
		}

        private void myDoVideoData(byte[] pAVData, int nAVDataSize) {
    		// Example: "ABCDEN1234" has "N" at index 5 and goes to the per-channel path.
    		if(strDID != null && strDID.length() > 5 && strDID.substring(5,6).equals("N")) {
    			fourVideoData(strDID, pAVData, nAVDataSize);
    			return;
    		}
    		int nFrameSize = 0;
    		
    		int channel = stRealMediaHeader.getChannel();
    		// A frame is accepted if it belongs to the current stream or is an I-frame. An I-frame
    		// also switches iStreamId to its stream.
    		if(iStreamId == stRealMediaHeader.getStream_id() || stRealMediaHeader.getFrametype() == ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I) {
	    		iStreamId = stRealMediaHeader.getStream_id();
	    		// 判断解码器和其他条件
	    		switch (stRealMediaHeader.getCodec_id()) {
	    			case ConstantsCore.ZWP2P_CODECID.UNKNOWN:
	    			case ConstantsCore.ZWP2P_CODECID.VIDEO_H264:
	    				// Only channels inside the decoder table with a non-negative entry are
	    				// decoded; all others are silently skipped.
	    				if (channel >= 0 && channel < ConstantsCore.m_nInitH264DecoderMore.length
	    						&& ConstantsCore.m_nInitH264DecoderMore[channel] >= 0) {
							if (bIsFirstFrame) {
								if (stRealMediaHeader.getFrametype() != ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I) {//不是I帧
									Log.e(TAG, "bIsFirstFrame="+bIsFirstFrame);
									break;
								}
							}
							bIsFirstFrame = false;

							nFrameSize = stRealMediaHeader.getMedia_length();
							// A header claiming more bytes than the payload holds is dropped
							// rather than read past the data.
							if (nFrameSize > nAVDataSize) {
								Log.e(TAG, "media length exceeds data size");
								break;
							}
							Log.e(TAG, "stRealMediaHeader.getStream_id()="+(int) stRealMediaHeader.getStream_id());
							// nFrameSize is zeroed at the end of the body, so this loop runs at
							// most once per packet.
							while (nFrameSize > 0) {
								int ret = FfmpegIF.DecodingNewWithStringChannel(strDecodeKey, instance.mainVideoMemory.out_bmp565, pAVData, nFrameSize, instance.mainVideoMemory.out_4para);
								if (ret <= 0) {
									Log.e(TAG, "no activityData");
									break;
								}

								if (!isRun) {
									break;
								}

								// 图片的宽和高, 当宽高改变或不一样时重新初始化; 
								if (instance.mainVideoMemory.out_4para[0] > 0 && instance.mainVideoMemory.out_4para[1] > 0) {
									if (instance.mainVideoMemory.out_4para[0] != instance.mainVideoMemory.bmpWidth
											|| instance.mainVideoMemory.out_4para[1] != instance.mainVideoMemory.bmpHeight) {
										instance.mainVideoMemory.bmpWidth = instance.mainVideoMemory.out_4para[0];
										instance.mainVideoMemory.bmpHeight = instance.mainVideoMemory.out_4para[1];
										// RGB565 uses two bytes per pixel, so 640x480 gives 614400
										// bytes. The Bitmap is recreated only when the decoded
										// size changes.
										instance.mainVideoMemory.bmpSizeInBytes = instance.mainVideoMemory.bmpWidth * instance.mainVideoMemory.bmpHeight * 2;	

									    instance.mainVideoMemory.bmpLast = Bitmap.createBitmap(instance.mainVideoMemory.bmpWidth, instance.mainVideoMemory.bmpHeight, Bitmap.Config.RGB_565);
									}
								}

								// 处理时间同步
						        sleepVideoTime(stRealMediaHeader.getTv_msec() + stRealMediaHeader.getTv_sec() * 1000L);
						        
								// The pixel copy and all listener updates happen only when p2pDev
								// is set.
								if (p2pDev != null) {
									p2pDev.updateAVListenerVAInfo(pAVData, nFrameSize, stRealMediaHeader.getFrametype(), instance.mainVideoMemory.bmpWidth, instance.mainVideoMemory.bmpHeight);

									// 显示
									((Buffer) instance.mainVideoMemory.bmp565Buffer).rewind();
									instance.mainVideoMemory.bmpLast.copyPixelsFromBuffer(instance.mainVideoMemory.bmp565Buffer);
									p2pDev.updateAVListenerVFrame(instance.mainVideoMemory.bmpLast);
									p2pDev.updateMoreDataAVInfoDate(strDID, channel, stRealMediaHeader.getTv_sec());
								}

								nFrameSize = 0;
							}
						}
	    				break;
	    		}
    		} else {
    			Log.e(TAG, "don't same Stream");
    		}
		}
        
        /**
         * Decodes into a VideoMemory looked up by "DID_channel", so each channel keeps its own
         * bitmap and size. The stream and first-frame checks are shared fields, so they apply
         * across all channels of this instance.
         */
        private void fourVideoData(String did, byte[] pAVData, int nAVDataSize) {
    		int[] arrayBmapSize = new int[4];
    		VideoMemory tmp_videoMemory;
    		
    		int nFrameSize = 0;
    		
    		int channel = stRealMediaHeader.getChannel();
    		String key = did + "_" + channel;
    		
    		// 判断解码器和其他条件
    		switch (stRealMediaHeader.getCodec_id()) {
	    		case ConstantsCore.ZWP2P_CODECID.UNKNOWN:
	    		case ConstantsCore.ZWP2P_CODECID.VIDEO_H264:
	    			// Switching to a new stream needs an I-frame. That I-frame also clears
	    			// bIsFirstFrame and adopts its stream id.
	    			if (iStreamId != stRealMediaHeader.getStream_id()) {
	    				if (stRealMediaHeader.getFrametype() != ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I) {//不是I帧
							Log.e(TAG, "don't same Stream,"+strDID+stRealMediaHeader.getChannel());
							break;
						}
	    				bIsFirstFrame = false;
	    				iStreamId = stRealMediaHeader.getStream_id();
					}else {
						if (bIsFirstFrame) {
							Log.e(TAG, "bIsFirstFrame="+bIsFirstFrame);
							break;
						}
					}

					nFrameSize = stRealMediaHeader.getMedia_length();
					if (nFrameSize > nAVDataSize) {
						Log.e(TAG, "media length exceeds data size");
						break;
					}
					Log.e(TAG, "stRealMediaHeader.getStream_id()="+(int) stRealMediaHeader.getStream_id()+", iStreamId="+iStreamId);
					while (nFrameSize > 0) {
						FfmpegIF.DecodingSizeWithStringChannel(strDecodeKey, arrayBmapSize, pAVData, nFrameSize, stRealMediaHeader.getFrametype());
						// The size probe fills arrayBmapSize with width and height first, so the
						// buffer can be looked up at the right size before the real decode.
						tmp_videoMemory = instance.getVideoMemory(key, arrayBmapSize[0], arrayBmapSize[1]);
						Log.e(TAG, "arrayBmapSize[0]=" + arrayBmapSize[0]+"arrayBmapSize[1]="+arrayBmapSize[1]);
						if (tmp_videoMemory == null) {
							Log.e(TAG, "tmp_videoMemory is null");
							// Resetting to -1 makes the next frame count as a stream change, so
							// decoding resumes only at an I-frame.
							iStreamId = -1;
							break;
						} 
						if(tmp_videoMemory.out_bmp565 == null) {
							
							Log.e(TAG, "tmp_videoMemory.out_bmp565 is null");
						}
						int ret = FfmpegIF.DecodingNewWithStringChannel(strDecodeKey, tmp_videoMemory.out_bmp565, pAVData, nFrameSize, tmp_videoMemory.out_4para);
						if (ret <= 0) {
							Log.e(TAG, "no activityData");
							break;
						}

						if (!isRun) {
							break;
						}

						// 图片的宽和高, 当宽高改变或不一样时重新初始化; 
						if (tmp_videoMemory.out_4para[0] > 0 && tmp_videoMemory.out_4para[1] > 0) {
							if (tmp_videoMemory.out_4para[0] != tmp_videoMemory.bmpWidth
                                    || tmp_videoMemory.out_4para[1] != tmp_videoMemory.bmpHeight) {
                                // A size change also clears bIsFirstFrame, which lets later frames
                                // of the same stream through.
                                bIsFirstFrame = false;

                                tmp_videoMemory.bmpWidth = tmp_videoMemory.out_4para[0];
                                tmp_videoMemory.bmpHeight = tmp_videoMemory.out_4para[1];
                                tmp_videoMemory.bmpSizeInBytes = tmp_videoMemory.bmpWidth * tmp_videoMemory.bmpHeight * 2;

                                tmp_videoMemory.bmpLast = Bitmap.createBitmap(tmp_videoMemory.bmpWidth, tmp_videoMemory.bmpHeight, Bitmap.Config.RGB_565);
                            }
						}

						// 处理时间同步
				        sleepVideoTime(stRealMediaHeader.getTv_msec() + stRealMediaHeader.getTv_sec() * 1000L);
				        
				        // Pixels are copied only when the output array holds a full frame at the
				        // current size; otherwise the frame is not shown.
				        if (tmp_videoMemory.out_bmp565.length >= tmp_videoMemory.bmpSizeInBytes) {
					        // 显示
					        ((Buffer) tmp_videoMemory.bmp565Buffer).rewind();
							tmp_videoMemory.bmpLast.copyPixelsFromBuffer(tmp_videoMemory.bmp565Buffer);

							if (p2pDev != null) {
								// Locking p2pDev keeps the three updates together against other
								// code that locks the same object.
								synchronized (p2pDev) {
									p2pDev.updateAVListenerMoreVAInfo(did, channel, pAVData, nFrameSize, stRealMediaHeader.getFrametype(), tmp_videoMemory.bmpWidth, tmp_videoMemory.bmpHeight);

									p2pDev.updateAVListenerMoreVFrame(did, channel, tmp_videoMemory.bmpLast);
									p2pDev.updateMoreDataAVInfoDate(did, channel, stRealMediaHeader.getTv_sec());
								}
								
							}
						} else {
							break;
						}
						
						nFrameSize = 0;
					}
	    			break;
    		}
		}

	}
}
