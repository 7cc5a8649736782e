/*
 * Keeps one client TLS socket, built from keystores in raw resources, and moves framed traffic
 * over it on worker threads. connect opens the socket and starts the handshake; once the session
 * is valid it sets m_isReady and starts one read loop, text or binary, chosen by the mode flag.
 * Each writeCmd thread waits for m_isReady, stamps a process-wide sequence number and sends the
 * message as JSON followed by ETX. The read loops fill the shared m_buffer through read(), pass
 * parsed responses or raw byte blocks to the listener queues, and on a peer close drop the
 * connection from PessConnectionFactory by its name. close() stops the loops through m_readExit,
 * interrupts tracked threads, clears six of the seven listener queues and closes the streams and
 * socket.
 */
package it.csystem.android.pess.pessVideoverifica;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import it.csystem.android.pess.pessVideoverifica.models.GVMessage;
import it.csystem.android.pess.pessVideoverifica.models.GVResponse;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * It represents the PESS connection.
 * Incoming data is processed in a looping read thread.
 * Each write is processed in its own thread.
 * The onDisconnect is called by the read thread when the underlying socket has been closed.
 */
public class PessConnection {
    private final static String TAG = PessConnection.class.getName();

    /**
     * Frame terminator: each outgoing JSON command ends with this char, and text-mode reading
     * splits incoming bytes at each byte equal to it.
     */
    private static final char ETX = (char) 3;
    /**
     * Size of m_buffer, 1024 * 1024 = 1,048,576 bytes; read() fills at most the space from
     * m_bufferFirstFreeIndex up to this size.
     */
    private static final int INPUT_BUFFER_SIZE = 1024 * 1024;
    /**
     * Read timeout set in connect: a blocking read that gets no data for 20 s throws
     * SocketTimeoutException, which readCmd retries and readBinary treats as the end of the
     * connection.
     */
    private static final int SO_TIMEOUT_MILLIS = 20000;
    /**
     * Poll interval of writeCmd threads while they wait for m_isReady.
     */
    private static final int WRITE_THREAD_SLEEP_MILLIS = 50;


    /**
     * Created on the connect thread and null until then, which isSessionValid, isSocketConnected
     * and writeCmd check before use.
     */
    private SSLSocket m_sslSocket;
    /**
     * Created by the first writeCmd that finds the socket open, then shared by later writes;
     * closed by close().
     */
    private BufferedWriter m_bufferedWriter;
    /**
     * Built once in the constructor from both keystores; connect takes its socket factory from it.
     */
    private final SSLContext m_sslContext;
    /**
     * Wraps the socket input on the first read() call and is reused afterwards.
     */
    private BufferedInputStream m_bufferedInputStream;

    /**
     * Set true by the handshake listener in connect once the session is valid; writeCmd threads
     * poll it before writing.
     */
    private final AtomicBoolean m_isReady = new AtomicBoolean(false);
    /**
     * Concurrent queues, so listeners can be added or removed while worker threads iterate over
     * them without a ConcurrentModificationException.
     */
    private final Queue<CmdWriteCompletedListener> m_cmdWriteCompletedListeners = new ConcurrentLinkedQueue<>();
    private final Queue<CmdReadCompletedListener> m_cmdReadCompletedListeners = new ConcurrentLinkedQueue<>();
    private final Queue<BinaryReadCompletedListener> m_binaryReadCompletedListeners = new ConcurrentLinkedQueue<>();
    private final Queue<IOFailureListener> m_IOFailureListeners = new ConcurrentLinkedQueue<>();
    private final Queue<ReadTimeoutListener> m_readTimeoutListeners = new ConcurrentLinkedQueue<>();

    /**
     * Only the head of each of these two queues is used: on a disconnect a read loop removes one
     * listener and calls onDisconnect on it.
     */
    private final Queue<OnISeeCloudServiceConnection> m_iseeCloudServiceConnectionListeners = new ConcurrentLinkedQueue<>();
    private final Queue<OnStreamManagerServiceConnection> m_streamManagerServiceConnectionListeners = new ConcurrentLinkedQueue<>();


    /**
     * Threads started by connect, writeCmd, readCmd and readBinary; they remove themselves on
     * their normal exit paths, and close() interrupts those still listed.
     */
    private final Queue<Thread> m_runningThreads = new ConcurrentLinkedQueue<>();

    /**
     * Stop flag for both read loops; set by close(), by a detected peer close and by readBinary on
     * failures, and cleared again by connect.
     */
    private final AtomicBoolean m_readExit = new AtomicBoolean(false);

