package com.welteren.gcd10000.core.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.welteren.gcd10000.entity.NetworkVO;
import com.welteren.gcd10000.global.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicesManageTest {
    private final DevicesManage manage = DevicesManage.getInstance();
    private final List<String> connected = new ArrayList<String>();

    @After
    public void tearDown() {
        manage.disconnectDevice(connected.toArray(new String[0]));
        CameraStandIn.clear();
    }

    @org.junit.Before
    public void setUp() throws Exception {
        Class.forName(Waits.class.getName());
    }

    private CameraStandIn camera(String did) {
        CameraStandIn camera = CameraStandIn.declare(did, "admin", "secret");
        manage.connectDevice(did);
        connected.add(did);
        return camera;
    }

    private Intent reply(String action, String did, Runnable send) throws Exception {
        return Waits.broadcast(action, did, send);
    }

    private static class FrameListener implements IAVListener {
        final List<Bitmap> frames = new ArrayList<Bitmap>();
        final Map<Integer, Integer> moreFrames = new HashMap<Integer, Integer>();

        public void updateAVInfo(int codeInfo, int errCode, String strInfo) {
        }

        public synchronized void updateVFrame(Bitmap bmp) {
            frames.add(bmp);
        }

        public synchronized void updateMoreVFrame(String did, int channel, Bitmap bmp) {
            Integer n = moreFrames.get(channel);
            moreFrames.put(channel, n == null ? 1 : n + 1);
            frames.add(bmp);
        }

        public void updateDataAVInfo(byte[] data, int nAVDataSize, int iAVflag, int iAVStatus, int isIFrame) {
        }

        public void updateMoreDataAVInfo(String did, int channel, byte[] data, int nAVDataSize, int iAVflag, int iAVStatus, int isIFrame) {
        }

        public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec) {
        }

        synchronized int count() {
            return frames.size();
        }
    }

    @Test
    public void statusIsOnlineForADeclaredCameraAndOfflineOtherwise() throws Exception {
        CameraStandIn.declare("AZWYZP00000000011", "admin", "secret");
        connected.add("AZWYZP00000000011");
        connected.add("AZWYZP00000000012");
        Intent online = reply(Constants.Action.GET_DEVICES_STATE, "AZWYZP00000000011", new Runnable() {
            public void run() {
                manage.checkStatus("AZWYZP00000000011");
            }
        });
        assertEquals(Constants.DeviceState.ONLINE, online.getIntExtra("status", -1));
        Intent offline = reply(Constants.Action.GET_DEVICES_STATE, "AZWYZP00000000012", new Runnable() {
            public void run() {
                manage.checkStatus("AZWYZP00000000012");
            }
        });
        assertEquals(Constants.DeviceState.OFFLINE, offline.getIntExtra("status", -1));
    }

    @Test
    public void authenticationChecksThePasswordAndModifyPasswordChangesIt() throws Exception {
        final String did = "AZWYZP00000000021";
        camera(did);
        assertEquals("ok", auth(did, "secret"));
        assertEquals("pwd", auth(did, "wrong"));
        Intent modified = reply(Constants.Action.RET_MODIFY_PWD, did, new Runnable() {
            public void run() {
                manage.modifyPwd(did, "admin", "wrong", "fresh");
            }
        });
        assertEquals("pwd", modified.getStringExtra("result"));
        modified = reply(Constants.Action.RET_MODIFY_PWD, did, new Runnable() {
            public void run() {
                manage.modifyPwd(did, "admin", "secret", "fresh");
            }
        });
        assertEquals("ok", modified.getStringExtra("result"));
        assertEquals("ok", auth(did, "fresh"));
        assertEquals("pwd", auth(did, "secret"));
    }

    private String auth(final String did, final String password) throws Exception {
        return reply(Constants.Action.RET_AUTH, did, new Runnable() {
            public void run() {
                manage.verification(did, "admin", password);
            }
        }).getStringExtra("result");
    }

    @Test
    public void eachSetIsReturnedByItsGet() throws Exception {
        final String did = "AZWYZN00000000031";
        camera(did);
        final Calendar time = Calendar.getInstance(new SimpleTimeZone(8 * 3600 * 1000, "GMT+8"));
        time.clear();
        time.set(2030, Calendar.MARCH, 4, 5, 6, 7);
        reply(Constants.Action.RET_SET_DEVICETIME, did, new Runnable() {
            public void run() {
                manage.setDeviceSysTime(did, time);
            }
        });
        Calendar got = (Calendar) reply(Constants.Action.RET_GET_DEVICETIME, did, new Runnable() {
            public void run() {
                manage.getDeviceSysTime(did);
            }
        }).getSerializableExtra("time");
        assertEquals(8 * 3600 * 1000, got.getTimeZone().getRawOffset());
        assertTrue(Math.abs(got.getTimeInMillis() - time.getTimeInMillis()) < 5000);

        reply(Constants.Action.RET_SET_MIRROR_MODE, did, new Runnable() {
            public void run() {
                manage.setMirrorMode(did, "2", "flip");
            }
        });
        Intent mirror = reply(Constants.Action.RET_GET_MIRROR_MODE, did, new Runnable() {
            public void run() {
                manage.getMirrorMode(did, "2");
            }
        });
        assertEquals("flip", mirror.getStringExtra("mode"));
        assertEquals("disable", CameraStandIn.find(did).setting(210, 0).getString("mode"));

        reply(Constants.Action.RET_SET_IRCUT_SETTING, did, new Runnable() {
            public void run() {
                manage.setIRcutSetting(did, "0", "time", "19:30", "7:15");
            }
        });
        Intent ircut = reply(Constants.Action.RET_GET_IRCUT_SETTING, did, new Runnable() {
            public void run() {
                manage.getIRcutSetting(did, "0");
            }
        });
        assertEquals("time", ircut.getStringExtra("mode"));
        assertEquals("19:30", ircut.getStringExtra("startTime"));
        assertEquals("7:15", ircut.getStringExtra("endTime"));

        final JSONArray cards = new JSONArray().put(new JSONObject().put("type", "wire").put("dhcp", "false")
                .put("ip", "10.0.0.5").put("netmask", "255.0.0.0").put("gw", "10.0.0.1").put("mac", "m")
                .put("dns1", "10.0.0.1").put("dns2", "10.0.0.2"));
        reply(Constants.Action.RET_SET_NETCFG, did, new Runnable() {
            public void run() {
                manage.setNetcfg(did, cards.toString());
            }
        });
        @SuppressWarnings("unchecked")
        ArrayList<NetworkVO> network = (ArrayList<NetworkVO>) reply(Constants.Action.RET_GET_NETCFG, did, new Runnable() {
            public void run() {
                manage.getNetcfg(did);
            }
        }).getSerializableExtra("network");
        assertEquals(1, network.size());
        assertEquals("10.0.0.5", network.get(0).getIp());
        assertEquals("10.0.0.1", network.get(0).getGw());

        final String slots = "000000000000000011110000000000000000222200000000";
        reply(Constants.Action.RET_SET_RECORD_SCHEDULE, did, new Runnable() {
            public void run() {
                manage.setRecordSchedule(did, "1", "[{\"day\":\"3\",\"time\":\"" + slots + "\"}]");
            }
        });
        @SuppressWarnings("unchecked")
        HashMap<String, String> schedule = (HashMap<String, String>) reply(Constants.Action.RET_GET_RECORD_SCHEDULE, did, new Runnable() {
            public void run() {
                manage.getRecordSchedule(did, "1");
            }
        }).getSerializableExtra("schedule");
        assertEquals(slots, schedule.get("3"));

        reply(Constants.Action.RET_SET_DEVICEQUALITY, did, new Runnable() {
            public void run() {
                manage.setDeviceImageQuality(did, 0, "1");
            }
        });
        Intent quality = reply(Constants.Action.RET_GET_DEVICEQUALITY, did, new Runnable() {
            public void run() {
                manage.getDeviceImageQuality(did, "0");
            }
        });
        assertEquals("ok", quality.getStringExtra("result"));
        assertEquals("1", CameraStandIn.find(did).setting(204, 0).getJSONObject("video").getString("quality"));

        reply(Constants.Action.RET_SET_EMAIL_SETTING, did, new Runnable() {
            public void run() {
                manage.setEmailSetting(did, "{\"host\":\"smtp.example.org\",\"port\":\"465\"}", "{\"enable\":\"1\"}");
            }
        });
        Intent email = reply(Constants.Action.RET_GET_EMAIL_SETTING, did, new Runnable() {
            public void run() {
                manage.getEmailSetting(did);
            }
        });
        assertEquals("smtp.example.org", email.getStringExtra("host"));
        assertEquals("465", email.getStringExtra("port"));
    }

    @Test
    public void infoCapabilitiesAndFactoryResetRestoringSettings() throws Exception {
        final String did = "AZWYZN00000000041";
        CameraStandIn camera = camera(did);
        Intent info = reply(Constants.Action.RET_DEVICEINFO, did, new Runnable() {
            public void run() {
                manage.getDeviceInfo(did, "admin", "secret");
            }
        });
        assertEquals("4", info.getStringExtra("channel"));
        camera.caps.put("sd", "no");
        Intent caps = reply(Constants.Action.RET_DEVICECAP, did, new Runnable() {
            public void run() {
                manage.getDeviceCap(did, "admin", "secret");
            }
        });
        assertEquals("no", caps.getStringExtra("sd"));
        assertEquals("yes", caps.getStringExtra("wifi"));

        reply(Constants.Action.RET_SET_MIRROR_MODE, did, new Runnable() {
            public void run() {
                manage.setMirrorMode(did, "0", "mirror");
            }
        });
        Intent reset = reply(Constants.Action.RET_RESUME_FACTORY, did, new Runnable() {
            public void run() {
                manage.resumeFactory(did);
            }
        });
        assertEquals("ok", reset.getStringExtra("result"));
        assertEquals("disable", camera.setting(210, 0).getString("mode"));
    }

    @Test
    public void sdCardInfoFormatAndProgressReachingAHundred() throws Exception {
        final String did = "AZWYZP00000000051";
        camera(did);
        assertEquals("7580", reply(Constants.Action.RET_GET_SDCARD_INFO, did, new Runnable() {
            public void run() {
                manage.getSDcardInfo(did);
            }
        }).getStringExtra("total"));
        assertEquals("ok", reply(Constants.Action.RET_FORMAT_SDCARD, did, new Runnable() {
            public void run() {
                manage.formatSDcard(did);
            }
        }).getStringExtra("result"));
        int progress = 0;
        for (int i = 0; i < 10 && progress < 100; i++) {
            progress = Integer.parseInt(reply(Constants.Action.RET_GET_SDCARD_FORMATTING_PROCESS, did, new Runnable() {
                public void run() {
                    manage.getSDcardFormattingProcess(did);
                }
            }).getStringExtra("process"));
        }
        assertEquals(100, progress);
    }

    @Test
    public void liveVideoIsDecodedToTheCamerasSizeAndStopsOnClose() throws Exception {
        final String did = "AZWYZP00000000061";
        camera(did);
        final FrameListener listener = new FrameListener();
        manage.regAVListener(did, listener);
        manage.openVideoStream(did, "admin", "secret", "0", "3");
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return listener.count() >= 3;
            }
        });
        assertEquals(CameraStandIn.WIDTH, listener.frames.get(0).getWidth());
        assertEquals(CameraStandIn.HEIGHT, listener.frames.get(0).getHeight());
        manage.closeVideoStream(did, "admin", "secret", "0");
        Thread.sleep(600);
        int closed = listener.count();
        Thread.sleep(600);
        assertEquals(closed, listener.count());
        manage.unregAVListener(did, listener);
    }

    @Test
    public void fourChannelDevicesDeliverEachChannelByItself() throws Exception {
        final String did = "AZWYZN00000000071";
        camera(did);
        final FrameListener listener = new FrameListener();
        manage.regAVListener(did, listener);
        manage.openVideoStream(did, "admin", "secret", "0", "3");
        manage.openVideoStream(did, "admin", "secret", "2", "3");
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (listener) {
                    return listener.moreFrames.containsKey(0) && listener.moreFrames.containsKey(2);
                }
            }
        });
        assertFalse(listener.moreFrames.containsKey(1));
        assertEquals(CameraStandIn.WIDTH, listener.frames.get(0).getWidth());
        manage.closeVideoStream(did, "admin", "secret", "0");
        manage.closeVideoStream(did, "admin", "secret", "2");
    }

    @Test
    public void audioStreamFeedsDecodedPcmToTheAudioTrack() throws Exception {
        final String did = "AZWYZP00000000081";
        final String second = "AZWYZP00000000082";
        camera(did);
        camera(second);
        final List<byte[]> written = new ArrayList<byte[]>();
        final java.util.Set<AudioTrack> tracks = new java.util.HashSet<AudioTrack>();
        ShadowAudioTrack.OnAudioDataWrittenListener audio = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                synchronized (written) {
                    written.add(data);
                    tracks.add(track);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(audio);
        try {
            manage.openAudioStream(did, "0");
            Waits.until(new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (written) {
                        return !written.isEmpty();
                    }
                }
            });
            byte[] pcm = written.get(0);
            assertEquals(1280, pcm.length);
            int peak = 0;
            for (int i = 0; i < pcm.length; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
            }
            assertTrue("tone decoded: " + peak, peak > 6000 && peak < 10000);
            manage.openAudioStream(second, "0");
            Waits.until(new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (written) {
                        return tracks.size() == 2;
                    }
                }
            });
            manage.closeAudioStream(did, "0");
            manage.closeAudioStream(second, "0");
        } finally {
            ShadowAudioTrack.removeAudioDataListener(audio);
        }
    }

    @Test
    public void ptzTalkSnapshotPlaybackUpgradeAndMessageCallsEachGetTheirReply() throws Exception {
        final String did = "AZWYZP00000000091";
        camera(did);
        Object[][] calls = {
                {Constants.Action.RET_PTZ_CAP, 300}, {Constants.Action.RET_PTZ_NORMAL, 301},
                {Constants.Action.RET_PTZ_PRESET, 302}, {Constants.Action.RET_PTZ_TRACK, 303},
                {Constants.Action.RET_PTZ_CRUISE, 304}, {Constants.Action.RET_START_TALK, 104},
                {Constants.Action.RET_SPEAK, 105}, {Constants.Action.RET_STOP_TALK, 106},
                {Constants.Action.RET_SNAPSHOT, 500}, {Constants.Action.RET_GET_RECORDINFO_BY_MONTH, 400},
                {Constants.Action.RET_GET_RECORDINFO_BY_DAY, 401}, {Constants.Action.RET_PLAYBACK_START, 402},
                {Constants.Action.RET_PLAYBACK_SPEED, 403}, {Constants.Action.RET_PLAYBACK_MANAGE_CHANNEL, 404},
                {Constants.Action.RET_PLAYBACK_SEEK, 405}, {Constants.Action.RET_PLAYBACK_PAUSE, 407},
                {Constants.Action.RET_PLAYBACK_CLOSE, 406}, {Constants.Action.RET_GET_FIREWARE_DESC_LIST, 13},
                {Constants.Action.RET_START_UPGRADE, 14}, {Constants.Action.RET_STOP_UPGRADE, 15},
                {Constants.Action.RET_GET_UPGRADE_STATUS, 16}, {Constants.Action.RET_MESSAGE, 800},
                {Constants.Action.RET_ENTER_AP_MODE, 702},
        };
        for (final Object[] call : calls) {
            Intent intent = reply((String) call[0], did, new Runnable() {
                public void run() {
                    send(did, (Integer) call[1]);
                }
            });
            assertEquals(call[0].toString(), "ok", intent.getStringExtra("result"));
        }
    }

    private void send(String did, int code) {
        switch (code) {
            case 300: manage.ptzCap(did, "0"); break;
            case 301: manage.ptzNormal(did, "0", "left", "10", "50"); break;
            case 302: manage.ptzPreset(did, "0", "set", "1"); break;
            case 303: manage.ptzTrack(did, "0", "start", "1"); break;
            case 304: manage.ptzCruise(did, "0", "start", "1", "1", "10", "5"); break;
            case 104: manage.startTalk(did); break;
            case 105: manage.speak(did); break;
            case 106: manage.stopTalk(did); break;
            case 500: manage.snapshot(did, "0", "3"); break;
            case 400: manage.getRecordinfoByMonth(did, "0", "1", "2026", "12"); break;
            case 401: manage.getRecordInfoByDay(did, "0", "1", "2026", "12", "15"); break;
            case 402: manage.playbackStart(did, "0", "1", "2026-12-15 08:00:00", "2026-12-15 09:00:00"); break;
            case 403: manage.playbackSpeed(did, "2"); break;
            case 404: manage.playbackManageChannel(did, "0", "add"); break;
            case 405: manage.playbackSeek(did, "2026-12-15 08:30:00"); break;
            case 407: manage.playbackPause(did, "1"); break;
            case 406: manage.playbackClose(did); break;
            case 13: manage.getFirewareDescList(did); break;
            case 14: manage.startUpgrade(did, "md5"); break;
            case 15: manage.stopUpgrade(did); break;
            case 16: manage.getUpgradeStatus(did); break;
            case 800: manage.message(did, "0", "motion", "1", "0"); break;
            default: manage.enterAPMode(did); break;
        }
    }

    /** Collects handler messages on the main looper. */
    private static class Messages extends Handler {
        final List<Message> got = new ArrayList<Message>();

        Messages() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }

        boolean has(int what) {
            for (Message msg : got) {
                if (msg.what == what) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void lanProbeFindsTheCameraWithItsIpDidAndMac() throws Exception {
        CameraStandIn camera = CameraStandIn.declare("AZWYZP00000000101", "admin", "secret");
        final Messages handler = new Messages();
        ShakeManager.getInstance().setHandler(handler);
        ShakeManager.getInstance().setSearchTime(2000);
        ShakeManager.getInstance().shaking();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return handler.has(17);
            }
        });
        assertEquals(18, handler.got.get(0).what);
        JSONObject found = new JSONObject(handler.got.get(0).obj.toString());
        assertEquals(camera.did, found.getString("DID"));
        assertEquals(camera.ip(), found.getString("ip"));
        assertEquals(camera.mac(), found.getString("mac"));
    }

    @Test
    public void wifiInfoAndConfigOverUdp() throws Exception {
        CameraStandIn camera = CameraStandIn.declare("AZWYZP00000000111", "admin", "secret");
        final Messages handler = new Messages();
        WifiManager wifi = WifiManager.getInstance();
        wifi.setHandler(handler);
        byte[] ask = new JSONObject().put("mac", camera.mac()).toString().getBytes();
        wifi.setWifiData(new WifiData(700, ask, ask.length));
        wifi.setSearchTime(3000);
        wifi.shaking();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return handler.has(162);
            }
        });
        wifi.stopShaking();
        JSONObject info = new JSONObject(handler.got.get(0).obj.toString());
        assertEquals("ok", info.getString("result"));
        assertEquals(camera.mac(), info.getString("mac"));
        assertEquals("HomeNet", info.getString("ssid"));
        String random = info.getString("random");

        handler.got.clear();
        byte[] set = new JSONObject().put("mac", camera.mac()).put("random", random).put("ssid", "Office")
                .put("password", Base64.encodeToString((random + ":pass1234").getBytes(), Base64.DEFAULT)).toString().getBytes();
        wifi.setWifiData(new WifiData(701, set, set.length));
        wifi.shaking();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return handler.has(162);
            }
        });
        wifi.stopShaking();
        assertEquals("ok", new JSONObject(handler.got.get(0).obj.toString()).getString("result"));
        assertEquals("Office", camera.wifiSsid);
        assertEquals("pass1234", camera.wifiPassword);
    }

    @Test
    public void realMediaHeaderReadsItsLittleEndianFields() {
        byte[] data = new byte[32];
        data[4] = 2;
        data[8] = (byte) 0x34;
        data[9] = (byte) 0x12;
        data[12] = 3;
        data[14] = 7;
        data[15] = (byte) 0x8a;
        data[16] = 1;
        data[17] = 1;
        data[28] = (byte) 0xff;
        data[29] = 1;
        RealMediaHeader header = new RealMediaHeader();
        header.setData(data);
        assertEquals(2, header.getFrametype());
        assertEquals(0x1234, header.getFrameno());
        assertEquals(3, header.getChannel());
        assertEquals(7, header.getStream_id());
        assertEquals(0x8a, header.getCodec_id());
        assertEquals(257, header.getTv_sec());
        assertEquals(511, header.getMedia_length());
        assertEquals(ConstantsCore.SIO_TYPE.AUDIO, header.getStreamIOType());
        data[15] = 78;
        header.setData(data);
        assertEquals(ConstantsCore.SIO_TYPE.VIDEO, header.getStreamIOType());
    }

    @Test
    public void memoryAndDecodeThreadsAreHandedOutAndTakenBack() throws Exception {
        VideoMemoryManage memory = VideoMemoryManage.getInstance();
        List<byte[]> buffers = new ArrayList<byte[]>();
        for (byte[] b; (b = memory.allocateReadBuffMemory()) != null; ) {
            buffers.add(b);
        }
        assertTrue(buffers.size() <= DecodeVideoManage.DECODE_MAX);
        memory.freeReadBuffMemory(buffers.get(0));
        memory.freeReadBuffMemory(buffers.get(0));
        assertTrue(memory.allocateReadBuffMemory() == buffers.get(0));
        assertTrue(memory.allocateReadBuffMemory() == null);
        for (byte[] b : buffers) {
            memory.freeReadBuffMemory(b);
        }

        memory.allocateVideoMemory("X_0", ConstantsCore.ZWP2P_QUALITY_LEVEL.SUPPER);
        memory.allocateVideoMemory("Y_0", ConstantsCore.ZWP2P_QUALITY_LEVEL.SUPPER);
        assertTrue(memory.getVideoMemory("X_0", 320, 240) == null);
        assertTrue(memory.getVideoMemory("Y_0", 1280, 720) == memory.mainVideoMemory);
        memory.allocateVideoMemory("Z_0", ConstantsCore.ZWP2P_QUALITY_LEVEL.MIDDLE);
        assertTrue(memory.getVideoMemory("Z_0", 1280, 720) == null);
        assertTrue(memory.getVideoMemory("Z_0", 320, 240) != null);
        memory.freeVideoMemory("Y_0");
        memory.freeVideoMemory("Z_0");

        DecodeVideoManage decode = DecodeVideoManage.getInstance();
        java.lang.reflect.Field field = DecodeVideoManage.class.getDeclaredField("mapUsedDecodeVideoThread");
        field.setAccessible(true);
        Map<?, ?> used = (Map<?, ?>) field.get(decode);
        assertTrue(used.isEmpty());
        decode.openStream("K", 0, null);
        decode.openStream("K", 0, null);
        assertEquals(1, used.size());
        decode.closeStream("K", 0);
        assertTrue(used.isEmpty());
        for (int i = 0; i <= DecodeVideoManage.DECODE_MAX; i++) {
            decode.openStream("K", i, null);
        }
        assertEquals(DecodeVideoManage.DECODE_MAX, used.size());
        assertFalse(used.containsKey("K" + DecodeVideoManage.DECODE_MAX));
        for (int i = 0; i < DecodeVideoManage.DECODE_MAX; i++) {
            decode.closeStream("K", i);
        }
        assertTrue(used.isEmpty());
    }

    @Test
    public void aFailedWriteReconnectsToTheRestartedCamera() throws Exception {
        final String did = "AZWYZP00000000131";
        camera(did);
        java.lang.reflect.Field field = DevicesManage.class.getDeclaredField("m_mapP2PDevice");
        field.setAccessible(true);
        final com.welteren.gcd10000.core.device.P2PDev dev = (com.welteren.gcd10000.core.device.P2PDev) ((Map<?, ?>) field.get(manage)).get(did);
        CameraStandIn.declare(did, "admin", "secret");
        assertTrue(manage.getDeviceSysTime(did) < 0);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return dev.checkStatus() == 0;
            }
        });
        reply(Constants.Action.RET_GET_DEVICETIME, did, new Runnable() {
            public void run() {
                manage.getDeviceSysTime(did);
            }
        });
    }

    @Test
    public void aCommandWhoseLengthPassesItsDataIsDropped() throws Exception {
        final String did = "AZWYZP00000000121";
        final List<String> got = new ArrayList<String>();
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context context, Intent intent) {
                got.add(intent.getStringExtra("DID"));
            }
        };
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, new android.content.IntentFilter(Constants.Action.RET_AUTH), android.content.Context.RECEIVER_NOT_EXPORTED);
        byte[] body = "{\"result\":\"ok\"}".getBytes();
        byte[] packet = new byte[16 + body.length];
        packet[0] = (byte) 0xa3;
        packet[1] = 0x01;
        packet[3] = (byte) 0xff;
        packet[4] = 11;
        System.arraycopy(body, 0, packet, 16, body.length);
        packet[12] = (byte) (body.length + 1);
        DevicesManage.receiveCommad(did, packet);
        packet[12] = (byte) body.length;
        DevicesManage.receiveCommad(did, packet);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        app.unregisterReceiver(receiver);
        assertEquals(1, got.size());
    }
}
