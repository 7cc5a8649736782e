/*
 * Unit tests of the byte ring that need no Robolectric. One checks that data written across the
 * ring's end reads back in order. The other checks that PessDataSource drops a chunk that would
 * not fit, whole rather than in part, and keeps later chunks that do fit.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import it.csystem.android.pess.pessVideoverifica.exoplayer.CircularByteBuffer;
import it.csystem.android.pess.pessVideoverifica.exoplayer.PessDataSource;

/** The ring between the stream's chunks and the player. */
public class VideoStreamBufferTest {

    @Test
    public void theRingKeepsTheByteOrderAcrossItsEnd() {
        CircularByteBuffer ring = new CircularByteBuffer(8);
        byte[] out = new byte[8];
        // Worked case: 6 bytes go in and 4 come out, which leaves 5 and 6 at positions 4 and 5.
        // The next 5 bytes fill positions 6 and 7 and wrap to 0 through 2. A read of 8 then
        // returns only the 7 held.
        ring.put(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6);
        assertEquals(4, ring.get(out, 0, 4));
        ring.put(new byte[]{0, 7, 8, 9, 10, 11}, 1, 5);
        assertEquals(7, ring.get(out, 0, 8));
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10, 11}, Arrays.copyOf(out, 7));
        assertEquals(0, ring.available());
    }

    @Test
    public void aChunkThatDoesNotFitWholeIsDroppedAndTheNextThatFitsIsKept() throws Exception {
        PessDataSource source = new PessDataSource();
        byte[] first = new byte[PessDataSource.BUFFER_CAPACITY - 10];
        Arrays.fill(first, (byte) 1);
        source.writeData(first, first.length);
        source.writeData(new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, 10);
        // The ten 2s are dropped although the first write leaves ten bytes free; the three 3s
        // after them are kept.
        source.writeData(new byte[]{3, 3, 3}, 3);

        byte[] read = new byte[PessDataSource.BUFFER_CAPACITY];
        int count = 0;
        for (int n; (n = source.read(read, count, read.length - count)) > 0; )
            count += n;
        assertEquals(first.length + 3, count);
        // The slice starts at the last 1, so any 2 between the 1s and the 3s would show up.
        assertArrayEquals(new byte[]{1, 3, 3, 3}, Arrays.copyOfRange(read, first.length - 1, count));
    }
}