    /**
     * Chooses which read loop keeps running: readCmd loops only while it is false, readBinary only
     * while it is true.
     */
    private final AtomicBoolean m_isBinaryMode = new AtomicBoolean(false);

    /**
     * Shared receive buffer: bytes from 0 up to m_bufferFirstFreeIndex are data not yet handed to
     * listeners.
     */
    private final byte m_buffer[] = new byte[INPUT_BUFFER_SIZE];
    /**
     * Count of valid bytes at the start of m_buffer; raised by read(), lowered by shiftLeftBuffer.
     */
    private int m_bufferFirstFreeIndex;

    /**
     * Static, so sequence numbers keep rising across all PessConnection instances in the process,
     * starting at 0.
     */
    private static final AtomicInteger ms_seq = new AtomicInteger();

    /**
     * Key under which PessConnectionFactory stores this connection; the read loops pass it to
     * removeInstance.
     */
    private final String m_name;

    /*package*/ PessConnection(Context context,
                               String appKeyStoreType, int appKeyStoreRes, String appKeyStorePassword,
                               String trustStoreType, int trustStoreRes, String trustStorePassword,
                               String sslProtocol, String name) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {

        m_name = name;

        m_readExit.set(false);

        // The client certificate and key for mutual TLS come from the raw resource appKeyStoreRes;
        // the same password unlocks the store and its keys.
        KeyManager[] appKeyManagers = null;
        try {
            KeyStore appKeyStore = KeyStore.getInstance(appKeyStoreType);
            InputStream appKeyStoreIS = context.getResources().openRawResource(appKeyStoreRes);
            appKeyStore.load(appKeyStoreIS, appKeyStorePassword.toCharArray());
            appKeyStoreIS.close();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(appKeyStore, appKeyStorePassword.toCharArray());
            appKeyManagers = keyManagerFactory.getKeyManagers();

        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            throw new KeyManagementException("app keystore exception", e);
        }


        // The trust store, also read from a raw resource, decides which server certificates the
        // handshake accepts.
        KeyStore trustStore = KeyStore.getInstance(trustStoreType);
        InputStream trustStoreIS = context.getResources().openRawResource(trustStoreRes);
        trustStore.load(trustStoreIS, trustStorePassword.toCharArray());
        trustStoreIS.close();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        m_sslContext = SSLContext.getInstance("TLS");
        // appKeyManagers gives the client identity and trustManagers the server check; the socket
        // factory used by connect comes from this context.
        m_sslContext.init(appKeyManagers, trustManagers, new SecureRandom());
    }


    /**
     * Opens the socket and runs the handshake on a new thread, so the caller returns at once and
     * learns of success or failure only through the listeners. The caller's
     * handshakeCompletedListener is registered in addition to the internal one that sets m_isReady
     * and starts the read loop.
     */
    void connect(String host, int port, boolean isBinaryMode, HandshakeCompletedListener handshakeCompletedListener, OnSSLHandshakeListener _SSLHandshakeListener) {

        Thread th = new Thread(() -> {
            try {

                // Cleared here so the read loop this connect starts is not stopped by a flag left
                // over from an earlier close or disconnect.
                m_readExit.set(false);
                m_isBinaryMode.set(isBinaryMode);

                m_sslSocket = (SSLSocket) m_sslContext.getSocketFactory().createSocket(host, port);
                // Applies to the handshake and to every later blocking read on this socket.
                m_sslSocket.setSoTimeout(SO_TIMEOUT_MILLIS);

                if (handshakeCompletedListener != null) {
                    m_sslSocket.addHandshakeCompletedListener(handshakeCompletedListener);
                }


                // Runs once the handshake completes: a valid session marks the connection ready,
                // which releases waiting writeCmd threads, and starts the read loop chosen by
                // isBinaryMode.
                m_sslSocket.addHandshakeCompletedListener(_handshakeCompletedEvent -> {
                    if (_handshakeCompletedEvent.getSession().isValid()) {
                        Log.d(TAG, "performing handshake callback");
                        m_isReady.set(true);


                        if (isBinaryMode) {
                            readBinary();
                        } else {
                            readCmd();
                        }

                    } else {
                        Log.e(TAG, "CONNECT: session not valid");

                        if (_SSLHandshakeListener != null)
                            _SSLHandshakeListener.OnFailure();

                    }
                });

                // Blocks this thread until the first handshake ends; a failure throws an
                // IOException, caught below.
                m_sslSocket.startHandshake();

            } catch (IOException e) {
                // Socket creation or handshake failed: only _SSLHandshakeListener hears of it, and
                // m_isReady stays false.
                Log.e(TAG, "SOCKET ERROR");
                if (_SSLHandshakeListener != null) {
                    _SSLHandshakeListener.OnFailure();
                }
                e.printStackTrace();
            } finally {
                m_runningThreads.remove(Thread.currentThread());
            }
        });
        m_runningThreads.add(th);
        th.start();
    }

