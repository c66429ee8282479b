/*
 * Camera stand-in (a device): the cameras that a run or a test declares (DID, admin user,
 * password). Reached through the PPCS replacement: it answers each command on channel 0 with the
 * same command code and a JSON body (a set stores what it was sent, the matching get returns it),
 * streams H.264 frames (JCodec) of a picture it generates and G.711 frames of a tone on channel 1.
 * A DID whose sixth character is N has 4 channels, else 1. On UDP at welteren.lan.host, port
 * 5555, it answers the LAN probe and the Wi-Fi info and config commands (700, 701).
 */
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import android.util.Base64;

public class CameraStandIn {
    public static final int COMMAND_SYNC_CODE = 0xff0001a3;
    public static final int AV_SYNC_CODE = 0xff0001a5;
    public static final int CODEC_H264 = 78;
    public static final int CODEC_G711A = 0x8a;
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int LAN_PORT = 5555;
    private static DatagramSocket lan;
    private static final Map<String, CameraStandIn> cameras = new HashMap<String, CameraStandIn>();

    public final String did;
    public final String user;
    public volatile String password;
    public final int channels;
    /** Capabilities reported on DEVICECAP; a test may change them. */
    public final JSONObject caps = new JSONObject();
    /** Sessions beyond this number are told TOO_MANY_CLIENT. */
    public int maxClients = 8;
    /** Each command code that the camera received, in order. */
    public final List<Integer> received = new ArrayList<Integer>();
    /** Each direction that a PTZ command (301) moved the camera, in order. */
    public final List<String> ptzMoves = new ArrayList<String>();
    /** The height of the pictures of the streams that start from now on; a test may change it. */
    public volatile int height = HEIGHT;
    /** The Wi-Fi network the camera joins, and the random that a Wi-Fi config must carry. */
    public volatile String wifiSsid = "HomeNet";
    public volatile String wifiPassword = "";
    public final String random;
    private final String initialPassword;
    private final Map<String, JSONObject> settings = new HashMap<String, JSONObject>();
    private final List<Session> sessions = new ArrayList<Session>();
    private long clockOffsetMs;
    private int tzOffsetSec;
    private int formatProgress = 100;

    private CameraStandIn(String did, String user, String password) {
        this.did = did;
        this.user = user;
        this.password = password;
        this.initialPassword = password;
        this.random = String.valueOf(Math.abs(did.hashCode() % 100000));
        this.channels = did.length() > 5 && did.charAt(5) == 'N' ? 4 : 1;
        resetSettings();
    }

    public static synchronized CameraStandIn declare(String did, String user, String password) {
        CameraStandIn camera = new CameraStandIn(did, user, password);
        startLan();
        CameraStandIn old = cameras.put(did, camera);
        if (old != null) {
            old.closeAll();
        }
        return camera;
    }

    public static synchronized CameraStandIn find(String did) {
        return did == null ? null : cameras.get(did);
    }

    /** Removes every camera and closes their sessions. */
    public static synchronized void clear() {
        for (CameraStandIn camera : cameras.values()) {
            camera.closeAll();
        }
        cameras.clear();
    }

    public Session open() {
        Session session = new Session();
        int open;
        synchronized (sessions) {
            sessions.add(session);
            open = sessions.size();
        }
        if (open > maxClients) {
            session.reply(0, result("too many client"));
        }
        return session;
    }

