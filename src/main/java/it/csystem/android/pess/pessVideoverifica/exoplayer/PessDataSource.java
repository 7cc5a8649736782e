package it.csystem.android.pess.pessVideoverifica.exoplayer;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Flux to live stream
 */
public class PessDataSource implements DataSource
{
    /**
     * @brief Debug message tag
     */
    private static final String TAG = "PessDataSource";

    /**
     * @brief Circular capacity
     */
    public static final int BUFFER_CAPACITY = 5 * 1024 * 1024;

    /**
     * @brief Data to play
     */
    private ConcurrentLinkedQueue<byte[]> m_pDataQueue;

    /**
     * @brief Circular data to play
     */
    private CircularByteBuffer m_pDataSourceBufferNew;

    /**
     * @brief Data frame index to play
     */
    private int m_nReadIndex;

    /**
     * @brief Data frame index to write
     */
    private int m_nWriteIndex;

    /**
     * @brief Concurrency lock
     */
    private Object m_pLock;

    /**
     * @brief Uri
     */
    private Uri m_pUri;

    /**
     * Constructor for PessDataSource
     */
    public PessDataSource ()
    {
        // Only the circular buffer below carries bytes between writeData and read.
        m_pDataQueue = new ConcurrentLinkedQueue<>();
        m_pLock = new Object();
        // 5 * 1024 * 1024 = 5,242,880 bytes are allocated up front for each instance.
        m_pDataSourceBufferNew = new CircularByteBuffer(BUFFER_CAPACITY);
    }

    @Override
    public void addTransferListener(TransferListener transferListener)
    {

    }

    /**
     * The length is reported as unknown because the stream is fed from writeData and has no fixed
     * end.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException
    {
        m_pUri = dataSpec.uri;
        return C.LENGTH_UNSET;
    }

    /**
     * Never blocks and never reports end of input; with nothing buffered it returns 0.
     */
    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException
    {
        int nReaded = 0;

        // The same lock as writeData, so a read never sees a half-finished put.
        synchronized (m_pLock)
        {
            try
            {
                if (m_pDataSourceBufferNew.available() > 0)
                {
                    // Copies at most length bytes, and the count returned by the buffer is passed
                    // straight back.
                    nReaded = m_pDataSourceBufferNew.get(bytes, offset, length);
                }
            }
            catch (Exception e)
            {
                // Exceptions are logged and swallowed, so the caller receives 0 bytes instead of
                // an IOException.
                Log.e(TAG, "read exception: " + e.toString());
            }
        }

        return nReaded;
    }

    @Override
    public Uri getUri()
    {
        return m_pUri;
    }

    @Override
    public void close() throws IOException
    {
    }

    /**
     * After this the buffer reference is null, and writeData silently drops all later data. Under
     * the same lock as read and writeData, so neither sees a half-cleared buffer.
     */
    public void releaseCircularByteBuffer()
    {
        synchronized (m_pLock)
        {
            m_pDataSourceBufferNew.clear();
            m_pDataSourceBufferNew = null;
        }
    }

    /**
     * Producer side, taking the first nDataLen bytes of data under the shared lock.
     */
    public void writeData(final byte[] data, int nDataLen)
    {
        synchronized (m_pLock)
        {
            try
            {
                if (nDataLen == 0)
                {
                    Log.e(TAG, "nDataLen is 0");
                }
                else
                {
                    // The buffer is null once releaseCircularByteBuffer has run.
                    if ( m_pDataSourceBufferNew != null)
                    {
                        // Strictly greater: with 100 bytes free, a 100-byte chunk is dropped
                        // whole, never written in part.
                        if (m_pDataSourceBufferNew.free() > nDataLen)
                        {
                            m_pDataSourceBufferNew.put(data, 0, nDataLen);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "writeData exception: " + e.toString());
            }
        }
    }
}