    /**
     * Sends one message on its own thread; synchronized covers only creating the thread, and the
     * write threads themselves run without a lock on the shared writer.
     */
    synchronized void writeCmd(GVMessage message) {

        Thread th = new Thread(() -> {

            // Waits for m_isReady with no time limit, or until close() interrupts it: the message
            // is then dropped.
            while (!m_isReady.get()) {
                try {
                    Thread.sleep(WRITE_THREAD_SLEEP_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    m_runningThreads.remove(Thread.currentThread());
                    return;
                }
            }

            // Checked once after the wait; if the socket is missing or closed the message is
            // dropped and the failure listeners are told instead.
            if (m_sslSocket != null && !m_sslSocket.isClosed() && m_sslSocket.isConnected()) {
                try {
                    if (m_bufferedWriter == null) {
                        m_bufferedWriter = new BufferedWriter(new OutputStreamWriter(m_sslSocket.getOutputStream()));
                    }

                    // The sequence number is written into the caller's message object before
                    // serialising, so the object carries it afterwards and the logged JSON matches
                    // what was sent.
                    message.seq = ms_seq.getAndIncrement();
                    String outgoingString = new Gson().toJson(message);

                    // The trailing ETX marks the end of the frame for the peer; flush sends it at
                    // once instead of waiting for the writer's buffer to fill.
                    m_bufferedWriter.write(outgoingString + ETX);
                    m_bufferedWriter.flush();

                    Log.i(TAG, "Writing " + new Gson().toJson(message));

                    // Write listeners run on this write thread, only after the flush returned.
                    if (m_cmdWriteCompletedListeners != null) {
                        for (CmdWriteCompletedListener cmdWriteCompletedListener : m_cmdWriteCompletedListeners) {
                            cmdWriteCompletedListener.cmdWriteCompleted(message);
                        }
                    }

                } catch (IOException e) {
                    // A failed write is reported to the failure listeners and is not retried.
                    for (IOFailureListener ioFailureListener : m_IOFailureListeners)
                        ioFailureListener.IOFailure();
                    e.printStackTrace();

                } catch (Exception e) {
                    // Other exceptions, including those thrown by write listeners, are only
                    // logged.
                    e.printStackTrace();
                } finally {
                    m_runningThreads.remove(Thread.currentThread());
                }
            } else {
                Log.e(TAG, "Socket SSL is CLOSED");

                for (IOFailureListener ioFailureListener : m_IOFailureListeners)
                    ioFailureListener.IOFailure();

                m_runningThreads.remove(Thread.currentThread());

            }
        });
        m_runningThreads.add(th);
        th.start();
    }

    /**
     * Text-mode loop. It appends socket data to m_buffer and parses each ETX-terminated chunk as a
     * GVResponse for the read listeners. It ends on m_readExit, on a switch to binary mode, when
     * the app leaves RESUMED, when the peer closes, or when a read fails other than by a timeout.
     */
    private void readCmd() {
        Thread th = new Thread(() -> {
            while (!m_readExit.get() && !m_isBinaryMode.get()) {

                // A read that adds no bytes to these means the peer closed or the socket failed.
                int heldBytes = m_bufferFirstFreeIndex;
                try {

                    // stop reading and close everything when the app is no longer in the foreground
                    if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                        m_readExit.set(true);
                        // m_readExit is set first, so this loop leaves at the check below without
                        // waiting for close()'s own thread.
                        close();
                    } else {
                        read();
                    }


                } catch (SocketTimeoutException e) {
                    // Timeouts are retried; read() has already notified the failure listeners.
                    continue;
                } catch (Exception e) {
                    // Any other error from read() ends the loop below, as the peer closing does.
                }

                if (m_readExit.get())
                    continue;

                // read() counts end of stream (-1) as 0 bytes, so a buffer that this read left
                // unchanged means the peer closed, even with part of a message held.
                if (m_bufferFirstFreeIndex == heldBytes) {
                    Log.e(TAG, "readCmd - The Socket has been closed by the other side");

                    m_readExit.set(true);

                    // Only one listener, the oldest registered, is taken off the queue and told of
                    // the disconnect.
                    if(! m_iseeCloudServiceConnectionListeners.isEmpty())
                        m_iseeCloudServiceConnectionListeners.remove().onDisconnect();

                    // Closes this connection and drops it from the factory map, if it is still
                    // stored under m_name.
                    PessConnectionFactory.removeInstance(m_name);

                    continue;

                }

                // Example: with {"a":1} followed by ETX and then {"b" held (7 + 1 + 4 = 12 bytes),
                // the ETX at index 7 yields the 7-byte message, the shift removes 8 bytes and the
                // 4 bytes left wait for more data.
                for (int byteVectorLength = 0; byteVectorLength < m_bufferFirstFreeIndex; byteVectorLength++) {
                    if (m_buffer[byteVectorLength] == ETX) {
                        // Decoded with the platform default charset.
                        String msg = new String(m_buffer, 0, byteVectorLength);
                        Log.i(TAG, "Reading " + msg);

                        GVResponse response;
                        try {
                            // Only GVResponse fields marked with @Expose are filled; a new Gson is
                            // built for each message.
                            response = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(msg, GVResponse.class);
                        } catch (JsonSyntaxException e) {
                            // A frame that is not valid JSON is dropped together with its ETX, and
                            // scanning restarts on the bytes left.
                            e.printStackTrace();
                            byteVectorLength++;
                            shiftLeftBuffer(byteVectorLength);
                            byteVectorLength = 0;
                            continue;
                        }

                        if (m_cmdReadCompletedListeners != null) {
                            for (CmdReadCompletedListener cmdReadCompletedListener : m_cmdReadCompletedListeners) {
                                cmdReadCompletedListener.cmdReadCompleted(response);
                            }
                        }

                        // Drops the handled frame plus its ETX, hence the +1, and rescans what is
                        // left from the start.
                        byteVectorLength++;
                        shiftLeftBuffer(byteVectorLength);

                        byteVectorLength = 0;

                    }
                }
            }

            m_runningThreads.remove(Thread.currentThread());

        });
        m_runningThreads.add(th);
        th.start();

    }

