/*
 * A single shared listener that the P2P layer calls with each device's JSON reply and that relays
 * each reply as an app-local broadcast. Most callbacks take the same route: parse turns the text
 * into an object, intent copies its top-level scalar fields as string extras next to DID and
 * result, and send broadcasts it. The generic copy skips nested objects and arrays, so a few
 * callbacks add extras built from them. Nothing goes out before MyApplication.app is set, and a
 * reply that is not JSON still broadcasts with DID and an empty result.
 */
package com.welteren.gcd10000;

import android.content.Intent;
import android.util.Log;

import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.entity.NetworkVO;
import com.welteren.gcd10000.global.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Turns each device reply into a broadcast whose action is the matching Constants.Action, with the
 * extras DID, result and the reply's own fields as strings.
 */
public class SettingListener implements ISettingListener {
    private static final String TAG = SettingListener.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SettingListener listener = null;

    private SettingListener() {
    }

    /**
     * synchronized so that callbacks arriving on several threads cannot build two instances.
     */
    public static synchronized SettingListener getInstance() {
        if (listener == null) {
            listener = new SettingListener();
        }
        return listener;
    }

    /**
     * Never returns null: unparseable text gives an empty object, so later opt calls return their
     * defaults.
     */
    private JSONObject parse(String msg) {
        try {
            return new JSONObject(msg);
        } catch (Exception e) {
            Log.e(TAG, "reply is not JSON:" + msg);
            return new JSONObject();
        }
    }

    /**
     * Only the extras DID and result are guaranteed; all other extras depend on the fields present
     * in the reply.
     */
    private Intent intent(String action, String did, JSONObject json) {
        Intent intent = new Intent(action);
        intent.putExtra("DID", did);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Nested objects and arrays are skipped here. Numbers and booleans become text, such
            // as 1 as "1", and JSON null becomes "null".
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        // Written after the loop, so result is always present and is "" when the reply lacks it.
        intent.putExtra("result", json.optString("result"));
        return intent;
    }

    private void send(Intent intent) {
        // Broadcasts are dropped silently while the application object is unset.
        if (MyApplication.app != null) {
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(MyApplication.app.getPackageName());
            MyApplication.app.sendBroadcast(intent);
        }
    }

    private void send(String action, String did, String msg) {
        send(intent(action, did, parse(msg)));
    }

    @Override
    public void vRetGetDeviceStatus(String did, int nStatus) {
        Intent intent = new Intent(Constants.Action.GET_DEVICES_STATE);
        intent.putExtra("DID", did);
        // A status of 0 means ONLINE; every other value means OFFLINE.
        intent.putExtra("status", nStatus == 0 ? Constants.DeviceState.ONLINE : Constants.DeviceState.OFFLINE);
        send(intent);
    }

    @Override
    public void retAuth(String did, String msg) {
        send(Constants.Action.RET_AUTH, did, msg);
    }

    @Override
    public void retDeviceCap(String did, String msg) {
        send(Constants.Action.RET_DEVICECAP, did, msg);
    }

    @Override
    public void retPlaybackStart(String did, String msg) {
        send(Constants.Action.RET_PLAYBACK_START, did, msg);
    }

    @Override
    public void retPlaybackClose(String did, String msg) {
        send(Constants.Action.RET_PLAYBACK_CLOSE, did, msg);
    }

    @Override
    public void retPlaybackSeek(String did, String msg) {
        send(Constants.Action.RET_PLAYBACK_SEEK, did, msg);
    }

    @Override
    public void retPlaybackPause(String did, String msg) {
        send(Constants.Action.RET_PLAYBACK_PAUSE, did, msg);
    }

    @Override
    public void retPlaybackSpeed(String did, String msg) {
        send(Constants.Action.RET_PLAYBACK_SPEED, did, msg);
    }

    @Override
    public void retPlaybackManageChannel(String did, String msg) {
        send(Constants.Action.RET_PLAYBACK_MANAGE_CHANNEL, did, msg);
    }

    @Override
    public void retPTZCap(String did, String msg) {
        send(Constants.Action.RET_PTZ_CAP, did, msg);
    }

    @Override
    public void retPTZCruise(String did, String msg) {
        send(Constants.Action.RET_PTZ_CRUISE, did, msg);
    }

    @Override
    public void retPTZNormal(String did, String msg) {
        send(Constants.Action.RET_PTZ_NORMAL, did, msg);
    }

    @Override
    public void retPTZTrack(String did, String msg) {
        send(Constants.Action.RET_PTZ_TRACK, did, msg);
    }

    @Override
    public void retPTZPreset(String did, String msg) {
        send(Constants.Action.RET_PTZ_PRESET, did, msg);
    }

    @Override
    public void message(String did, String msg) {
        send(Constants.Action.RET_MESSAGE, did, msg);
    }

