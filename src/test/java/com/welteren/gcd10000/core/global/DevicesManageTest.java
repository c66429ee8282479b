/*
 * Exercises DevicesManage against CameraStandIn cameras and checks the parts it hands work to:
 * audio into AudioTrack, request/reply commands, the pools of VideoMemoryManage and
 * DecodeVideoManage, reconnection after failed writes, and the length check on incoming command
 * packets. camera() declares a camera, connects it through the shared DevicesManage singleton and
 * records the did. tearDown disconnects those dids before the cameras are cleared. Replies are
 * awaited through Waits.broadcast, and private state is read by reflection. The test that replaces
 * DecodeVideoManage's static instance puts the original back.
 */
package com.welteren.gcd10000.core.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.core.device.P2PDev;
import com.welteren.gcd10000.core.thread.DecodeVideoThread;
import com.welteren.gcd10000.global.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicesManageTest {
    /**
     * The app-wide singleton; all tests share its connections, which is why tearDown disconnects
     * each did it connected.
     */
    private final DevicesManage manage = DevicesManage.getInstance();
    private final List<String> connected = new ArrayList<String>();

    @After
    public void tearDown() {
        manage.disconnectDevice(connected.toArray(new String[0]));
        CameraStandIn.clear();
    }

    @org.junit.Before
    public void setUp() throws Exception {
        // Class.forName initializes Waits before the test body, so any static setup it has runs
        // first.
        Class.forName(Waits.class.getName());
    }

    private CameraStandIn camera(String did) {
        // Connects right after declaring. The did is recorded so tearDown disconnects it even if
        // the test fails.
        CameraStandIn camera = CameraStandIn.declare(did, "admin", "secret");
        manage.connectDevice(did);
        connected.add(did);
        return camera;
    }

    /**
     * Returns the intent that Waits.broadcast yields for this action and did once send has run.
     */
    private Intent reply(String action, String did, Runnable send) throws Exception {
        return Waits.broadcast(action, did, send);
    }

    @Test
    public void audioStreamFeedsDecodedPcmToTheAudioTrack() throws Exception {
        final String did = "AZWYZP00000000081";
        final String second = "AZWYZP00000000082";
        camera(did);
        camera(second);
        final List<byte[]> written = new ArrayList<byte[]>();
        final Set<AudioTrack> tracks = new HashSet<AudioTrack>();
        // Collects every buffer written to any AudioTrack, together with the tracks used. Writes
        // arrive off the test thread, so both collections share one lock.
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
            // a frame of five chunks: four fill the buffer, and each chunk follows the one before
            byte[] pcm = written.get(0);
            // 2560 bytes are 1280 16-bit samples.
            assertEquals(2560, pcm.length);
            int peak = 0;
            int step = 0;
            for (int i = 0, previous = 0; i < pcm.length; i += 2) {
                // Little-endian 16-bit PCM: the low byte is masked to 0..255, the high byte is
                // shifted up, and the short cast restores the sign. For example, bytes 0x00, 0xE0
                // give -8192.
                int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
                // step is the largest jump between neighbouring samples; the first sample has no
                // neighbour, so it counts as 0.
                step = i == 0 ? 0 : Math.max(step, Math.abs(sample - previous));
                previous = sample;
            }
            // The peak must fall between 6000 and 10000 and no jump may exceed 3500: a tone was
            // decoded, and the chunks join without a break.
            assertTrue("tone decoded: " + peak, peak > 6000 && peak < 10000);
            assertTrue("tone unbroken: " + step, step < 3500);
            // A second device's stream must get its own AudioTrack, giving two distinct tracks.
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
            // ShadowAudioTrack keeps listeners statically, so this one is removed even if an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(audio);
        }
    }

    @Test
    public void ptzTalkSnapshotPlaybackUpgradeAndMessageCallsEachGetTheirReply() throws Exception {
        final String did = "AZWYZP00000000091";
        camera(did);
        // Pairs each reply action with the code that send() maps to a DevicesManage call, and
        // every call must be answered with result "ok". The action is the assertion message, so a
        // failure names the call.
        Object[][] calls = {
                {Constants.Action.RET_PTZ_PRESET, 302}, {Constants.Action.RET_PTZ_TRACK, 303},
                {Constants.Action.RET_PTZ_CRUISE, 304}, {Constants.Action.RET_START_TALK, 104},
                {Constants.Action.RET_SPEAK, 105}, {Constants.Action.RET_STOP_TALK, 106},
                {Constants.Action.RET_SNAPSHOT, 500}, {Constants.Action.RET_GET_RECORDINFO_BY_MONTH, 400},
                {Constants.Action.RET_PLAYBACK_SPEED, 403}, {Constants.Action.RET_PLAYBACK_MANAGE_CHANNEL, 404},
                {Constants.Action.RET_PLAYBACK_SEEK, 405}, {Constants.Action.RET_PLAYBACK_PAUSE, 407},
                {Constants.Action.RET_GET_FIREWARE_DESC_LIST, 13}, {Constants.Action.RET_START_UPGRADE, 14},
                {Constants.Action.RET_STOP_UPGRADE, 15}, {Constants.Action.RET_GET_UPGRADE_STATUS, 16},
                {Constants.Action.RET_MESSAGE, 800},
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
        // Codes not listed, here 800, fall through to message().
        switch (code) {
            case 302: manage.ptzPreset(did, "0", "set", "1"); break;
            case 303: manage.ptzTrack(did, "0", "start", "1"); break;
            case 304: manage.ptzCruise(did, "0", "start", "1", "1", "10", "5"); break;
            case 104: manage.startTalk(did); break;
            case 105: manage.speak(did); break;
            case 106: manage.stopTalk(did); break;
            case 500: manage.snapshot(did, "0", "3"); break;
            case 400: manage.getRecordinfoByMonth(did, "0", "1", "2026", "12"); break;
            case 403: manage.playbackSpeed(did, "2"); break;
            case 404: manage.playbackManageChannel(did, "0", "add"); break;
            case 405: manage.playbackSeek(did, "2026-12-15 08:30:00"); break;
            case 407: manage.playbackPause(did, "1"); break;
            case 13: manage.getFirewareDescList(did); break;
            case 14: manage.startUpgrade(did, "md5"); break;
            case 15: manage.stopUpgrade(did); break;
            case 16: manage.getUpgradeStatus(did); break;
            default: manage.message(did, "0", "motion", "1", "0"); break;
        }
    }

    @Test
    public void memoryAndDecodeThreadsAreHandedOutAndTakenBack() throws Exception {
        VideoMemoryManage memory = VideoMemoryManage.getInstance();
        List<byte[]> buffers = new ArrayList<byte[]>();
        // Takes read buffers until the pool returns null; there may be at most DECODE_MAX of them.
        for (byte[] b; (b = memory.allocateReadBuffMemory()) != null; ) {
            buffers.add(b);
        }
        assertTrue(buffers.size() <= DecodeVideoManage.DECODE_MAX);
        // Freeing the same buffer twice must return it to the pool only once: it is handed out
        // again, and the next request gets null.
        memory.freeReadBuffMemory(buffers.get(0));
        memory.freeReadBuffMemory(buffers.get(0));
        assertTrue(memory.allocateReadBuffMemory() == buffers.get(0));
        assertTrue(memory.allocateReadBuffMemory() == null);
        // Returns every buffer so that later tests find a full pool.
        for (byte[] b : buffers) {
            memory.freeReadBuffMemory(b);
        }

        // Two SUPPER requests: X then asks for 320x240 and gets null, while Y asks for 1280x720
        // and gets mainVideoMemory.
        memory.allocateVideoMemory("X_0", ConstantsCore.ZWP2P_QUALITY_LEVEL.SUPPER);
        memory.allocateVideoMemory("Y_0", ConstantsCore.ZWP2P_QUALITY_LEVEL.SUPPER);
        assertTrue(memory.getVideoMemory("X_0", 320, 240) == null);
        assertTrue(memory.getVideoMemory("Y_0", 1280, 720) == memory.mainVideoMemory);
        // A MIDDLE request gets null at 1280x720 but gets memory at 320x240.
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
        // Opening the same did and channel twice uses one slot, and closing it frees that slot.
        decode.openStream("K", 0, null);
        decode.openStream("K", 0, null);
        assertEquals(1, used.size());
        decode.closeStream("K", 0);
        assertTrue(used.isEmpty());
        // DECODE_MAX + 1 opens leave DECODE_MAX slots. The last one, key "K" + DECODE_MAX, gets
        // none, which also shows that keys are the did followed by the channel.
        for (int i = 0; i <= DecodeVideoManage.DECODE_MAX; i++) {
            decode.openStream("K", i, null);
        }
        assertEquals(DecodeVideoManage.DECODE_MAX, used.size());
        assertFalse(used.containsKey("K" + DecodeVideoManage.DECODE_MAX));
        for (int i = 0; i < DecodeVideoManage.DECODE_MAX; i++) {
            decode.closeStream("K", i);
        }
        assertTrue(used.isEmpty());

        // Calling go() after kill() must start a new thread and let the old one end within 3 s.
        DecodeVideoThread thread = new DecodeVideoThread();
        java.lang.reflect.Field main = thread.getClass().getDeclaredField("main");
        main.setAccessible(true);
        thread.go();
        Thread first = (Thread) main.get(thread);
        thread.kill();
        thread.go();
        first.join(3000);
        assertFalse(first.isAlive());
        // Ends the second thread so it does not outlive the test.
        stop(thread, main);

        // Clears the static instance so that two threads race on getInstance; both must receive
        // the same manager.
        java.lang.reflect.Field instance = DecodeVideoManage.class.getDeclaredField("manager");
        instance.setAccessible(true);
        instance.set(null, null);
        final DecodeVideoManage[] got = new DecodeVideoManage[2];
        Thread[] callers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int caller = i;
            callers[i] = new Thread() {
                public void run() {
                    got[caller] = DecodeVideoManage.getInstance();
                }
            };
            callers[i].start();
        }
        callers[0].join();
        callers[1].join();
        // The result is kept and asserted only after cleanup, so even a failure leaves no extra
        // decode threads and restores the app's manager.
        boolean one = got[0] == got[1];
        // the threads of the managers made here end, and the app's manager is back
        java.lang.reflect.Field threads = DecodeVideoManage.class.getDeclaredField("listDecodeVideoThread");
        threads.setAccessible(true);
        // Goes through a set, so the threads of a single shared manager are stopped only once.
        for (DecodeVideoManage made : new HashSet<DecodeVideoManage>(java.util.Arrays.asList(got))) {
            for (Object each : (List<?>) threads.get(made)) {
                stop((DecodeVideoThread) each, main);
            }
        }
        instance.set(null, decode);
        assertTrue(one);
    }

    private static void stop(DecodeVideoThread thread, java.lang.reflect.Field main) throws Exception {
        // The running thread is read before kill, so the join waits on that thread.
        Thread running = (Thread) main.get(thread);
        thread.kill();
        running.join();
    }

    @Test
    public void failedWritesReconnectOnceToTheRestartedCamera() throws Exception {
        final String did = "AZWYZP00000000131";
        camera(did);
        // Reads the P2PDev that the manager holds for the did.
        java.lang.reflect.Field field = DevicesManage.class.getDeclaredField("m_mapP2PDevice");
        field.setAccessible(true);
        final P2PDev dev = (P2PDev) ((Map<?, ?>) field.get(manage)).get(did);
        java.lang.reflect.Field sessions = CameraStandIn.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        // Declaring the did again gives the camera whose open sessions are counted.
        final List<?> open = (List<?>) sessions.get(CameraStandIn.declare(did, "admin", "secret"));
        // Both calls must fail with a negative result, and each failure starts a reconnect.
        assertTrue(manage.getDeviceSysTime(did) < 0);
        assertTrue(manage.getDeviceSysTime(did) < 0);
        // until both reconnects are over: neither hangs, and they leave one session
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only when no thread is inside P2PDev.connectDev or disconnDev and
                // the device reports status 0.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals(P2PDev.class.getName()) && frame.getMethodName().matches("connectDev|disconnDev")) {
                            return false;
                        }
                    }
                }
                return dev.checkStatus() == 0;
            }
        });
        // Exactly one session must be left open, and a later call must get its RET_GET_DEVICETIME
        // reply.
        assertEquals(1, open.size());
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
        // Records the DID of every RET_AUTH broadcast.
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context context, Intent intent) {
                got.add(intent.getStringExtra("DID"));
            }
        };
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // RECEIVER_NOT_EXPORTED limits the receiver to the app's own broadcasts.
        app.registerReceiver(receiver, new android.content.IntentFilter(Constants.Action.RET_AUTH), android.content.Context.RECEIVER_NOT_EXPORTED);
        byte[] body = "{\"result\":\"ok\"}".getBytes();
        // A 16-byte header followed by the JSON body; byte 12 carries the body's declared length.
        byte[] packet = new byte[16 + body.length];
        packet[0] = (byte) 0xa3;
        packet[1] = 0x01;
        packet[3] = (byte) 0xff;
        packet[4] = 11;
        System.arraycopy(body, 0, packet, 16, body.length);
        // Declared one byte longer than the body, so this packet must be dropped. The next one,
        // with the exact length, must give the only broadcast.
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
        // Exactly one RET_AUTH arrives, so the first packet produced none.
        assertEquals(1, got.size());
    }
}
