/*
 * Manages one P2P device session over the PPCS API: connectDev opens the session and starts the
 * worker threads, and disconnDev stops and joins them. A receive thread reads media frames from
 * the data channel into pooled buffers, each as a fixed header followed by its payload. It queues
 * audio in a FIFO for the playback thread and hands video to the decode manager. A command thread
 * reads header-plus-body messages and forwards them to the device manager; outgoing requests go
 * out as IO control packets or as command packets, and a command write that fails with anything
 * but a timeout starts a reconnect. The worker loops share the volatile running flags and
 * m_handleSession, so disconnDev clears the flags before it closes the session and joins the
 * threads.
 */
package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoMemory;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DecodeVideoManage;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.VideoMemoryManage;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class P2PDev {		
	
	/**
	 * True between a successful initAudioDev and deinitAudioDev; it guards both against running
	 * twice, and both methods are synchronized on this instance.
	 */
	private boolean m_bInitAudio = false;
	/**
	 * Serializes reconnectDev calls, which sendCommand may start from new threads after a failed
	 * write.
	 */
	private final Object m_lockReconnect = new Object();
	String		mDevUID = "";
	/**
	 * PPCS session handle; a negative value means not connected, and disconnDev resets it to -1
	 * after closing.
	 */
	int			m_handleSession = -1;
	volatile boolean	m_bSendCommandDataRunning = false;
	/**
	 * Loop condition for both the AV receive thread and the audio playback thread; disconnDev
	 * clears it before closing the session.
	 */
	volatile boolean	m_bRunning = false;
	volatile boolean	m_bCommandRunning = false;
	private	AudioTrack			m_AudioTrack = null;	
	/**
	 * Listeners in registration order; every access locks the list object itself.
	 */
	private LinkedList<IAVListener>	m_listener = new LinkedList<IAVListener>();
	private ThreadSendCommandData		m_threadSendCommandData = null;
	private ThreadRecvAVData 			m_threadRecvAVData = null;
	private ThreadRecvCommandData		m_threadCommandData = null;
	private ThreadPlayAudio				m_threadPlayAudio = null;
	/**
	 * Carries whole media frames, header included, from the AV receive thread to the audio
	 * playback thread.
	 */
	private	FIFO						m_fifoAudio = new FIFO();		
	st_PPCS_Session 					m_stPPCSSession = null;
	/**
	 * Set by sendCommand: true only after a playback start or seek command, false after any other
	 * command; it enables frame pacing in sleepVideoTime.
	 */
	private Boolean bIsPlaybackFlag = false;
	/**
	 * Timestamp in milliseconds of the previous paced frame; 0 means no frame yet, which
	 * suppresses the first sleep.
	 */
	private long lLastFrameTime = 0;
	/**
	 * Wall-clock time in milliseconds when the previous frame was paced.
	 */
	private long lUpdateTime = 0;
	private Boolean bIsOpenStream = false;
	
    public static final int	CODE_INFO_CONNECTING = 1;
    public static final int CODE_INFO_CONNECT_FAIL = 2;
    public static final int	CODE_INFO_PPCS_CHECK_OK = 3;
    public static final int CODE_INFO_AV_ONLINENUM = 4;
    
    /**
     * Channel for media frames, read by the AV receive thread.
     */
    public static final byte CHANNEL_DATA = 1;
    /**
     * Channel used by sendIOCtrl for start and stop requests.
     */
    public static final byte CHANNEL_IOCTRL = 2;
    /**
     * Upper bound for one PPCS_Read in readP2PData; the scratch buffers handed to it have exactly
     * this size.
     */
    public static final int MAX_SIZE_READ = 50*1024;

	private static final String TAG = P2PDev.class.getSimpleName();	
	
	public P2PDev() {
	}
	
	public P2PDev(String sUID) {
		setDevID(sUID);
	}
	
	public void setDevID(String sUID) {
		mDevUID = sUID;
	}
	
	/**
	 * Drops queued audio frames so that sound already received is not played later.
	 */
	public void clearAudioData() {
		if (m_fifoAudio != null) {
			m_fifoAudio.removeAll();
		}
	}
		
	private boolean isNullField(String field) {
		return (field == null || field.length() == 0);
	}
	
	/**
	 * Least-significant byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	 */
	public static final byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}
	
	/**
	 * Opens and starts a streaming AudioTrack and returns true only when this call created it, so
	 * it returns false both on failure and when a track is already open. Channel 1 selects stereo
	 * and any other value mono; dataBit 1 selects 16-bit PCM and any other value 8-bit. The
	 * playback thread passes (8000, 0, 1), which means 8 kHz mono 16-bit.
	 */
	public synchronized boolean initAudioDev(int sampleRateInHz, int channel, int dataBit) {

		boolean bRet = false;

		if (m_bInitAudio) {
			return bRet;
		}

		int nChannelConfig;
		if (channel == 1)
			nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else
			nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

		int nFormatConfig;
		if (dataBit == 1)
			nFormatConfig = AudioFormat.ENCODING_PCM_16BIT;
		else
			nFormatConfig = AudioFormat.ENCODING_PCM_8BIT;

		// The track buffer is set to exactly this minimum; an error code here means the format is
		// not supported, and no track is created.
		int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, nChannelConfig, nFormatConfig);
		Log.e(TAG, "--audio, mMinBufSize=" + mMinBufSize);
		if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
			return bRet;
		}

		try {
			m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, nChannelConfig, nFormatConfig, mMinBufSize, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return bRet;
		}

		m_AudioTrack.play();
		m_bInitAudio = true;
		bRet = true;

		return bRet;
	}
	
	/**
	 * Stops and releases the track; it does nothing unless initAudioDev succeeded, so a second
	 * call is harmless.
	 */
	public synchronized void deinitAudioDev() {
		
		if (!m_bInitAudio) {
			return;
		}
		
		if (m_AudioTrack != null) {
			m_AudioTrack.stop();
			m_AudioTrack.release();
			m_AudioTrack = null;
		}
		
		m_bInitAudio = false;
	}
	
	/**
	 * Adds a listener once; null and a listener already in the list are ignored.
	 */
	public void regAVListener(IAVListener listener) {
		
		synchronized (m_listener) {
			if (listener != null && !m_listener.contains(listener)) {
				m_listener.addLast(listener);
			}
		}
	}
	
	/**
	 * Removes the first entry that is the same object; nothing happens for null or for a listener
	 * that was never added.
	 */
	public void unregAVListener(IAVListener listener) {
		
		synchronized (m_listener) {
			if (listener == null || m_listener.isEmpty()) {
				return;
			}
			for (int i = 0; i < m_listener.size(); i ++) {
				if (m_listener.get(i) == listener) {
					m_listener.remove(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Broadcasts a CODE_INFO_* event. Callbacks run on the calling thread while it holds the list
	 * lock, so register and unregister calls from other threads wait until every listener has
	 * returned.
	 */
	private void updateAVListenerInfo(int codeInfo, int errCode, String strInfo) {
		
		synchronized (m_listener) {
			for (int i = 0; i < m_listener.size(); i ++) {
				IAVListener curListener = m_listener.get(i);
				curListener.updateAVInfo(codeInfo, errCode, strInfo);
			}
		}
	}
	
	/**
	 * Same dispatch pattern as updateAVListenerInfo, here for a decoded frame bitmap.
	 */
	public void updateAVListenerVFrame(Bitmap bmp) {
		
		synchronized (m_listener) {
			for (int i = 0; i < m_listener.size(); i ++) {
				IAVListener curListener = m_listener.get(i);
				curListener.updateVFrame(bmp);
			}
		}
	}
	
	/**
	 * Gives each listener the encoded frame bytes, the frame type and the current bitmap size.
	 */
	public void updateAVListenerVAInfo(byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight) {
		
		synchronized (m_listener) {
			for (int i = 0; i < m_listener.size(); i ++) {
				IAVListener curListener = m_listener.get(i);
				curListener.updateDataAVInfo(datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight);
			}
		}
	}
	
	/**
	 * Multi-channel variant that also tells listeners which device and channel the bitmap belongs
	 * to.
	 */
	public void updateAVListenerMoreVFrame(String did, int channel, Bitmap bmp) {
		
		synchronized (m_listener) {
			for (int i = 0; i < m_listener.size(); i ++) {
				IAVListener curListener = m_listener.get(i);
				curListener.updateMoreVFrame(did, channel, bmp);
			}
		}
	}
	
	public void updateAVListenerMoreVAInfo(String did, int channel, byte[] datas, int nAVDataSize,
			int iAVFlag, int bmpWidth, int bmpHeight) {
		
		synchronized (m_listener) {
			for (int i = 0; i < m_listener.size(); i ++) {
				IAVListener curListener = m_listener.get(i);
				curListener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight);
			}
		}
	}
	
	
	/**
	 * Passes a per-channel time value, in_iMsec, to every listener under the same lock.
	 */
	public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec) {
		
		synchronized (m_listener) {
			for (int i = 0; i < m_listener.size(); i ++) {
				IAVListener curListener = m_listener.get(i);
				curListener.updateMoreDataAVInfoDate(did, channel, in_iMsec);
			}
		}
	}
	
	/**
	 * Builds an 8-byte header plus payload and writes it to the IO control channel. It returns
	 * PPCS_Write's result, or -5000 for a negative type or size. Only the low 16 bits of the type
	 * and of the size fit in the header. In this class, types 1 and 2 start and stop video, and
	 * types 3 and 4 start and stop audio.
	 */
	public int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] pIOData, int nIODataSize) {
		
		if (nIODataSize < 0 || nIOCtrlType < 0) {
			return -5000;
		}
		

		int nHeadLength = 8;
		
		
		// Without a payload the packet is only the 8-byte header.
		int nSize = nHeadLength + nIODataSize;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte)0);
		

		// 8-byte header: length (little endian, high byte replaced by marker 3), type, data size
		byte[] byt = intToByteArray_Little(nIODataSize + 4);
		// For nIODataSize 0 the length field is 4, which gives the bytes 04 00 00 followed by the
		// marker 03 written next.
		System.arraycopy(byt, 0, packet, 0, 4);
		packet[3] = 3;				
		packet[4] = (byte)nIOCtrlType;						
		packet[5] = (byte)(nIOCtrlType >>> 8);
		// Without pIOData the size bytes stay 0 and nothing follows the header.
		if(pIOData != null) {
			packet[6] = (byte)(nIODataSize);										
			packet[7] = (byte)(nIODataSize >>> 8);
			
			// pIOData must hold at least nIODataSize bytes, or arraycopy throws.
			System.arraycopy(pIOData, 0, packet , nHeadLength, nIODataSize) ;
		}
		
		return PPCS_APIs.PPCS_Write(handleSession, CHANNEL_IOCTRL, packet, nSize);
	}
	
	
	/**
	 * Only checks the stored handle, not whether the peer is still reachable; checkStatus asks the
	 * library instead.
	 */
	public boolean isConnected() {
		
		return m_handleSession >= 0;
	}
	
	/**
	 * Returns -5000 without a device ID, the negative handle when PPCS_Connect fails, and 0
	 * otherwise. A live session is reused, and each thread starts only when its field is null, so
	 * repeated calls do not duplicate workers. The per-channel decoders, however, are initialized
	 * again on every call.
	 */
	@SuppressLint("DefaultLocale")
	public int connectDev() {
		
		if (isNullField(mDevUID)) {
			return -5000;
		}

		for (int i = 0; i < ConstantsCore.m_nInitH264DecoderMore.length; i ++) {
			// One decoder per channel, keyed "<uid>_<channel>", the same key format sendCommand
			// uses for video memory; the result, negative on failure, is stored per channel.
			ConstantsCore.m_nInitH264DecoderMore[i] = FfmpegIF.DecodeInitWithStringChannel(mDevUID + "_" + i, 640, 360, 28);
		}

		int ret = 0;
		
		// CONNECTING and CONNECT_FAIL reach listeners only when a new session is attempted.
		if (m_handleSession < 0) {
			updateAVListenerInfo(CODE_INFO_CONNECTING, 0, null);
			m_handleSession = PPCS_APIs.PPCS_Connect(mDevUID, (byte)1, 0);
			
			if (m_handleSession < 0) {
				updateAVListenerInfo(CODE_INFO_CONNECT_FAIL, m_handleSession, null);
				return m_handleSession;
			}
			
			m_stPPCSSession = new st_PPCS_Session();
		}
		
		// A successful check reports the connection mode to listeners in the error-code argument.
		if (PPCS_APIs.PPCS_Check(m_handleSession, m_stPPCSSession) == 0) {
			updateAVListenerInfo(CODE_INFO_PPCS_CHECK_OK, m_stPPCSSession.getMode(), null);
		}
		
		if (m_threadCommandData == null) {
			// The running flag is set before start, so the new thread's loop does not exit at
			// once.
			m_bCommandRunning = true;
			m_threadCommandData = new ThreadRecvCommandData();
			m_threadCommandData.start();
		}
		
		if (m_threadRecvAVData == null) {
			m_bRunning = true;
			m_threadRecvAVData = new ThreadRecvAVData();
			m_threadRecvAVData.start();
		}

		// This thread's loop also runs on m_bRunning, which is set above.
		if(m_threadPlayAudio == null){
			m_threadPlayAudio = new ThreadPlayAudio();
			m_threadPlayAudio.start();
		}
		
		if (m_threadSendCommandData == null) {
			m_bSendCommandDataRunning = true;
			m_threadSendCommandData = new ThreadSendCommandData();
			m_threadSendCommandData.start();
		}
				
		return ret;
	}	
	
	/** One disconnect-and-connect of this device at a time, so that it ends with one session. */
	public int reconnectDev() {
		synchronized (m_lockReconnect) {
			disconnDev();
			return connectDev();
		}
	}

	/**
	 * Clears the running flags first so every worker loop ends after its current pass. It then
	 * asks the device to stop video and audio, closes the session, and joins the receive and
	 * command threads before stopping playback. Returns PPCS_Close's result, or -5000 when there
	 * was no session; even then, any remaining threads are still joined and cleared.
	 */
	public int disconnDev() {
		
		int nRet = -5000;
		
		m_bRunning = false;
		m_bCommandRunning = false;
		m_bSendCommandDataRunning = false;
		
		if (m_handleSession >= 0) {
			sendIOCtrl(m_handleSession, 2, null, 0);	
			sendIOCtrl(m_handleSession, 4, null, 0);	
			// Gives the two stop requests a moment before the session is closed.
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			
			nRet = PPCS_APIs.PPCS_Close(m_handleSession);				
			
			// After this isConnected is false, and connectDev opens a fresh session.
			m_handleSession = -1;
		}
		
		if (m_threadRecvAVData != null && m_threadRecvAVData.isAlive()) {				
			try {
				m_threadRecvAVData.join();					
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_threadRecvAVData = null;
		
		if (m_threadCommandData != null) {
			if (m_threadCommandData.isAlive()) {
				try {
					m_threadCommandData.join();					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}			
		}
		m_threadCommandData = null;
		
		if (m_threadSendCommandData != null) {
			if (m_threadSendCommandData.isAlive()) {
				try {
					m_threadSendCommandData.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}			
		}
		m_threadSendCommandData = null;

		if(m_threadPlayAudio != null) {
			m_threadPlayAudio.stopPlay();
			m_threadPlayAudio = null;
		}
		
		return nRet;
	}
	
	/**
	 * Sends IO control type 3 and makes sure a playback thread exists to drain the audio FIFO;
	 * returns -5000 when not connected.
	 */
	public int startAudio() {
		
		int nRet = -5000;
		
		if (m_handleSession >= 0) {
			
			if(m_threadPlayAudio == null) {
				m_threadPlayAudio = new ThreadPlayAudio();
				m_threadPlayAudio.start();
			}		
			nRet = sendIOCtrl(m_handleSession, 3, null, 0);
		}
		
		return nRet;
	}
	
	/**
	 * Sends type 4, then stops the playback thread; this blocks until the thread exits and has
	 * released the audio device.
	 */
	public int stopAudio() {
		
		int nRet = -5000;
		
		if (m_handleSession >= 0) {
			
			nRet = sendIOCtrl(m_handleSession, 4, null, 0);
			if(m_threadPlayAudio != null) {
				m_threadPlayAudio.stopPlay();
				m_threadPlayAudio = null;
			}
		}
		
		return nRet;
	}
	
	public int startVideo() {
		
		int nRet = -5000;
		
		if (m_handleSession >= 0) {
			
			nRet = sendIOCtrl(m_handleSession, 1, null, 0);
		}
		
		return nRet;
	}
	
	public int stopVideo() {
		
		int nRet = -5000;
		
		if (m_handleSession >= 0) {
			
			nRet = sendIOCtrl(m_handleSession, 2, null, 0);
		}
		
		return nRet;
	}
	
	class ThreadSendCommandData extends Thread {
		
		/**
		 * Pending packets in arrival order, guarded by locking the list itself.
		 */
		List<byte[]> m_listCommand = new ArrayList<byte[]>();
		
		public void sendCommand(byte[] packet) {
			
			synchronized (m_listCommand) {
				m_listCommand.add(packet);
			}
		}
		
		@Override
		public void run() {
			// Polls every millisecond and writes at most one queued packet per pass. It holds the
			// list lock during the write, so sendCommand callers wait while a write is in
			// progress.
			while (m_bSendCommandDataRunning) {

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				synchronized (m_listCommand) {
					if (m_listCommand.size() > 0) {
						
						byte[] aCommand = m_listCommand.remove(0);
						PPCS_APIs.PPCS_Write(m_handleSession, ConstantsCore.CHANNEL_COMMAND, aCommand, aCommand.length);
					}
				}
			}
		}
	}
	
	/**
	 * Reads exactly io_DataSize[0] bytes from one channel into out_DataBuf, starting at
	 * in_iDestStartPos, in pieces of at most MAX_SIZE_READ through the scratch buffer in_ReadBuff.
	 * Returns 0 with io_DataSize[0] set to the count read. It returns a negative PPCS error other
	 * than a timeout with the partial count, the timeout code after more than 1000 empty timeouts,
	 * or -5000 when the data would run past VideoMemoryManage.MAX_SIZE_BUF. A request for 0 bytes
	 * returns 0 without reading.
	 */
	int readP2PData(int	in_iSessionHandle, 
					byte in_bChannel,
					byte[] out_DataBuf,
					int	in_iDestStartPos,
					byte[] in_ReadBuff,
					int[] io_DataSize,
					int in_iTimeOut_ms)
	{
		int	tmp_iTotalLength = io_DataSize[0];
		int[] tmp_iReadLength = {io_DataSize[0]};
		int	tmp_iReadSum = 0;
		int	tmp_iReadCount = 0;
		int	nRet;
		
		int tmp_iTimeOutCount = 0;
		
		while(tmp_iReadSum < tmp_iTotalLength)
		{
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			
			// Example: a 120 KiB request reads 50 KiB, 50 KiB, then 20 KiB, with the remainder
			// recomputed after each piece.
			if (tmp_iReadLength[0] > MAX_SIZE_READ)
			{
				tmp_iReadLength[0] = MAX_SIZE_READ;
			}
			
			// The library sets tmp_iReadLength[0] to the bytes actually read, and this code also
			// uses that count when the result is a timeout.
			nRet = PPCS_APIs.PPCS_Read(m_handleSession, in_bChannel, in_ReadBuff, tmp_iReadLength, in_iTimeOut_ms);

			if(nRet < 0 && nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT)
			{
				io_DataSize[0] = tmp_iReadSum;
				
				return nRet;
			}
			
			// Only empty timeouts count, and the counter is never reset, so the limit applies to
			// the whole request. With a 10 ms timeout plus the 1 ms sleep, giving up takes roughly
			// 11 seconds without data.
			if ((tmp_iReadLength[0] == 0) && (PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet))
			{
				++tmp_iTimeOutCount;
				if (tmp_iTimeOutCount > 1000) {
					io_DataSize[0] = tmp_iReadSum;
					
					Log.e(TAG, "TimeOutCount = " + tmp_iTimeOutCount);
					return nRet;
				}
			}
			
			// Nothing was read, so the next pass asks for the whole remainder again.
			if (tmp_iReadLength[0] <= 0)
			{
				tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
				continue;
			}			
						
			// Keeps the copy inside a pool-sized buffer; the check includes the destination
			// offset, so for a payload it covers header plus body.
			if ((in_iDestStartPos + tmp_iReadSum + tmp_iReadLength[0]) > VideoMemoryManage.MAX_SIZE_BUF) 
			{
				Log.i(TAG, "====nRecvSize>1024000");
				return -5000;
			}
			
			System.arraycopy(in_ReadBuff, 0, out_DataBuf, in_iDestStartPos + tmp_iReadSum, tmp_iReadLength[0]);
			
			tmp_iReadSum += tmp_iReadLength[0];
			tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
			tmp_iReadCount ++;
		}
		

		io_DataSize[0] = tmp_iReadSum;
		
		return 0;	
	}
	
	class ThreadRecvAVData extends Thread {
						
		/**
		 * Scratch buffer for readP2PData, sized to MAX_SIZE_READ.
		 */
		byte[] mReadBuff = new byte[50*1024];
				
		int iCurrentFrameno = -1;
		int nCurStreamIOType = 0;

		int		nRet = 0;

		RealMediaHeader stRealMediaHeader = new RealMediaHeader();

		boolean bFirstFrame_video = true;

		VideoMemoryManage instance = VideoMemoryManage.getInstance();
		
		/**
		 * Each pass takes a buffer from the pool, reads the header with a 10 ms per-read timeout,
		 * then reads getMedia_length() payload bytes after it with a 2000 ms timeout. It then
		 * routes the frame by stream type, and every path returns the buffer to the pool. When the
		 * pool has no buffer, it retries after 1 ms.
		 */
		@Override
		public void run() {
			super.run();
			
			int	tmp_iReadLength[] = new int[1];
			byte[] mDestBuff = null;

			do {
				mDestBuff = VideoMemoryManage.getInstance().allocateReadBuffMemory();

				if (mDestBuff == null) {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// the media header first, then the media payload
				tmp_iReadLength[0] = RealMediaHeader.LEN_HEAD;
				nRet = readP2PData (m_handleSession, CHANNEL_DATA, mDestBuff, 0, mReadBuff, tmp_iReadLength, 10);
				if (nRet != 0)
				{
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						VideoMemoryManage.getInstance().freeReadBuffMemory(mDestBuff);
					}
					continue;
				}

				// The header is parsed from the first LEN_HEAD bytes, and its length field decides
				// how much is read next.
				stRealMediaHeader.setData(mDestBuff);

				nCurStreamIOType = stRealMediaHeader.getStreamIOType();

				int nFrameSize = stRealMediaHeader.getMedia_length();
				tmp_iReadLength[0] = nFrameSize;
				nRet = readP2PData (m_handleSession, CHANNEL_DATA, mDestBuff, RealMediaHeader.LEN_HEAD, mReadBuff, tmp_iReadLength, 2000);

				if (nRet != 0) {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						VideoMemoryManage.getInstance().freeReadBuffMemory(mDestBuff);
					}
					continue;
				}

				// A payload with no bytes has nothing to route, so the frame is dropped.
				if (tmp_iReadLength[0] <= 0)
				{
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						VideoMemoryManage.getInstance().freeReadBuffMemory(mDestBuff);
					}
					continue;
				}

				// Oversized frames are only logged; they are still routed below.
				if(tmp_iReadLength[0] >= 1000*1024)
				{
					Log.i(TAG, "====nRecvSize>1000*1024, nCurStreamIOType="+nCurStreamIOType);
				}				

				// Both consumers get header plus payload, so the length passed is the payload
				// bytes read plus LEN_HEAD; other stream types are dropped.
				if(nCurStreamIOType == ConstantsCore.SIO_TYPE.AUDIO)
				{
					m_fifoAudio.addLast(mDestBuff, tmp_iReadLength[0] + RealMediaHeader.LEN_HEAD);
				} else if (nCurStreamIOType == ConstantsCore.SIO_TYPE.VIDEO) {
					DecodeVideoManage.getInstance().addVideoData(mDevUID, stRealMediaHeader.getChannel(), mDestBuff, tmp_iReadLength[0] + RealMediaHeader.LEN_HEAD);
				}

				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The pooled array goes back to the pool right after the hand-off.
					VideoMemoryManage.getInstance().freeReadBuffMemory(mDestBuff);
					mDestBuff = null;
				}
			} while (m_bRunning);

			Log.e(TAG, "---ThreadRecvAVData is exit." );
		}
		
		private void myDoVideoData(int handleSession, byte[] pAVData, int nAVDataSize) {
			if (mDevUID != null && mDevUID.substring(5, 6).equals("N")) {
				fourVideoData(mDevUID, handleSession, pAVData, nAVDataSize);
			} else {
				int channel = stRealMediaHeader.getChannel();
				switch (stRealMediaHeader.getCodec_id()) {
				case ConstantsCore.ZWP2P_CODECID.UNKNOWN:
				case ConstantsCore.ZWP2P_CODECID.VIDEO_H264: {
					if (ConstantsCore.m_nInitH264DecoderMore[channel] < 0) {
						break;
					}

					if (bFirstFrame_video) {

						if (stRealMediaHeader.getFrametype() != ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I) {
							iCurrentFrameno = stRealMediaHeader.getFrameno() - 1;
							break;
						}
					} else {
						if (!((iCurrentFrameno + 1 == stRealMediaHeader.getFrameno()) || (stRealMediaHeader.getFrametype() == ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I))) {

							Log.e(TAG, "iCurrentFrameno=" + (iCurrentFrameno + 1) + ",stRealMediaHeader.getFrameno()=" + stRealMediaHeader.getFrameno());
							bFirstFrame_video = true;

							break;
						}
					}

					iCurrentFrameno = stRealMediaHeader.getFrameno();
					bFirstFrame_video = false;

					int nFrameSize = stRealMediaHeader.getMedia_length();
					while (nFrameSize > 0) {

						int iDecSize = FfmpegIF.DecodingNewWithStringChannel(mDevUID + "_" + channel, instance.mainVideoMemory.out_bmp565, pAVData, nFrameSize, instance.mainVideoMemory.out_4para);
						if (iDecSize <= 0) {
							Log.e(TAG, "no activityData");
							break;
						}

						if (!m_bRunning) {
							break;
						}

						if ((instance.mainVideoMemory.out_4para[0] > 0) && (instance.mainVideoMemory.out_4para[0] != instance.mainVideoMemory.bmpWidth)) {

							instance.mainVideoMemory.bmpWidth = instance.mainVideoMemory.out_4para[0];
							instance.mainVideoMemory.bmpHeight = instance.mainVideoMemory.out_4para[1];
							instance.mainVideoMemory.bmpSizeInBytes = instance.mainVideoMemory.bmpWidth * instance.mainVideoMemory.bmpHeight * 2;

							instance.mainVideoMemory.bmpLast = Bitmap.createBitmap(instance.mainVideoMemory.bmpWidth, instance.mainVideoMemory.bmpHeight, Bitmap.Config.RGB_565);
						}

						sleepVideoTime(stRealMediaHeader.getTv_msec() + stRealMediaHeader.getTv_sec() * 1000L);

						updateAVListenerVAInfo(pAVData, nFrameSize, stRealMediaHeader.getFrametype(), instance.mainVideoMemory.bmpWidth, instance.mainVideoMemory.bmpHeight);

						instance.mainVideoMemory.bmp565Buffer.rewind();
						instance.mainVideoMemory.bmpLast.copyPixelsFromBuffer(instance.mainVideoMemory.bmp565Buffer);

						updateAVListenerVFrame(instance.mainVideoMemory.bmpLast);

						updateMoreDataAVInfoDate(mDevUID, channel, stRealMediaHeader.getTv_sec());

						nFrameSize = 0;
					}
					break;
				}
				default:
					break;
				}
			}
		}
		
		private void fourVideoData(String did, int handleSession, byte[] pAVData, int nAVDataSize) {

			int arrayBmapSize[] = new int[4];
			int channel = stRealMediaHeader.getChannel();
			String key = did + "_" + channel;
			switch (stRealMediaHeader.getCodec_id()) {
				case ConstantsCore.ZWP2P_CODECID.UNKNOWN:
				case ConstantsCore.ZWP2P_CODECID.VIDEO_H264:

				    if (ConstantsCore.m_nInitH264DecoderMore[channel] < 0) {
					    break;
				    }

		            if (bFirstFrame_video) {
		             	if (stRealMediaHeader.getFrametype() != ConstantsCore.ZWP2P_FRAMETYPE.FRAMETYPE_I){
		                    iCurrentFrameno = stRealMediaHeader.getFrameno()-1;
		                    break;
		                }
		            }

		            iCurrentFrameno = stRealMediaHeader.getFrameno();
		            bFirstFrame_video = false;

    				int nFrameSize = stRealMediaHeader.getMedia_length();
    				while (nFrameSize > 0)
    				{
    					FfmpegIF.DecodingSizeWithStringChannel(key, arrayBmapSize, pAVData, nFrameSize, stRealMediaHeader.getFrametype());

    					VideoMemory tmp_videoMemory = instance.getVideoMemory(key, arrayBmapSize[0], arrayBmapSize[1]);

    					Log.e(TAG, "arrayBmapSize[0]=" + arrayBmapSize[0] + "arrayBmapSize[1]=" + arrayBmapSize[1]);
    					if(tmp_videoMemory == null)
    					{
    						Log.e(TAG, "tmp_videoMemory is null");
    						break;
    					}
    					
    					if(tmp_videoMemory.out_bmp565 == null)
    					{
    						Log.e(TAG, "tmp_videoMemory.out_bmp565 is null");
    					}

    					int iDecSize = FfmpegIF.DecodingNewWithStringChannel(key,
    							                                             tmp_videoMemory.out_bmp565, 
								                                             pAVData, 
								                                             nFrameSize, 
								                                             tmp_videoMemory.out_4para);
    					if (iDecSize <= 0){
    						Log.e(TAG, "no activityData");    							
    						break;
    					}

						if (!m_bRunning) {
						    break;
	                    }

						if((tmp_videoMemory.out_4para[0] > 0)
								&& (tmp_videoMemory.out_4para[0] != tmp_videoMemory.bmpWidth)) {

							tmp_videoMemory.bmpWidth = tmp_videoMemory.out_4para[0];
					    	tmp_videoMemory.bmpHeight = tmp_videoMemory.out_4para[1];
					    	tmp_videoMemory.bmpSizeInBytes = tmp_videoMemory.bmpWidth * tmp_videoMemory.bmpHeight * 2;

							tmp_videoMemory.bmpLast = Bitmap.createBitmap(tmp_videoMemory.bmpWidth,
									tmp_videoMemory.bmpHeight, Bitmap.Config.RGB_565);
						}

                        sleepVideoTime(stRealMediaHeader.getTv_msec() + stRealMediaHeader.getTv_sec() * 1000L);

						if(tmp_videoMemory.out_bmp565.length >= tmp_videoMemory.bmpSizeInBytes) {
                            updateAVListenerMoreVAInfo(did,
                                    channel,
                                    pAVData,
                                    nFrameSize,
                                    stRealMediaHeader.getFrametype(),
                                    tmp_videoMemory.bmpWidth,
                                    tmp_videoMemory.bmpHeight);

							tmp_videoMemory.bmp565Buffer.rewind();
							tmp_videoMemory.bmpLast.copyPixelsFromBuffer(tmp_videoMemory.bmp565Buffer);

                            updateAVListenerMoreVFrame(did, channel, tmp_videoMemory.bmpLast);

                            updateMoreDataAVInfoDate(did, channel, stRealMediaHeader.getTv_sec());

                            nFrameSize = 0;
                        }
    				}

					break;
				default:
					break;
			}


		}
	}
	
	/**
	 * Paces playback frames to their timestamps: when the timestamp gap since the last frame
	 * exceeds the wall-clock time since the last call, it sleeps the difference, capped at 1000
	 * ms. Example: timestamps 40 ms apart with 15 ms elapsed give a 25 ms sleep, and a 5 s jump
	 * gives 1 s. There is no sleep outside playback or for the first frame, but both reference
	 * times are always updated.
	 */
	private void sleepVideoTime(long lFrameTime) {
		

        long lTick = System.currentTimeMillis();

		long lTimespan = lTick - lUpdateTime;
        long lShowFramespan = lFrameTime - lLastFrameTime;

		if(bIsPlaybackFlag && 0 != lLastFrameTime) {
			if (lTimespan < lShowFramespan) {
				long lSleepTime = lShowFramespan - lTimespan;
				if (lSleepTime > 1000) {
					lSleepTime = 1000;
				}

				try {
					Thread.sleep(lSleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		lUpdateTime = lTick;
        lLastFrameTime = lFrameTime;
	}
	
	/**
	 * Reads framed messages from the command channel. A COMMAND_LENGTH header, whose four bytes at
	 * offset 12 give the body length, is followed by the body. Header and body are joined in
	 * mDestBuff and passed to DevicesManage.receiveCommad with the device ID.
	 */
	class ThreadRecvCommandData extends Thread {
		
		private static final int ZWP2P_MAX_RECV_BUFFER_LENGTH = 50*1024;
		
		int m_head_len;
		int m_body_len;
		int[] nRecvSize = new int[1];
		
		byte[] mBodyBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
		byte[] mDestBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
		byte[] mReadBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
		
		/**
		 * Zeroes all three 50 KiB buffers and both lengths, so each message starts from a blank
		 * mDestBuff.
		 */
		void clear_recv_data() {
			m_head_len = 0;
			m_body_len = 0;
			for (int i = 0; i < ZWP2P_MAX_RECV_BUFFER_LENGTH; i ++) {
				mBodyBuff[i] = 0;
				mDestBuff[i] = 0;
				mReadBuff[i] = 0;
			}
		}
		
		int read_header() {
			nRecvSize[0] = ConstantsCore.COMMAND_LENGTH;
			int i_ret = PPCS_APIs.PPCS_Read(m_handleSession, ConstantsCore.CHANNEL_COMMAND, mDestBuff, nRecvSize, 6*1000);
			
			if (i_ret < 0 && i_ret != PPCS_APIs.ERROR_PPCS_TIME_OUT)
            {
                return i_ret;
            }

			if (PPCS_APIs.ERROR_PPCS_TIME_OUT == i_ret && nRecvSize[0] != ConstantsCore.COMMAND_LENGTH)
            {
                return i_ret;
            }
			
            if (nRecvSize[0] == ConstantsCore.COMMAND_LENGTH)
            {
            	m_head_len = nRecvSize[0];
            	m_body_len = PublicFunction.byteToInt(mDestBuff, 12);
            	
            	return 0;
            } else {
            	
            	return -5000;
            }
		}
		
		int read_body() {
			super.run();
			
			int	iRet = 0;
			byte[] tmp_recv_buf = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];

			if (m_body_len < 0 || m_body_len > ZWP2P_MAX_RECV_BUFFER_LENGTH - ConstantsCore.COMMAND_LENGTH)
			{
				return -5000;
			}

			nRecvSize[0] = m_body_len;
			iRet = PPCS_APIs.PPCS_Read(m_handleSession, ConstantsCore.CHANNEL_COMMAND, tmp_recv_buf, nRecvSize, 100);
			if (iRet < 0 && iRet != PPCS_APIs.ERROR_PPCS_TIME_OUT)
			{
				return iRet;
			}
			
			if (PPCS_APIs.ERROR_PPCS_TIME_OUT == iRet && nRecvSize[0] != m_body_len)
			{
				return iRet;
			}
			
			if ((nRecvSize[0] == m_body_len))
			{
				System.arraycopy(tmp_recv_buf, 0, mDestBuff, ConstantsCore.COMMAND_LENGTH, nRecvSize[0]);
				
				return 0;
			} else {
				return -5000;
			}
		}

		@Override
		public void run() {
						
			int[] tmp_iReadLength = new int[1];
			int iRet = 0;
			while (m_bCommandRunning) {
				
				// Runs on every pass, including after a failed or timed-out read, so partial data
				// from one attempt does not carry into the next message.
				clear_recv_data();

				// the message header, body length at offset 12
				tmp_iReadLength[0] = ConstantsCore.COMMAND_LENGTH;
				iRet = readP2PData (m_handleSession, ConstantsCore.CHANNEL_COMMAND, mDestBuff, 0, mReadBuff, tmp_iReadLength, 10);
				if (iRet == 0)
				{
					tmp_iReadLength[0] = PublicFunction.byteToInt(mDestBuff, 12);
					// The body must fit after the header in the 50 KiB buffer; an out-of-range
					// value abandons this message.
					if (tmp_iReadLength[0] < 0 || tmp_iReadLength[0] > ZWP2P_MAX_RECV_BUFFER_LENGTH - ConstantsCore.COMMAND_LENGTH) {
						Log.e(TAG, "invalid command body length: " + tmp_iReadLength[0]);
						iRet = -5000;
					} else {
						// A body length of 0 reads nothing and returns 0, so header-only messages
						// are delivered too.
						iRet = readP2PData (m_handleSession, ConstantsCore.CHANNEL_COMMAND, mBodyBuff, 0, mReadBuff, tmp_iReadLength, 10);
					}
					if (iRet == 0)
					{						
						System.arraycopy(mBodyBuff, 0, mDestBuff, ConstantsCore.COMMAND_LENGTH, tmp_iReadLength[0]);
						DevicesManage.receiveCommad(mDevUID, mDestBuff);						
						clear_recv_data();
					}
				}

				// Every outcome, success or error, sleeps 1 ms before the next header read.
				switch (iRet) {
				default:
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
			Log.e(TAG, "---ThreadRecvCommandData is exit." );
		}
	}
	
	/**
	 * Uses channel -1 and quality 5, so an OPENSTREAM or CLOSESTREAM sent through here uses the
	 * memory key "<uid>_-1".
	 */
	public int sendCommand(int nCommandCode, byte[] pCommandData, int nCommandDataSize) {
		return sendCommand(nCommandCode, pCommandData, nCommandDataSize, -1, 5);
	}

	/**
	 * Builds a COMMAND_LENGTH-byte header plus body and writes it straight to the command channel.
	 * It returns PPCS_Write's result, or -5000 for a negative code or size. The stream and
	 * playback bookkeeping below runs whatever the write returned.
	 */
	public int sendCommand(int nCommandCode, byte[] pCommandData, int nCommandDataSize, int iChannel, int iQuality) {
		
		int iRet = -1;

		if (nCommandDataSize < 0 || nCommandCode < 0) {
			return -5000;
		}
		
		// A non-null array overrides nCommandDataSize with its own length.
		if (pCommandData != null) {
			nCommandDataSize = pCommandData.length;
		}
		int nHeadLength = ConstantsCore.COMMAND_LENGTH;
		
		int nSize = nHeadLength + nCommandDataSize;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte)0);
		
		// header: sync code, command code at offset 4, body length at offset 12
		System.arraycopy(intToByteArray_Little(ConstantsCore.COMMAND_SYNC_CODE), 0, packet, 0, 4);
		
		// Only the low 16 bits of the command code are sent.
		packet[4] = (byte)nCommandCode;						
		packet[5] = (byte)(nCommandCode >>> 8);
		
		if(pCommandData != null) {
			System.arraycopy(intToByteArray_Little(nCommandDataSize), 0, packet, 12, 4);
			
			System.arraycopy(pCommandData, 0, packet , nHeadLength, nCommandDataSize) ;
		}
		
		Log.e(TAG, "mothed:sendCommand,in params type[]:" + Arrays.toString(packet));
		iRet = PPCS_APIs.PPCS_Write(m_handleSession, ConstantsCore.CHANNEL_COMMAND, packet, nSize);
		// Any error other than a timeout starts reconnectDev on a new thread, so the caller is not
		// blocked by the joins in disconnDev; m_lockReconnect stops overlapping reconnects from
		// interleaving.
		if (iRet != 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT != iRet) {
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					reconnectDev();
				}
			}).start();
		}
		// Example: device "ABC" on channel 2 gives the key "ABC_2", matching the decoder key
		// connectDev builds for channel 2.
		String key = mDevUID + "_" + iChannel;
		// Opening allocates the channel's video memory at the given quality before registering the
		// stream with the decode manager; closing frees the memory and unregisters the stream.
		if (ConstantsCore.eZWP2P_CMD.OPENSTREAM == nCommandCode) {
			VideoMemoryManage.getInstance().allocateVideoMemory(key, iQuality);
			bIsOpenStream = true;
			DecodeVideoManage.getInstance().openStream(mDevUID, iChannel, this);
		} else if (ConstantsCore.eZWP2P_CMD.CLOSESTREAM == nCommandCode) {
			VideoMemoryManage.getInstance().freeVideoMemory(key);
			bIsOpenStream = false;
			DecodeVideoManage.getInstance().closeStream(mDevUID, iChannel);
		}

		// Every command resets the playback flag. Only a playback start or seek sets it, so any
		// other command turns frame pacing off, even one unrelated to video.
		if (ConstantsCore.eZWP2P_CMD.PLAYBACK_START == nCommandCode
				|| ConstantsCore.eZWP2P_CMD.PLAYBACK_SEEK == nCommandCode) {
			bIsPlaybackFlag = true;
			DecodeVideoManage.getInstance().setPlaybackFlag(bIsPlaybackFlag);
		} else {
			bIsPlaybackFlag = false;
			DecodeVideoManage.getInstance().setPlaybackFlag(bIsPlaybackFlag);
		}
		
		return iRet;
	}
	
	/**
	 * Passes the session object created in connectDev to PPCS_Check and returns its code.
	 */
	public int checkStatus(){
		return PPCS_APIs.PPCS_Check(m_handleSession, m_stPPCSSession);
	}

	class ThreadPlayAudio extends Thread {
		/**
		 * 2560 bytes of 16-bit PCM, four decoded 640-byte blocks, are gathered before each
		 * AudioTrack write.
		 */
		public static final int MAX_AUDIOBUF = 2560;
		/**
		 * G.711 uses one byte per sample and decodes to two, so 320 input bytes become 640 PCM
		 * bytes, which is 40 ms at 8 kHz.
		 */
		public static final int ADPCM_ENCODE_BYTE_SIZE = 320;
		public static final int ADPCM_DECODE_BYTE_SIZE = 640;
		byte[]	pRaw = new byte[MAX_AUDIOBUF];
		byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE ];
		RealMediaHeader		stFrameHead = new RealMediaHeader();
		/**
		 * Cleared by stopPlay from another thread; the loop also ends when m_bRunning goes false.
		 */
		boolean     bPlaying = false;

		@Override
		public void run() {

			boolean bFirst = true;
			bPlaying = true;
			byte[] out_decdata = new byte[1];

			// Discards audio that was queued before this thread started.
			m_fifoAudio.removeAll();
			out_decdata[0] = 0;

			while(m_bRunning && bPlaying) {

				if(m_fifoAudio.isEmpty()) {
					try {
						sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}

				byte[] audioData = m_fifoAudio.removeHead();
				if (audioData == null) {
					continue;
				}

				// The audio device is opened lazily on the first frame as 8 kHz mono 16-bit. If
				// that fails, myDoAudioData finds no track and the frames are discarded.
				if (bFirst) {
					bFirst = false;

					boolean bRet = initAudioDev(8000, 0, 1);
					if(bRet) {
						m_AudioTrack.play();
					}

					Log.e(TAG,"--initAudioDev(.)=" + bRet);
				}

				// strip the media header
				stFrameHead.setData(audioData);
				// The payload size is the array length minus the header. The payload is moved to
				// the start of the same array, overwriting the header after setData has parsed it.
				int nAudioDataSize = audioData.length - RealMediaHeader.LEN_HEAD;
				System.arraycopy(audioData, RealMediaHeader.LEN_HEAD, audioData, 0, nAudioDataSize);

				myDoAudioData(m_handleSession, stFrameHead.getCodec_id(), audioData, nAudioDataSize);
			}

			deinitAudioDev();
			Log.e(TAG, "---ThreadPlayAudio is exit." );
		}

		/**
		 * Called from other threads; it joins, so the thread has released the audio device before
		 * this returns. Called from the playback thread itself, the join would wait forever.
		 */
		public void stopPlay() {
			bPlaying = false;

			if(this.isAlive()) {
				try {
					this.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Decodes G.711 A-law or µ-law in 320-byte blocks into 640-byte PCM blocks, batches them
		 * in pRaw and writes them to the track; other codecs are ignored. A trailing part under
		 * 320 bytes is not decoded. Example: 1600 bytes give 5 blocks; the fifth finds pRaw full
		 * at 2560, so those 2560 bytes are written, and the last 640 are written after the loop.
		 */
		private void myDoAudioData(int handleSession, int nCodecID, byte[] bytAudioData, int nAudioDataSize){
			if (m_AudioTrack == null) {// no audio device: initAudioDev failed
				return;
			}

			switch(nCodecID) {
				case ConstantsCore.ZWP2P_CODECID.AUDIO_G711U:
				case ConstantsCore.ZWP2P_CODECID.AUDIO_G711A: {
					int nSize = 0;
					int pOutLen[] = new int[1];
					for(int i = 0; i < nAudioDataSize/ADPCM_ENCODE_BYTE_SIZE; i++) {
						// Bytes from the current block to the end of the payload, all of which are
						// shifted forward on this pass.
						int nLeft = nAudioDataSize - i*ADPCM_ENCODE_BYTE_SIZE;
						// each pass moves the next chunk to the front of what the last pass left
						System.arraycopy(bytAudioData, i > 0 ? ADPCM_ENCODE_BYTE_SIZE : 0, bytAudioData, 0, nLeft);
						if (nCodecID == ConstantsCore.ZWP2P_CODECID.AUDIO_G711A) {
                            AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, bytAudioData, ADPCM_ENCODE_BYTE_SIZE);
                        } else if (nCodecID == ConstantsCore.ZWP2P_CODECID.AUDIO_G711U) {
                            AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, bytAudioData, ADPCM_ENCODE_BYTE_SIZE);
                        }

						if (nSize + ADPCM_DECODE_BYTE_SIZE > MAX_AUDIOBUF) {
							m_AudioTrack.write(pRaw, 0, nSize);
							nSize = 0;
						}
						System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
						nSize+= ADPCM_DECODE_BYTE_SIZE;
					}

					m_AudioTrack.write(pRaw, 0, nSize);

					break;
				}
				default:
					break;
			}
		}
	}	
}
