/*
 * Tests the byte rules under the central's commands with no central running. TcpWorker's private
 * framing and parsing are reached by reflection on its singleton. PduPasswordCmd packs the access
 * code. The status and configuration PDUs hold their bits at fixed places. Answers are built from
 * raw bytes through PduAnsw.createNewFromRaw, and commands are checked through getRaw.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import it.csystem.android.pess.elios.pdu.PduAnsw;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStRdAnsw;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStWrCmd;
import it.csystem.android.pess.elios.pdu.code.PduCodeCfgRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduCenLockWrCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdAnsw;
import it.csystem.android.pess.elios.pdu.common.PduCenStWrCmd;
import it.csystem.android.pess.elios.pdu.in.PduInStRdAnsw;
import it.csystem.android.pess.elios.pdu.in.PduInStWrCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStRdAnsw;
import it.csystem.android.pess.elios.pdu.out.PduOutStWrCmd;
import it.csystem.android.pess.elios.pdu.poll.PduPasswordCmd;

/** The rules under the central's jobs: framing, the code's BCD and the state bits the screens read. */
public class CentralProtocolTest {

    /**
     * Each int is cut to its low 8 bits, so 0xFF can be written as an int and is stored as the
     * byte -1.
     */
    private static byte[] b(int... v) {
        byte[] a = new byte[v.length];
        for (int i = 0; i < v.length; i++) a[i] = (byte) v[i];
        return a;
    }

    /**
     * The cast to Object passes the array as the single argument instead of spreading it as
     * varargs; the buffer's array may be longer than the frame, so it is cut at limit.
     */
    private static byte[] frame(byte[] payload) throws Exception {
        Method m = TcpWorker.class.getDeclaredMethod("prepareMessagetoSend", byte[].class);
        m.setAccessible(true);
        ByteBuffer bb = (ByteBuffer) m.invoke(TcpWorker.getInstance(), (Object) payload);
        return Arrays.copyOf(bb.array(), bb.limit());
    }

    /** Feeds bytes to the receiver; returns the payload of the frame the last byte completed, or null. */
    private static byte[] parse(byte[] bytes) throws Exception {
        Method m = TcpWorker.class.getDeclaredMethod("parse", byte.class);
        m.setAccessible(true);
        boolean done = false;
        // parse takes one byte per call, and its result for the last byte tells whether that byte
        // completed a frame.
        for (byte x : bytes) done = (Boolean) m.invoke(TcpWorker.getInstance(), x);
        if (!done) return null;
        Field buf = TcpWorker.class.getDeclaredField("mParseBuf"), len = TcpWorker.class.getDeclaredField("mParseLen");
        buf.setAccessible(true);
        len.setAccessible(true);
        // mParseLen comes back from reflection as a boxed Long, which is unboxed and narrowed to
        // cut the buffer.
        return Arrays.copyOf((byte[]) buf.get(TcpWorker.getInstance()), (int) (long) (Long) len.get(TcpWorker.getInstance()));
    }

    @Test
    public void framesCarryTheSumAndDoubleEveryFf() throws Exception {
        // A frame is FF 02, the payload, the payload's byte sum in two bytes with the high byte
        // first, then FF 03; payload 10 gives the sum 00 10.
        assertArrayEquals(b(0xFF, 0x02, 0x10, 0x00, 0x10, 0xFF, 0x03), frame(b(0x10)));
        // 0x11 + 0xFF + 0x00 = 0x110 gives the sum 01 10, and the FF in the payload goes out as FF
        // FF.
        assertArrayEquals(b(0xFF, 0x02, 0x11, 0xFF, 0xFF, 0x00, 0x01, 0x10, 0xFF, 0x03), frame(b(0x11, 0xFF, 0x00)));
        assertArrayEquals(b(0xFF, 0x02, 0x7F, 0x80, 0x00, 0xFF, 0xFF, 0xFF, 0x03), frame(b(0x7F, 0x80)));   // sum low byte FF
        // 256 × 0xFF sums to 65280 = 0xFF00, so the sum's high byte is doubled too: 2 start bytes,
        // 512 payload bytes, 3 sum bytes and 2 end bytes.
        byte[] ff = new byte[256];
        Arrays.fill(ff, (byte) 0xFF);
        byte[] f = frame(ff);                                                                      // sum FF00
        assertArrayEquals(b(0xFF, 0x02, 0xFF, 0xFF, 0xFF), Arrays.copyOf(f, 5));
        assertArrayEquals(b(0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x03), Arrays.copyOfRange(f, f.length - 7, f.length));
        assertEquals(2 + 512 + 3 + 2, f.length);
    }