    @Override
    public void retSnapshot(String did, String msg) {
        send(Constants.Action.RET_SNAPSHOT, did, msg);
    }

    @Override
    public void retTooManyClient(String did, String msg) {
        send(Constants.Action.RET_TOO_MANY_CLIENT, did, msg);
    }

    @Override
    public void getUpgradeStatus(String did, String msg) {
        send(Constants.Action.RET_GET_UPGRADE_STATUS, did, msg);
    }

    @Override
    public void speak(String did, String msg) {
        send(Constants.Action.RET_SPEAK, did, msg);
    }

    @Override
    public void startTalk(String did, String msg) {
        send(Constants.Action.RET_START_TALK, did, msg);
    }

    @Override
    public void stopTalk(String did, String msg) {
        send(Constants.Action.RET_STOP_TALK, did, msg);
    }

    @Override
    public void retOpenStream(String did, String msg) {
        send(Constants.Action.RET_OPENSTREAM, did, msg);
    }

    @Override
    public void retCloseStream(String did, String msg) {
        send(Constants.Action.RET_CLOSESTREAM, did, msg);
    }

    @Override
    public void retAudioStart(String did, String msg) {
        send(Constants.Action.RET_AUDIOSTART, did, msg);
    }

    @Override
    public void retAudioStop(String did, String msg) {
        send(Constants.Action.RET_AUDIOSTOP, did, msg);
    }

    @Override
    public void retGetRecordInfoByMonth(String did, String msg) {
        send(Constants.Action.RET_GET_RECORDINFO_BY_MONTH, did, msg);
    }

    /** The day's recordings come as the JSON text of the "record" array, in extra "record". */
    @Override
    public void retGetRecordinfoByDay(String did, String msg) {
        JSONObject json = parse(msg);
        Intent intent = intent(Constants.Action.RET_GET_RECORDINFO_BY_DAY, did, json);
        // The array is skipped by the generic copy, so it is added as text; a missing array gives
        // "[]", which receivers can always parse.
        JSONArray record = json.optJSONArray("record");
        intent.putExtra("record", record == null ? "[]" : record.toString());
        send(intent);
    }

    /** The device's time as a Calendar in the device's zone, in extra "time". */
    @Override
    public void retGetDeviceTime(String did, String msg) {
        JSONObject json = parse(msg);
        Intent intent = intent(Constants.Action.RET_GET_DEVICETIME, did, json);
        // The "time" extra is added only when result is "ok"; otherwise the broadcast carries just
        // the plain fields.
        if ("ok".equals(json.optString("result"))) {
            // tz_offset is read as seconds east of GMT: 28800 gives "GMT+08:00", and -12600 gives
            // 12600/3600 = 3 hours and 12600/60 % 60 = 30 minutes, so "GMT-03:30".
            int offset = json.optInt("tz_offset");
            String zone = String.format(Locale.US, "GMT%c%02d:%02d", offset < 0 ? '-' : '+',
                    Math.abs(offset) / 3600, Math.abs(offset) / 60 % 60);
            // The string is only the zone's ID; the raw offset times 1000 (milliseconds) sets the
            // actual offset, with no daylight saving.
            Calendar calendar = Calendar.getInstance(new SimpleTimeZone(offset * 1000, zone));
            // clear() drops the current time's fields, including milliseconds, so only the reply's
            // fields remain.
            calendar.clear();
            // month - 1 because Calendar months start at 0, while the reply's start at 1.
            calendar.set(json.optInt("year"), json.optInt("month") - 1, json.optInt("day"),
                    json.optInt("hour"), json.optInt("minute"), json.optInt("second"));
            intent.putExtra("time", calendar);
        }
        send(intent);
    }

    @Override
    public void retGetDeviceQuality(String did, String msg) {
        send(Constants.Action.RET_GET_DEVICEQUALITY, did, msg);
    }

