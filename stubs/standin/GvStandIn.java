/*
 * A plain stand-in for the video gateway (GV) and the stream server (SM), the devices that command
 * cameras. It lets the app's code run. It is written from what the app sends and reads
 * (it.csystem.android.pess.pessVideoverifica and the elios screens). It is not the real product.
 *
 * Both sides speak TLS. GV messages are JSON text frames, each ended by 0x03. Every answer echoes
 * cmd, seq and senderId and carries a "result" object. On the SM port, register_to_stream gets no
 * JSON answer: the connection then carries an MPEG-TS byte stream that this class builds.
 * State (cameras, discoverable cameras, recordings) is read from and written back to a JSON file.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GvStandIn {

    // Result values as the app reads them (CmdResult and subclasses).
    public static final int OK = 200;            // CmdResult.isOk
    public static final int OFFLINE = 2;         // CameraCmdResult.isCameraOffline
    public static final int NO_SNAPSHOT = 3;     // GetSnapshotCmdResult.isScreenshotNotFound
    public static final int NOT_FOUND = 44;      // StartPlaybackCmdResult.isNotFound; also unknown camera
    public static final int CONFLICT = 49;       // CmdResult.isConflict: duplicate camera address
    public static final int UNSUPPORTED = 51;    // StartPlaybackCmdResult.isUnsupported; also PTZ
    public static final int NO_CAMERAS = 81;     // GetCameraListCmdResult.hasNoCameras
    public static final int NO_NEW_CAMERAS = 82; // GetCameraListCmdResult.hasNoNewCameras
    public static final int BAD_REQUEST = 400;   // not read by the app: any value but 200 is a failure
    public static final int UNAUTHORIZED = 401;  // idem

    private static final int ETX = 3;
    private static final int MAX_FRAME = 1024 * 1024;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    // ---- state file: stubs/gv.json ----

    public static class State {
        public Gateway gateway = new Gateway();
        public List<Camera> cameras = new ArrayList<>();
        public List<Discovered> discoverable = new ArrayList<>();
        public List<Recording> recordings = new ArrayList<>();
    }

    public static class Gateway {
        public String gvId = "GV-STANDIN-01";
        /** Host named in get_gv/connect_gv answers (gvCloudUrl); the app switches to it. */
        public String cloudHost = "localhost";
        /** Host named in start_live/start_playback answers (streamServerUrl). */
        public String streamHost = "127.0.0.1";
    }

    public static class Camera {
        public int cameraId;
        public String cameraName;
        public String model;
        public String address;
        public int port = 80;
        public String xaddr;
        public String username;
        public String password;
        public List<Integer> zones = new ArrayList<>();
        public boolean online = true;
        /** false: the camera is online but the gateway gets no snapshot from it (code 3). */
        public boolean snapshot = true;
        public boolean ptz;
        public boolean audioInput;
        public boolean recording = true;
        /** Last move_cam pan, tilt, zoom; not saved. */
        public transient double[] lastMove;
    }

    public static class Discovered {
        public String model;
        public String address;
        public int port = 80;
        public String xaddr;
        public boolean ptz;
        public boolean audioInput;
        public boolean recording = true;
    }

    public static class Recording {
        public int recordingId;
        public int cameraId;
        public int zone;
        /** ISO-8601 instants, e.g. "2026-12-01T08:15:00Z"; sent to the app as epoch milliseconds. */
        public String startTime;
        public String endTime;
        public String eventTime;
        public String eventMsg;
        public String filePath;
    }

    /** The loaded state; every write changes it and saves it back to the file. */
    public volatile State state;

    private final Path stateFile;
    private final SSLContext sslContext;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private volatile int gvPort;
    private volatile int smPort;

    public GvStandIn(Path stateFile, Path keystore, String keystoreType, char[] password) {
        this.stateFile = stateFile;
        try {
            state = gson.fromJson(Files.readString(stateFile), State.class);
            if (state == null) state = new State();
            KeyStore ks = KeyStore.getInstance(keystoreType);
            try (InputStream in = Files.newInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up the stand-in: " + e, e);
        }
    }

    /** Port 0 picks a free port; gvPort()/smPort() then tell which. */
    public void start(int gvPort, int smPort) {
        try {
            ServerSocket gv = sslContext.getServerSocketFactory().createServerSocket(gvPort, 50, InetAddress.getLoopbackAddress());
            ServerSocket sm = sslContext.getServerSocketFactory().createServerSocket(smPort, 50, InetAddress.getLoopbackAddress());
            this.gvPort = gv.getLocalPort();
            this.smPort = sm.getLocalPort();
            servers.add(gv);
            servers.add(sm);
            listen(gv, false);
            listen(sm, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int gvPort() { return gvPort; }

    public int smPort() { return smPort; }

    public void stop() {
        for (ServerSocket s : servers) {
            try { s.close(); } catch (IOException ignored) { }
        }
        servers.clear();
        for (Conn c : conns) c.close();
        streams.clear();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: GvStandIn gvPort smPort stateFile keystore keystoreType password");
            System.exit(2);
        }
        GvStandIn s = new GvStandIn(Path.of(args[2]), Path.of(args[3]), args[4], args[5].toCharArray());
        s.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("GV stand-in: GV on port " + s.gvPort() + ", SM on port " + s.smPort());
        Thread.currentThread().join();
    }

    // ---- connections ----

    private void listen(ServerSocket ss, boolean sm) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Conn c = new Conn(s, sm);
                    conns.add(c);
                    Thread w = new Thread(() -> serve(c), (sm ? "sm-" : "gv-") + s.getPort());
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    if (ss.isClosed()) break;
                }
            }
        }, sm ? "sm-accept" : "gv-accept");
        t.setDaemon(true);
        t.start();
    }

    private final class Conn {
        final Socket socket;
        final boolean sm;
        String gvId;            // set by connect_gv on this connection
        Stream stream;
        Thread streamer;
        volatile boolean closing;
        private final Object writeLock = new Object();

        Conn(Socket socket, boolean sm) {
            this.socket = socket;
            this.sm = sm;
        }

        void send(byte[] bytes) throws IOException {
            synchronized (writeLock) {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
        }

        synchronized void startStream(Stream st) {
            stream = st;
            st.viewers.add(this);
            streamer = new Thread(() -> {
                TsMaker ts = new TsMaker(st.rgb);
                try {
                    while (!closing && !Thread.currentThread().isInterrupted()) {
                        send(ts.nextFrame());
                        Thread.sleep(1000 / TsMaker.FPS);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away or the stream was stopped
                }
            }, "ts-" + st.token);
            streamer.setDaemon(true);
            streamer.start();
        }

        synchronized void stopStream() {
            if (streamer != null) streamer.interrupt();
            if (stream != null) stream.viewers.remove(this);
            streamer = null;
            stream = null;
        }

        void close() {
            closing = true;
            stopStream();
            try { socket.close(); } catch (IOException ignored) { }
            conns.remove(this);
        }
    }

    private static final class Stream {
        final String token;
        final int cameraId;
        final boolean playback;
        final int rgb;
        final Set<Conn> viewers = ConcurrentHashMap.newKeySet();

        Stream(String token, int cameraId, boolean playback, int rgb) {
            this.token = token;
            this.cameraId = cameraId;
            this.playback = playback;
            this.rgb = rgb;
        }
    }

    private void serve(Conn c) {
        try (InputStream in = new BufferedInputStream(c.socket.getInputStream())) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while (!c.closing && (b = in.read()) != -1) {
                if (b != ETX) {
                    frame.write(b);
                    if (frame.size() > MAX_FRAME) break;
                    continue;
                }
                String text = frame.toString(StandardCharsets.UTF_8);
                frame.reset();
                JsonObject msg;
                try {
                    msg = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    System.err.println("GvStandIn: unreadable frame dropped: " + text);
                    continue;
                }
                String cmd = str(msg, "cmd");
                JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
                JsonObject result;
                try {
                    result = c.sm ? smCommand(c, cmd, data) : gvCommand(c, cmd == null ? "" : cmd, data);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    result = fail(cmd, BAD_REQUEST);
                }
                if (result != null) {
                    JsonObject answer = new JsonObject();
                    answer.add("cmd", msg.get("cmd"));
                    answer.add("seq", msg.get("seq"));
                    answer.add("senderId", msg.get("senderId"));
                    answer.add("result", result);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
                    out.write(ETX);
                    c.send(out.toByteArray());
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            c.close();
        }
    }

    // ---- SM side ----

    private JsonObject smCommand(Conn c, String cmd, JsonObject d) {
        if ("register_to_stream".equals(cmd)) {
            Stream st = streams.get(String.valueOf(str(d, "token")));
            if (st == null || !state.gateway.gvId.equals(str(d, "gvId"))) {
                // The connection is in binary mode on the app's side: no JSON can answer, so close.
                c.closing = true;
                return null;
            }
            // A second register on one connection replaces the first, as the app's listener does.
            c.stopStream();
            c.startStream(st);
            return null;
        }
        if ("deregister_from_stream".equals(cmd)) {
            String token = str(d, "token");
            Stream st = token == null ? null : streams.get(token);
            c.stopStream();
            c.closing = true;
            JsonObject r = res(st == null ? NOT_FOUND : OK);
            if (st != null) r.addProperty("streamName", (st.playback ? "playback-" : "live-") + st.cameraId);
            r.addProperty("token", token);
            return r;
        }
        return fail(cmd, BAD_REQUEST);
    }

    // ---- GV side ----

    private JsonObject gvCommand(Conn c, String cmd, JsonObject d) {
        Gateway gw = state.gateway;
        switch (cmd) {
            case "keep_alive":
                return res(OK);
            case "get_gv": {
                if (blank(str(d, "username")) || blank(str(d, "centralId"))) return res(UNAUTHORIZED);
                JsonObject r = res(OK);
                r.addProperty("gvId", gw.gvId);
                r.addProperty("gvCloudUrl", gw.cloudHost);
                r.addProperty("gvCloudPort", String.valueOf(gvPort));
                return r;
            }
            case "connect_gv": {
                if (blank(str(d, "username"))) return res(UNAUTHORIZED);
                if (!gw.gvId.equals(str(d, "gvId"))) return res(NOT_FOUND);
                c.gvId = gw.gvId;
                JsonObject r = res(OK);
                r.addProperty("gvCloudUrl", gw.cloudHost);
                return r;
            }
            case "login": {
                if (c.gvId == null || !c.gvId.equals(str(d, "gvId")) || blank(str(d, "accessCode")))
                    return res(UNAUTHORIZED);
                String sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
                JsonObject r = res(OK);
                r.addProperty("sessionId", sessionId);
                return r;
            }
            default:
                break;
        }
        String sessionId = str(d, "sessionId");
        if (sessionId == null || !sessions.contains(sessionId)) return fail(cmd, UNAUTHORIZED);
        synchronized (this) {
            return sessionCommand(cmd, d);
        }
    }

    private JsonObject sessionCommand(String cmd, JsonObject d) {
        State st = state;
        int cameraId = num(d, "cameraId");
        Camera cam = camera(cameraId);
        switch (cmd) {
            case "get_camera_list": {
                JsonArray list = new JsonArray();
                for (Camera k : st.cameras) list.add(cameraJson(k));
                JsonObject r = res(list.size() == 0 ? NO_CAMERAS : OK);
                r.add("cameras", list);
                return r;
            }
            case "get_discovered_cameras": {
                JsonArray list = new JsonArray();
                for (Discovered f : st.discoverable) {
                    if (cameraAt(f.address, -1) != null) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("model", f.model);
                    o.addProperty("cameraName", f.model);
                    o.addProperty("address", f.address);
                    o.addProperty("xaddr", f.xaddr);
                    o.addProperty("isConnected", true);
                    o.add("zones", new JsonArray());
                    list.add(o);
                }
                JsonObject r = res(st.discoverable.isEmpty() ? NO_CAMERAS : list.size() == 0 ? NO_NEW_CAMERAS : OK);
                r.add("cameras", list);
                return r;
            }
            case "get_snapshot": {
                JsonObject r = res(cam == null ? NOT_FOUND : !cam.online ? OFFLINE : !cam.snapshot ? NO_SNAPSHOT : OK);
                r.addProperty("cameraId", cameraId);
                if (cam != null && cam.online && cam.snapshot) r.addProperty("data", png(colour(cam.cameraId, 0.85f)));
                return r;
            }
            case "get_recording_snapshot": {
                Recording rec = recording(num(d, "recordingId"));
                boolean ok = rec != null && playable(rec);
                JsonObject r = res(ok ? OK : NO_SNAPSHOT);
                if (rec != null) r.addProperty("cameraId", rec.cameraId);
                if (ok) r.addProperty("data", png(colour(rec.cameraId, 0.5f)));
                return r;
            }
            case "get_camera_capabilities": {
                JsonObject r = res(cam == null ? NOT_FOUND : !cam.online ? OFFLINE : OK);
                if (cam != null && cam.online) {
                    r.addProperty("ptz", cam.ptz);
                    r.addProperty("audioInput", cam.audioInput);
                    r.addProperty("recording", cam.recording);
                }
                return r;
            }
            case "start_live": {
                if (cam == null) return res(NOT_FOUND);
                if (!cam.online) return res(OFFLINE);
                return streamAnswer(new Stream(UUID.randomUUID().toString(), cam.cameraId, false, colour(cam.cameraId, 0.85f)));
            }
            case "start_playback": {
                if (cam == null) return res(NOT_FOUND);
                if (!cam.online) return res(OFFLINE);
                if (!cam.recording) return res(UNSUPPORTED);
                Recording rec = playbackRecording(cam.cameraId, num(d, "recordingId"), lng(d, "startTime"));
                if (rec == null) return res(NOT_FOUND);
                return streamAnswer(new Stream(UUID.randomUUID().toString(), cam.cameraId, true, colour(cam.cameraId, 0.5f)));
            }
            case "stop_live":
            case "stop_playback":
                if (cam == null) return res(NOT_FOUND);
                stopStreams(cam.cameraId, cmd.equals("stop_playback"));
                return res(OK);
            case "search_history":
                return searchHistory(cameraId, cam, d);
            case "move_cam": {
                if (cam == null) return res(NOT_FOUND);
                if (!cam.online) return res(OFFLINE);
                if (!cam.ptz) return res(UNSUPPORTED);
                cam.lastMove = new double[]{dbl(d, "pan"), dbl(d, "tilt"), dbl(d, "zoom")};
                return res(OK);
            }
            case "add_camera": {
                String address = str(d, "address");
                if (blank(address)) return res(BAD_REQUEST);
                if (cameraAt(address, -1) != null) return res(CONFLICT);
                Camera k = new Camera();
                k.cameraId = st.cameras.stream().mapToInt(x -> x.cameraId).max().orElse(0) + 1;
                Discovered f = discovered(address);
                if (f != null) {
                    k.model = f.model;
                    k.ptz = f.ptz;
                    k.audioInput = f.audioInput;
                    k.recording = f.recording;
                }
                k.cameraName = blank(str(d, "cameraName")) ? (k.model != null ? k.model : address) : str(d, "cameraName");
                k.address = address.trim();
                k.xaddr = str(d, "xaddr");
                k.username = str(d, "username");
                k.password = str(d, "password");
                k.port = portOf(k.xaddr, k.address, f != null ? f.port : 80);
                st.cameras.add(k);
                save();
                return res(OK);
            }
            case "edit_camera": {
                if (cam == null) return res(NOT_FOUND);
                String address = str(d, "address");
                if (!blank(address) && cameraAt(address, cam.cameraId) != null) return res(CONFLICT);
                if (!blank(str(d, "cameraName"))) cam.cameraName = str(d, "cameraName");
                if (!blank(address)) cam.address = address.trim();
                if (str(d, "username") != null) cam.username = str(d, "username");
                if (!blank(str(d, "password"))) cam.password = str(d, "password");
                if (str(d, "xaddr") != null) cam.xaddr = str(d, "xaddr");
                cam.port = portOf(cam.xaddr, cam.address, cam.port);
                save();
                return res(OK);
            }
            case "remove_camera": {
                if (cam == null) return res(NOT_FOUND);
                st.cameras.remove(cam);
                st.recordings.removeIf(x -> x.cameraId == cam.cameraId);
                stopStreams(cam.cameraId, false);
                stopStreams(cam.cameraId, true);
                save();
                return res(OK);
            }
            case "add_camera_association":
            case "remove_camera_association": {
                if (cam == null) return res(NOT_FOUND);
                int zone = num(d, "zone");
                if (zone <= 0) return res(BAD_REQUEST);
                if (cmd.startsWith("add")) {
                    if (!cam.zones.contains(zone)) cam.zones.add(zone);
                } else {
                    cam.zones.remove((Integer) zone);
                }
                save();
                return res(OK);
            }
            case "get_recordings_in_month": {
                int month = num(d, "month"), year = num(d, "year");
                if (cam == null) return res(NOT_FOUND);
                if (!cam.online) return res(OFFLINE);
                if (!cam.recording) return res(UNSUPPORTED);
                if (month < 1 || month > 12) return res(BAD_REQUEST);
                ZoneId zone = ZoneId.systemDefault();
                LocalDate first = LocalDate.of(year, month, 1);
                Set<Integer> days = new TreeSet<>();
                for (Recording rec : recordingsOf(cam.cameraId)) {
                    for (LocalDate day = first; day.getMonthValue() == month; day = day.plusDays(1)) {
                        long from = day.atStartOfDay(zone).toInstant().toEpochMilli();
                        long to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
                        if (ms(rec.startTime) < to && Math.max(ms(rec.endTime), ms(rec.startTime) + 1) > from)
                            days.add(day.getDayOfMonth());
                    }
                }
                JsonObject r = res(OK);
                r.add("daysWithRecordings", gson.toJsonTree(days));
                return r;
            }
            case "get_recordings_in_day": {
                if (cam == null) return res(NOT_FOUND);
                if (!cam.online) return res(OFFLINE);
                if (!cam.recording) return res(UNSUPPORTED);
                long dayStart = LocalDate.of(num(d, "year"), num(d, "month"), num(d, "day"))
                        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - lng(d, "timezoneOffset");
                long from = Math.max(dayStart, lng(d, "startPoint"));
                long to = dayStart + 24L * 3600 * 1000;
                JsonArray list = new JsonArray();
                long endPoint = from;
                for (Recording rec : recordingsOf(cam.cameraId)) {
                    long s = Math.max(ms(rec.startTime), from), e = Math.min(ms(rec.endTime), to);
                    if (e <= s) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("startTime", s);
                    o.addProperty("endTime", e);
                    list.add(o);
                    endPoint = Math.max(endPoint, e);
                }
                JsonObject r = res(OK);
                r.add("recordings", list);
                r.addProperty("isCompleted", true);
                r.addProperty("endPoint", endPoint);
                return r;
            }
            default:
                return res(BAD_REQUEST);
        }
    }

    private JsonObject searchHistory(int cameraId, Camera cam, JsonObject d) {
        JsonObject r = res(cameraId > 0 && cam == null ? NOT_FOUND : OK);
        int zone = num(d, "zone");
        Long from = date(d, "startTime"), to = date(d, "endTime");
        List<Recording> found = new ArrayList<>();
        if (cameraId <= 0 || cam != null) {
            for (Recording rec : state.recordings) {
                if (cameraId > 0 && rec.cameraId != cameraId) continue;
                if (zone > 0 && rec.zone != zone) continue;
                if (from != null && ms(rec.eventTime) < from) continue;
                if (to != null && ms(rec.eventTime) > to) continue;
                found.add(rec);
            }
        }
        found.sort(Comparator.comparingLong((Recording x) -> ms(x.eventTime)).reversed());
        JsonArray list = new JsonArray();
        for (Recording rec : found) {
            Camera k = camera(rec.cameraId);
            JsonObject o = new JsonObject();
            o.addProperty("recordingId", rec.recordingId);
            o.addProperty("cameraId", rec.cameraId);
            o.addProperty("cameraName", k == null ? null : k.cameraName);
            o.addProperty("filePath", rec.filePath);
            o.addProperty("zone", rec.zone);
            o.addProperty("startTime", ms(rec.startTime));
            o.addProperty("endTime", ms(rec.endTime));
            o.addProperty("eventTime", ms(rec.eventTime));
            o.addProperty("eventMsg", rec.eventMsg);
            list.add(o);
        }
        r.add("recordings", list);
        return r;
    }

    private JsonObject streamAnswer(Stream s) {
        streams.put(s.token, s);
        JsonObject r = res(OK);
        r.addProperty("streamServerUrl", state.gateway.streamHost);
        r.addProperty("streamServerAppPort", String.valueOf(smPort));
        r.addProperty("token", s.token);
        return r;
    }

    private void stopStreams(int cameraId, boolean playback) {
        for (Stream s : new ArrayList<>(streams.values())) {
            if (s.cameraId != cameraId || s.playback != playback) continue;
            streams.remove(s.token);
            for (Conn c : new ArrayList<>(s.viewers)) c.close();
        }
    }

    private JsonObject cameraJson(Camera k) {
        JsonObject o = new JsonObject();
        o.addProperty("cameraId", k.cameraId);
        o.addProperty("model", k.model);
        o.addProperty("cameraName", k.cameraName);
        o.addProperty("address", k.address);
        o.addProperty("xaddr", k.xaddr);
        o.addProperty("username", k.username);
        o.addProperty("password", k.password);
        o.addProperty("isConnected", k.online);
        o.add("zones", gson.toJsonTree(k.zones));
        return o;
    }

    private Camera camera(int id) {
        for (Camera k : state.cameras) if (k.cameraId == id) return k;
        return null;
    }

    private Camera cameraAt(String address, int exceptId) {
        if (address == null) return null;
        for (Camera k : state.cameras)
            if (k.cameraId != exceptId && k.address != null && k.address.trim().equalsIgnoreCase(address.trim())) return k;
        return null;
    }

    private Discovered discovered(String address) {
        for (Discovered f : state.discoverable)
            if (f.address != null && f.address.trim().equalsIgnoreCase(address.trim())) return f;
        return null;
    }

    private Recording recording(int id) {
        for (Recording r : state.recordings) if (r.recordingId == id) return r;
        return null;
    }

    private List<Recording> recordingsOf(int cameraId) {
        List<Recording> list = new ArrayList<>();
        for (Recording r : state.recordings) if (r.cameraId == cameraId && playable(r)) list.add(r);
        list.sort(Comparator.comparingLong(r -> ms(r.startTime)));
        return list;
    }

    /** As PessHistoryAdapter reads it: no duration and no file means nothing to play. */
    private static boolean playable(Recording r) {
        return ms(r.endTime) > ms(r.startTime) || r.filePath != null;
    }

    /** By recordingId if it names one of the camera's recordings, else the one covering startTime. */
    private Recording playbackRecording(int cameraId, int recordingId, long startTime) {
        for (Recording r : recordingsOf(cameraId)) if (r.recordingId == recordingId) return r;
        for (Recording r : recordingsOf(cameraId))
            if (startTime >= ms(r.startTime) && startTime < Math.max(ms(r.endTime), ms(r.startTime) + 1)) return r;
        return null;
    }

    private synchronized void save() {
        try {
            Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(state) + "\n");
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- helpers ----

    private static JsonObject res(int value) {
        JsonObject r = new JsonObject();
        r.addProperty("value", value);
        return r;
    }

    /** search_history's caller reads the list without checking value, so failures carry an empty one. */
    private static JsonObject fail(String cmd, int value) {
        JsonObject r = res(value);
        if ("search_history".equals(cmd)) r.add("recordings", new JsonArray());
        return r;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static long lng(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static double dbl(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    /** java.util.Date as the app's Gson writes it (its default format), or epoch milliseconds. */
    private Long date(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        try {
            if (e.getAsJsonPrimitive().isNumber()) return e.getAsLong();
            return new Gson().fromJson(e, Date.class).getTime();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static long ms(String iso) {
        return iso == null ? 0 : Instant.parse(iso).toEpochMilli();
    }

    private static int portOf(String xaddr, String address, int fallback) {
        try {
            if (!blank(xaddr)) {
                int p = URI.create(xaddr.trim()).getPort();
                if (p > 0) return p;
            }
        } catch (RuntimeException ignored) {
        }
        if (address != null && address.indexOf(':') > 0 && address.indexOf(':') == address.lastIndexOf(':')) {
            try {
                return Integer.parseInt(address.substring(address.indexOf(':') + 1).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /** One colour per camera, used by its snapshot and its stream; recordings are darker. */
    private static int colour(int cameraId, float brightness) {
        float hue = (cameraId * 0.17f) % 1f;
        return Color.HSBtoRGB(hue < 0 ? hue + 1 : hue, 0.65f, brightness) & 0xFFFFFF;
    }

    /** A small solid-colour PNG, Base64 as the app decodes it (android.util.Base64.DEFAULT). */
    private static String png(int rgb) {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---- MPEG-TS: PAT, PMT and one H.264 stream of solid-colour I_PCM frames ----

    static final class TsMaker {
        static final int FPS = 5;
        static final int W_MB = 8, H_MB = 5; // 128x80
        private static final int PMT_PID = 0x1000, VIDEO_PID = 0x100;
        private final int y, cb, cr;
        private final int[] cc = new int[0x2000];
        private long pts = 90000;
        private int frame;

        TsMaker(int rgb) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            y = clamp(16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
            cb = clamp(128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
            cr = clamp(128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
        }

        private static int clamp(int v) {
            return Math.max(1, Math.min(254, v));
        }

        /** PAT, PMT, then one access unit (AUD, SPS, PPS, IDR slice) in one PES with PTS and PCR. */
        byte[] nextFrame() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            psi(out, 0, new byte[]{0x00, (byte) 0xB0, 13, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                    0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
            psi(out, PMT_PID, new byte[]{0x02, (byte) 0xB0, 18, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                    (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                    0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00});

            ByteArrayOutputStream es = new ByteArrayOutputStream();
            Bits aud = new Bits();
            aud.u(0, 3);
            aud.trailing();
            aud.nal(es, 0x09);
            sps().nal(es, 0x67);
            pps().nal(es, 0x68);
            slice().nal(es, 0x65);

            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[]{0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x84, (byte) 0x80, 5});
            pes.writeBytes(new byte[]{(byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22),
                    (byte) (((pts >> 14) & 0xFE) | 1), (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)});
            pes.writeBytes(es.toByteArray());

            long pcr = pts - 9000;
            byte[] af = {0x50, (byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1),
                    (byte) (((pcr & 1) << 7) | 0x7E), 0x00};
            packetize(out, VIDEO_PID, pes.toByteArray(), af);

            pts = (pts + 90000 / FPS) & ((1L << 33) - 1);
            frame++;
            return out.toByteArray();
        }

        private void psi(ByteArrayOutputStream out, int pid, byte[] section) {
            byte[] p = new byte[188];
            java.util.Arrays.fill(p, (byte) 0xFF);
            p[0] = 0x47;
            p[1] = (byte) (0x40 | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) (0x10 | (cc[pid]++ & 0x0F));
            p[4] = 0;
            System.arraycopy(section, 0, p, 5, section.length);
            int crc = crc32(section);
            for (int i = 0; i < 4; i++) p[5 + section.length + i] = (byte) (crc >> (24 - 8 * i));
            out.writeBytes(p);
        }

        private void packetize(ByteArrayOutputStream out, int pid, byte[] data, byte[] firstAf) {
            int pos = 0;
            boolean first = true;
            while (pos < data.length) {
                ByteArrayOutputStream af = new ByteArrayOutputStream();
                if (first) af.writeBytes(firstAf);
                int afLen = af.size() == 0 ? 0 : af.size() + 1;
                int room = 184 - afLen, left = data.length - pos;
                if (left < room) {
                    int stuffing = room - left;
                    if (afLen == 0) {
                        if (stuffing > 1) af.write(0x00);
                        for (int i = 0; i < stuffing - 2; i++) af.write(0xFF);
                        afLen = stuffing;
                    } else {
                        for (int i = 0; i < stuffing; i++) af.write(0xFF);
                        afLen += stuffing;
                    }
                    room = left;
                }
                out.write(0x47);
                out.write((first ? 0x40 : 0) | pid >> 8);
                out.write(pid & 0xFF);
                out.write((afLen > 0 ? 0x30 : 0x10) | (cc[pid]++ & 0x0F));
                if (afLen > 0) {
                    out.write(afLen - 1);
                    out.writeBytes(af.toByteArray());
                }
                out.write(data, pos, room);
                pos += room;
                first = false;
            }
        }

        private static int crc32(byte[] b) {
            int crc = 0xFFFFFFFF;
            for (byte x : b) {
                crc ^= (x & 0xFF) << 24;
                for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            return crc;
        }

        private static Bits sps() {
            Bits b = new Bits();
            b.u(66, 8);          // profile_idc: Baseline
            b.u(0xC0, 8);        // constraint_set0/1
            b.u(30, 8);          // level_idc
            b.ue(0);             // seq_parameter_set_id
            b.ue(0);             // log2_max_frame_num_minus4
            b.ue(2);             // pic_order_cnt_type
            b.ue(1);             // max_num_ref_frames
            b.u(0, 1);           // gaps_in_frame_num_value_allowed_flag
            b.ue(W_MB - 1);
            b.ue(H_MB - 1);
            b.u(1, 1);           // frame_mbs_only_flag
            b.u(1, 1);           // direct_8x8_inference_flag
            b.u(0, 1);           // frame_cropping_flag
            b.u(0, 1);           // vui_parameters_present_flag
            b.trailing();
            return b;
        }

        private static Bits pps() {
            Bits b = new Bits();
            b.ue(0);             // pic_parameter_set_id
            b.ue(0);             // seq_parameter_set_id
            b.u(0, 1);           // entropy_coding_mode_flag: CAVLC
            b.u(0, 1);           // bottom_field_pic_order_in_frame_present_flag
            b.ue(0);             // num_slice_groups_minus1
            b.ue(0);             // num_ref_idx_l0_default_active_minus1
            b.ue(0);             // num_ref_idx_l1_default_active_minus1
            b.u(0, 1);           // weighted_pred_flag
            b.u(0, 2);           // weighted_bipred_idc
            b.se(0);             // pic_init_qp_minus26
            b.se(0);             // pic_init_qs_minus26
            b.se(0);             // chroma_qp_index_offset
            b.u(1, 1);           // deblocking_filter_control_present_flag
            b.u(0, 1);           // constrained_intra_pred_flag
            b.u(0, 1);           // redundant_pic_cnt_present_flag
            b.trailing();
            return b;
        }

        /** An IDR slice of I_PCM macroblocks; one brighter column moves across to show the stream is live. */
        private Bits slice() {
            Bits b = new Bits();
            b.ue(0);             // first_mb_in_slice
            b.ue(7);             // slice_type: I
            b.ue(0);             // pic_parameter_set_id
            b.u(0, 4);           // frame_num
            b.ue(frame & 1);     // idr_pic_id differs between consecutive IDR pictures
            b.u(0, 1);           // no_output_of_prior_pics_flag
            b.u(0, 1);           // long_term_reference_flag
            b.se(0);             // slice_qp_delta
            b.ue(1);             // disable_deblocking_filter_idc
            int bright = frame % W_MB;
            for (int mb = 0; mb < W_MB * H_MB; mb++) {
                b.ue(25);        // mb_type: I_PCM
                b.align();
                int luma = mb % W_MB == bright ? clamp(y + 60) : y;
                for (int i = 0; i < 256; i++) b.u(luma, 8);
                for (int i = 0; i < 64; i++) b.u(cb, 8);
                for (int i = 0; i < 64; i++) b.u(cr, 8);
            }
            b.trailing();
            return b;
        }
    }

    /** Bit writer for H.264 RBSPs; nal() adds the start code, header and emulation prevention. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        void u(int v, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
        }

        void ue(int v) {
            int x = v + 1, len = 32 - Integer.numberOfLeadingZeros(x);
            u(0, len - 1);
            u(x, len);
        }

        void se(int v) {
            ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        void align() {
            while (n != 0) u(0, 1);
        }

        void trailing() {
            u(1, 1);
            align();
        }

        void nal(ByteArrayOutputStream to, int header) {
            to.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (byte x : out.toByteArray()) {
                int v = x & 0xFF;
                if (zeros >= 2 && v <= 3) {
                    to.write(3);
                    zeros = 0;
                }
                to.write(v);
                zeros = v == 0 ? zeros + 1 : 0;
            }
        }
    }
}