    /**
     * Binary-mode loop with no framing: each read that returns data hands a copy of all buffered
     * bytes to the binary listeners and empties the buffer. Unlike readCmd it does not check the
     * app lifecycle, and a read timeout ends the connection instead of being retried.
     */
    private void readBinary() {

        Thread th = new Thread(() -> {

            while (!m_readExit.get() && m_isBinaryMode.get()) {
                try {

                    read();

                    if (m_readExit.get())
                        continue;

                    // The shift at the end of each pass empties the buffer, so 0 here means read()
                    // added nothing, i.e. end of stream.
                    if (m_bufferFirstFreeIndex == 0) {
                        Log.e(TAG, "readBinary - The Socket has been closed by the other side");

                        m_readExit.set(true);

                        // Only the oldest stream manager listener is removed and told.
                        if (!m_streamManagerServiceConnectionListeners.isEmpty())
                            m_streamManagerServiceConnectionListeners.remove().onDisconnect();

                        PessConnectionFactory.removeInstance(m_name);

                        continue;
                    }


                    if (m_bufferFirstFreeIndex > 0) {
                        // A copy, so listeners keep their data after the shift below lets later
                        // reads overwrite m_buffer.
                        byte[] result = new byte[m_bufferFirstFreeIndex];
                        System.arraycopy(m_buffer, 0, result, 0, m_bufferFirstFreeIndex);

                        if (m_binaryReadCompletedListeners != null) {
                            for (BinaryReadCompletedListener binaryReadCompletedListener : m_binaryReadCompletedListeners) {
                                binaryReadCompletedListener.binaryReadCompleted(result);
                            }
                        }
                        shiftLeftBuffer(m_bufferFirstFreeIndex);
                    }

                } catch (SocketTimeoutException ste){
                    // No data for SO_TIMEOUT_MILLIS (20 s) ends binary reading; the oldest
                    // ISeeCloud listener is removed and told, and removeInstance closes the
                    // connection.
                    Log.e(TAG,"readBinary - SocketTimeoutException: "+ste.getMessage());

                    m_readExit.set(true);

                    if(! m_iseeCloudServiceConnectionListeners.isEmpty())
                        m_iseeCloudServiceConnectionListeners.remove().onDisconnect();

                    PessConnectionFactory.removeInstance(m_name);

                }catch (Exception e) {
                    // Any other error from read() ends the connection as a timeout does, unless
                    // close() has already ended it.
                    if (!m_readExit.getAndSet(true))
                        PessConnectionFactory.removeInstance(m_name);
                }
            }

            m_runningThreads.remove(Thread.currentThread());
        });
        m_runningThreads.add(th);
        th.start();

    }

