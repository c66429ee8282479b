/*
 * Keeps one shared registry of P2P camera sessions keyed by device ID, turns app requests into
 * JSON command payloads, and routes each device's command replies back to a single settings
 * listener. Callers run initAll first to start the P2P library and the H.264 decoder. They then
 * call connectDevice or checkStatus to register a session, and only after that the command
 * methods. A command method with an unregistered ID sends nothing and returns -1, or returns early
 * for the void methods. Replies arrive as raw packets in receiveCommad, which checks the header
 * and dispatches the UTF-8 body by command code.
 */
package com.welteren.gcd10000.core.global;

import android.util.Base64;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.device.P2PDev;
import com.lingdian.common.tools.util.Tools;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton. All instance methods share m_mapP2PDevice, and replies go through the
 * static mSettingListener, so every caller talks to the same set of sessions.
 */
public class DevicesManage {

    static final String TAG = "SDK";
    static final String m_strInitString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
    static final String m_strInitStringApp = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";

    private static DevicesManage manager = null;
    /**
     * One P2PDev per device ID. A concurrent map lets checkStatus worker threads and caller
     * threads read and insert at the same time. A null key makes containsKey throw
     * NullPointerException, so command methods given a null ID throw instead of returning -1.
     */
    private Map<String, P2PDev> m_mapP2PDevice = new ConcurrentHashMap<String, P2PDev>();

    /**
     * Static and shared by every device. setCallBack replaces it for all of them, and
     * receiveCommad drops every reply while it is null.
     */
    static ISettingListener mSettingListener = null;

    private DevicesManage() {
    }

    /**
     * The method is synchronized, so concurrent first calls cannot create two instances; later
     * calls return the same object.
     */
    public static synchronized DevicesManage getInstance() {
        if (manager == null) {
            synchronized (DevicesManage.class) {
                manager = new DevicesManage();
            }
        }
        return manager;
    }

    /**
     * Must run before any connect or command call. Only the P2P initialisation result is returned;
     * the decoder result is stored separately in ConstantsCore.
     */
    public int initAll() {
        String strPara = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";
        // The parameter string is passed to the P2P library as its bytes, unchanged.
        int nRet = PPCS_APIs.PPCS_Initialize(strPara.getBytes());

        // Opens the shared FFmpeg decoder at 640x360. Its status goes into
        // ConstantsCore.m_nInitH264Decoder rather than into the return value.
        ConstantsCore.m_nInitH264Decoder = FfmpegIF.DecodeInit(640, 360, 28);
        return nRet;
    }

    /**
     * Shuts down the P2P library first and then releases the decoder, the reverse of initAll. Only
     * the P2P result is returned.
     */
    public int deinitAll() {
        int nRet = PPCS_APIs.PPCS_DeInitialize();
        FfmpegIF.DecodeRelease();
        return nRet;
    }

    /**
     * Sets the one listener that receiveCommad and checkStatus report to, replacing any earlier
     * one. Passing null silences all replies.
     */
    public void setCallBack(ISettingListener settingListener) {
        mSettingListener = settingListener;
    }

