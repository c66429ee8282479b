/*
 * Gathers the app-wide values that other code compares against or sends: broadcast action names,
 * device state and login type codes, result strings from asynchronous and device commands, video
 * channel indexes and channel layout codes. Each group lives in its own static nested class, so
 * callers write Constants.DeviceState.ONLINE and similar. SCREENSHOT_DIR is computed when the
 * class is first loaded, while the other values are compile-time constants, including the two
 * actions built by concatenating PACKAGE_NAME with a literal. String codes must be compared with
 * equals, and the exact text, including spaces and underscores, is what a sender and a receiver
 * must agree on.
 */
package com.welteren.gcd10000.global;

import android.os.Environment;

public class Constants {
	
	/**
	 * The trailing dot lets names be appended directly, e.g. PACKAGE_NAME + "GET_DEVICES_STATE"
	 * gives "com.welteren.gcd10000.GET_DEVICES_STATE".
	 */
	public static final String PACKAGE_NAME="com.welteren.gcd10000."; //包名
	/**
	 * Read once, when Constants is initialised, and fixed for the rest of the process; the
	 * trailing slash lets a file name be appended directly.
	 */
	public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory()+"/screenshot/welteren/"; //截屏存放目录
	
	// 设备在线，离线状态
	public static class DeviceState {
		/**
		 * Int codes kept in a DeviceVO's online field; FList.getState reports OFFLINE (2) for an
		 * unknown device id, and FList.setAllOffLine writes OFFLINE to every listed device.
		 */
		public static final int ONLINING = 0; //设备登陆中
		public static final int ONLINE 	= 1;  //在线
		public static final int OFFLINE 	= 2;  //离线
	}
	
	// 登陆（注册）方式
	public static class LoginType{
		/**
		 * The codes start at 1, so no login type uses 0.
		 */
		public static final int PHONE = 1; //手机登陆（注册）
		public static final int EMAIL = 2; //邮箱登陆（注册）
	};
	
	//异步数据接口抛出方法
	public static class ErpData{
		/**
		 * These status codes are strings, not ints, so a caller compares text, for example
		 * "-1".equals(code) for a data error versus "-2" for a server error.
		 */
		public static final String SUCCESS = "1"; //操作成功
		public static final String FAILURE = "0"; //操作失败
		public static final String DATA_EXP = "-1"; //数据异常
		public static final String SERVER_EXP = "-2"; //服务器异常
	}
	
	//行为动作
	public static class Action{							
		
		/**
		 * Built from PACKAGE_NAME, so they carry the same prefix that the RET_ actions below spell
		 * out as literals.
		 */
		public static final String ACTION_COUNTRY_CHOOSE = PACKAGE_NAME + "ACTION_COUNTRY_CHOOSE"; //国家信息选择
		
		public static final String GET_DEVICES_STATE = PACKAGE_NAME + "GET_DEVICES_STATE"; //在线状态通知
		
		public static final String RET_AUTH = "com.welteren.gcd10000.RET_AUTH"; //p2p登陆返回的广播
		public static final String RET_SNAPSHOT = "com.welteren.gcd10000.RET_SNAPSHOT"; //监控画面截屏
		/**
		 * The field name has the RET_ prefix but the string does not; a receiver matches on the
		 * string "com.welteren.gcd10000.TOO_MANY_CLIENT", not on the field name.
		 */
		public static final String RET_TOO_MANY_CLIENT = "com.welteren.gcd10000.TOO_MANY_CLIENT"; //超过最大链接数
		public static final String RET_DEVICEINFO = "com.welteren.gcd10000.RET_DEVICEINFO"; //设备信息(视频连接成功)
		public static final String RET_MESSAGE = "com.welteren.gcd10000.RET_MESSAGE"; //设备消息
		
		public static final String RET_OPENSTREAM = "com.welteren.gcd10000.RET_OPENSTREAM"; //打开视频流
		public static final String RET_CLOSESTREAM = "com.welteren.gcd10000.RET_CLOSESTREAM"; //关闭视频流
		public static final String RET_AUDIOSTART = "com.welteren.gcd10000.RET_AUDIOSTART"; //开始接收声音
		public static final String RET_AUDIOSTOP = "com.welteren.gcd10000.RET_AUDIOSTOP"; //停止接收声音
		public static final String RET_SPEAK = "com.welteren.gcd10000.RET_SPEAK"; //发送声音
		public static final String RET_DEVICECAP = "com.welteren.gcd10000.RET_DEVICECAP"; //返回设备能力级
		