    /**
     * Does one blocking read into m_buffer after any held bytes and advances
     * m_bufferFirstFreeIndex. Failures notify listeners here and are rethrown as a bare
     * SocketTimeoutException for timeouts or a plain Exception for anything else, so callers can
     * tell only these two cases apart.
     */
    private void read() throws Exception {

        try {
            // Created once and kept, so bytes the BufferedInputStream has already pulled from the
            // socket are not lost between calls.
            if (m_bufferedInputStream == null) {
                m_bufferedInputStream = new BufferedInputStream(m_sslSocket.getInputStream());
            }

            // Example: with 100 bytes held it asks for up to 1,048,576 - 100 = 1,048,476 bytes,
            // stored from index 100 on.
            int readBytes = m_bufferedInputStream.read(m_buffer, m_bufferFirstFreeIndex, INPUT_BUFFER_SIZE - m_bufferFirstFreeIndex);
            // Without the max, -1 at end of stream would move the index back by one byte.
            m_bufferFirstFreeIndex += Math.max(readBytes, 0);

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends IOException, so this catch must come before the
            // IOException one. Timeout listeners are told first, then failure listeners, on every
            // timeout, including those readCmd simply retries.
            if (m_readTimeoutListeners != null) {
                for (ReadTimeoutListener readTimeoutListener : m_readTimeoutListeners) {
                    readTimeoutListener.ReadTimeout();
                }
            }

            if (m_IOFailureListeners != null) {
                for (IOFailureListener ioFailureListener : m_IOFailureListeners) {
                    ioFailureListener.IOFailure();
                }
            }
            e.printStackTrace();
            throw new SocketTimeoutException();

        } catch (IOException e) {
            e.printStackTrace();
            if (m_IOFailureListeners != null) {
                for (IOFailureListener ioFailureListener : m_IOFailureListeners) {
                    ioFailureListener.IOFailure();
                }
            }

            throw new Exception();

        }

        catch (Exception e) {
            e.printStackTrace();
            // Any non-I/O exception is likewise turned into a plain Exception.
            throw new Exception();
        }
    }

    /**
     * Left-shifts the m_buffer, removing the first leftShiftAmount bytes and shifting consequently all remaining data.
     * Then sets the m_bufferFirstFreeIndex equal to "old m_bufferFirstFreeIndex - leftShiftAmount".
     *
     * @param leftShiftAmount the number of bytes to shift left by dropping the first bytes.
     */
    private void shiftLeftBuffer(int leftShiftAmount) {

        int i;
        // Example: with 12 bytes held and leftShiftAmount 8, bytes 8 to 11 move to 0 to 3 and the
        // index becomes 4; an amount equal to the index moves nothing and just empties the buffer.
        for (i = leftShiftAmount; i < m_bufferFirstFreeIndex; i++) {
            m_buffer[i - leftShiftAmount] = m_buffer[i];
        }

        m_bufferFirstFreeIndex -= leftShiftAmount;
    }


