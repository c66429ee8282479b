/*
 * Holds the fixed 32-byte header that precedes each media frame and parses it from raw bytes.
 * setData fills the fields from fixed offsets, after which the getters expose them and
 * getStreamIOType classifies the frame as video or audio from its codec id.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;

public class RealMediaHeader {

	/**
	 * 媒体数据包头长度
	 */
	public static final int LEN_HEAD = 32;

	/**
	 * Until setData overwrites them, the defaults describe an I-frame with no payload.
	 */
	private int sync_code = ConstantsCore.AV_SYNC_CODE;
	private int frametype = 0x1; /* 1 I帧, 2 P帧, 8 audio帧 */
	private int frameno = 0; /* 帧号,可以用来检测丢帧 */
	private int channel = 0; /* 视频通道号 */
	private byte stream_id = 0x0;
	private int codec_id = 0; /* 视频或者音频帧的类型 */
	/**
	 * Not filled by setData, which does not read header bytes 24 to 27.
	 */
	private char[] resevered = new char[4];/* reserved bytes */
	private int tv_sec = 0; /* 帧生成时间 */
	private int tv_msec = 0; /* 帧生成时间 */
	private int media_length = 0; /* 帧后面数据的长度 */


	public RealMediaHeader() {

	}

	/**
	 * 设置媒体头数据
	 */
	public Boolean setData(byte[] in_pData) {
		Boolean ret = false;
		// Fields are read up to offset 28, so the array should hold at least LEN_HEAD bytes; a
		// null array returns false and leaves every field as it was.
		if (null != in_pData) {
			this.sync_code = PublicFunction.byteToInt(in_pData, 0);
			this.frametype = PublicFunction.byteToInt(in_pData, 4) ;
			this.frameno = PublicFunction.byteToInt(in_pData, 8) ;
			// The channel comes from bytes 12 and 13 only, through PublicFunction.getLong.
			this.channel = PublicFunction.getLong(in_pData, 12, 13);
			this.stream_id = in_pData[14];
			// Java bytes are signed, so the codec byte is widened to 0..255; a stored 0x8e reads
			// as -114 and becomes 256 - 114 = 142, which is AUDIO_MP3.
			if (0 > in_pData[15]) {
				this.codec_id = 256 + in_pData[15];
			} else {
				this.codec_id = in_pData[15];
			}
			this.tv_sec = PublicFunction.byteToInt(in_pData, 16);
			this.tv_msec = PublicFunction.byteToInt(in_pData, 20);
			this.media_length = PublicFunction.byteToInt(in_pData, 28);
			ret = true;
		}
		return ret;
	}


	public int getSync_code() {
		return sync_code;
	}

	public int getFrametype() {
		return frametype;
	}

	public int getFrameno() {
		return frameno;
	}

	public int getChannel() {
		return channel;
	}

	public byte getStream_id() {
		return stream_id;
	}

	public int getCodec_id() {
		return codec_id;
	}

	public int getTv_sec() {
		return tv_sec;
	}

	public int getTv_msec() {
		return tv_msec;
	}

	public char[] getResevered() {
		return resevered;
	}

	public int getMedia_length() {
		return media_length;
	}

	/**
	 * @return 1 video 2 audio
	 */
	public int getStreamIOType() {
		int ret = ConstantsCore.SIO_TYPE.VIDEO;
		// Any codec id outside both lists, UNKNOWN included, falls through as VIDEO, so UNKN is
		// never returned; 0x4e gives VIDEO and 0x8c gives AUDIO.
		int tmp_iCodeId = (codec_id & 0xFF);
		if (ConstantsCore.ZWP2P_CODECID.VIDEO_MPEG4 == tmp_iCodeId
				|| ConstantsCore.ZWP2P_CODECID.VIDEO_H263 == tmp_iCodeId
				|| ConstantsCore.ZWP2P_CODECID.VIDEO_H264 == tmp_iCodeId
				|| ConstantsCore.ZWP2P_CODECID.VIDEO_MJPEG == tmp_iCodeId
				|| ConstantsCore.ZWP2P_CODECID.VIDEO_H265 == tmp_iCodeId) {
			ret = ConstantsCore.SIO_TYPE.VIDEO;
		} else {
			if (ConstantsCore.ZWP2P_CODECID.AUDIO_G711U == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_G711A == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_ADPCM == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_PCM == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_MP3 == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_SPEEX == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_G726 == tmp_iCodeId
					|| ConstantsCore.ZWP2P_CODECID.AUDIO_AAC == tmp_iCodeId) {
				ret = ConstantsCore.SIO_TYPE.AUDIO;
			}
		}
		return ret;
	}
}
