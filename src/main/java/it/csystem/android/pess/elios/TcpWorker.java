/*
 * Runs a single background thread that opens a TCP channel to a control unit, performs a handshake
 * and then exchanges framed PDUs with it. For direct profiles it tries LAN and then WAN; for other
 * profiles it uses a cloud server. Callers queue commands with putPduCmd, and the worker thread
 * sends them one at a time. It decodes incoming bytes through parse into PduAnsw objects held in
 * m_PduAnswRecv, matches each against the answer class the last command expects, and moves the
 * match into mPduAnswList for getPduAnsw. A step number in mSt drives the handshake, idle polling
 * and waiting states, each with its own timeout. Callers must keep calling getInstance, since that
 * refreshes the watchdog that otherwise closes the connection after five seconds.
 */
package it.csystem.android.pess.elios;

import android.util.Log;

import it.csystem.android.pess.elios.config.Config;
import it.csystem.android.pess.elios.pdu.PduAnsw;
import it.csystem.android.pess.elios.pdu.PduCmd;
import it.csystem.android.pess.elios.pdu.common.PduRequestCloudConnectAnsw;
import it.csystem.android.pess.elios.pdu.common.PduRequestCloudConnectCmd;
import it.csystem.android.pess.elios.pdu.log.PduLogPush;
import it.csystem.android.pess.elios.pdu.poll.PduInitAnsw;
import it.csystem.android.pess.elios.pdu.poll.PduInitCmd;
import it.csystem.android.pess.elios.pdu.poll.PduPasswordAnsw;
import it.csystem.android.pess.elios.pdu.poll.PduPasswordCmd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class TcpWorker {

    private static final String TAG = TcpWorker.class.getName();
    /**
     * Watchdog window: if getInstance has not been called for this long, the worker thread drops
     * the connection with APP_TIMEOUT.
     */
    private static final int TCP_WORKER_APP_RUNNING_TOUT_MS = 5000;
    /**
     * Idle interval in step 4 after which a PduInitCmd is sent as a keep-alive poll.
     */
    private static final int TCP_WORKER_POLL_TOUT_MS = 4000;
    /**
     * After this long without any received byte, a partly parsed frame is discarded by resetting
     * mParseSt.
     */
    private static final int TCP_WORKER_PARSE_TOUT_MS = 3000;
    /**
     * Longest wait for an expected answer in steps 1, 3, 5, 6 and 101 before the connection is
     * dropped with NO_ANSWER_TIMEOUT.
     */
    private static final int TCP_WORKER_RECV_TOUT_MS = 4000;
    /**
     * Framing escape byte: every frame starts with it followed by C_STX and ends with it followed
     * by C_ETX, and any payload or CRC byte equal to it is sent twice.
     */
    static final byte SYNC_CRT = (byte) 0xff;
    static final byte C_STX = (byte) 0x02;
    static final byte C_ETX = (byte) 0x03;
    /**
     * Single payload byte sent in a frame by sendEndConnByte just before the channel is closed.
     */
    static final byte CMD_END_CONN = (byte) 0x02;
    /**
     * Answers matched to a sent command, handed to callers through getPduAnsw; only the worker
     * thread fills it, in step 5.
     */
    private final List<PduAnsw> mPduAnswList = new ArrayList<PduAnsw>();
    /**
     * FIFO of commands queued by callers; the worker takes one only when idle in step 4, so at
     * most one is outstanding.
     */
    private final List<PduCmd> mPduCmdList = new ArrayList<PduCmd>();
    /**
     * Every decoded answer except PduLogPush, waiting to be claimed by class in the step that
     * expects it; unclaimed entries stay until pduClear.
     */
    private final List<PduAnsw> m_PduAnswRecv = new ArrayList<PduAnsw>();
    private List<OnTcpWorkerListener> m_onTcpWorkerListeners = new ArrayList<>();
    /**
     * Receive buffer for one non-blocking read; only the first count bytes of its backing array
     * are valid after each read.
     */
    private final ByteBuffer mInBuf = ByteBuffer.allocate(1024);
    /**
     * Holds the unescaped payload of the frame being parsed plus its two trailing CRC bytes; when
     * a frame would exceed it the parser restarts.
     */
    private final byte[] mParseBuf = new byte[1024 * 1024];
    /**
     * Written by connect on the caller's thread and read by the worker at the start of an attempt
     * to decide whether the LAN address is tried.
     */
    private volatile boolean mTryLanFlg;
    /**
     * Parser state: 0 waiting for sync, 1 expecting STX, 2 inside the payload, 3 just after a sync
     * byte inside a frame.
     */
    private int mParseSt;
    private long mParseTout;
    private int mParseCrc;
    private long mParseLen;
    private long mRecvTout;
    private int mSt;
    private long mPollTout;
    private long mAppRunningTout;
    /**
     * Keeps both worker loops running; cleared by disconnect from any thread and by the worker
     * itself when a connection ends.
     */
    private volatile boolean mRunFlg = false;
    private volatile boolean mConnectFlg = false;
    private volatile boolean mConnectErrFlg = false;
    private volatile boolean mAuthFlg = false;
    private SocketChannel mSocket;
    /**
     * Reason for the last connection end, read by getConnectionErrorStringId; reset to
     * UNABLE_TO_CONNECT at every attempt.
     */
    private E_CONNECTION_RESULT mConnectionResult = E_CONNECTION_RESULT.UNABLE_TO_CONNECT;
    private Thread mThread;
    /**
     * Shared instance created by getInstance; connect calls startThread through it.
     */
    private static TcpWorker mInst;

    private TcpWorker() {
    }

    /**
     * Lazily creates the shared instance and, on every call, refreshes mAppRunningTout, so regular
     * calls from the app keep the connection alive.
     */
    public static TcpWorker getInstance() {
        if (mInst == null) {
            mInst = new TcpWorker();
        }
        mInst.mAppRunningTout = System.currentTimeMillis();
        return mInst;
    }

    /**
     * Returns true only when a non-blocking channel to the host finished connecting within
     * Config.TCP_WORKER_CONNECT_TOUT_MS. A null host gives false without touching mSocket, and any
     * exception while resolving or connecting also gives false.
     */
    private boolean socket_connect(String hostName, int hostPort) {
        boolean bRes = hostName != null;
        if (bRes) {
            int startIndex = hostName.indexOf("http://");
            if (startIndex != -1) {
                hostName = hostName.substring(startIndex + 7);
            }
            InetSocketAddress sockAddr = new InetSocketAddress(hostName, hostPort);
            try {
                if (mSocket != null)
                    mSocket.close(); // the channel of an earlier attempt (e.g. the LAN one) is closed first
                mSocket = SocketChannel.open();
                // The channel stays non-blocking after the connect, so later reads in the worker
                // loop return at once with 0 when no data is waiting.
                mSocket.configureBlocking(false);
                mSocket.connect(sockAddr);
                long toutMs = System.currentTimeMillis() + Config.TCP_WORKER_CONNECT_TOUT_MS;
                // Busy-waits until finishConnect reports completion or the deadline passes;
                // finishConnect throws if the connection is refused, which lands in the catch
                // below.
                while (toutMs > System.currentTimeMillis() && !mSocket.finishConnect()) {
                    ;
                }
                while (toutMs > System.currentTimeMillis() && mSocket.isConnectionPending()) {
                    ;
                }

                // If the deadline passed while the connection was still pending, isConnected is
                // false and the attempt counts as failed.
                bRes = mSocket.isConnected();
            } catch (Exception ex) {
                bRes = false;
            }
        }
        return bRes;
    }

    /**
     * Starts the worker only when none exists and returns whether it did, so repeated connect
     * calls while a worker runs do nothing.
     */
    private boolean startThread() {
        boolean bRes = mThread == null;
        if (bRes) {
            Log.e(TAG, "*** THREAD OPENED ***");
            mThread = new Thread() {
                // Command written most recently; step 5 looks up the answer class it declares and
                // clears it once that answer arrives.
                PduCmd lastSendPdu;

                @Override
                public void run() {
                    // The finally block below always clears mRunFlg, so this outer loop makes one
                    // connection attempt per thread; a new attempt needs a new connect call after
                    // mThread is reset.
                    while (mRunFlg) {
                        {
                            mConnectionResult = E_CONNECTION_RESULT.UNABLE_TO_CONNECT;
                            mConnectErrFlg = false;
                            // Direct profiles try the LAN address first when the caller asked for
                            // it and fall back to the WAN address; any other profile type goes to
                            // the cloud server.
                            if (VarStorage.profileList.getCurrentProfile().getProfileType() == ProfileList.Profile.PROFILE_TYPE_DIRECT) {
                                if (!mConnectFlg && mTryLanFlg) {
                                    mConnectFlg = socket_connect(VarStorage.profileList.getCurrentProfile().getLanAddrHost(), VarStorage.profileList.getCurrentProfile().getLanAddrPort());
                                    Log.i(TAG, "LAN socket connect result: " + mConnectFlg);
                                }
                                if (!mConnectFlg) {
                                    mConnectFlg = socket_connect(VarStorage.profileList.getCurrentProfile().getWanAddrHost(), VarStorage.profileList.getCurrentProfile().getWanAddrPort());
                                    Log.d(TAG, "WAN socket connect result: " + mConnectFlg);
                                }
                            } else {
                                mConnectFlg = socket_connect(VarStorage.profileList.getCurrentProfile().getCloudServerHost(), VarStorage.profileList.getCurrentProfile().getCloudServerPort());
                                Log.i(TAG, "CLOUD socket connect result: " + mConnectFlg);
                            }


                            // On failure the inner loop is skipped, but the finally block still
                            // runs: it attempts the end-connection frame on the unconnected
                            // channel and closes it.
                            if (!mConnectFlg) {
                                mConnectErrFlg = true;
                                Log.e(TAG, "connection failed");
                                mConnectionResult = E_CONNECTION_RESULT.UNABLE_TO_CONNECT;
                            }

                            mSt = VarStorage.profileList.getCurrentProfile().getProfileType() == ProfileList.Profile.PROFILE_TYPE_DIRECT ? 0 : 100; //Se è un local controller parte dallo step 0, se è un cloud controller parte dallo step 100
                            mParseSt = 0;
                            mParseTout = System.currentTimeMillis();
                            mAuthFlg = false;
                            if (mRunFlg && mConnectFlg)
                                Log.e(TAG, "*** CONNECTION OPENED ***");
                            try {
                                while (mRunFlg && mConnectFlg) {
                                    PduCmd cmdSend = null;
                                    // Watchdog: getInstance has not been called for more than
                                    // TCP_WORKER_APP_RUNNING_TOUT_MS, so the app is taken as no
                                    // longer active.
                                    if ((mAppRunningTout + TCP_WORKER_APP_RUNNING_TOUT_MS) < (System.currentTimeMillis())) {
                                        Log.e(TAG, "enter for - Timeout TCP_WORKER_APP_RUNNING_TOUT_MS - disconnect");
                                        disconnect();
                                        mConnectionResult = E_CONNECTION_RESULT.APP_TIMEOUT;
                                        break;
                                    }


                                    // Position goes back to 0 and limit to capacity so each read
                                    // fills the buffer from the start, overwriting bytes already
                                    // parsed.
                                    mInBuf.rewind();
                                    mInBuf.limit(mInBuf.capacity());
                                    // Non-blocking read: 0 means no data yet, and a negative count
                                    // means the peer closed the stream.
                                    int count = mSocket.read(mInBuf);
                                    if (count > 0) {
                                        mParseTout = System.currentTimeMillis();
                                        byte[] inBuf = mInBuf.array();
                                        for (int i = 0; i < count; i++) {
                                            // parse returns true only on a complete frame whose
                                            // CRC matched; mParseLen then holds the payload length
                                            // without the CRC bytes.
                                            if (parse(inBuf[i])) {
                                                // The payload is copied out because mParseBuf is
                                                // reused by the next frame, possibly within the same
                                                // read.
                                                byte[] pduRx = new byte[(int) mParseLen];
                                                System.arraycopy(mParseBuf, 0, pduRx, 0, (int) mParseLen);
                                                PduAnsw answ = PduAnsw.createNewFromRaw(pduRx);
                                                if (answ != null) {
                                                    Log.i(TAG, "READ: " + answ.getPduClass().getSimpleName() + " (" + answ.toString() + ")");
                                                    // PduLogPush answers are logged but never queued, so
                                                    // they are never matched to a waiting step or handed
                                                    // to callers.
                                                    if (answ.getClass() != PduLogPush.class) {
                                                        putPduAnswRecv(answ);
                                                    } else {
                                                        Log.i(TAG, "PUSH pdu - no add");
                                                    }
                                                }
                                            }
                                        }
                                    } else if (count < 0) {
                                        // Peer closed the stream: the loop ends with
                                        // READ_SOCKET_ERROR and the finally block closes the
                                        // channel.
                                        mConnectFlg = false;
                                        mConnectionResult = E_CONNECTION_RESULT.READ_SOCKET_ERROR;
                                        break;
                                    }
                                    // Any parse in progress is abandoned when no byte has arrived
                                    // for TCP_WORKER_PARSE_TOUT_MS, so a truncated frame cannot
                                    // merge with the next one.
                                    if ((mParseTout + TCP_WORKER_PARSE_TOUT_MS) < (System.currentTimeMillis())) {
                                        mParseSt = 0;
                                    }


                                    // Step 0 starts the local handshake: the PduInitCmd is written
                                    // at the end of this iteration, and step 1 waits for its
                                    // answer.
                                    if (mSt == 0) {
                                        cmdSend = new PduInitCmd();
                                        mRecvTout = System.currentTimeMillis();
                                        mSt = 1;
                                    } else if (mSt == 100) {
                                        cmdSend = new PduRequestCloudConnectCmd();
                                        // If the command refuses any field, the attempt ends with
                                        // INTERNAL_ERROR before anything is sent.
                                        if (!((PduRequestCloudConnectCmd) cmdSend).setIDCentral(VarStorage.profileList.getCurrentProfile().getCloudCentralID()) ||
                                                !((PduRequestCloudConnectCmd) cmdSend).setUserName(VarStorage.profileList.getCurrentProfile().getCloudUserName()) ||
                                                !((PduRequestCloudConnectCmd) cmdSend).setPasswordHash(VarStorage.profileList.getCurrentProfile().getCloudPasswordHash())) {
                                            mConnectionResult = E_CONNECTION_RESULT.INTERNAL_ERROR;
                                            Log.i(TAG, "mSt=" + mSt + " - Connessione cloud setta dati fallito" + " - disconnect");
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 4;
                                            disconnect();
                                            break;
                                        } else {
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 101;
                                        }
                                    } else if (mSt == 101) {
                                        // Step 101 waits for the cloud server's verdict; on
                                        // success, step 0 runs the same handshake as a direct
                                        // connection, through the server.
                                        PduRequestCloudConnectAnsw answ = (PduRequestCloudConnectAnsw) getPduAnswRecv(PduRequestCloudConnectAnsw.class);
                                        if (answ != null) {
                                            if (answ.isConnectionSuccessful()) {
                                                mSt = 0;
                                            } else {
                                                mConnectionResult = answ.getCloudConnectionResult();
                                                Log.i(TAG, "mSt=" + mSt + " - Connessione cloud KO" + " - disconnect");
                                                mRecvTout = System.currentTimeMillis();
                                                mSt = 4;
                                                disconnect();
                                                break;
                                            }
                                        } else if ((mRecvTout + TCP_WORKER_RECV_TOUT_MS) < (System.currentTimeMillis())) {
                                            mConnectionResult = E_CONNECTION_RESULT.NO_ANSWER_TIMEOUT;
                                            Log.i(TAG, "mSt=" + mSt + " - Timeout TCP_WORKER_RECV_TOUT_MS - disconnect");
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 4;
                                            disconnect();
                                            break;
                                        }
                                    } else if (mSt == 1) {
                                        // Step 1: the init answer tells whether an access password
                                        // is required (step 2) or the link is already authorised
                                        // (step 4).
                                        PduInitAnsw answ = (PduInitAnsw) getPduAnswRecv(PduInitAnsw.class);
                                        if (answ != null) {
                                            mRecvTout = System.currentTimeMillis();
                                            if (answ.getFlagPassword()) {
                                                mSt = 2;
                                            } else {
                                                mAuthFlg = true;
                                                mPollTout = System.currentTimeMillis();
                                                mSt = 4;
                                            }
                                        } else if ((mRecvTout + TCP_WORKER_RECV_TOUT_MS) < (System.currentTimeMillis())) {
                                            mConnectionResult = E_CONNECTION_RESULT.NO_ANSWER_TIMEOUT;
                                            Log.i(TAG, "mSt=" + mSt + " - Timeout TCP_WORKER_RECV_TOUT_MS - disconnect");
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 4;
                                            disconnect();
                                            break;
                                        }
                                    } else if (mSt == 2) {
                                        // Step 2 sends the password held in
                                        // VarStorage.volatilePassword; step 3 then waits for the
                                        // verdict.
                                        cmdSend = new PduPasswordCmd();

                                        // A password the command rejects ends the attempt,
                                        // reported as NO_ANSWER_TIMEOUT just like a missing reply.
                                        if (!((PduPasswordCmd) cmdSend).setPassword(VarStorage.volatilePassword)) {
                                            mConnectionResult = E_CONNECTION_RESULT.NO_ANSWER_TIMEOUT;
                                            Log.i(TAG, "mSt=" + mSt + " - Timeout TCP_WORKER_RECV_TOUT_MS - disconnect");
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 4;
                                            disconnect();
                                            break;
                                        } else {
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 3;
                                        }
                                    } else if (mSt == 3) {
                                        // Step 3: a refused password ends with
                                        // INVALID_ACCESS_CODE, while a granted one marks the link
                                        // authorised and starts the poll timer.
                                        PduPasswordAnsw answ = (PduPasswordAnsw) getPduAnswRecv(PduPasswordAnsw.class);
                                        if (answ != null) {
                                            if (answ.getAuthGranted()) {
                                                mAuthFlg = true;
                                                mPollTout = System.currentTimeMillis();
                                                mSt = 4;
                                            } else {
                                                mConnectionResult = E_CONNECTION_RESULT.INVALID_ACCESS_CODE;
                                                mSt = 4;
                                                disconnect();
                                                break;
                                            }
                                        } else if ((mRecvTout + TCP_WORKER_RECV_TOUT_MS) < (System.currentTimeMillis())) {
                                            mConnectionResult = E_CONNECTION_RESULT.NO_ANSWER_TIMEOUT;
                                            mRecvTout = System.currentTimeMillis();
                                            Log.i(TAG, "mSt=" + mSt + " - Timeout TCP_WORKER_RECV_TOUT_MS - disconnect");
                                            mSt = 4;
                                            disconnect();
                                            break;
                                        }
                                    } else if (mSt == 4) {
                                        // Step 4 is idle: the keep-alive poll takes priority once
                                        // due, otherwise the next queued caller command is taken;
                                        // if neither applies, nothing is sent and the loop sleeps
                                        // 10 ms.
                                        if ((mPollTout + TCP_WORKER_POLL_TOUT_MS) < (System.currentTimeMillis())) {
                                            mPollTout = System.currentTimeMillis();
                                            cmdSend = new PduInitCmd();
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 6;
                                        } else if ((cmdSend = getPduCmd()) != null) {
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 5;
                                        }

                                    } else if (mSt == 5 || mSt == 6) {
                                        // The shared timeout is checked before the answer, so an
                                        // answer arriving in the same pass as the deadline still
                                        // counts as a timeout.
                                        if ((mRecvTout + TCP_WORKER_RECV_TOUT_MS) < (System.currentTimeMillis())) {
                                            mConnectionResult = E_CONNECTION_RESULT.NO_ANSWER_TIMEOUT;
                                            Log.i(TAG, "mSt=" + mSt + " - Timeout TCP_WORKER_RECV_TOUT_MS - disconnect");
                                            mRecvTout = System.currentTimeMillis();
                                            mSt = 4;
                                            disconnect();
                                            break;
                                        } else if (mSt == 6) {
                                            // Step 6 only consumes the poll's init answer and
                                            // returns to idle; the answer itself is not passed on.
                                            PduInitAnsw answ = (PduInitAnsw) getPduAnswRecv(PduInitAnsw.class);
                                            if (answ != null) {
                                                mPollTout = System.currentTimeMillis();
                                                mSt = 4;
                                            }
                                        } else if (lastSendPdu == null) {
                                            Log.i(TAG, "WARNING - lastSendPdu null");
                                        } else {
                                            // The answer is matched by the exact class the sent
                                            // command declares; answers of other classes stay in
                                            // m_PduAnswRecv.
                                            PduAnsw answ = getPduAnswRecv(lastSendPdu.getPduAnswClass());

                                            if (answ != null) {
                                                Log.i(TAG, "getPduAnswRecv OK found class: " + lastSendPdu.getPduAnswClass().getSimpleName());
                                                // Only here do answers reach mPduAnswList, where
                                                // callers collect them with getPduAnsw.
                                                putPduAnswList(answ);
                                                mSt = 4;
                                                cmdSend = null;
                                                lastSendPdu = null;
                                            } else {
                                                try {
                                                    Thread.sleep(5);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    }
                                    // A command chosen by any step above is framed and written in
                                    // this same iteration; lastSendPdu is updated only when getRaw
                                    // gives bytes.
                                    if (cmdSend != null) {
                                        byte[] cmd = cmdSend.getRaw();
                                        if (cmd != null) {
                                            ByteBuffer bb = prepareMessagetoSend(cmd);
                                            count = mSocket.write(bb);
                                            Log.i(TAG, "WRITE: " + cmdSend.getPduClass().getSimpleName() + " (" + cmdSend.toString() + ")");
                                            lastSendPdu = cmdSend;
                                        }
                                    } else {
                                        // sleep is Thread.sleep inherited by the anonymous
                                        // subclass; it keeps the polling loop from spinning when
                                        // nothing was sent.
                                        try {
                                            sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "sleep Exception:" + e.getMessage());
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e(TAG, "IOException" + e.getMessage());
                            } finally {
                                // Chiudo la connessione
                                Log.e(TAG, "*** CONNECTION CLOSED ***");
                                // Runs on every exit from the connection loop, including breaks,
                                // read errors and IOExceptions, so the flags always show the link
                                // as down afterwards.
                                mAuthFlg = false;
                                mConnectFlg = false;
                                mRunFlg = false;
                                try {
                                    if (mSocket != null) { // no socket yet when the host is missing
                                        // The end-connection frame is attempted before closing; a
                                        // channel that never connected raises
                                        // NotYetConnectedException, which sendEndConnByte catches.
                                        sendEndConnByte();
                                        mSocket.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } // fine while (mRunFlg)
                    Log.e(TAG, "*** THREAD CLOSED ***");
                    // Clearing mThread lets the next connect call start a fresh worker.
                    mThread = null;
                    // Listeners get OnFailure at every thread end, whatever the reason, including
                    // a disconnect requested by the app.
                    for (int i = 0; i < m_onTcpWorkerListeners.size(); i++)
                        m_onTcpWorkerListeners.get(i).OnFailure();
                }
            };
            mRunFlg = true;
            mThread.start();
        }
        return bRes;
    }

    /**
     * Builds one outgoing frame: sync and STX, the payload with each sync-valued byte doubled, a
     * two-byte additive checksum (high byte then low, also escaped), then sync plus ETX. The
     * returned buffer's limit is the real frame length. Example payload {0x10, 0xFF}: the sum is
     * 0x10 + 0xFF = 271, so crc1 = 1 and crc2 = 15, giving FF 02 10 FF FF 01 0F FF 03, nine bytes
     * of an eleven-byte array.
     */
    private ByteBuffer prepareMessagetoSend(final byte[] buf) {
        if (buf != null) {
            int sumCrc = 0;

            //Conto quali bytes hanno valore 0xFF
            int countSync = 0;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == SYNC_CRT) {
                    countSync++;
                }
            }

            int msgSize = 1 + 1 + buf.length + countSync + 2 + 2 + 1 + 1; //dimensione massima del messaggio: sync crt + stx + bytes + sync crt dei bytes + crc (eventualmente raddoppiato) + sync crt + etx
            byte[] msgToSend = new byte[msgSize];
            int j = 0;

            msgToSend[j++] = SYNC_CRT;  //primi due byte dei pacchetti, se un byte ha valore 0xFF allora viene raddoppiato
            msgToSend[j++] = C_STX;

            for (int i = 0; i < buf.length; i++) {
                msgToSend[j++] = buf[i]; //copio il byte mantenendo il SYNC_CRT corrispondente
                sumCrc += buf[i] & 0xFF; //sommo il byte pari all'id al crc

                if (buf[i] == SYNC_CRT) {
                    msgToSend[j++] = buf[i];
                }
            }

            byte crc1 = (byte) (sumCrc / 256); //crc1: top 8 bits
            byte crc2 = (byte) (sumCrc % 256); //crc2: rest 8 bits
            int msgSizeToSend = j + 2 + 2; //Dimensione effettiva del messaggio da inviare (bytes validi, CRC e C_ETX finale con il suo SYNC_CRT)

            //Se il byte crc1 (top bits) ha valore 0xFF allora devo raddoppiare
            if (crc1 == SYNC_CRT) {
                // msgSizeToSend grows with each doubled CRC byte, keeping the limit equal to the
                // bytes actually written.
                msgSizeToSend++;
                msgToSend[j++] = crc1;
            }
            msgToSend[j++] = crc1;

            //Se il crc2 (rest bits) ha valore 0xFF allora devo raddoppiare il byte
            if (crc2 == SYNC_CRT) {
                msgSizeToSend++;
                msgToSend[j++] = crc2;
            }
            msgToSend[j++] = crc2;


            msgToSend[j++] = SYNC_CRT; //Infine aggiungo il C_ETX finale (con SYNC_CRT corrispondente)
            msgToSend[j++] = C_ETX;

            //Creo il bytebuffer e lo ritorno
            ByteBuffer bb = ByteBuffer.wrap(msgToSend);
            // wrap already starts at position 0; the limit hides the unused trailing bytes of the
            // array when a CRC byte needed no escape.
            bb.rewind();
            bb.limit(msgSizeToSend);
            return bb;
        } else {
            return null;
        }
    }

    /**
     * Sends a frame whose only payload byte is CMD_END_CONN, namely FF 02 02 00 02 FF 03; write
     * failures and an unconnected channel are caught and only printed.
     */
    private void sendEndConnByte() {
        byte cmdEndConnBytes[] = {CMD_END_CONN};
        try {
            ByteBuffer bb = prepareMessagetoSend(cmdEndConnBytes);
            mSocket.write(bb);
            Log.i(TAG, "sendEndConnByte 0x02 done!");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds one received byte to the frame decoder and returns true when that byte completes a
     * frame whose checksum matches, leaving the unescaped payload in mParseBuf[0..mParseLen).
     * Example: FF 02 10 FF FF 01 0F FF 03 stores 10 FF 01 0F with a running sum of 287. At ETX the
     * CRC bytes 01 0F are removed, leaving length 2 and sum 271, which equals 1 * 256 + 15, so the
     * frame is accepted.
     */
    private boolean parse(byte c) {
        boolean bRes = false;
        if (mParseSt == 0) {
            // Any byte other than sync is dropped here, so noise between frames is skipped.
            mParseSt = (c == SYNC_CRT) ? 1 : 0;
            mParseCrc = 0;
            mParseLen = 0;
        } else if (mParseSt == 1) {
            // Sync must be followed directly by STX, otherwise the search starts over.
            mParseSt = (c == C_STX) ? 2 : 0;
        } else if (mParseSt == 2) {
            // A sync byte inside a frame is not stored yet; the next byte decides whether it was
            // an escape or a marker.
            if (c == SYNC_CRT) {
                mParseSt = 3;
            } else if (mParseLen >= mParseBuf.length) {
                mParseSt = 0;
            } else {
                mParseBuf[(int) mParseLen++] = c;
                mParseCrc += c & 0xff;
            }
        } else if (mParseSt == 3) {
            // A doubled sync is one literal payload byte, stored and summed once.
            if (c == SYNC_CRT) {
                if (mParseLen >= mParseBuf.length) {
                    mParseSt = 0;
                } else {
                    mParseBuf[(int) mParseLen++] = c;
                    mParseCrc += c & 0xff;
                    mParseSt = 2;
                }
            } else if (c == C_ETX && mParseLen < 2) {
                mParseSt = 0;
            } else if (c == C_ETX) {
                // The last two stored bytes are the CRC, so they are taken off both the length and
                // the running sum before comparing.
                byte crc1 = mParseBuf[(int) mParseLen - 2];
                byte crc2 = mParseBuf[(int) mParseLen - 1];
                mParseLen -= 2;
                mParseCrc -= crc1 & 0xff;
                mParseCrc -= crc2 & 0xff;
                int recvCrc = (crc1 & 0xff) * 256 + (crc2 & 0xff);
                bRes = (recvCrc == (mParseCrc & 0xFFFF)); // the sum is sent as 16 bits
                mParseSt = 0;
            } else if (c == C_STX) {
                mParseCrc = 0;
                mParseLen = 0;
                mParseSt = 2;

            } else {
                // Any other byte after a sync is a framing error, and the frame is dropped.
                mParseSt = 0;

            }
        }
        return bRes;
    }

    /**
     * Called from any thread to queue a command; it is sent only after the handshake reaches step
     * 4, in queue order.
     */
    public synchronized boolean putPduCmd(PduCmd pdu) {
        return mPduCmdList.add(pdu);
    }

    /**
     * Worker-side dequeue of the oldest command, or null when the queue is empty.
     */
    private synchronized PduCmd getPduCmd() {
        return mPduCmdList.size() > 0 ? mPduCmdList.remove(0) : null;
    }

    private synchronized boolean putPduAnswRecv(PduAnsw pdu) {
        return m_PduAnswRecv.add(pdu);
    }

    /**
     * Removes and returns the first received answer whose runtime class equals pduClass exactly;
     * subclasses do not match, and null means none has arrived yet.
     */
    private synchronized PduAnsw getPduAnswRecv(Class<?> pduClass) {
        PduAnsw answ = null;
        for (int i = 0; i < m_PduAnswRecv.size(); i++)
            if (m_PduAnswRecv.get(i).getClass() == pduClass) {
                answ = m_PduAnswRecv.remove(i);
                break;
            }
        return answ;
    }


    public synchronized boolean putPduAnswList(PduAnsw pdu) {
        return mPduAnswList.add(pdu);
    }

    /**
     * Takes the oldest matched answer regardless of class, or null.
     */
    public synchronized PduAnsw getPduAnsw() {
        return mPduAnswList.size() > 0 ? mPduAnswList.remove(0) : null;
    }

    /**
     * Non-blocking lookup that sleeps 5 ms outside the lock when nothing matches, so callers
     * polling in a loop do not spin and the worker can take the lock meanwhile.
     */
    public PduAnsw getPduAnsw(Class<?> pduClass) {
        PduAnsw answ = getPduAnswSynchronized(pduClass);
        if (answ == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return answ;
    }

    private synchronized PduAnsw getPduAnswSynchronized(Class<?> pduClass) {
        PduAnsw answ = null;
        for (int i = 0; i < mPduAnswList.size(); i++)
            if (mPduAnswList.get(i).getClass() == pduClass) {
                answ = mPduAnswList.remove(i);
                break;
            }
        return answ;
    }

    /**
     * Drops queued commands and both kinds of answers; disconnect calls it, so pending work is not
     * carried into the next connection.
     */
    public synchronized void pduClear() {
        mPduAnswList.clear();
        mPduCmdList.clear();
        m_PduAnswRecv.clear();
    }

    /**
     * Reports whether a channel is open; it is already true during the handshake, before isAuth
     * turns true.
     */
    public synchronized boolean isConnected() {
        return mConnectFlg;
    }

    /**
     * True only after step 1 or step 3 granted access; the worker resets it at every new attempt
     * and when a connection ends.
     */
    public boolean isAuth() {
        return mAuthFlg;
    }

    /**
     * mTryLanFlg is set before the thread starts so the worker sees it; the call goes through
     * mInst, so getInstance must have run first.
     */
    public synchronized void connect(boolean tryLan) {
        mTryLanFlg = tryLan;
        mInst.startThread();
        mConnectErrFlg = false;
    }


    public synchronized boolean connectErr() {
        return mConnectErrFlg;
    }

    /**
     * Only requests the stop: the worker sees mRunFlg at its next loop check, then closes the
     * channel and notifies listeners.
     */
    public synchronized void disconnect() {
        mRunFlg = false;
        mConnectErrFlg = true;
        pduClear();
        Log.d(TAG, "disconnect");
    }

    /**
     * Maps the last connection result to a message resource; READ_SOCKET_ERROR and INTERNAL_ERROR
     * keep the internal-error message, and CONNECTION_OK yields the unable-to-connect one.
     */
    public synchronized int getConnectionErrorStringId() {
        int stringId = R.string.toast_msg_internal_error;
        switch (mConnectionResult) {
            case UNABLE_TO_CONNECT:
                stringId = R.string.toast_msg_unable_connect;
                break;
            case CLOUD_BUSY_CENTRAL:
                stringId = R.string.toast_msg_cloud_busy_central;
                break;
            case CLOUD_CENTRAL_ERROR:
                stringId = R.string.toast_msg_cloud_central_error;
                break;
            case CLOUD_CENTRAL_NOT_CONNECTED:
                stringId = R.string.toast_msg_cloud_central_not_connected;
                break;
            case CLOUD_INVALID_CENTRAL:
                stringId = R.string.toast_msg_cloud_invalid_central_id;
                break;
            case CLOUD_INVALID_CREDENTIAL:
                stringId = R.string.toast_msg_cloud_invalid_credential;
                break;
            case INVALID_ACCESS_CODE:
                stringId = R.string.toast_msg_invalid_access_code;
                break;
            case APP_TIMEOUT:
                stringId = R.string.toast_msg_app_timeout;
                break;
            case CONNECTION_OK:
                stringId = R.string.toast_msg_unable_connect;
                break;
            case NO_ANSWER_TIMEOUT:
                stringId = R.string.toast_msg_answer_timeout;
                break;
            case READ_SOCKET_ERROR:
                break;
            case INTERNAL_ERROR:
                break;
        }
        return stringId;
    }

    /**
     * Listeners are only added, never removed, and are called from the worker thread when it ends.
     */
    public void addOnTcpWorkerListener(OnTcpWorkerListener listener) {
        m_onTcpWorkerListeners.add(listener);
    }

    /**
     * Outcome of a connection attempt; the worker stores one in mConnectionResult, taking it in
     * step 101 from the cloud answer's getCloudConnectionResult.
     */
    public enum E_CONNECTION_RESULT {
        CONNECTION_OK,
        UNABLE_TO_CONNECT,
        NO_ANSWER_TIMEOUT,
        READ_SOCKET_ERROR,
        INTERNAL_ERROR,
        INVALID_ACCESS_CODE,
        APP_TIMEOUT,
        CLOUD_INVALID_CREDENTIAL,
        CLOUD_INVALID_CENTRAL,
        CLOUD_CENTRAL_NOT_CONNECTED,
        CLOUD_BUSY_CENTRAL,
        CLOUD_CENTRAL_ERROR,
    }
}