		//云台
		public static final String RET_PTZ_CAP = "com.welteren.gcd10000.RET_PTZ_CAP"; // 云台能力集信息
		public static final String RET_PTZ_NORMAL = "com.welteren.gcd10000.RET_PTZ_NORMAL"; // 返回普通移动操作是否成功
		public static final String RET_PTZ_PRESET = "com.welteren.gcd10000.RET_PTZ_PRESET"; // 保存或者删除预置点后返回，操作是否成功。
		public static final String RET_PTZ_TRACK = "com.welteren.gcd10000.RET_PTZ_TRACK"; // 保存或者删除轨迹后返回，操作是否成功。
		public static final String RET_PTZ_CRUISE = "com.welteren.gcd10000.RET_PTZ_CRUISE"; // 保存或者删除巡航后返回，操作是否成功
		
		//回放
		public static final String RET_PLAYBACK_MANAGE_CHANNEL = "com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL"; // 添加录像通道
		public static final String RET_PLAYBACK_CLOSE = "com.welteren.gcd10000.RET_PLAYBACK_CLOSE"; // 关闭通道成功
		public static final String RET_PLAYBACK_START = "com.welteren.gcd10000.RET_PLAYBACK_START"; // 开始回放
		public static final String RET_PLAYBACK_PAUSE = "com.welteren.gcd10000.RET_PLAYBACK_PAUSE"; // 暂停或者继续
		public static final String RET_PLAYBACK_SPEED = "com.welteren.gcd10000.RET_PLAYBACK_SPEED"; // 快进或者慢进
		public static final String RET_PLAYBACK_SEEK = "com.welteren.gcd10000.RET_PLAYBACK_SEEK"; // 拖动进度条
		
		//双向对讲
		public static final String RET_START_TALK = "com.welteren.gcd10000.RET_START_TALK"; //开启对讲成功
		public static final String RET_STOP_TALK = "com.welteren.gcd10000.RET_STOP_TALK"; //关闭对讲成功
		
		//升级
		public static final String RET_START_UPGRADE = "com.welteren.gcd10000.RET_START_UPGRADE"; //开始升级
		public static final String RET_STOP_UPGRADE = "com.welteren.gcd10000.RET_STOP_UPGRADE"; //停止升级
		public static final String RET_GET_UPGRADE_STATUS = "com.welteren.gcd10000.RET_GET_UPGRADE_STATUS"; //获取升级状态（进度）
		public static final String RET_GET_FIREWARE_DESC_LIST = "com.welteren.gcd10000.RET_GET_FIREWARE_DESC_LIST"; //可升级的固件列表
		
		//录像计划
		public static final String RET_GET_RECORD_SCHEDULE = "com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE"; //获取录像计划
		public static final String RET_SET_RECORD_SCHEDULE = "com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE"; //设置录像计划
		
		//录像回放
		public static final String RET_GET_RECORDINFO_BY_MONTH = "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH"; //按月查询录像
		public static final String RET_GET_RECORDINFO_BY_DAY = "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY"; //按日查询录像
		
		//设备质量,镜头翻转,红外线翻转,WiFi配置
		public static final String RET_GET_DEVICEQUALITY = "com.welteren.gcd10000.RET_GET_DEVICEQUALITY"; //获取设备质量
		public static final String RET_SET_DEVICEQUALITY = "com.welteren.gcd10000.RET_SET_DEVICEQUALITY"; //设置设备质量
		public static final String RET_GET_MIRROR_MODE = "com.welteren.gcd10000.RET_GET_MIRROR_MODE"; //获取设备镜像模式
		public static final String RET_SET_MIRROR_MODE = "com.welteren.gcd10000.RET_SET_MIRROR_MODE"; //设置设备镜像模式
		public static final String RET_GET_IRCUT_SETTING = "com.welteren.gcd10000.RET_GET_IRCUT_SETTING"; //获取ircut开关状态
		public static final String RET_SET_IRCUT_SETTING = "com.welteren.gcd10000.RET_SET_IRCUT_SETTING"; //设置ircut开关
		public static final String RET_ENTER_AP_MODE = "com.welteren.gcd10000.RET_ENTER_AP_MODE"; //进入AP模式
		
		//SD卡格式化
		public static final String RET_GET_SDCARD_FORMATTING_PROCESS = "com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS"; //获取SD卡格式化进度
		public static final String RET_GET_SDCARD_INFO = "com.welteren.gcd10000.RET_GET_SDCARD_INFO"; //获取SD卡信息
		public static final String RET_FORMAT_SDCARD = "com.welteren.gcd10000.RET_FORMAT_SDCARD"; //判断SD卡开启格式化状态
		
