/*
 * Plain stand-in for the alarm central ("Sophie", central type 160), a device that cannot be had
 * here. It lets the app's code run against something: a TCP server on 127.0.0.1 that answers every
 * command the app sends, building each answer from a small JSON state file. Written only from what
 * the app sends and reads (TcpWorker framing, the pdu/ commands and answers, CenState, ProfileList).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CentralStandIn {

    public static class State {
        public String name = "";
        public int language;                 // high nibble of byte 98 of the system parameters
        public int centralType = 160;
        public String firmware = "05.10";     // two BCD bytes, "MM.mm"
        public boolean passwordRequired = true;
        public Cloud cloud = new Cloud();
        public boolean surveillance;
        public List<String> anomalies = new ArrayList<>();
        public int runningProgram = -1;       // -1: none
        public List<Code> codes = new ArrayList<>();
        public List<Area> areas = new ArrayList<>();
        public List<Input> inputs = new ArrayList<>();
        public List<Output> outputs = new ArrayList<>();
        public List<Line24h> lines24h = new ArrayList<>();
        public List<Program> programs = new ArrayList<>();
        public List<LogEntry> log = new ArrayList<>();
    }

    public static class Cloud {
        public String centralId = "";
        public String user = "";
        public String passwordSha1 = "";      // hex of SHA-1 over the clear password's bytes
    }

    public static class Code {
        public String code;                   // as typed: 2-digit user id, then the PIN
        public String label = "";
        public List<Integer> areas = new ArrayList<>();
        public List<Integer> programs = new ArrayList<>();
        public boolean manageInputs, manageOutputs, onlyOn, ignoreLocks, manageLocks;

        public int id() {
            return Integer.parseInt(code.substring(0, 2));
        }
    }

    public static class Area {
        public int id;
        public String label = "";
        public boolean armed, notReady, locked;
    }

    public static class Input {
        public int id;                        // app numbering: 0-7 board, 8-159 expanders, 160-191 keypads, 192-255 RF
        public boolean rf;
        public String label = "";
        public int area;
        public boolean enabled = true, excluded, alarm, tamper, masked, memory;
    }

    public static class Output {
        public int id;                        // 0-7 wired, 100-163 RF (module (id-100)/2, A even, B odd)
        public String label = "";
        public boolean on;
    }

    public static class Line24h {
        public int id;
        public String label = "";
        public boolean enabled, on;
    }

    public static class Program {
        public int id;
        public String label = "";
        public boolean canAbort = true;
    }

    public static class LogEntry {
        public String time = "", event = "", text = "";
    }

    // anomaly name (as the PduCenStRdAnsw getter) -> bit; 0x100 marks the extended status byte
    private static final Map<String, Integer> ANOM = Map.ofEntries(
            Map.entry("pow", 0x01), Map.entry("bat", 0x02), Map.entry("tamper", 0x04),
            Map.entry("wireDis", 0x08), Map.entry("gsm", 0x10), Map.entry("pstn", 0x20),
            Map.entry("maint", 0x80),
            Map.entry("sirFuse", 0x101), Map.entry("batInefficient", 0x102), Map.entry("rf", 0x104),
            Map.entry("rs485", 0x108), Map.entry("telegest", 0x110), Map.entry("dateTime", 0x120),
            Map.entry("sen", 0x140), Map.entry("overload", 0x180));

    private static final int IN_RF_OFF = 192, OUT_RF_OFF = 100;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public State state;
    private final Path file;
    private ServerSocket server;
    private volatile Socket client;
    private Thread thread;
    private boolean authed;
    private Code session;                     // code accepted on this connection (null: all rights)

    public CentralStandIn(Path stateFile) {
        file = stateFile;
        try {
            state = GSON.fromJson(Files.readString(stateFile, StandardCharsets.UTF_8), State.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String a : state.anomalies)
            if (!ANOM.containsKey(a)) throw new IllegalArgumentException("unknown anomaly " + a);
        for (Input in : state.inputs)
            if (in.rf != (in.id >= IN_RF_OFF)) throw new IllegalArgumentException("input " + in.id + ": rf must be id >= 192");
    }

    public synchronized void save() {
        try {
            Files.writeString(file, GSON.toJson(state) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int start(int port) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        thread = new Thread(this::serve, "central-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) server.close();
            Socket c = client;
            if (c != null) c.close();
            if (thread != null) thread.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        CentralStandIn c = new CentralStandIn(Path.of(args[1]));
        System.out.println(c.start(Integer.parseInt(args[0])));
        System.out.flush();
        c.thread.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket c = server.accept()) {
                client = c;
                synchronized (this) {
                    authed = false;
                    session = null;
                }
                talk(c.getInputStream(), c.getOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("stand-in: " + e);
            } finally {
                client = null;
            }
        }
    }

    // Framing as TcpWorker: FF 02, payload (FF doubled), 16-bit byte sum high/low (FF doubled), FF 03.
    private void talk(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int st = 0, b;
        while ((b = in.read()) >= 0) {
            if (st == 0) {
                st = b == 0xFF ? 1 : 0;
            } else if (st == 1) {
                st = b == 0x02 ? 2 : 0;
                buf.reset();
            } else if (st == 2) {
                if (b == 0xFF) st = 3;
                else buf.write(b);
            } else if (b == 0xFF) {
                buf.write(b);
                st = 2;
            } else if (b == 0x02) {
                buf.reset();
                st = 2;
            } else {
                st = 0;
                byte[] f = buf.toByteArray();
                if (b != 0x03 || f.length < 3) continue;
                int sum = 0;
                for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
                if ((sum & 0xFFFF) != (((f[f.length - 2] & 0xFF) << 8) | (f[f.length - 1] & 0xFF))) {
                    System.err.println("stand-in: bad checksum, frame dropped");
                    continue;
                }
                int id = f[0] & 0xFF;
                byte[] d = new byte[f.length - 3];
                System.arraycopy(f, 1, d, 0, d.length);
                if (id == 0x02 && d.length == 0) return;  // end of connection, no answer
                byte[] answ;
                synchronized (this) {
                    answ = answer(id, d);
                }
                if (answ != null) out.write(frame(answ));
            }
        }
    }

    private static byte[] frame(byte[] p) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xFF);
        o.write(0x02);
        int sum = 0;
        for (byte x : p) {
            sum += x & 0xFF;
            o.write(x);
            if (x == (byte) 0xFF) o.write(x);
        }
        for (int c : new int[]{(sum >> 8) & 0xFF, sum & 0xFF}) {
            o.write(c);
            if (c == 0xFF) o.write(c);
        }
        o.write(0xFF);
        o.write(0x03);
        return o.toByteArray();
    }

    private static byte[] pdu(int id, byte[] data) {
        byte[] p = new byte[1 + data.length];
        p[0] = (byte) id;
        System.arraycopy(data, 0, p, 1, data.length);
        return p;
    }

    private static int expectedLen(int id) {
        switch (id) {
            case 0x0A: return 96;
            case 0x01: return 4;
            case 0x50: return 5;
            case 0x64: case 0x1F: case 0x1E: return 2;
            case 0x3F: case 0x21: case 0x10: case 0x12: case 0x15: case 0x1D: return 0;
            case 0x39: case 0x23: case 0x55: case 0x25: case 0x6F: case 0x27: case 0x33:
            case 0x5D: case 0x35: case 0x51: return 1;
            case 0x11: return 12;
            case 0x4B: return 4;
            case 0x13: return 32;
            case 0x14: return 14;             // or 21 (PduOutStWrCmdV2)
            default: return -1;
        }
    }

    private byte[] answer(int id, byte[] d) {
        int len = expectedLen(id);
        if (len < 0 || (d.length != len && !(id == 0x14 && d.length == 21))) {
            System.err.printf("stand-in: unknown command %02X (%d data bytes), no answer%n", id, d.length);
            return null;
        }
        if (id == 0x0A) return pdu(0x8A, new byte[]{cloudConnect(d)});
        if (id == 0x01) {
            if (!state.passwordRequired) authed = true;
            return pdu(0x81, new byte[]{(byte) (state.passwordRequired ? 0x40 : 0)});
        }
        if (id == 0x50) return pdu(0xD0, new byte[]{password(d)});
        if (!authed) {
            System.err.printf("stand-in: command %02X before a code was accepted, no answer%n", id);
            return null;
        }
        int n = d.length > 0 ? d[0] & 0xFF : 0;
        switch (id) {
            case 0x64: return pdu(0xE4, model());
            case 0x3F: return pdu(0xBF, systemParams());
            case 0x21: return pdu(0xA1, devList());
            case 0x39: return pdu(0xB9, codeCfg(n));
            case 0x23: return pdu(0xA3, inWireCfg(n));
            case 0x55: return pdu(0xD5, inRfCfg(n));
            case 0x25: return pdu(0xA5, outWireCfg(n));
            case 0x6F: return pdu(0xEF, outRfCfg(n));
            case 0x27: return pdu(0xA7, areaCfg(n));
            case 0x33: return pdu(0xB3, line24Cfg(n));
            case 0x5D: return pdu(0xDD, programCfg(n));
            case 0x35: return pdu(0xB5, item(27, n, null)); // functions: the Sophie has none
            case 0x10: return pdu(0x90, cenState());
            case 0x12: return pdu(0x92, inState());
            case 0x15: return pdu(0x95, outState());
            case 0x1D: return pdu(0x9D, line24State());
            case 0x1F: return pdu(0x9F, logEvent(((d[0] & 0xFF) << 8) | (d[1] & 0xFF)));
            case 0x11: cenStateWrite(d); save(); return pdu(0x91, new byte[0]);
            case 0x4B: lockWrite(d); save(); return pdu(0xCB, new byte[0]);
            case 0x13: inWrite(d); save(); return pdu(0x93, new byte[0]);
            case 0x14: outWrite(d); save(); return pdu(0x94, new byte[0]);
            case 0x1E: line24Write(d); save(); return pdu(0x9E, new byte[0]);
            case 0x51: byte r = programExe(n); save(); return pdu(0xD1, new byte[]{r});
            default: return null;
        }
    }

    // ---- access

    private byte cloudConnect(byte[] d) {
        if (!cstr(d, 0, 32).equals(state.cloud.centralId)) return 0x02;          // invalid central
        byte[] h = hex(state.cloud.passwordSha1);
        boolean ok = cstr(d, 32, 32).equals(state.cloud.user) && h.length > 0 && h.length <= 32;
        for (int i = 0; ok && i < 32; i++) ok = d[64 + i] == (i < h.length ? h[i] : 0);
        return (byte) (ok ? 0x00 : 0x01);                                          // ok / invalid credential
    }

    private byte password(byte[] d) {
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < 4; i++)
            for (int nib : new int[]{(d[i] >> 4) & 0x0F, d[i] & 0x0F})
                if (nib <= 9) typed.append(nib);                                   // F = padding
        for (Code c : state.codes)
            if (c.code.equals(typed.toString())) {
                authed = true;
                session = c;
                return 0x00;
            }
        System.err.println("stand-in: refused code " + typed);
        return 0x02;                                                               // not 0/1: refused
    }

    // ---- configuration reads

    private byte[] model() {
        byte[] a = new byte[22];
        String[] fw = state.firmware.split("\\.");
        a[16] = bcd(Integer.parseInt(fw[0]));
        a[17] = bcd(Integer.parseInt(fw[1]));
        a[19] = (byte) state.centralType;
        return a;
    }

    private byte[] systemParams() {
        byte[] a = new byte[144];
        label(a, 1, state.name);
        a[98] = (byte) ((state.language & 0x0F) << 4);
        return a;
    }

    private byte[] devList() {
        byte[] a = new byte[14];
        a[0] = 0x40;
        int exp = 0, keyb = 0;
        for (Input in : state.inputs) {
            if (in.id >= 8 && in.id < 160) exp |= 1 << ((in.id - 8) / 8);
            if (in.id >= 160 && in.id < 192) keyb |= 1 << ((in.id - 160) / 2);
            if (in.rf) a[12] = 1;
        }
        le(a, 1, exp);
        a[3] = (byte) (exp >> 16);
        le(a, 4, keyb);
        return a;
    }

    // id, valid flag (bits 7-6 = 01 when present) and 16-byte label: the head every config answer shares
    private static byte[] item(int size, int id, String label) {
        byte[] a = new byte[size];
        a[0] = (byte) id;
        if (label != null) {
            a[1] = 0x40;
            label(a, 2, label);
        }
        return a;
    }

    private byte[] codeCfg(int id) {
        Code c = state.codes.stream().filter(x -> x.id() == id).findFirst().orElse(null);
        byte[] a = item(33, id, c == null ? null : c.label);
        if (c == null) return a;
        le(a, 21, mask(c.areas));
        a[27] = (byte) (c.manageLocks ? 0x40 : 0);
        le(a, 29, mask(c.programs));
        a[31] = (byte) ((c.onlyOn ? 0x01 : 0) | (c.manageOutputs ? 0x08 : 0)
                | (c.manageInputs ? 0x10 : 0) | (c.ignoreLocks ? 0x20 : 0));
        return a;
    }

    private byte[] inWireCfg(int n) {
        Input in = input(n, false);
        byte[] a = item(28, n, in == null ? null : in.label);
        if (in == null) return a;
        a[19] = 0x01;                                                              // used; type 0 = standard
        le(a, 24, 1 << in.area);
        return a;
    }

    private byte[] inRfCfg(int n) {
        Input in = input(IN_RF_OFF + n, true);
        byte[] a = item(26, n, in == null ? null : in.label);
        if (in == null) return a;
        a[21] = 0x01;                                                              // used, not 24h
        le(a, 22, 1 << in.area);
        return a;
    }

    private byte[] outWireCfg(int n) {
        Output o = n < OUT_RF_OFF ? output(n) : null;
        byte[] a = item(23, n, o == null ? null : o.label);
        if (o != null) a[20] = 0x01;
        return a;
    }

    private byte[] outRfCfg(int m) {
        Output oa = output(OUT_RF_OFF + 2 * m), ob = output(OUT_RF_OFF + 2 * m + 1);
        byte[] a = item(48, m, oa == null && ob == null ? null : oa == null ? "" : oa.label);
        if (ob != null) label(a, 18, ob.label);
        if (oa != null || ob != null) a[45] = (byte) 0x80;
        if (oa != null) a[46] = (byte) 0x80;
        if (ob != null) a[47] = (byte) 0x80;
        return a;
    }

    private byte[] areaCfg(int n) {
        Area ar = area(n);
        byte[] a = item(78, n, ar == null ? null : ar.label);
        if (ar != null) a[20] = 0x01;
        return a;
    }

    private byte[] line24Cfg(int n) {
        Line24h l = state.lines24h.stream().filter(x -> x.id == n).findFirst().orElse(null);
        return item(27, n, l == null ? null : l.label);
    }

    private byte[] programCfg(int n) {
        Program p = program(n);
        byte[] a = item(83, n, p == null ? null : p.label);
        if (p != null) a[82] = (byte) (0x03 | (p.canAbort ? 0x0C : 0));            // used, exe, abort, abort auth
        return a;
    }

    // ---- state reads

    private byte[] cenState() {
        byte[] a = new byte[19];
        int st = state.surveillance ? 0x40 : 0, ext = 0;
        for (String n : state.anomalies) {
            int bit = ANOM.get(n);
            if (bit >= 0x100) ext |= bit & 0xFF;
            else st |= bit;
        }
        int armed = 0, notReady = 0, locks = 0, on = 0, ena = 0;
        for (Area ar : state.areas) {
            if (ar.armed) armed |= 1 << ar.id;
            if (ar.notReady) notReady |= 1 << ar.id;
            if (ar.locked) locks |= 1 << ar.id;
        }
        for (Line24h l : state.lines24h) {
            if (l.on) on |= 1 << l.id;
            if (l.enabled) ena |= 1 << l.id;
        }
        a[0] = (byte) st;
        le(a, 1, armed);
        le(a, 7, notReady);
        le(a, 9, on);
        a[11] = (byte) ext;
        le(a, 12, ena);
        be(a, 14, locks);
        a[18] = (byte) state.runningProgram;                                       // -1 -> FF: none
        return a;
    }

    private byte[] inState() {
        byte[] a = new byte[160];
        for (Input in : state.inputs) {
            int nib = (in.alarm ? 1 : in.tamper ? 2 : in.masked ? 3 : 0)
                    | (in.memory ? 0x04 : 0) | (in.enabled ? 0x08 : 0);
            a[in.id / 2] |= (byte) (nib << (in.id % 2 * 4));
            if (in.excluded) a[128 + in.id / 8] |= (byte) (1 << (in.id % 8));
        }
        return a;
    }

    private byte[] outState() {
        byte[] a = new byte[21];
        for (Output o : state.outputs)
            if (o.on) a[o.id / 8] |= (byte) (1 << (o.id % 8));
        return a;
    }

    private byte[] line24State() {
        byte[] a = new byte[2];
        int ena = 0;
        for (Line24h l : state.lines24h) if (l.enabled) ena |= 1 << l.id;
        be(a, 0, ena);
        return a;
    }

    private byte[] logEvent(int n) {
        if (n >= state.log.size()) return new byte[]{0};                          // a zero: no event
        LogEntry e = state.log.get(n);
        byte[] a = (e.time + " - " + e.event + " - " + e.text).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < a.length; i++) if (a[i] == 0) a[i] = ' ';
        return a;
    }

    // ---- writes (with the rights of the code used on this connection)

    private void cenStateWrite(byte[] d) {
        int want = (d[1] & 0xFF) | (d[2] & 0xFF) << 8;
        state.surveillance = (d[0] & 0x40) != 0;
        for (Area ar : state.areas) {
            boolean arm = (want >> ar.id & 1) != 0;
            if (arm == ar.armed || !mayArea(ar) || (arm && ar.notReady)) continue;
            if (!arm && session != null && session.onlyOn) continue;
            ar.armed = arm;
        }
    }

    private void lockWrite(byte[] d) {
        if (session != null && !session.manageLocks) return;
        int locks = (d[0] & 0xFF) << 8 | (d[1] & 0xFF);
        for (Area ar : state.areas)
            if (session == null || session.areas.contains(ar.id)) ar.locked = (locks >> ar.id & 1) != 0;
    }

    private void inWrite(byte[] d) {
        if (session != null && !session.manageInputs) return;
        for (Input in : state.inputs) in.enabled = (d[in.id / 8] >> (in.id % 8) & 1) != 0;
    }

    private void outWrite(byte[] d) {
        if (session != null && !session.manageOutputs) return;
        for (Output o : state.outputs)
            if (o.id / 8 < d.length) o.on = (d[o.id / 8] >> (o.id % 8) & 1) != 0;
    }

    private void line24Write(byte[] d) {
        if (session != null && !session.manageInputs) return;
        int ena = (d[0] & 0xFF) << 8 | (d[1] & 0xFF);
        for (Line24h l : state.lines24h) l.enabled = (ena >> l.id & 1) != 0;
    }

    // 0 ok, 1 code not enabled for the program, 2 running program cannot be aborted
    private byte programExe(int n) {
        if (n == 0xFF) {
            Program run = program(state.runningProgram);
            if (run != null && !run.canAbort) return 2;
            state.runningProgram = -1;
            return 0;
        }
        if (program(n) == null || (session != null && !session.programs.contains(n))) return 1;
        state.runningProgram = n;
        return 0;
    }

    private boolean mayArea(Area ar) {
        return session == null || (session.areas.contains(ar.id) && (!ar.locked || session.ignoreLocks));
    }

    // ---- helpers

    private Input input(int id, boolean rf) {
        return state.inputs.stream().filter(x -> x.id == id && x.rf == rf).findFirst().orElse(null);
    }

    private Output output(int id) {
        return state.outputs.stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    private Area area(int id) {
        return state.areas.stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    private Program program(int id) {
        return state.programs.stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    private static int mask(List<Integer> ids) {
        int m = 0;
        for (int i : ids) m |= 1 << i;
        return m;
    }

    private static void label(byte[] a, int off, String s) {
        for (int i = 0; i < 16 && i < s.length(); i++) a[off + i] = (byte) s.charAt(i);
    }

    private static String cstr(byte[] a, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len && a[i] != 0; i++) s.append((char) (a[i] & 0xFF));
        return s.toString();
    }

    private static byte[] hex(String h) {
        byte[] a = new byte[h.length() / 2];
        for (int i = 0; i < a.length; i++) a[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return a;
    }

    private static byte bcd(int v) {
        return (byte) ((v / 10 % 10) << 4 | v % 10);
    }

    private static void le(byte[] a, int off, int v) {
        a[off] = (byte) v;
        a[off + 1] = (byte) (v >> 8);
    }

    private static void be(byte[] a, int off, int v) {
        a[off] = (byte) (v >> 8);
        a[off + 1] = (byte) v;
    }
}
