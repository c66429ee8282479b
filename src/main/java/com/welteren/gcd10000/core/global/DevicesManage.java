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

public class DevicesManage {

    static final String TAG = "SDK";
    static final String m_strInitString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
    static final String m_strInitStringApp = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";

    private static DevicesManage manager = null;
    private Map<String, P2PDev> m_mapP2PDevice = new ConcurrentHashMap<String, P2PDev>();

    static ISettingListener mSettingListener = null;

    private DevicesManage() {
    }

    public static synchronized DevicesManage getInstance() {
        if (manager == null) {
            synchronized (DevicesManage.class) {
                manager = new DevicesManage();
            }
        }
        return manager;
    }

    public int initAll() {
        String strPara = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";
        int nRet = PPCS_APIs.PPCS_Initialize(strPara.getBytes());

        ConstantsCore.m_nInitH264Decoder = FfmpegIF.DecodeInit(640, 360, 28);
        return nRet;
    }

    public int deinitAll() {
        int nRet = PPCS_APIs.PPCS_DeInitialize();
        FfmpegIF.DecodeRelease();
        return nRet;
    }

    public void setCallBack(ISettingListener settingListener) {
        mSettingListener = settingListener;
    }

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

    public void disconnectDevice(String... params) {
        Set<Map.Entry<String, P2PDev>> tmp_setP2PDevice = m_mapP2PDevice.entrySet();
        for (Map.Entry<String, P2PDev> entry : tmp_setP2PDevice) {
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

    public int connectDevice(String in_strDID) {
        int ret = -1;
        if ((in_strDID == null) || (in_strDID.length() == 0))
            return ret;

        P2PDev dev = new P2PDev(in_strDID);
        if (m_mapP2PDevice.putIfAbsent(in_strDID, dev) == null) {
            // under the device's reconnect lock, so that a status check meanwhile waits for it
            ret = dev.reconnectDev();
        }
        return ret;
    }

    public Boolean verification(String in_strDID, String in_strName, String in_strPassword) {
        if (Tools.isEmpty(in_strDID) || Tools.isEmpty(in_strName) || in_strPassword == null) {
            return false;
        }
        StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID).append(":");
        tmp_auth.append(in_strName).append(":");
        tmp_auth.append(in_strPassword);

        String tmp_strAuth = PwdPolicyUtils.md5(tmp_auth.toString());

        if (!Tools.isEmpty(tmp_strAuth)) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("username", in_strName);
                json.accumulate("auth", tmp_strAuth);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            if (m_mapP2PDevice.containsKey(in_strDID)) {
                m_mapP2PDevice.get(in_strDID).sendCommand(11, json.toString().getBytes(), json.toString().length());
            }
        } else {
            return false;
        }
        return m_mapP2PDevice.containsKey(in_strDID);
    }


    public void modifyPwd(String in_strDID, String username, String oldPwd, String newPwd) {
        if (Tools.isEmpty(in_strDID) || Tools.isEmpty(username) || oldPwd == null || Tools.isEmpty(newPwd)) {
            return;
        }
        StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID).append(":");
        tmp_auth.append(username).append(":");
        tmp_auth.append(oldPwd);