		//设置管理员密码
		public static final String RET_MODIFY_PWD = "com.welteren.gcd10000.RET_MODIFY_PWD"; //管理员密码修改
		public static final String RET_GET_DEVICETIME = "com.welteren.gcd10000.RET_GET_DEVICETIME"; //获得设备时间
		public static final String RET_SET_DEVICETIME = "com.welteren.gcd10000.RET_SET_DEVICETIME"; //设置设备时间
		public static final String RET_RESUME_FACTORY = "com.welteren.gcd10000.RET_RESUME_FACTORY"; //恢复出厂设置
		
		//邮件服务配置
		public static final String RET_GET_EMAIL_SETTING = "com.welteren.gcd10000.RET_GET_EMAIL_SETTING"; //获取邮件服务器配置信息
		public static final String RET_SET_EMAIL_SETTING = "com.welteren.gcd10000.RET_SET_EMAIL_SETTING"; //设置邮件服务器配置信息
		public static final String RET_GET_NETCFG = "com.welteren.gcd10000.RET_GET_NETCFG"; //获得网络配置信息
		public static final String RET_SET_NETCFG = "com.welteren.gcd10000.RET_SET_NETCFG"; //设置网络配置信息
		
	}
	
	public static class Result{
		/**
		 * Lowercase text answers compared with equals; RESULT_OK is a separate int, 1, not related
		 * to these two strings.
		 */
		public static final String YES = "yes";
		public static final String NO = "no";
		public static final int RESULT_OK  = 1;
	}
	
	/**
	 * RET_AUTH here has the same text as Action.RET_AUTH, so a receiver registered with either
	 * constant gets the same broadcast.
	 */
	public static class P2P{
		//行为动作
		public static final String RET_AUTH = "com.welteren.gcd10000.RET_AUTH"; //p2p登陆返回的广播
	}
	
	public static class CommandResult{
		// 登陆认证返回结果
		public static final String AUTH_ERROR_USER =  "usr"; //登陆用户错误
		public static final String AUTH_ERROR_PWD =  "pwd"; //登陆密码错误
		/**
		 * AUTH_SUCCESS and AV_SUCCESS are both "ok", so a reply of "ok" alone does not show which
		 * kind of command it answers.
		 */
		public static final String AUTH_SUCCESS =  "ok"; //p2p登陆认证成功
		
		// 音视频返回结果值
		//返回正常
		public static final String AV_SUCCESS = "ok";			
		// 返回错误 ok 返回成功 param error 参数错误 auth_failure 验证失败 other error 未知错误
		public static final String AV_ERROR_INVALID_COMMAND = "invalid command";			//无效命令	
		/**
		 * These error texts mix spaces ("param error", "other error") and underscores
		 * ("invalid_parameters", "auth_failure") and are matched exactly, so "param_error" would
		 * match none of them.
		 */
		public static final String AV_ERROR_PARAM_ERROR = "param error";			//参数错误
		public static final String AV_ERROR_AUTH_FAILURE = "auth_failure";    		//验证失败
		public static final String AV_ERROR_OTHER_ERROR = "other error";			//其他错误
		
		public static final String AV_ERROR_INVALID_CHANNEL = "invalid_channel";	//无效通道
		public static final String AV_ERROR_INVALID_CODEC_TYPE = "invalid_codec_type";	//无效编解码类型
		public static final String AV_ERROR_INVALID_PARAMETERS = "invalid_parameters";	//无效参数
		public static final String AV_ERROR_VIDEO_NOTOPENED = "video_notopened";  		//视频未打开
		
		//音频返回结果值	
		public static final String AV_ERROR_UNSUPPORT = "unsupport";  				//不支持该命令
		public static final String AV_ERROR_NOTALLOWED = "notallowed";				//不允许操作
	}
	
	public static class Channel {
		//视频
		public static final int FIRST = 0;	//第一画面
		/**
		 * Zero-based indexes: the first view is 0 and the fourth is 3.
		 */
		public static final int SECOUND = 1;	//第二画面
		public static final int THIRD = 2;	//第三画面
		public static final int FOURTH = 3;	//第四画面
	} 
	
	public static class ChannelType {
		//视频
		public static final String ONE = "P";		//一画面
		/**
		 * Layout codes are one-character strings rather than ints, so they are compared with
		 * equals.
		 */
		public static final String FOUR = "N";		//四画面
		public static final String ONE_3D = "Q";	//一画面3D
	} 

}