    @Test
    public void receiverChecksTheSumUndoublesFfAndResyncs() throws Exception {
        byte[] payload = b(0x90, 0xFF, 0x00, 0x7F, 0x80);
        assertArrayEquals(payload, parse(frame(payload)));
        byte[] bad = frame(payload);
        // The sum is 0x90 + 0xFF + 0x00 + 0x7F + 0x80 = 0x28E, so the third byte from the end is
        // the low byte 8E; raising it breaks the check.
        bad[bad.length - 3]++;                                                                     // wrong sum
        assertNull(parse(bad));
        byte[] noise = b(0x33, 0xFF, 0x02, 0x44, 0xFF, 0x02);                                       // a frame cut short, then a new start
        byte[] next = frame(b(0x81, 0x40));
        // The new frame's own FF 02 is left out, so the second FF 02 of the noise must start it
        // once the cut frame has been dropped.
        byte[] stream = Arrays.copyOf(noise, noise.length + next.length - 2);
        System.arraycopy(next, 2, stream, noise.length, next.length - 2);
        assertArrayEquals(b(0x81, 0x40), parse(stream));
        assertNull(parse(b(0xFF, 0x02, 0x05, 0xFF, 0x03)));                                        // too short for a sum
        // 300 × 0xFE = 76200, more than 65535, and the round trip must still match.
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 0xFE);
        assertArrayEquals(big, parse(frame(big)));                                                 // sum past 16 bits
    }

    /**
     * The code lies in raw bytes 1 to 4; null means setPassword refused the typed text.
     */
    private static byte[] code(String typed) {
        PduPasswordCmd cmd = new PduPasswordCmd();
        return cmd.setPassword(typed) ? Arrays.copyOfRange(cmd.getRaw(), 1, 5) : null;
    }

    @Test
    public void theCodeGoesOutAsBcdPaddedWithFAfterTheUserId() {
        // The first two digits go out as typed, and the rest as BCD right-aligned in three bytes
        // behind F nibbles: 98765 gives 98, then FF F7 65. Eight digits fill all three bytes,
        // while 3 or 9 digits, or a letter, are refused.
        assertArrayEquals(b(0x00, 0xFF, 0x12, 0x34), code("001234"));
        assertArrayEquals(b(0x98, 0xFF, 0xF7, 0x65), code("98765"));
        assertArrayEquals(b(0x12, 0x34, 0x56, 0x78), code("12345678"));
        assertNull(code("123"));
        assertNull(code("123456789"));
        assertNull(code("01A234"));
    }

    /**
     * raw[0] is the answer's id, and each pair in set puts a value at an offset counted from the
     * byte after it; the id selects the answer class, and a size that does not fit gives null.
     */
    private static PduAnsw answer(int id, int size, int... set) {
        byte[] raw = new byte[size + 1];
        raw[0] = (byte) id;
        for (int i = 0; i < set.length; i += 2) raw[1 + set[i]] = (byte) set[i + 1];
        return PduAnsw.createNewFromRaw(raw);
    }

    @Test
    public void centralStatusGivesAreasSurveillanceAnomaliesAndProgram() {
        PduCenStRdAnsw st = (PduCenStRdAnsw) answer(0x90, 19, 0, 0x42, 1, 0x05, 7, 0x02, 9, 0x02, 11, 0x81, 15, 0x08, 18, 0xFF);
        assertTrue(st.getSurvEna() && st.getAnomBat());
        assertFalse(st.getAnomPow() || st.getAnomMaint() || st.getAnomRf());
        assertTrue(st.getAnomSirFuse() && st.getAnomOverload());
        assertTrue(st.getAreaEnaSt(0) && !st.getAreaEnaSt(1) && st.getAreaEnaSt(2));
        assertTrue(st.getAreaInsReadySt(0) && !st.getAreaInsReadySt(1));                           // the bit marks "not ready"
        assertTrue(st.getAreaLockSt(3) && !st.getAreaLockSt(0));
        assertTrue(st.getAlarmAlarmSt(1) && !st.getAlarmAlarmSt(0));
        assertEquals(-1, st.getRunningProgram());                                                  // none
        assertNull(answer(0x90, 18));                                                              // wrong size: dropped

        // Clearing survEna turns the read's first state byte 0x42 into 0x02; areas go eight to a
        // byte, so area 2 gives 0x04 in the next byte and area 9 (8 + 1) gives 0x02 in the byte
        // after that.
        PduCenStWrCmd wr = new PduCenStWrCmd();
        wr.setStatus(st.getState());
        wr.setSurvEna(false);
        wr.setAreaEnaSt(2, true);
        wr.setAreaEnaSt(9, true);
        // Area 3 becomes 0x08 at raw index 2, and every other byte stays zero.
        PduCenLockWrCmd lock = new PduCenLockWrCmd();
        lock.setAreaLockSt(3, true);
        assertArrayEquals(b(0x11, 0x02, 0x04, 0x02), Arrays.copyOf(wr.getRaw(), 4));
        assertArrayEquals(b(0x4B, 0x00, 0x08, 0x00, 0x00), lock.getRaw());
    }

    @Test
    public void inputStatusGivesStateMemoryEnableAndExclusion() {
        PduInStRdAnsw in = (PduInStRdAnsw) answer(0x92, 160, 0, 0x9B, 96, 0x4C, 128, 0x02, 152, 0x01);
        assertEquals(3, in.getInSt(0));                                                            // masked
        assertTrue(in.getInEnaSt(0) && !in.getInMemorySt(0) && !in.getInEsclusionSt(0));
        assertEquals(1, in.getInSt(1));                                                            // alarm
        assertTrue(in.getInEnaSt(1) && in.getInEsclusionSt(1));
        assertEquals(0, in.getInSt(192));
        assertTrue(in.getInMemorySt(192) && in.getInEnaSt(192) && in.getInEsclusionSt(192));
        assertTrue(in.getInMemorySt(193) && !in.getInEnaSt(193));

        // Enables are packed eight inputs to a byte from raw index 1: input 9 (8 + 1) sets 0x02 at
        // raw[2], and input 192 (24 × 8) sets 0x01 at raw[25].
        PduInStWrCmd wr = new PduInStWrCmd();
        wr.setInEnaSt(9, true);
        wr.setInEnaSt(192, true);
        byte[] raw = wr.getRaw();
        assertEquals(0x02, raw[1 + 1]);
        assertEquals(0x01, raw[1 + 24]);
    }

    @Test
    public void outputAnd24hLineBitsReadAsTheyAreWritten() {
        // Output 2 is 0x04 in the first byte and output 9 is 0x02 in the second; the write command
        // repeats this layout after its id.
        PduOutStRdAnsw out = (PduOutStRdAnsw) answer(0x95, 21, 0, 0x04, 1, 0x02);
        assertTrue(out.getOutSt(2) && out.getOutSt(9) && !out.getOutSt(1));
        PduOutStWrCmd outWr = new PduOutStWrCmd();
        outWr.setOutSt(2, true);
        outWr.setOutSt(9, true);
        assertArrayEquals(b(0x14, 0x04, 0x02), Arrays.copyOf(outWr.getRaw(), 3));

        PduAlarmStRdAnsw lines = (PduAlarmStRdAnsw) answer(0x9D, 2, 1, 0x02);
        assertTrue(lines.getEnaSt(1) && !lines.getEnaSt(0));
        PduAlarmStWrCmd linesWr = new PduAlarmStWrCmd();
        linesWr.setEnaSt(1, true);
        assertArrayEquals(b(0x1E, 0x00, 0x02), linesWr.getRaw());
    }

    @Test
    public void codeConfigurationGivesTheRightsTheScreensCheck() {
        // The family code allows area 1, enables program 0 and may only switch on; the master code
        // differs at offsets 27 and 31 and gets every right except only-on.
        PduCodeCfgRdAnsw family = (PduCodeCfgRdAnsw) answer(0xB9, 33, 1, 0x40, 21, 0x03, 29, 0x01, 31, 0x01);
        assertEquals(3, family.getDataStatus());
        assertTrue(family.areaStTst(1) && !family.areaStTst(2));
        assertTrue(family.programEnabled(0) && !family.programEnabled(1));
        assertTrue(family.CanManageOnlyON());
        assertFalse(family.CanManageInputs() || family.CanManageOutputs() || family.IgnoreLocks() || family.ManageAccess());
        PduCodeCfgRdAnsw master = (PduCodeCfgRdAnsw) answer(0xB9, 33, 1, 0x40, 27, 0x40, 31, 0x38);
        assertTrue(master.CanManageInputs() && master.CanManageOutputs() && master.IgnoreLocks() && master.ManageAccess());
        assertFalse(master.CanManageOnlyON());
        assertEquals(0, ((PduCodeCfgRdAnsw) answer(0xB9, 33, 1, 0xC0)).getDataStatus());          // not the valid mark
        // Bit 63 is a long's sign bit, so the test must hold for the negative MIN_VALUE and fail
        // for MAX_VALUE, whose top bit is clear.
        assertTrue(Util.bit_tst(Long.MIN_VALUE, 63) && !Util.bit_tst(Long.MAX_VALUE, 63));         // the rights' bit test, top bit
    }
}