    /** The schedule as a HashMap of day to its 48-slot time string, in extra "schedule". */
    @Override
    public void retGetRecordSchedule(String did, String msg) {
        JSONObject json = parse(msg);
        Intent intent = intent(Constants.Action.RET_GET_RECORD_SCHEDULE, did, json);
        // A HashMap goes into the intent as a Serializable extra; if a day repeats, the later
        // entry wins.
        HashMap<String, String> schedule = new HashMap<String, String>();
        JSONArray array = json.optJSONArray("schedule");
        // A missing array leaves the map empty, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject day = array.optJSONObject(i);
            if (day != null) {
                schedule.put(day.optString("day"), day.optString("time"));
            }
        }
        intent.putExtra("schedule", schedule);
        send(intent);
    }

    @Override
    public void retSetRecordSchedule(String did, String msg) {
        send(Constants.Action.RET_SET_RECORD_SCHEDULE, did, msg);
    }

    @Override
    public void retSetDeviceQuality(String did, String msg) {
        send(Constants.Action.RET_SET_DEVICEQUALITY, did, msg);
    }

    @Override
    public void retSetDeviceTime(String did, String msg) {
        send(Constants.Action.RET_SET_DEVICETIME, did, msg);
    }

    @Override
    public void retDeviceInfo(String did, String msg) {
        send(Constants.Action.RET_DEVICEINFO, did, msg);
    }

    @Override
    public void retModifyPwd(String did, String msg) {
        send(Constants.Action.RET_MODIFY_PWD, did, msg);
    }

    @Override
    public void retGetSDcardInfo(String did, String msg) {
        send(Constants.Action.RET_GET_SDCARD_INFO, did, msg);
    }

    @Override
    public void retFormatSDcard(String did, String msg) {
        send(Constants.Action.RET_FORMAT_SDCARD, did, msg);
    }

    @Override
    public void retGetSDcardFormattingProcess(String did, String msg) {
        send(Constants.Action.RET_GET_SDCARD_FORMATTING_PROCESS, did, msg);
    }

    @Override
    public void startUpgrade(String did, String msg) {
        send(Constants.Action.RET_START_UPGRADE, did, msg);
    }

    @Override
    public void retGetFirewareDescList(String did, String msg) {
        send(Constants.Action.RET_GET_FIREWARE_DESC_LIST, did, msg);
    }

    /** The network cards as an ArrayList of NetworkVO, in extra "network". */
    @Override
    public void getNetcfg(String did, String msg) {
        JSONObject json = parse(msg);
        Intent intent = intent(Constants.Action.RET_GET_NETCFG, did, json);
        ArrayList<NetworkVO> network = new ArrayList<NetworkVO>();
        // A missing netcard array gives an empty list; fields absent from a card become empty
        // strings through optString.
        JSONArray array = json.optJSONArray("netcard");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject card = array.optJSONObject(i);
            if (card != null) {
                network.add(new NetworkVO(card.optString("type"), card.optString("dhcp"), card.optString("ip"),
                        card.optString("netmask"), card.optString("gw"), card.optString("mac"),
                        card.optString("dns1"), card.optString("dns2")));
            }
        }
        intent.putExtra("network", network);
        send(intent);
    }

    @Override
    public void setNetcfg(String did, String msg) {
        send(Constants.Action.RET_SET_NETCFG, did, msg);
    }

    @Override
    public void setEmailSetting(String did, String msg) {
        send(Constants.Action.RET_SET_EMAIL_SETTING, did, msg);
    }

    /** The mail settings' own fields come as string extras beside result. */
    @Override
    public void getEmailSetting(String did, String msg) {
        JSONObject json = parse(msg);
        Intent intent = intent(Constants.Action.RET_GET_EMAIL_SETTING, did, json);
        // The nested email object is skipped by the generic copy, so its fields are added flat. A
        // key matching a top-level one, even result, overwrites it.
        JSONObject email = json.optJSONObject("email");
        // A missing email object yields an empty iterator, so email is never read when null.
        Iterator<String> keys = email == null ? new ArrayList<String>().iterator() : email.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            intent.putExtra(key, email.optString(key));
        }
        send(intent);
    }

    @Override
    public void enterAPMode(String did, String msg) {
        send(Constants.Action.RET_ENTER_AP_MODE, did, msg);
    }

    @Override
    public void resumeFactory(String did, String msg) {
        send(Constants.Action.RET_RESUME_FACTORY, did, msg);
    }

    @Override
    public void getMirrorMode(String did, String msg) {
        send(Constants.Action.RET_GET_MIRROR_MODE, did, msg);
    }

    @Override
    public void setMirrorMode(String did, String msg) {
        send(Constants.Action.RET_SET_MIRROR_MODE, did, msg);
    }

    /** Start and end come as "H:M" in extras startTime and endTime. */
    @Override
    public void retGetIRcutSetting(String did, String msg) {
        JSONObject json = parse(msg);
        Intent intent = intent(Constants.Action.RET_GET_IRCUT_SETTING, did, json);
        // Parts are joined as they come, without padding: hour 8 and minute 5 give "8:5", and
        // missing fields give ":".
        intent.putExtra("startTime", json.optString("start_hour") + ":" + json.optString("start_min"));
        intent.putExtra("endTime", json.optString("stop_hour") + ":" + json.optString("stop_min"));
        send(intent);
    }

    @Override
    public void retSetIRcutSetting(String did, String msg) {
        send(Constants.Action.RET_SET_IRCUT_SETTING, did, msg);
    }

    @Override
    public void stopUpgrade(String did, String msg) {
        send(Constants.Action.RET_STOP_UPGRADE, did, msg);
    }
}