        String tmp_strAuth = Base64.encodeToString(tmp_auth.toString().getBytes(), Base64.DEFAULT);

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
            m_mapP2PDevice.get(in_strDID).sendCommand(12, json.toString().getBytes(), json.toString().length());
        }
    }

    public Boolean getDeviceInfo(String in_strDID, String in_strName, String in_strPassword) {
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            JSONObject json = new JSONObject();
            m_mapP2PDevice.get(in_strDID).sendCommand(200, json.toString().getBytes(), json.toString().length());
        }
        return true;
    }

    public Boolean getDeviceCap(String in_strDID, String in_strName, String in_strPassword) {
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            JSONObject json = new JSONObject();
            m_mapP2PDevice.get(in_strDID).sendCommand(201, json.toString().getBytes(), json.toString().length());
        }
        return true;
    }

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
            m_mapP2PDevice.get(in_strDID).sendCommand(100, json.toString().getBytes(), json.toString().length(), Integer.valueOf(in_iChannel), Integer.valueOf(in_iQuality));
        }
    }

    public void closeVideoStream(String in_strDID, String in_strName, String in_strPassword, String in_iChannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", in_iChannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            Log.e(TAG, "mothed:closeVideoStream,in params:" + json.toString());
            int ret = m_mapP2PDevice.get(in_strDID).sendCommand(101, json.toString().getBytes(), json.toString().length(), Integer.valueOf(in_iChannel), 5);
            Log.e(TAG, "" + ret);
        }
    }

    public void openAudioStream(String in_strDID, String in_iChannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", in_iChannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).sendCommand(102, json.toString().getBytes(), json.toString().length());
        }
    }

    public void closeAudioStream(String in_strDID, String in_iChannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", in_iChannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            this.clearAudioData(in_strDID);
            m_mapP2PDevice.get(in_strDID).sendCommand(103, json.toString().getBytes(), json.toString().length());
        }
    }

    public void clearAudioData(String in_strDID) {
        if (m_mapP2PDevice.containsKey(in_strDID)) {
            m_mapP2PDevice.get(in_strDID).clearAudioData();
        }
    }

    public static void receiveCommad(String in_strDID, byte[] in_pData) {
        String tmp_strResult = null;

        if (in_pData == null || in_pData.length < 16) {
            return;
        }
        int iSysCode = PublicFunction.getLong(in_pData, 0, 3);
        int iCmdCode = PublicFunction.getLong(in_pData, 4, 5);
        int iCmdLength = PublicFunction.getLong(in_pData, 12, 15);
        if (iCmdLength > in_pData.length - 16) {
            Log.e(TAG, "receiveCommad, invalid length:" + iCmdLength);
            return;
        }
        if (iCmdLength > 0) {
            try {
                tmp_strResult = new String(in_pData, 16, iCmdLength, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                return;
            }
        } else {
            return;
        }

        if (mSettingListener == null) {
            return;
        }
        if (-16776797 != iSysCode) {
            return;
        }
        switch (iCmdCode) {
            case 0: {
                mSettingListener.retTooManyClient(in_strDID, tmp_strResult);
                break;
            }
            case 11: {
                mSettingListener.retAuth(in_strDID, tmp_strResult);
                break;
            }
            case 12: {
                mSettingListener.retModifyPwd(in_strDID, tmp_strResult);
                break;
            }
            case 200: {
                mSettingListener.retDeviceInfo(in_strDID, tmp_strResult);
                break;
            }
            case 201: {
                mSettingListener.retDeviceCap(in_strDID, tmp_strResult);
                break;
            }
            case 100: {
                mSettingListener.retOpenStream(in_strDID, tmp_strResult);
                break;
            }
            case 101: {
                mSettingListener.retCloseStream(in_strDID, tmp_strResult);
                break;
            }
            case 102: {
                mSettingListener.retAudioStart(in_strDID, tmp_strResult);
                break;
            }
            case 103: {
                mSettingListener.retAudioStop(in_strDID, tmp_strResult);
                break;
            }
            case 104: { //--对讲
                mSettingListener.startTalk(in_strDID, tmp_strResult);
                break;
            }
            case 105: { //--对讲数据
                mSettingListener.speak(in_strDID, tmp_strResult);
                break;
            }
            case 106: {
                mSettingListener.stopTalk(in_strDID, tmp_strResult);
                break;
            }
            case 500: {
                mSettingListener.retSnapshot(in_strDID, tmp_strResult);
                break;
            }
            case 202: { //--获取设备系统时间
                mSettingListener.retGetDeviceTime(in_strDID, tmp_strResult);
                break;
            }
            case 203: { //--设置设备系统时间
                mSettingListener.retSetDeviceTime(in_strDID, tmp_strResult);
                break;
            }
            case 204: { //--获取设备录像配置信息
                mSettingListener.retGetDeviceQuality(in_strDID, tmp_strResult);
                break;
            }
            case 205: { //--设置设备录像配置信息
                mSettingListener.retSetDeviceQuality(in_strDID, tmp_strResult);
                break;
            }
            case 206: {
                mSettingListener.retGetRecordSchedule(in_strDID, tmp_strResult); //--获取设备录像时间计划
                break;
            }
            case 207: { //--设置设备录像时间计划
                mSettingListener.retSetRecordSchedule(in_strDID, tmp_strResult);
                break;
            }
            case 600: { //--获取设备SDcard卡信息
                mSettingListener.retGetSDcardInfo(in_strDID, tmp_strResult);
                break;
            }
            case 601: { //--设备SD卡格式化
                mSettingListener.retFormatSDcard(in_strDID, tmp_strResult);
                break;
            }
            case 602: { //--设备SD卡获取格式化进度
                mSettingListener.retGetSDcardFormattingProcess(in_strDID, tmp_strResult);
                break;
            }
            //-- PTZ 控制回调
            case 300: {
                mSettingListener.retPTZCap(in_strDID, tmp_strResult);
                break;
            }
            case 301: {
                mSettingListener.retPTZNormal(in_strDID, tmp_strResult);
                break;
            }
            case 302: {
                mSettingListener.retPTZPreset(in_strDID, tmp_strResult);
                break;
            }
            case 303: {
                mSettingListener.retPTZTrack(in_strDID, tmp_strResult);
                break;
            }
            case 304: {
                mSettingListener.retPTZCruise(in_strDID, tmp_strResult);
                break;
            }
            //--回放控制
            case 400://-- 获取月录像信息
            {
                mSettingListener.retGetRecordInfoByMonth(in_strDID, tmp_strResult);
                break;
            }
            case 401: {
                mSettingListener.retGetRecordinfoByDay(in_strDID, tmp_strResult);
                break;
            }
            case 402: {
                mSettingListener.retPlaybackStart(in_strDID, tmp_strResult);
                break;
            }
            case 403: {
                mSettingListener.retPlaybackSpeed(in_strDID, tmp_strResult);
                break;
            }
            case 404: {
                mSettingListener.retPlaybackManageChannel(in_strDID, tmp_strResult);
                break;
            }
            case 405: {
                mSettingListener.retPlaybackSeek(in_strDID, tmp_strResult);
                break;
            }
            case 406: {
                mSettingListener.retPlaybackClose(in_strDID, tmp_strResult);
                break;
            }
            case 407: {
                mSettingListener.retPlaybackPause(in_strDID, tmp_strResult);
                break;
            }
            //--其他功能
            case 208: { //--获取ircut设置信息
                mSettingListener.retGetIRcutSetting(in_strDID, tmp_strResult);
                break;
            }
            case 209: { //--设置ircut信息
                mSettingListener.retSetIRcutSetting(in_strDID, tmp_strResult);
                break;
            }
            case 210: { //-- 获取镜像模式
                mSettingListener.getMirrorMode(in_strDID, tmp_strResult);
                break;
            }
            case 211: { //--设置镜像
                mSettingListener.setMirrorMode(in_strDID, tmp_strResult);
                break;
            }
            //网络
            case 702: {
                mSettingListener.enterAPMode(in_strDID, tmp_strResult);
                break;
            }
            case 703: {
                mSettingListener.getNetcfg(in_strDID, tmp_strResult);
                break;
            }
            case 704: {
                mSettingListener.setNetcfg(in_strDID, tmp_strResult);
                break;
            }

            //-- Email
            case 212: {
                mSettingListener.getEmailSetting(in_strDID, tmp_strResult);
                break;
            }
            case 213: {
                mSettingListener.setEmailSetting(in_strDID, tmp_strResult);
                break;
            }
            case 800: { //--消息
                mSettingListener.message(in_strDID, tmp_strResult);
                break;
            }
            case 13: {
                mSettingListener.retGetFirewareDescList(in_strDID, tmp_strResult);
                break;
            }
            case 14: {
                mSettingListener.startUpgrade(in_strDID, tmp_strResult);
                break;
            }
            case 15: {
                mSettingListener.stopUpgrade(in_strDID, tmp_strResult);
                break;
            }
            case 16: {
                mSettingListener.getUpgradeStatus(in_strDID, tmp_strResult);
                break;
            }
            case 17: {
                mSettingListener.resumeFactory(in_strDID, tmp_strResult);
                break;
            }
            default:
                break;
        }
    }

    public int getDeviceSysTime(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(202, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int setDeviceSysTime(String did, Calendar calendar) {
        JSONObject json = new JSONObject();
        if (calendar != null) {
            try {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                TimeZone timeZone = calendar.getTimeZone();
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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(203, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getDeviceImageQuality(String did, String ichannel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", ichannel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(204, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int setDeviceImageQuality(String did, int channel, String jsonData) {
        // a single character is taken as a bare quality level and wrapped into a full config
        if (jsonData.length() == 1) {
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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(205, jsonData.getBytes(), jsonData.length()) : -1;
    }

    public int ptzCap(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(300, json.toString().getBytes(), json.toString().length()) : -1;
    }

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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(301, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int ptzPreset(String did, String channel, String cmd, String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(302, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int ptzTrack(String did, String channel, String cmd, String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(303, json.toString().getBytes(), json.toString().length()) : -1;
    }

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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(304, json.toString().getBytes(), json.toString().length()) : -1;

    }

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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(400, json.toString().getBytes(), json.toString().length()) : -1;
    }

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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(401, json.toString().getBytes(), json.toString().length()) : -1;
    }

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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(402, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int playbackSpeed(String did, String speed) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("speed", speed);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(403, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int playbackManageChannel(String did, String channel, String action) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("action", action);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(404, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int playbackPause(String did, String pause) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("pause", pause);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(407, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int playbackSeek(String did, String time) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("time", time);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(405, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int playbackClose(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(406, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int snapshot(String did, String channel, String quality) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("quality", quality);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(500, json.toString().getBytes(), json.toString().length()) : -1;
    }

    /**
     * Description: 检测P2P在线状态，必要时重新连接
     *
     * @param deviceDID
     */
    public synchronized void checkStatus(final String deviceDID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!m_mapP2PDevice.containsKey(deviceDID)) {
                        connectDevice(deviceDID);
                    }
                    int deviceStatus = m_mapP2PDevice.get(deviceDID).checkStatus();
                    if((0 != deviceStatus) && (-3 != deviceStatus)){
                        m_mapP2PDevice.get(deviceDID).reconnectDev();
                    }
                    if (deviceStatus < 0) {
                        deviceStatus = m_mapP2PDevice.get(deviceDID).checkStatus();
                    }

                    if (mSettingListener != null)
                        mSettingListener.vRetGetDeviceStatus(deviceDID, deviceStatus);
                } catch (Exception e) {
                    Log.e("checkStatus", e.toString(), e);
                }
            }
        }).start();
    }

    public int getRecordSchedule(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(206, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int setRecordSchedule(String did, String channel, String schedule) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            JSONArray array = new JSONArray(schedule);
            json.put("schedule", array);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(207, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getIRcutSetting(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(208, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int setIRcutSetting(String did, String channel, String mode, String startTime, String endTime) {
        JSONObject json = new JSONObject();
        try {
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
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(209, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getSDcardInfo(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(600, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int formatSDcard(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(601, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getSDcardFormattingProcess(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(602, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getFirewareDescList(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(13, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int startUpgrade(String did, String packageMd5) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("package_md5", packageMd5);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(14, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int stopUpgrade(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(15, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getUpgradeStatus(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(16, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int resumeFactory(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(17, json.toString().getBytes(), json.toString().length()) : -1;

    }




    public int startTalk(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(104, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int speak(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(105, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int stopTalk(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(106, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getMirrorMode(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(210, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int setMirrorMode(String did, String channel, String mode) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(211, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int getEmailSetting(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(212, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int setEmailSetting(String did, String email, String action) {
        JSONObject json = new JSONObject();
        try {
            JSONObject em = new JSONObject(email);
            JSONObject act = new JSONObject(action);
            json.accumulate("email", em);
            json.accumulate("action", act);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(213, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int enterAPMode(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(702, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int getNetcfg(String did) {
        JSONObject json = new JSONObject();
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(703, json.toString().getBytes(), json.toString().length()) : -1;

    }

    public int setNetcfg(String did, String jsonData) {
        JSONObject json = new JSONObject();
        try {
            json.put("netcard", new JSONArray(jsonData));
        } catch (Exception e) {

        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(704, json.toString().getBytes(), json.toString().length()) : -1;
    }

    public int message(String did, String channel, String type, String state, String time) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("type", type);
            json.accumulate("state", state);
            json.accumulate("time", time);
        } catch (Exception e) {
        }
        return m_mapP2PDevice.containsKey(did) ? m_mapP2PDevice.get(did).sendCommand(800, json.toString().getBytes(), json.toString().length()) : -1;
    }
}
