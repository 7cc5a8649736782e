/*
 * Holds bytes in first-in, first-out order inside one fixed array whose capacity is set at
 * construction and never grows. m_head marks the oldest byte and m_count the number stored, so the
 * write position is always derived as head plus count, wrapped around the array's end.
 */
package it.csystem.android.pess.pessVideoverifica.exoplayer;

/**
 * Fixed-size FIFO ring of bytes: put appends at the tail, get takes from the head.
 */
public class CircularByteBuffer
{
    private final byte[] m_buffer;
    private int m_head;
    private int m_count;

    public CircularByteBuffer(int capacity)
    {
        m_buffer = new byte[capacity];
    }

    /**
     * Bytes waiting to be read.
     */
    public int available()
    {
        return m_count;
    }

    /**
     * Room left for put.
     */
    public int free()
    {
        return m_buffer.length - m_count;
    }

    public void clear()
    {
        m_head = 0;
        m_count = 0;
    }

    /**
     * Appends length bytes of src from offset; throws when they don't fit.
     */
    public void put(byte[] src, int offset, int length)
    {
        if (length > free())
            throw new IllegalStateException("buffer overflow");

        // Example: capacity 8, head 6, count 1 gives tail 7; putting 3 bytes copies 1 at index 7
        // and the remaining 2 at indexes 0 and 1.
        int tail = (m_head + m_count) % m_buffer.length;
        int first = Math.min(length, m_buffer.length - tail);
        System.arraycopy(src, offset, m_buffer, tail, first);
        // When nothing wraps, first equals length and this copy moves zero bytes.
        System.arraycopy(src, offset + first, m_buffer, 0, length - first);
        m_count += length;
    }

    /**
     * Moves up to length bytes into dst from offset and returns how many it moved.
     */
    public int get(byte[] dst, int offset, int length)
    {
        // Reading from an empty buffer returns 0 and leaves the head unchanged.
        int n = Math.min(length, m_count);
        int first = Math.min(n, m_buffer.length - m_head);
        System.arraycopy(m_buffer, m_head, dst, offset, first);
        System.arraycopy(m_buffer, 0, dst, offset + first, n - first);
        // The head wraps the same way the tail does in put, so a read that crosses the array's end
        // continues from index 0.
        m_head = (m_head + n) % m_buffer.length;
        m_count -= n;
        return n;
    }
}