    /**
     * Shuts down on a separate thread so callers, including the read loops and
     * PessConnectionFactory, do not block while the socket closes. The socket close is skipped
     * when it is already closed.
     */
    void close() {

        Log.e(TAG, "*** CLOSE ***");

        Thread th = new Thread(() -> {
            m_readExit.set(true);

            // Interrupts end only writeCmd threads sleeping in their wait loop; a read blocked on
            // the socket ends when the socket is closed below.
            for(Thread runningThread: m_runningThreads) {
                runningThread.interrupt();
            }


            // Listeners are cleared before the socket closes, so the read failure that closing
            // causes finds no failure or timeout listeners to notify.
            freeListeners();

            try {
                Log.d(TAG, "Flushing and closing the streams.");

                try {

                    if (m_bufferedWriter != null) {
                        m_bufferedWriter.close();
                    }

                    if (m_bufferedInputStream != null) {
                        m_bufferedInputStream.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "Closing the socket...");

                if (m_sslSocket != null && !m_sslSocket.isClosed()) {

                    Log.d(TAG, "DONE");
                    m_sslSocket.close();
                } else {
                    Log.d(TAG, "IS YET CLOSED");
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

        });
        th.start();
    }


    /**
     * Clears six of the seven listener queues; m_streamManagerServiceConnectionListeners keeps its
     * entries.
     */
    private void freeListeners() {
        this.m_cmdWriteCompletedListeners.clear();
        this.m_cmdReadCompletedListeners.clear();
        this.m_binaryReadCompletedListeners.clear();
        this.m_IOFailureListeners.clear();
        this.m_readTimeoutListeners.clear();
        this.m_iseeCloudServiceConnectionListeners.clear();
    }


    boolean isSessionValid() {
        // SSLSocket.getSession() starts a handshake and waits for it if none has completed, so
        // this call can block.
        if (m_sslSocket != null && m_sslSocket.getSession() != null) {
            return m_sslSocket.getSession().isValid();
        }
        return false;
    }

    boolean isSocketConnected() {
        if (m_sslSocket == null)
            return false;
        // Socket.isConnected() reports whether the socket was ever connected; it stays true after
        // close().
        return m_sslSocket.isConnected();

    }

    /**
     * PessConnectionFactory uses this to decide whether a stored connection can be reused; any
     * exception from the checks gives false.
     */
    boolean isEverythingOk() {

        try {
            return isSessionValid() && isSocketConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * These listeners run on the write thread that sent the message.
     */
    void addCmdWriteCompletedListener(CmdWriteCompletedListener listener) {
        m_cmdWriteCompletedListeners.add(listener);
    }

    boolean removeCmdWriteCompletedListener(CmdWriteCompletedListener listener) {
        if(listener == null)
            return false;
        return m_cmdWriteCompletedListeners.remove(listener);
    }

    /**
     * Called on the readCmd thread once per parsed frame.
     */
    void addCmdReadCompletedListener(CmdReadCompletedListener listener) {
        m_cmdReadCompletedListeners.add(listener);
    }

    boolean removeCmdReadCompletedListener(CmdReadCompletedListener listener) {
        if(listener == null)
            return false;
        return m_cmdReadCompletedListeners.remove(listener);
    }

    /**
     * Called on the readBinary thread with a new copy of each block.
     */
    void addBinaryReadCompletedListener(BinaryReadCompletedListener listener) {
        m_binaryReadCompletedListeners.add(listener);
    }

    boolean removeBinaryReadCompletedListener(BinaryReadCompletedListener listener) {
        return m_binaryReadCompletedListeners.remove(listener);
    }

    void removeAllBinaryReadCompletedListeners() {
        m_binaryReadCompletedListeners.clear();
    }

    /**
     * Told of write failures, of a closed socket at write time and of every read failure, timeouts
     * included.
     */
    void addIOFailureListener(IOFailureListener listener) {
        m_IOFailureListeners.add(listener);
    }

    boolean removeIOFailureListener(IOFailureListener listener) {
        if(listener == null)
            return false;
        return m_IOFailureListeners.remove(listener);
    }

    /**
     * Told of each read timeout, before the failure listeners.
     */
    void addReadTimeoutListener(ReadTimeoutListener listener) {
        m_readTimeoutListeners.add(listener);
    }

    boolean removeReadTimeoutListener(ReadTimeoutListener listener) {
        if(listener == null)
            return false;
        return m_readTimeoutListeners.remove(listener);
    }

    /**
     * Only the oldest entry is used: readCmd on a peer close, or readBinary on a timeout, removes
     * it and calls onDisconnect.
     */
    void addIseeCloudServiceConnectionListeners(OnISeeCloudServiceConnection listener) {
        m_iseeCloudServiceConnectionListeners.add(listener);
    }

    boolean removeIseeCloudServiceConnectionListeners(OnISeeCloudServiceConnection listener) {
        if(listener == null)
            return false;
        return m_iseeCloudServiceConnectionListeners.remove(listener);
    }

    /**
     * The oldest entry is removed and told when readBinary sees end of stream.
     */
    void addStreamManagerServiceConnectionListeners(OnStreamManagerServiceConnection listener) {
        m_streamManagerServiceConnectionListeners.add(listener);
    }

    boolean removeStreamManagerServiceConnectionListeners(OnStreamManagerServiceConnection listener) {
        if(listener == null)
            return false;
        return m_streamManagerServiceConnectionListeners.remove(listener);
    }

}