    private void closeAll() {
        List<Session> all;
        synchronized (sessions) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session session : all) {
            session.close();
        }
    }

    private synchronized void resetSettings() {
        settings.clear();
        password = initialPassword;
        clockOffsetMs = 0;
        tzOffsetSec = 0;
        try {
            if (caps.length() == 0) {
                for (String key : new String[] {"sd", "hdd", "wifi", "audio", "two_way_audio", "alarmin", "alarmout", "other"}) {
                    caps.put(key, "hdd".equals(key) ? "no" : "yes");
                }
            }
            for (int channel = 0; channel < channels; channel++) {
                put(210, channel, new JSONObject().put("mode", "disable"));
                put(208, channel, new JSONObject().put("mode", "auto").put("start_hour", "18").put("start_min", "0")
                        .put("start_sec", "0").put("stop_hour", "6").put("stop_min", "0").put("stop_sec", "0"));
                JSONArray schedule = new JSONArray();
                for (int day = 0; day < 7; day++) {
                    schedule.put(new JSONObject().put("day", String.valueOf(day)).put("time", repeat('0', 48)));
                }
                put(206, channel, new JSONObject().put("schedule", schedule));
                put(204, channel, new JSONObject().put("video", new JSONObject().put("codec", "h264").put("quality", "3"))
                        .put("audio", new JSONObject().put("codec", "g711a").put("freq", "8000").put("sample", "16")));
            }
            JSONArray netcard = new JSONArray();
            netcard.put(new JSONObject().put("type", "wire").put("dhcp", "false").put("ip", ip())
                    .put("netmask", "255.255.255.0").put("gw", "192.168.1.1").put("mac", mac())
                    .put("dns1", "192.168.1.1").put("dns2", "8.8.8.8"));
            netcard.put(new JSONObject().put("type", "wireless").put("dhcp", "true").put("ip", "192.168.1.89")
                    .put("netmask", "255.255.255.0").put("gw", "192.168.1.1").put("mac", mac())
                    .put("dns1", "192.168.1.1").put("dns2", "8.8.8.8"));
            put(703, -1, new JSONObject().put("netcard", netcard));
            put(212, -1, new JSONObject().put("email", new JSONObject().put("host", "").put("port", "25")
                    .put("sender_addr", "").put("sender_psw", "").put("receiver1", "").put("receiver2", "").put("receiver3", ""))
                    .put("action", new JSONObject().put("enable", "0")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera's IP address on the LAN, made from its DID. */
    public String ip() {
        return "192.168.1." + (10 + Math.abs(did.hashCode() % 200));
    }

    /** The camera's MAC address, made from its DID. */
    public String mac() {
        int hash = did.hashCode();
        return String.format("00:1A:%02X:%02X:%02X:%02X", (hash >> 24) & 0xFF, (hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF);
    }

    /** The stored settings that a get command returns. */
    public synchronized JSONObject setting(int getCode, int channel) {
        return settings.get(getCode + ":" + channel);
    }

    private synchronized void put(int getCode, int channel, JSONObject value) {
        settings.put(getCode + ":" + channel, value);
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static JSONObject result(String result) {
        try {
            return new JSONObject().put("result", result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static int channelOf(JSONObject request) {
        String channel = request.optString("channel", "-1");
        try {
            return Integer.parseInt(channel);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Calendar clock() {
        Calendar calendar = Calendar.getInstance(new SimpleTimeZone(tzOffsetSec * 1000, "GMT"));
        calendar.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        return calendar;
    }

    /** Answers one command; null when the command has no reply. */
    synchronized JSONObject answer(Session session, int code, JSONObject request) throws Exception {
        received.add(code);
        int channel = channelOf(request);
        switch (code) {
            case 11: {
                String auth = request.optString("auth");
                if (!user.equals(request.optString("username"))) {
                    return result("usr");
                }
                return result(md5(did + ":" + user + ":" + password).equalsIgnoreCase(auth) ? "ok" : "pwd");
            }
            case 12: {
                String auth = new String(Base64.decode(request.optString("auth"), Base64.DEFAULT), "UTF-8");
                if (!auth.equals(did + ":" + user + ":" + password)) {
                    return result("pwd");
                }
                password = new String(Base64.decode(request.optString("new_password"), Base64.DEFAULT), "UTF-8");
                return result("ok");
            }
            case 200:
                return result("ok").put("channel", String.valueOf(channels)).put("model", "stand-in")
                        .put("version", "1.0");
            case 201: {
                JSONObject reply = new JSONObject(caps.toString());
                return reply.put("result", "ok");
            }
            case 100:
            case 101:
            case 402:
            case 406:
                if (channel >= channels) {
                    return result("invalid_channel");
                }
                session.stream(code, channel < 0 ? 0 : channel, request);
                return result("ok");
            case 102:
            case 103:
                session.audio(code == 102);
                return result("ok");
            case 202: {
                Calendar c = clock();
                return result("ok").put("year", String.valueOf(c.get(Calendar.YEAR)))
                        .put("month", String.valueOf(c.get(Calendar.MONTH) + 1)).put("day", String.valueOf(c.get(Calendar.DATE)))
                        .put("hour", String.valueOf(c.get(Calendar.HOUR_OF_DAY))).put("minute", String.valueOf(c.get(Calendar.MINUTE)))
                        .put("second", String.valueOf(c.get(Calendar.SECOND))).put("tz_offset", String.valueOf(tzOffsetSec));
            }
            case 203: {
                tzOffsetSec = Integer.parseInt(request.getString("tz_offset"));
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.clear();
                c.set(Integer.parseInt(request.getString("year")), Integer.parseInt(request.getString("month")) - 1,
                        Integer.parseInt(request.getString("day")), Integer.parseInt(request.getString("hour")),
                        Integer.parseInt(request.getString("minute")), Integer.parseInt(request.getString("second")));
                clockOffsetMs = c.getTimeInMillis() - tzOffsetSec * 1000L - System.currentTimeMillis();
                return result("ok");
            }
            case 204:
            case 206:
            case 208:
            case 210:
            case 212:
            case 703: {
                JSONObject stored = setting(code, code == 212 || code == 703 ? -1 : Math.max(channel, 0));
                if (stored == null) {
                    return result("invalid_channel");
                }
                return new JSONObject(stored.toString()).put("result", "ok").put("channel", String.valueOf(Math.max(channel, 0)));
            }
            case 205:
            case 207:
            case 209:
            case 211:
            case 213:
            case 704: {
                JSONObject stored = new JSONObject(request.toString());
                stored.remove("channel");
                if (code == 704) {
                    stored.put("netcard", request.getJSONArray("netcard"));
                }
                put(code - 1, code == 213 || code == 704 ? -1 : Math.max(channel, 0), stored);
                return result("ok");
            }
            case 401:
                return result("ok").put("channel", String.valueOf(Math.max(channel, 0))).put("record", recordsOfDay(request));
            case 600:
                return result("ok").put("total", "7580").put("free", formatProgress < 100 ? "0" : "6120")
                        .put("status", formatProgress < 100 ? "formatting" : "rw");
            case 601:
                formatProgress = 0;
                return result("ok");
            case 602:
                formatProgress = Math.min(100, formatProgress + 25);
                return result("ok").put("process", String.valueOf(formatProgress));
            case 13:
                return result("ok").put("list", new JSONArray());
            case 16:
                return result("ok").put("status", "idle").put("process", "0");
            case 17:
                resetSettings();
                return result("ok");
            case 300:
                return result("ok").put("channel", String.valueOf(Math.max(channel, 0))).put("ptz", "1");
            case 301:
                ptzMoves.add(request.optString("cmd"));
                return result("ok");
            default:
                return result("ok");
        }
    }

    /** Recordings of a day: one per run of equal, non-zero half-hour slots of that weekday's schedule. */
    private JSONArray recordsOfDay(JSONObject request) throws Exception {
        JSONArray records = new JSONArray();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(Integer.parseInt(request.getString("year")), Integer.parseInt(request.getString("month")) - 1,
                Integer.parseInt(request.getString("day")));
        String weekday = String.valueOf(day.get(Calendar.DAY_OF_WEEK) - 1);
        JSONArray schedule = setting(206, Math.max(channelOf(request), 0)).getJSONArray("schedule");
        String slots = null;
        for (int i = 0; i < schedule.length(); i++) {
            if (weekday.equals(schedule.getJSONObject(i).optString("day"))) {
                slots = schedule.getJSONObject(i).optString("time");
            }
        }
        if (slots == null) {
            return records;
        }
        String date = String.format("%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        int start = 0;
        for (int i = 1; i <= slots.length(); i++) {
            if (i == slots.length() || slots.charAt(i) != slots.charAt(start)) {
                if (slots.charAt(start) != '0') {
                    records.put(new JSONObject().put("record_type", String.valueOf(slots.charAt(start)))
                            .put("start_time", date + " " + halfHour(start)).put("end_time", date + " " + halfHour(i)));
                }
                start = i;
            }
        }
        return records;
    }

    private static String halfHour(int slot) {
        return slot >= 48 ? "23:59:59" : String.format("%02d:%02d:00", slot / 2, (slot % 2) * 30);
    }

    private static void startLan() {
        if (lan != null) {
            return;
        }
        try {
            String host = System.getProperty("welteren.lan.host", "127.0.0.1");
            lan = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), LAN_PORT));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread("camera-lan") {
            public void run() {
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        lan.receive(packet);
                        List<CameraStandIn> all;
                        synchronized (CameraStandIn.class) {
                            all = new ArrayList<CameraStandIn>(cameras.values());
                        }
                        for (CameraStandIn camera : all) {
                            byte[] reply = camera.answerLan(packet.getData(), packet.getLength());
                            if (reply != null) {
                                lan.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** The reply to a LAN probe (8 bytes) or to a Wi-Fi command; null when this camera does not answer. */
    byte[] answerLan(byte[] data, int length) throws Exception {
        if (length == 8) {
            byte[] reply = new byte[168];
            String[] mac = mac().split(":");
            for (int i = 0; i < 6; i++) {
                reply[17 + i] = (byte) Integer.parseInt(mac[i], 16);
            }
            byte[] ip = ip().getBytes("UTF-8");
            System.arraycopy(ip, 0, reply, 24, ip.length);
            byte[] id = did.getBytes("UTF-8");
            System.arraycopy(id, 0, reply, 136, Math.min(32, id.length));
            return reply;
        }
        if (length < 16 || intAt(data, 0) != COMMAND_SYNC_CODE || 16 + intAt(data, 12) > length) {
            return null;
        }
        int code = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
        JSONObject request = new JSONObject(new String(data, 16, intAt(data, 12), "UTF-8"));
        if (!mac().equalsIgnoreCase(request.optString("mac")) || (code != 700 && code != 701)) {
            return null;
        }
        synchronized (this) {
            received.add(code);
        }
        JSONObject reply = result("ok");
        if (code == 701) {
            String secret = new String(Base64.decode(request.optString("password"), Base64.DEFAULT), "UTF-8");
            if (!random.equals(request.optString("random")) || !secret.startsWith(random + ":")) {
                reply = result("auth_failure");
            } else {
                wifiSsid = request.optString("ssid");
                wifiPassword = secret.substring(random.length() + 1);
            }
        }
        byte[] json = reply.put("mac", mac()).put("ssid", wifiSsid).put("random", random).toString().getBytes("UTF-8");
        byte[] packet = new byte[16 + json.length];
        putInt(packet, 0, COMMAND_SYNC_CODE);
        packet[4] = (byte) code;
        packet[5] = (byte) (code >> 8);
        putInt(packet, 12, json.length);
        System.arraycopy(json, 0, packet, 16, json.length);
        return packet;
    }

    /** One connection of the app to this camera. */
    public class Session {
        private final ByteQueue[] toApp = new ByteQueue[8];
        private final ByteQueue commands = new ByteQueue();
        private final Map<Integer, Thread> videoStreams = new HashMap<Integer, Thread>();
        private Thread audioStream;
        private volatile boolean closed;

        Session() {
            for (int i = 0; i < toApp.length; i++) {
                toApp[i] = new ByteQueue();
            }
        }

        public boolean isClosed() {
            return closed;
        }

        public int read(int channel, byte[] buffer, int length, int timeoutMs) {
            return toApp[channel & 7].take(buffer, length, timeoutMs, this);
        }

        /** Channel 0 carries commands; the media control channel 2 needs no answer. */
        public void write(int channel, byte[] data, int length) {
            if (channel != 0) {
                return;
            }
            commands.put(data, 0, length);
            byte[] header = new byte[16];
            while (commands.peek(header, 16) == 16) {
                int bodyLength = intAt(header, 12);
                if (commands.size() < 16 + bodyLength) {
                    return;
                }
                byte[] packet = new byte[16 + bodyLength];
                commands.take(packet, packet.length, 0, this);
                int code = (header[4] & 0xFF) | ((header[5] & 0xFF) << 8);
                try {
                    JSONObject request = bodyLength == 0 ? new JSONObject() : new JSONObject(new String(packet, 16, bodyLength, "UTF-8"));
                    JSONObject reply = answer(this, code, request);
                    if (reply != null) {
                        reply(code, reply);
                    }
                } catch (Exception e) {
                    reply(code, result("param error"));
                }
            }
        }

        void reply(int code, JSONObject body) {
            try {
                byte[] json = body.toString().getBytes("UTF-8");
                byte[] packet = new byte[16 + json.length];
                putInt(packet, 0, COMMAND_SYNC_CODE);
                packet[4] = (byte) code;
                packet[5] = (byte) (code >> 8);
                putInt(packet, 12, json.length);
                System.arraycopy(json, 0, packet, 16, json.length);
                toApp[0].put(packet, 0, packet.length);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void close() {
            closed = true;
            synchronized (this) {
                for (Thread stream : videoStreams.values()) {
                    stream.interrupt();
                }
                videoStreams.clear();
                if (audioStream != null) {
                    audioStream.interrupt();
                    audioStream = null;
                }
            }
            for (ByteQueue queue : toApp) {
                queue.wake();
            }
            synchronized (sessions) {
                sessions.remove(this);
            }
        }

        /**
         * Open (100) or playback start (402) starts a channel's frames, in place of the ones it
         * sends; close (101, 406) stops them.
         */
        synchronized void stream(int code, final int channel, JSONObject request) {
            int key = channel;
            Thread old = videoStreams.remove(key);
            if (old != null) {
                old.interrupt();
            }
            if (code == 100 || code == 402) {
                final long startMs = code == 402 ? playbackStart(request) : -1;
                final byte streamId = (byte) (code == 402 ? 1 : 0);
                Thread thread = new Thread("camera-video-" + did + "-" + channel) {
                    public void run() {
                        sendVideo(this, channel, streamId, startMs);
                    }
                };
                thread.setDaemon(true);
                videoStreams.put(key, thread);
                thread.start();
            }
        }

        synchronized void audio(boolean start) {
            if (audioStream != null) {
                audioStream.interrupt();
                audioStream = null;
            }
            if (start) {
                audioStream = new Thread("camera-audio-" + did) {
                    public void run() {
                        sendAudio(this);
                    }
                };
                audioStream.setDaemon(true);
                audioStream.start();
            }
        }

        private long playbackStart(JSONObject request) {
            try {
                return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(request.getString("start_time")).getTime();
            } catch (Exception e) {
                return System.currentTimeMillis();
            }
        }

        private void sendVideo(Thread self, int channel, byte streamId, long startMs) {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            Picture picture = Picture.create(WIDTH, height, ColorSpace.YUV420J);
            ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
            long began = System.currentTimeMillis();
            for (int frameNo = 0; !closed && !self.isInterrupted(); frameNo++) {
                paint(picture, channel, frameNo);
                out.clear();
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, out);
                ByteBuffer data = frame.getData();
                byte[] payload = new byte[data.remaining()];
                data.get(payload);
                long time = (startMs < 0 ? began : startMs) + frameNo * 100L;
                sendMedia(channel, frame.isKeyFrame() ? 1 : 2, frameNo, streamId, CODEC_H264, time, payload);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void sendAudio(Thread self) {
            for (int frameNo = 0; !closed && !self.isInterrupted(); frameNo++) {
                byte[] payload = new byte[1600];
                for (int i = 0; i < payload.length; i++) {
                    double t = (frameNo * payload.length + i) / 8000.0;
                    payload[i] = linearToAlaw((int) (8000 * Math.sin(2 * Math.PI * 440 * t)));
                }
                sendMedia(0, 8, frameNo, (byte) 0, CODEC_G711A, System.currentTimeMillis(), payload);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void sendMedia(int channel, int frameType, int frameNo, byte streamId, int codec, long timeMs, byte[] payload) {
            byte[] packet = new byte[32 + payload.length];
            putInt(packet, 0, AV_SYNC_CODE);
            putInt(packet, 4, frameType);
            putInt(packet, 8, frameNo);
            packet[12] = (byte) channel;
            packet[13] = (byte) (channel >> 8);
            packet[14] = streamId;
            packet[15] = (byte) codec;
            putInt(packet, 16, (int) (timeMs / 1000));
            putInt(packet, 20, (int) (timeMs % 1000));
            putInt(packet, 28, payload.length);
            System.arraycopy(payload, 0, packet, 32, payload.length);
            if (toApp[1].size() < 4 * 1024 * 1024) {
                toApp[1].put(packet, 0, packet.length);
            }
        }
    }

    /** A picture that tells channels apart by colour, with a bar that moves each frame. */
    static void paint(Picture picture, int channel, int frameNo) {
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int bar = (frameNo * 8) % WIDTH;
        for (int row = 0; row < picture.getHeight(); row++) {
            for (int col = 0; col < WIDTH; col++) {
                boolean inBar = col >= bar && col < bar + 16;
                y[row * WIDTH + col] = (byte) ((inBar ? 235 : 60 + 40 * channel) - 128);
            }
        }
        java.util.Arrays.fill(u, (byte) (channel % 2 == 0 ? 40 : -40));
        java.util.Arrays.fill(v, (byte) (channel < 2 ? -40 : 40));
    }

    static byte linearToAlaw(int pcm) {
        int sign = pcm >= 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(pcm), 32635) >> 3;
        int segment = 0;
        while (segment < 7 && magnitude >= (32 << segment)) {
            segment++;
        }
        int mantissa = segment == 0 ? magnitude >> 1 : (magnitude >> segment) & 0x0F;
        return (byte) ((sign | (segment << 4) | mantissa) ^ 0x55);
    }

    static int intAt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    /** A byte pipe that readers wait on. */
    static class ByteQueue {
        private byte[] data = new byte[64 * 1024];
        private int head;
        private int tail;

        synchronized int size() {
            return tail - head;
        }

        synchronized void put(byte[] bytes, int offset, int length) {
            if (tail + length > data.length) {
                int size = tail - head;
                byte[] grown = size + length > data.length / 2 ? new byte[Math.max(data.length * 2, size + length)] : data;
                System.arraycopy(data, head, grown, 0, size);
                data = grown;
                head = 0;
                tail = size;
            }
            System.arraycopy(bytes, offset, data, tail, length);
            tail += length;
            notifyAll();
        }

        synchronized int peek(byte[] out, int length) {
            int n = Math.min(length, tail - head);
            System.arraycopy(data, head, out, 0, n);
            return n;
        }

        /** Takes up to length bytes, waiting up to timeoutMs for the first; -1 once the session is closed and empty. */
        synchronized int take(byte[] out, int length, int timeoutMs, Session session) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (tail == head && !session.closed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return 0;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            if (tail == head) {
                return -1;
            }
            int n = Math.min(length, tail - head);
            System.arraycopy(data, head, out, 0, n);
            head += n;
            return n;
        }

        synchronized void wake() {
            notifyAll();
        }
    }
}
