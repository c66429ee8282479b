/*
 * Collects the shared protocol constants for the peer-to-peer camera link: sync codes, channel
 * ids, codec ids and names, frame types, quality levels and command numbers. RealMediaHeader
 * compares against the sync code and codec ids, VideoMemoryManage reacts to the SUPPER quality
 * level, and the two decoder fields are mutable static state shared across the program.
 */
package com.welteren.gcd10000.core.global;

public class ConstantsCore {
	// 帧同步码
	public static final int AV_SYNC_CODE = 0xff0001a5;
	/**
	 * A separate sync code from AV_SYNC_CODE, so command headers and media headers carry different
	 * leading values.
	 */
	public static final int COMMAND_SYNC_CODE = 0xff0001a3;
	
	// 命令长度
	public static final int COMMAND_LENGTH = 16;

	/**
	 * The two logical channel ids, one for commands and one for media data.
	 */
	public final static byte CHANNEL_COMMAND = 0x00;
	public final static byte CHANNEL_DATA = 0x01;

	/**
	 * Mutable statics that start at -1; the array holds eight slots, one per index.
	 */
	public static int m_nInitH264Decoder = -1;
	public static int m_nInitH264DecoderMore[] = {-1,-1,-1,-1,-1,-1,-1,-1};

	/**
	 * Text names for the same codecs that ZWP2P_CODECID numbers.
	 */
	public static class eZWP2P_CODEC {
		public static final String UNKNOWN = "unknown";
		//
		public static final String AUDIO_PCM = "pcm";
		public static final String AUDIO_ADPCM = "adpcm";
		public static final String AUDIO_G711U = "g711u";
		public static final String AUDIO_G711A = "g711a";
		public static final String AUDIO_G726 = "g726";
		public static final String AUDIO_MP3 = "mp3";
		public static final String AUDIO_AAC = "aac";
		public static final String AUDIO_SPEEX = "speex";
		//
		public static final String VIDEO_H263 = "h263";
		public static final String VIDEO_H264 = "h264";
		public static final String VIDEO_H265 = "h265";
		public static final String VIDEO_MPEG4 = "mpeg4";
		public static final String VIDEO_MJPEG = "mjpeg";
	}

	/**
	 * The values returned by RealMediaHeader.getStreamIOType; that method returns only VIDEO or
	 * AUDIO.
	 */
	public static class SIO_TYPE {
		public static final int UNKN = 0x0;
		public static final int VIDEO = 0x1;
		public static final int AUDIO = 0x2;
	}

	/**
	 * 帧头中的 codec_id，视频或者音频帧的类型
	 */
	public static class ZWP2P_CODECID {
		public static final int UNKNOWN = 0x0;
		//
		public static final int AUDIO_ADPCM = 0x8b;
		public static final int AUDIO_G711U = 0x89;
		public static final int AUDIO_G711A = 0x8a;
		public static final int AUDIO_PCM = 0x8c;
		public static final int AUDIO_SPEEX = 0x8d;
		public static final int AUDIO_MP3 = 0x8e;
		public static final int AUDIO_G726 = 0x8f;
		public static final int AUDIO_AAC = 0x90;
		//
		public static final int VIDEO_MPEG4 = 0x4c;
		public static final int VIDEO_H263 = 0x4d;
		public static final int VIDEO_H264 = 0x4e;
		public static final int VIDEO_MJPEG = 0x4f;
		public static final int VIDEO_H265 = 0x50;
	}
	/**
	 * int frametype;	// I frame 1, P frame 2, audio frame 8
	 */
	public static class ZWP2P_FRAMETYPE {
		public static final int FRAMETYPE_I = 1;
		public static final int FRAMETYPE_P = 2;
		public static final int FRAMETYPE_AUDIO = 8;
	}
	/**
	 * 视频质量
	 */
	public static class ZWP2P_QUALITY_LEVEL {
		public static final int UNKNOWN = 0;
		public static final int MAX = 1;
		public static final int HIGH = 2;
		public static final int MIDDLE = 3;
		public static final int LOW = 4;
		public static final int MIN = 5;
		public static final int SUPPER = 6;
	}

	/**
	 * Client and device connection command
	 */
	public static class eZWP2P_CMD {
		public static final int CLIENT_NUMBER = 0;
		//
		public static final int OPENSTREAM = 100;
		public static final int CLOSESTREAM = 101;
		public static final int AUDIOSTART = 102;
		public static final int AUDIOSTOP = 103;
		public static final int START_TALK = 104;
		public static final int SPEAK = 105;
		public static final int STOP_TALK =106;
		//
		public static final int SNAPSHOT = 500;
		//
		public static final int AUTH = 11;
		public static final int RANDOM = 10;
		public static final int MODIFY_PASSWORD = 12;
		public static final int GET_FIREWARE_DESC_LIST = 13;
		// device upgrade
		public static final int START_UPGRADE = 14;
		public static final int STOP_UPGRADE = 15;
		public static final int GET_UPGRADE_STATUS = 16;
		public static final int RESUME_FACTORY = 17;

		public static final int DEVICEINFO = 200;
		public static final int DEVICECAP = 201;
		public static final int GET_DEVICETIME = 202;
		public static final int SET_DEVICETIME = 203;
		public static final int GET_QUALITY = 204;
		public static final int SET_QUALITY = 205;
		public static final int GET_RECORD_SCHEDULE = 206;
		public static final int SET_RECORD_SCHEDULE = 207;
		public static final int GET_IRCUT_SETTING = 208;
		public static final int SET_IRCUT_SETTING = 209;
		public static final int GET_MIRROR_MODE = 210;
		public static final int SET_MIRROR_MODE = 211;
		public static final int GET_EMAIL_SETTING = 212;
		public static final int SET_EMAIL_SETTING = 213;

		public static final int PTZ_CAP = 300;
		public static final int PTZ_NORMAL = 301;
		public static final int PTZ_PRESET = 302;
		public static final int PTZ_TRACK = 303;
		public static final int PTZ_CRUISE = 304;

		public static final int GET_SDCARD_INFO = 600;
		public static final int FORMAT_SDCARD = 601;
		public static final int GET_SDCARD_FORMATTING_PROCESS = 602;

		public static final int GET_RECORDINFO_BY_MONTH = 400;
		public static final int GET_RECORDINFO_BY_DAY = 401;
		//
		public static final int PLAYBACK_START = 402;
		public static final int PLAYBACK_SPEED = 403;
		public static final int PLAYBACK_MANAGE_CHANNEL = 404;
		public static final int PLAYBACK_SEEK = 405;
		public static final int PLAYBACK_CLOSE = 406;
		public static final int PLAYBACK_PAUSE = 407;

		public static final int ENTER_AP_MODE = 702;
		public static final int GET_NETCFG = 703;
		public static final int SET_NETCFG = 704;

		public static final int MESSAGE = 800; // set Message data

	}

	/**
	 * P2P Camera Broadcast CMD
	 */
	public static class eBroadcastCMD {

		public static final int GET_WIFI_INFO = 700;
		public static final int SET_WIFI_INFO = 701;
	}
}