    /**
     * Forwards the listener to the registered session. An ID that is empty or not yet connected is
     * ignored silently, so this must follow connectDevice.
     */
    public void regAVListener(String in_strDID, IAVListener iAVListener) {
        if ((in_strDID == null) || (in_strDID.length() == 0))
            return;

        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).regAVListener(iAVListener);
        }
    }

    public void unregAVListener(String in_strDID, IAVListener iAVListener) {
        if ((in_strDID == null) || (in_strDID.length() == 0))
            return;

        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).unregAVListener(iAVListener);
        }
    }

    /**
     * With no arguments, or a null array, every session is disconnected. Otherwise only sessions
     * whose ID equals one of the arguments are disconnected. Entries stay in the map, so a later
     * connectDevice for the same ID finds it present and returns -1 without reconnecting;
     * checkStatus is the path that reconnects an existing entry.
     */
    public void disconnectDevice(String... params) {
        Set<Map.Entry<String, P2PDev>> tmp_setP2PDevice = m_mapP2PDevice.entrySet();
        for (Map.Entry<String, P2PDev> entry : tmp_setP2PDevice) {
            // The inner break stops after the first matching argument, so an ID listed twice still
            // disconnects that session only once.
            if (params != null && params.length > 0) {
                for (String did : params) {
                    if (entry.getKey().equals(did)) {
                        entry.getValue().disconnDev();
                        break;
                    }
                }
            } else {
                entry.getValue().disconnDev();
            }
        }
    }

    /**
     * Returns -1 for an empty ID or when a session for that ID already exists. Otherwise it
     * returns the result of the first reconnectDev on the new session.
     */
    public int connectDevice(String in_strDID) {
        int ret = -1;
        if ((in_strDID == null) || (in_strDID.length() == 0))
            return ret;

        // Built before the map check, so a duplicate call creates an object that is then thrown
        // away.
        P2PDev dev = new P2PDev(in_strDID);
        // putIfAbsent makes insert-and-connect atomic per ID. If two threads race, only the one
        // whose object entered the map connects, and the other gets -1.
        if (m_mapP2PDevice.putIfAbsent(in_strDID, dev) == null) {
            // under the device's reconnect lock, so that a status check meanwhile waits for it
            ret = dev.reconnectDev();
        }
        return ret;
    }

    /**
     * Starts authentication and returns at once. True means only that the command went to a
     * registered session; the device's answer arrives later through retAuth. An empty password is
     * accepted, and only a null one is rejected.
     */
    public Boolean verification(String in_strDID, String in_strName, String in_strPassword) {
        if (Tools.isEmpty(in_strDID) || Tools.isEmpty(in_strName) || in_strPassword == null) {
            return false;
        }
        // Credential string in the form ID:name:password. For example, device D1, user admin and
        // password 123 give "D1:admin:123", which is then hashed.
        StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID).append(":");
        tmp_auth.append(in_strName).append(":");
        tmp_auth.append(in_strPassword);

        // The hex digest goes in the "auth" field; the plain password is never put in the payload.
        String tmp_strAuth = PwdPolicyUtils.md5(tmp_auth.toString());

        if (!Tools.isEmpty(tmp_strAuth)) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("username", in_strName);
                json.accumulate("auth", tmp_strAuth);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // If accumulate failed above, the payload is sent with whatever fields it holds.
            if (m_mapP2PDevice.containsKey(in_strDID)) {
                m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.AUTH, json.toString().getBytes(), json.toString().length());
            }
        } else {
            return false;
        }
        // Same condition as the send above: false here means the ID had no session and nothing was
        // sent.
        return m_mapP2PDevice.containsKey(in_strDID);
    }


    /**
     * Sends the change request and returns without a result; the reply comes through retModifyPwd.
     * oldPwd may be empty but not null, while newPwd must be non-empty.
     */
    public void modifyPwd(String in_strDID, String username, String oldPwd, String newPwd) {
        if (Tools.isEmpty(in_strDID) || Tools.isEmpty(username) || oldPwd == null || Tools.isEmpty(newPwd)) {
            return;
        }
        StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID).append(":");
        tmp_auth.append(username).append(":");
        tmp_auth.append(oldPwd);

        // Unlike verification, the "auth" value here is Base64 of ID:name:oldPwd rather than an
        // MD5 digest. For example, "D1:admin:123" is encoded. Base64.DEFAULT ends the text with a
        // line break.
        String tmp_strAuth = Base64.encodeToString(tmp_auth.toString().getBytes(), Base64.DEFAULT);

        // The same encoded value fills both new_password and confirm_password, so the two always
        // match.
        String newPassword = Base64.encodeToString(newPwd.getBytes(), Base64.DEFAULT);
        JSONObject json = new JSONObject();
        try {
            json.accumulate("username", username);
            json.accumulate("auth", tmp_strAuth);
            json.accumulate("new_password", newPassword);
            json.accumulate("confirm_password", newPassword);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.MODIFY_PASSWORD, json.toString().getBytes(), json.toString().length());
        }
    }

    /**
     * The name and password parameters take no part in the request; an empty JSON object is the
     * whole payload. The reply arrives through retDeviceInfo.
     */
    public Boolean getDeviceInfo(String in_strDID, String in_strName, String in_strPassword) {
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            JSONObject json = new JSONObject();
            m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.DEVICEINFO, json.toString().getBytes(), json.toString().length());
        }
        // True is returned whether or not a session exists, so the result cannot show that the
        // request was sent.
        return true;
    }

    /**
     * Same shape as getDeviceInfo: an empty payload, always returns true, and the reply comes
     * through retDeviceCap.
     */
    public Boolean getDeviceCap(String in_strDID, String in_strName, String in_strPassword) {
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            JSONObject json = new JSONObject();
            m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.DEVICECAP, json.toString().getBytes(), json.toString().length());
        }
        return true;
    }

    /**
     * Channel and quality travel both as JSON strings and as integers for the session. The name
     * and password are not used.
     */
    public void openVideoStream(String in_strDID, String in_strName, String in_strPassword, String in_iChannel, String in_iQuality) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", String.valueOf(in_iChannel));
            json.accumulate("quality", String.valueOf(in_iQuality));
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            Log.e(TAG, "openVideoStream,in params:" + json.toString());
            // Integer.valueOf throws NumberFormatException outside any try block if channel or
            // quality is not numeric, and then nothing is sent.
            m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.OPENSTREAM, json.toString().getBytes(), json.toString().length(), Integer.valueOf(in_iChannel), Integer.valueOf(in_iQuality));
        }
    }

    /**
     * The channel must be numeric for the same reason as in openVideoStream. The command's return
     * code is only logged, not returned.
     */
    public void closeVideoStream(String in_strDID, String in_strName, String in_strPassword, String in_iChannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", in_iChannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            Log.e(TAG, "mothed:closeVideoStream,in params:" + json.toString());
            int ret = m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.CLOSESTREAM, json.toString().getBytes(), json.toString().length(), Integer.valueOf(in_iChannel), 5);
            Log.e(TAG, "" + ret);
        }
    }

    /**
     * The reply comes through retAudioStart; nothing is returned to the caller.
     */
    public void openAudioStream(String in_strDID, String in_iChannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", in_iChannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.AUDIOSTART, json.toString().getBytes(), json.toString().length());
        }
    }

    /**
     * Clears the session's buffered audio before asking the device to stop, so data already queued
     * is dropped rather than played.
     */
    public void closeAudioStream(String in_strDID, String in_iChannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", in_iChannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            this.clearAudioData(in_strDID);
            m_mapP2PDevice.get(in_strDID).sendCommand(ConstantsCore.eZWP2P_CMD.AUDIOSTOP, json.toString().getBytes(), json.toString().length());
        }
    }

    /**
     * Affects only local buffers; nothing is sent to the device.
     */
    public void clearAudioData(String in_strDID) {
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).clearAudioData();
        }
    }

    /**
     * Static entry point for raw reply packets. A packet is dropped without notice if it is null,
     * shorter than the header, has a declared length of zero or less, has a length larger than the
     * data present, has a bad sync code, or arrives while no listener is set. Unknown command
     * codes are ignored too. The body is passed on as a string, never parsed here.
     */
    public static void receiveCommad(String in_strDID, byte[] in_pData) {
        String tmp_strResult = null;

        // Guarantees the header indexes read below are inside the array.
        if (in_pData == null || in_pData.length < ConstantsCore.COMMAND_LENGTH) {
            return;
        }
        // Three header fields are read with getLong over the index pairs 0–3, 4–5 and 12–15: the
        // sync code, the command code and the body length.
        int iSysCode = PublicFunction.getLong(in_pData, 0, 3);
        int iCmdCode = PublicFunction.getLong(in_pData, 4, 5);
        int iCmdLength = PublicFunction.getLong(in_pData, 12, 15);
        // The declared body must fit after the header. With a header of H bytes and a packet of
        // H+40 bytes, a length of 40 is accepted and 41 is rejected.
        if (iCmdLength > in_pData.length - ConstantsCore.COMMAND_LENGTH) {
            Log.e(TAG, "receiveCommad, invalid length:" + iCmdLength);
            return;
        }
        // A zero or negative length passes the check above but stops here, so replies with an
        // empty body never reach the listener.
        if (iCmdLength > 0) {
            try {
                tmp_strResult = new String(in_pData, ConstantsCore.COMMAND_LENGTH, iCmdLength, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                return;
            }
        } else {
            return;
        }

        // The body is decoded before this check, so without a listener the decoding work is done
        // and then discarded.
        if (mSettingListener == null) {
            return;
        }
        // The sync code is checked only after decoding. A mismatching packet is decoded and then
        // dropped.
        if (ConstantsCore.COMMAND_SYNC_CODE != iSysCode) {
            return;
        }
        // Each command code maps to exactly one listener method, which gets the device ID and the
        // raw body text.
        switch (iCmdCode) {
            case ConstantsCore.eZWP2P_CMD.CLIENT_NUMBER: {
                mSettingListener.retTooManyClient(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.AUTH: {
                mSettingListener.retAuth(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.MODIFY_PASSWORD: {
                mSettingListener.retModifyPwd(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.DEVICEINFO: {
                mSettingListener.retDeviceInfo(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.DEVICECAP: {
                mSettingListener.retDeviceCap(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.OPENSTREAM: {
                mSettingListener.retOpenStream(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.CLOSESTREAM: {
                mSettingListener.retCloseStream(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.AUDIOSTART: {
                mSettingListener.retAudioStart(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.AUDIOSTOP: {
                mSettingListener.retAudioStop(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.START_TALK: { //--对讲
                mSettingListener.startTalk(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SPEAK: { //--对讲数据
                mSettingListener.speak(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.STOP_TALK: {
                mSettingListener.stopTalk(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SNAPSHOT: {
                mSettingListener.retSnapshot(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_DEVICETIME: { //--获取设备系统时间
                mSettingListener.retGetDeviceTime(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_DEVICETIME: { //--设置设备系统时间
                mSettingListener.retSetDeviceTime(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_QUALITY: { //--获取设备录像配置信息
                mSettingListener.retGetDeviceQuality(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_QUALITY: { //--设置设备录像配置信息
                mSettingListener.retSetDeviceQuality(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_RECORD_SCHEDULE: {
                mSettingListener.retGetRecordSchedule(in_strDID, tmp_strResult); //--获取设备录像时间计划
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_RECORD_SCHEDULE: { //--设置设备录像时间计划
                mSettingListener.retSetRecordSchedule(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_SDCARD_INFO: { //--获取设备SDcard卡信息
                mSettingListener.retGetSDcardInfo(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.FORMAT_SDCARD: { //--设备SD卡格式化
                mSettingListener.retFormatSDcard(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_SDCARD_FORMATTING_PROCESS: { //--设备SD卡获取格式化进度
                mSettingListener.retGetSDcardFormattingProcess(in_strDID, tmp_strResult);
                break;
            }
            //-- PTZ 控制回调
            case ConstantsCore.eZWP2P_CMD.PTZ_CAP: {
                mSettingListener.retPTZCap(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PTZ_NORMAL: {
                mSettingListener.retPTZNormal(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PTZ_PRESET: {
                mSettingListener.retPTZPreset(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PTZ_TRACK: {
                mSettingListener.retPTZTrack(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PTZ_CRUISE: {
                mSettingListener.retPTZCruise(in_strDID, tmp_strResult);
                break;
            }
            //--回放控制
            case ConstantsCore.eZWP2P_CMD.GET_RECORDINFO_BY_MONTH://-- 获取月录像信息
            {
                mSettingListener.retGetRecordInfoByMonth(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_RECORDINFO_BY_DAY: {
                mSettingListener.retGetRecordinfoByDay(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PLAYBACK_START: {
                mSettingListener.retPlaybackStart(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PLAYBACK_SPEED: {
                mSettingListener.retPlaybackSpeed(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PLAYBACK_MANAGE_CHANNEL: {
                mSettingListener.retPlaybackManageChannel(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PLAYBACK_SEEK: {
                mSettingListener.retPlaybackSeek(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PLAYBACK_CLOSE: {
                mSettingListener.retPlaybackClose(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.PLAYBACK_PAUSE: {
                mSettingListener.retPlaybackPause(in_strDID, tmp_strResult);
                break;
            }
            //--其他功能
            case ConstantsCore.eZWP2P_CMD.GET_IRCUT_SETTING: { //--获取ircut设置信息
                mSettingListener.retGetIRcutSetting(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_IRCUT_SETTING: { //--设置ircut信息
                mSettingListener.retSetIRcutSetting(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_MIRROR_MODE: { //-- 获取镜像模式
                mSettingListener.getMirrorMode(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_MIRROR_MODE: { //--设置镜像
                mSettingListener.setMirrorMode(in_strDID, tmp_strResult);
                break;
            }
            //网络
            case ConstantsCore.eZWP2P_CMD.ENTER_AP_MODE: {
                mSettingListener.enterAPMode(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_NETCFG: {
                mSettingListener.getNetcfg(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_NETCFG: {
                mSettingListener.setNetcfg(in_strDID, tmp_strResult);
                break;
            }

            //-- Email
            case ConstantsCore.eZWP2P_CMD.GET_EMAIL_SETTING: {
                mSettingListener.getEmailSetting(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.SET_EMAIL_SETTING: {
                mSettingListener.setEmailSetting(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.MESSAGE: { //--消息
                mSettingListener.message(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_FIREWARE_DESC_LIST: {
                mSettingListener.retGetFirewareDescList(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.START_UPGRADE: {
                mSettingListener.startUpgrade(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.STOP_UPGRADE: {
                mSettingListener.stopUpgrade(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.GET_UPGRADE_STATUS: {
                mSettingListener.getUpgradeStatus(in_strDID, tmp_strResult);
                break;
            }
            case ConstantsCore.eZWP2P_CMD.RESUME_FACTORY: {
                mSettingListener.resumeFactory(in_strDID, tmp_strResult);
                break;
            }
            // Codes not listed above are dropped without logging.
            default:
                break;
        }
    }

    /**
     * Every request method from here on returns the session's sendCommand result, or -1 when the
     * ID has no session.
     */
    public int getDeviceSysTime(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_DEVICETIME, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * A null calendar still sends the command, with an empty JSON object as payload.
     */
    public int setDeviceSysTime(String did, Calendar calendar) {
        JSONObject json = new JSONObject();
        if (calendar != null) {
            try {
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so March is read as 2 and sent as "3".
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                TimeZone timeZone = calendar.getTimeZone();
                // Offset in seconds at that instant, daylight saving included. For example, UTC+8
                // gives 28800000 ms / 1000 = 28800.
                int tz_offset = timeZone.getOffset(calendar.getTimeInMillis()) / 1000;
                json.accumulate("year", String.valueOf(year));
                json.accumulate("month", String.valueOf(month));
                json.accumulate("day", String.valueOf(day));
                json.accumulate("hour", String.valueOf(hour));
                json.accumulate("minute", String.valueOf(minute));
                json.accumulate("second", String.valueOf(second));
                json.accumulate("tz_offset", String.valueOf(tz_offset));
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_DEVICETIME, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getDeviceImageQuality(String did, String ichannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", ichannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_QUALITY, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * jsonData must not be null, because its length is read first. A string longer than one
     * character is sent unchanged as the full configuration.
     */
    public int setDeviceImageQuality(String did, int channel, String jsonData) {
        // a single character is taken as a bare quality level and wrapped into a full config
        if (jsonData.length() == 1) {
            // For example, jsonData "2" with channel 0 becomes a payload with video codec h264 and
            // quality "2", an audio block with freq "8000", sample "16" and channel "0", and a
            // top-level channel "0".
            JSONObject json = new JSONObject();
            try {
                JSONObject video = new JSONObject();
                video.accumulate("codec", "h264");
                video.accumulate("quality", jsonData);
                JSONObject audio = new JSONObject();
                audio.accumulate("codec", "h264");
                audio.accumulate("freq", "8000");
                audio.accumulate("sample", "16");
                audio.accumulate("channel", String.valueOf(channel));
                json.accumulate("audio", audio);
                json.accumulate("video", video);
                json.accumulate("channel", String.valueOf(channel));
                jsonData = json.toString();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_QUALITY, jsonData.getBytes(), jsonData.length()) : -1;
    }

    /**
     * Asks the given channel for its PTZ capabilities; the reply arrives through retPTZCap.
     */
    public int ptzCap(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PTZ_CAP, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * All values are passed through as strings without checks; the device interprets cmd, speed
     * and lasttime.
     */
    public int ptzNormal(String did, String channel, String cmd, String speed, String lasttime) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("speed", speed);
            json.accumulate("lasttime", lasttime);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PTZ_NORMAL, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Preset actions address a preset by id; the reply arrives through retPTZPreset.
     */
    public int ptzPreset(String did, String channel, String cmd, String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PTZ_PRESET, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Same payload shape as ptzPreset but under the PTZ_TRACK code.
     */
    public int ptzTrack(String did, String channel, String cmd, String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PTZ_TRACK, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * The payload uses the device's snake_case field names cruise_id and preset_id.
     */
    public int ptzCruise(String did, String channel, String cmd, String cruiseId, String presetId, String speed, String lasttime) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("cruise_id", cruiseId);
            json.accumulate("preset_id", presetId);
            json.accumulate("speed", speed);
            json.accumulate("lasttime", lasttime);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PTZ_CRUISE, json.toString().getBytes(), json.toString().length()) : -1;

    }

    /**
     * Year and month are strings and are sent as given; the reply arrives through
     * retGetRecordInfoByMonth.
     */
    public int getRecordinfoByMonth(String did, String channel, String recordType, String year, String month) {

        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("record_type", recordType);
            json.accumulate("year", year);
            json.accumulate("month", month);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_RECORDINFO_BY_MONTH, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Extends the month query with a day field; the reply arrives through retGetRecordinfoByDay.
     */
    public int getRecordInfoByDay(String did, String channel, String recordType, String year, String month, String day) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("record_type", recordType);
            json.accumulate("year", year);
            json.accumulate("month", month);
            json.accumulate("day", day);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_RECORDINFO_BY_DAY, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Start and end times are passed through in whatever format the caller provides.
     */
    public int playbackStart(String did, String channel, String recordType, String startTime, String endTime) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("record_type", recordType);
            json.accumulate("start_time", startTime);
            json.accumulate("end_time", endTime);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PLAYBACK_START, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Carries no channel field, so it applies to the device's current playback.
     */
    public int playbackSpeed(String did, String speed) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("speed", speed);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PLAYBACK_SPEED, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Pairs a channel with an action string for the playback session.
     */
    public int playbackManageChannel(String did, String channel, String action) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("action", action);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PLAYBACK_MANAGE_CHANNEL, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * The pause flag is a string, sent as given.
     */
    public int playbackPause(String did, String pause) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("pause", pause);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PLAYBACK_PAUSE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Only a time field is sent; no channel.
     */
    public int playbackSeek(String did, String time) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("time", time);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PLAYBACK_SEEK, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Empty payload, so it addresses the device's playback as a whole.
     */
    public int playbackClose(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.PLAYBACK_CLOSE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * The reply to a snapshot request arrives through retSnapshot.
     */
    public int snapshot(String did, String channel, String quality) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("quality", quality);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SNAPSHOT, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Description: 检测P2P在线状态，必要时重新连接
     *
     * @param deviceDID
     */
    public synchronized void checkStatus(final String deviceDID) {
        // The synchronized modifier only covers starting the thread. Checks for different IDs, or
        // repeated checks for one ID, can run at the same time on separate threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Registers and connects an unknown ID first. For an empty or null ID no
                    // session is created, the get below fails, and the exception ends in the catch
                    // block, so no status is reported.
                    if (!m_mapP2PDevice.containsKey(deviceDID)) {
                        connectDevice(deviceDID);
                    }
                    // Zero means the session is fine. A timeout code is not treated as a reason to
                    // reconnect, and any other non-zero code triggers one reconnect attempt.
                    int deviceStatus = m_mapP2PDevice.get(deviceDID).checkStatus();
                    if((0 != deviceStatus) && (PPCS_APIs.ERROR_PPCS_TIME_OUT != deviceStatus)){
                        m_mapP2PDevice.get(deviceDID).reconnectDev();
                    }
                    // A negative first reading, including a timeout code if it is negative, is
                    // replaced with a fresh reading. The listener therefore sees the state after
                    // any reconnect rather than the original error.
                    if (deviceStatus < 0) {
                        deviceStatus = m_mapP2PDevice.get(deviceDID).checkStatus();
                    }

                    // The status is reported only when a listener is set at the time of reporting;
                    // otherwise the check runs with no visible result.
                    if (mSettingListener != null)
                        mSettingListener.vRetGetDeviceStatus(deviceDID, deviceStatus);
                } catch (Exception e) {
                    Log.e("checkStatus", e.toString(), e);
                }
            }
        }).start();
    }

    /**
     * The reply arrives through retGetRecordSchedule.
     */
    public int getRecordSchedule(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_RECORD_SCHEDULE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * schedule must be JSON array text. If it does not parse, the payload holds only the channel
     * and is still sent.
     */
    public int setRecordSchedule(String did, String channel, String schedule) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            JSONArray array = new JSONArray(schedule);
            json.put("schedule", array);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_RECORD_SCHEDULE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getIRcutSetting(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_IRCUT_SETTING, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * startTime and endTime are expected as hour:minute text, and seconds are always sent as "0".
     */
    public int setIRcutSetting(String did, String channel, String mode, String startTime, String endTime) {
        JSONObject json = new JSONObject();
        try {
            // For example, "18:30" gives start_hour "18" and start_min "30". Text without a colon
            // makes st[1] throw after channel, mode and start_hour were added, and that partial
            // payload is still sent.
            String st[] = startTime.split(":");
            String et[] = endTime.split(":");
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
            json.accumulate("start_hour", st[0]);
            json.accumulate("start_min", st[1]);
            json.accumulate("start_sec", "0");
            json.accumulate("stop_hour", et[0]);
            json.accumulate("stop_min", et[1]);
            json.accumulate("stop_sec", "0");
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_IRCUT_SETTING, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Empty payload; the reply arrives through retGetSDcardInfo.
     */
    public int getSDcardInfo(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_SDCARD_INFO, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Sends the format command at once with no confirmation step. Progress is polled with
     * getSDcardFormattingProcess.
     */
    public int formatSDcard(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.FORMAT_SDCARD, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getSDcardFormattingProcess(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_SDCARD_FORMATTING_PROCESS, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Empty payload; the firmware list comes back through retGetFirewareDescList.
     */
    public int getFirewareDescList(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_FIREWARE_DESC_LIST, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Only the package MD5 is sent. A failure to add it is swallowed without logging, and an empty
     * object is then sent.
     */
    public int startUpgrade(String did, String packageMd5) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("package_md5", packageMd5);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.START_UPGRADE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int stopUpgrade(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.STOP_UPGRADE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getUpgradeStatus(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_UPGRADE_STATUS, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int resumeFactory(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.RESUME_FACTORY, json.toString().getBytes(), json.toString().length()) : -1;

    }




    /**
     * startTalk, speak and stopTalk each send an empty payload under their own code, and their
     * replies come through the listener methods of the same names.
     */
    public int startTalk(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.START_TALK, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int speak(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SPEAK, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int stopTalk(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.STOP_TALK, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Unlike most methods, failures while building the payload are swallowed without logging.
     */
    public int getMirrorMode(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_MIRROR_MODE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int setMirrorMode(String did, String channel, String mode) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_MIRROR_MODE, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getEmailSetting(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_EMAIL_SETTING, json.toString().getBytes(), json.toString().length()) : -1;

    }

    /**
     * email and action must each be JSON object text. If email fails to parse, nothing is added
     * and "{}" is sent. If only action fails, just the email object is sent. No error is logged.
     */
    public int setEmailSetting(String did, String email, String action) {
        JSONObject json = new JSONObject();
        try {
            JSONObject em = new JSONObject(email);
            JSONObject act = new JSONObject(action);
            json.accumulate("email", em);
            json.accumulate("action", act);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_EMAIL_SETTING, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int enterAPMode(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.ENTER_AP_MODE, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int getNetcfg(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.GET_NETCFG, json.toString().getBytes(), json.toString().length()) : -1;

    }

    /**
     * jsonData must be JSON array text; it becomes the "netcard" field.
     */
    public int setNetcfg(String did, String jsonData) {
        JSONObject json = new JSONObject();
        try {
            // A parse failure leaves the object empty, so "{}" is sent without any log entry.
            json.put("netcard", new JSONArray(jsonData));
        } catch (Exception e) {

        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.SET_NETCFG, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * All four fields go out as strings. Payload build errors are swallowed, and the reply comes
     * through message on the listener.
     */
    public int message(String did, String channel, String type, String state, String time) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("type", type);
            json.accumulate("state", state);
            json.accumulate("time", time);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(ConstantsCore.eZWP2P_CMD.MESSAGE, json.toString().getBytes(), json.toString().length()) : -1;
    }
}
