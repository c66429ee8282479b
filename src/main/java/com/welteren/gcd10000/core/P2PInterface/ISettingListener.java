/*
 * Callback contract for replies from a device. Every method except one receives the device's did
 * and a message string for one command: authentication, playback, PTZ, talk and audio, recording,
 * time, quality, SD card, upgrades, network, e-mail, mirror and IR-cut settings. One implementer
 * can therefore route all answers by did. The interface declares no parsing, so each method gets
 * msg as delivered and interprets it itself.
 */
package com.welteren.gcd10000.core.P2PInterface;

public interface ISettingListener {

	/**
	 * Unlike every other method here, this one reports an int status rather than a message string.
	 */
	public void vRetGetDeviceStatus(String did,int nStatus);

	public void retAuth(String did,String msg);

	public void retDeviceCap(String did, String msg);

	/**
	 * Playback replies are split per operation (start, close, seek, pause, speed, channel), so
	 * each control action has its own callback to implement.
	 */
	public void retPlaybackStart(String did, String msg);

	public void retPlaybackClose(String did, String msg);

	public void retPlaybackSeek(String did, String msg);

	public void retPlaybackPause(String did, String msg);

	public void retPlaybackSpeed(String did, String msg);

	public void retPlaybackManageChannel(String did, String msg);
	
	public void retPTZCap(String did,String msg);

	public void retPTZCruise(String did, String msg);

	public void retPTZNormal(String did, String msg);

	public void retPTZTrack(String did, String msg);

	public void retPTZPreset(String did, String msg);
	
	public void message(String did, String msg);

	public void retSnapshot(String did, String msg);

	public void retTooManyClient(String did, String msg);
	
	public void getUpgradeStatus(String did, String msg);

	public void speak(String did, String msg);

	public void startTalk(String did, String msg);

	public void stopTalk(String did, String msg);

	public void retOpenStream(String did, String msg);

	public void retCloseStream(String did, String msg);

	public void retAudioStart(String did, String msg);

	public void retAudioStop(String did, String msg);

	public void retGetRecordInfoByMonth(String did, String msg);

	public void retGetRecordinfoByDay(String did, String msg);

	public void retGetDeviceTime(String did, String msg);

	public void retGetDeviceQuality(String did, String msg);

	public void retGetRecordSchedule(String did, String msg);

	/**
	 * Get and set replies arrive on separate methods, so an implementer tracking a setting's state
	 * must handle both.
	 */
	public void retSetRecordSchedule(String did, String msg);

	public void retSetDeviceQuality(String did, String msg);

	public void retSetDeviceTime(String did, String msg);

	public void retDeviceInfo(String did, String msg);

	public void retModifyPwd(String did, String msg);
	
	public void retGetSDcardInfo(String did, String msg);

	public void retFormatSDcard(String did, String msg);

	public void retGetSDcardFormattingProcess(String did, String msg);

	public void startUpgrade(String did, String msg);

	public void retGetFirewareDescList(String did, String msg);

	public void getNetcfg(String did, String msg);

	public void setNetcfg(String did, String msg);

	public void setEmailSetting(String did, String msg);

	public void getEmailSetting(String did, String msg);

	public void enterAPMode(String did, String msg);

	public void resumeFactory(String did, String msg);

	public void getMirrorMode(String did, String msg);

	public void setMirrorMode(String did, String msg);

	public void retGetIRcutSetting(String did,String msg);

	public void retSetIRcutSetting(String did,String msg);

	public void stopUpgrade(String did, String msg);

}
