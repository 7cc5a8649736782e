/*
 * Sends commands over a named PessConnection and routes each reply to result handlers. sendCmd
 * wraps a command in a GVMessage tagged with this manager's sender id and obtains the connection
 * through PessConnectionFactory. It then registers one read listener (JSON or binary), one timeout
 * listener and one I/O-failure listener, links them so that whichever fires can detach the others,
 * and writes the message. Host, port and keystore settings must be in place before a send opens
 * the connection. switchConnectionIfNeeded drops the named connection when the target changes.
 */
package it.csystem.android.pess.pessVideoverifica;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.csystem.android.pess.pessVideoverifica.models.BinaryResult;
import it.csystem.android.pess.pessVideoverifica.models.Data;
import it.csystem.android.pess.pessVideoverifica.models.GVMessage;
import it.csystem.android.pess.pessVideoverifica.models.GVResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class CommandsManager {
    private static String TAG = "it.csystem.android.pess.pessVideoverifica.CommandsManager";

    /**
     * Keystore type, resource id and password for the app side and the server side. They are
     * passed unchanged to PessConnectionFactory whenever sendCmd obtains the connection.
     */
    private String m_appKSType;
    private int m_appKSResource;
    private String m_appKSPsw;
    private String m_serverKSType;
    private int m_serverKSResource;
    private String m_serverKSPsw;
    private String m_host;
    private int m_port;
    /**
     * Name under which PessConnectionFactory keeps this manager's connection. It equals SENDER_ID,
     * so each manager has its own connection entry.
     */
    private String m_connectionName;

    /**
     * Leaves the app keystore type and password null and the resource ids and port 0. The setters
     * below are how these get filled before a send opens the connection.
     */
    CommandsManager() {
        m_serverKSType = "";
        m_serverKSPsw = "";
        m_host = "";
        // Field initializers run before constructor bodies, so SENDER_ID already holds this
        // instance's random UUID here even though it is declared further down.
        m_connectionName = SENDER_ID;
    }

    CommandsManager(String appKSType, int appKSResource, String appKSPsw, String serverKSType, int serverKSResource, String serverKSPsw, String host, int port) {
        m_appKSType = appKSType;
        m_appKSResource = appKSResource;
        m_appKSPsw = appKSPsw;
        m_serverKSType = serverKSType;
        m_serverKSResource = serverKSResource;
        m_serverKSPsw = serverKSPsw;
        m_host = host;
        m_port = port;
        m_connectionName = SENDER_ID;
    }

    /**
     * Random per instance and sent as senderId in every GVMessage. A reply whose senderId differs
     * is ignored by this manager's read listeners.
     */
    private String SENDER_ID = UUID.randomUUID().toString();

    public void setAppKSType(String appKSType) {
        m_appKSType = appKSType;
    }

    public void setAppKSResource(int appKSResource) {
        m_appKSResource = appKSResource;
    }

    public void setAppKSPsw(String appKSPsw) {
        m_appKSPsw = appKSPsw;
    }

    public void setServerKSType(String serverKSType) {
        m_serverKSType = serverKSType;
    }

    public void setServerKSResource(int serverKSResource) {
        m_serverKSResource = serverKSResource;
    }

    public void setServerKSPsw(String serverKSPsw) {
        m_serverKSPsw = serverKSPsw;
    }

    public void setHost(String host) {
        m_host = host;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public String getConnectionName() {
        return m_connectionName;
    }

    /**
     * Example: with host "h" and port 1, a call with ("h", 1) returns false and keeps the
     * connection. A call with ("h", 2) closes it, stores the new target and returns true. host
     * must not be null.
     */
    public boolean switchConnectionIfNeeded(String host, int port) {
        if (host.equals(m_host) && port == m_port) {
            return false;
        } else {
            closeConnection();
            m_host = host;
            m_port = port;
            return true;
        }
    }

    /**
     * Only the factory entry is removed; this manager keeps its settings and name and can be used
     * again.
     */
    public void closeConnection() {
        PessConnectionFactory.removeInstance(m_connectionName);
    }

    /**
     * The single-handler overloads wrap the handler in a one-element list and pass null for the
     * two listener kinds they do not take.
     */
    void sendCmd(Context context, String cmd, Data data, Type resultType, PessResultHandler pessResultHandler, OnStreamManagerServiceConnection onStreamManagerServiceConnection) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {
        List<PessResultHandler> pessResultHandlers = new ArrayList<>();
        pessResultHandlers.add(pessResultHandler);
        sendCmd(context, cmd, data, resultType, pessResultHandlers, null, null, onStreamManagerServiceConnection);
    }

    void sendCmd(Context context, String cmd, Data data, Type resultType, PessResultHandler pessResultHandler, OnISeeCloudServiceConnection onISeeCloudServiceConnection) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {
        List<PessResultHandler> pessResultHandlers = new ArrayList<>();
        pessResultHandlers.add(pessResultHandler);
        sendCmd(context, cmd, data, resultType, pessResultHandlers, null, onISeeCloudServiceConnection, null);
    }

    void sendCmd(Context context, String cmd, Data data, Type resultType, PessResultHandler pessResultHandler, OnSSLHandshakeListener onSSLHandshakeListener) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {
        List<PessResultHandler> pessResultHandlers = new ArrayList<>();
        pessResultHandlers.add(pessResultHandler);
        sendCmd(context, cmd, data, resultType, pessResultHandlers, onSSLHandshakeListener, null, null);
    }

    /**
     * Same as the full form, with no service connection listeners.
     */
    void sendCmd(Context context, String cmd, Data data, Type resultType, List<PessResultHandler> pessResultHandlers, OnSSLHandshakeListener onSSLHandshakeListener) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {
        sendCmd(context, cmd, data, resultType, pessResultHandlers, onSSLHandshakeListener, null, null);
    }

    /**
     * Every listener built here shares the same handler list, so each outcome reaches all the
     * handlers.
     */
    void sendCmd(Context context, String cmd, Data data, Type resultType, List<PessResultHandler> pessResultHandlers, OnSSLHandshakeListener onSSLHandshakeListener, OnISeeCloudServiceConnection onISeeCloudServiceConnection, OnStreamManagerServiceConnection onStreamManagerServiceConnection) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {
        PessConnection pessConnection = null;

        // Built first, because the JSON read listener needs it to match the reply by cmd, seq and
        // senderId.
        final GVMessage gvMessage = new GVMessage(cmd, SENDER_ID, data);

        // Apart from the get_gv command and binary requests, a command is only sent if a
        // connection already exists under this name. Otherwise it is logged and dropped without
        // calling any handler.
        if (!(cmd.equals(context.getString(R.string.get_gv_cmd_name)) ||
                resultType.equals(BinaryResult.class))) {
            try {
                // This lookup only tests that the connection exists; the reference is replaced
                // below.
                pessConnection = PessConnectionFactory.getInstance(m_connectionName);
            } catch (PessConnectionNotFoundException e) {
                Log.e(TAG, "PessConnectionNotFoundException - cmd:" + cmd + " is not sended");
                return;
            }
        }

        MyCmdReadCompletedListener myCmdReadCompletedListener = null;
        MyBinaryReadCompletedListener myBinaryReadCompletedListener = null;
        if (resultType.equals(BinaryResult.class)) {
            // The binary flag is true here and false below, under the same connection name.
            pessConnection = PessConnectionFactory.getInstance(context, m_appKSType, m_appKSResource, m_appKSPsw, m_serverKSType, m_serverKSResource, m_serverKSPsw, m_host, m_port, SENDER_ID, true, m_connectionName, onSSLHandshakeListener);
            // Clearing first means bytes arriving later reach only the newest binary request's
            // handlers.
            pessConnection.removeAllBinaryReadCompletedListeners();
            myBinaryReadCompletedListener = new MyBinaryReadCompletedListener(pessResultHandlers, pessConnection);
            pessConnection.addBinaryReadCompletedListener(myBinaryReadCompletedListener);
        } else {
            pessConnection = PessConnectionFactory.getInstance(context, m_appKSType, m_appKSResource, m_appKSPsw, m_serverKSType, m_serverKSResource, m_serverKSPsw, m_host, m_port, SENDER_ID, false, m_connectionName, onSSLHandshakeListener);
            // JSON read listeners are added without clearing, so several requests can wait at
            // once, each filtering replies by its own message.
            myCmdReadCompletedListener = new MyCmdReadCompletedListener(gvMessage, resultType, pessResultHandlers, pessConnection);
            pessConnection.addCmdReadCompletedListener(myCmdReadCompletedListener);
        }

        // A timeout and a failure listener are added for every request, JSON or binary.
        MyReadTimeoutListener myReadTimeoutListener = new MyReadTimeoutListener(pessResultHandlers, pessConnection);
        pessConnection.addReadTimeoutListener(myReadTimeoutListener);

        MyIOFailureListener myIOFailureListener = new MyIOFailureListener(pessResultHandlers, pessConnection);
        pessConnection.addIOFailureListener(myIOFailureListener);

        // Each of these is non-null only when the matching overload was used.
        if (onISeeCloudServiceConnection != null) {
            pessConnection.addIseeCloudServiceConnectionListeners(onISeeCloudServiceConnection);
        }

        if (onStreamManagerServiceConnection != null) {
            pessConnection.addStreamManagerServiceConnectionListeners(onStreamManagerServiceConnection);
        }

        // The request's own read listener is linked, so that its completion detaches the other two.
        if (myCmdReadCompletedListener != null) {
            myCmdReadCompletedListener.linkReadTimeoutListener(myReadTimeoutListener);
            myCmdReadCompletedListener.linkIOFailureListener(myIOFailureListener);
        } else {
            myBinaryReadCompletedListener.linkReadTimeoutListener(myReadTimeoutListener);
            myBinaryReadCompletedListener.linkIOFailureListener(myIOFailureListener);
        }

        // In the binary case the linked read listener is null, since only a JSON listener was
        // created.
        myIOFailureListener.linkCmdReadCompletedListener(myCmdReadCompletedListener);
        myIOFailureListener.linkReadTimeoutListener(myReadTimeoutListener);

        // Written last so that every listener is registered before any reply can arrive.
        pessConnection.writeCmd(gvMessage);
    }

    /**
     * Wraps the bytes in a BinaryResult for every handler. It stays registered until the next
     * binary sendCmd replaces it, while the first bytes complete the request and detach its
     * timeout and failure listeners.
     */
    private class MyBinaryReadCompletedListener implements BinaryReadCompletedListener {
        private List<PessResultHandler> pessResultHandlers;
        private PessConnection pessConnection;
        private ReadTimeoutListener m_readTimeoutListener;
        private IOFailureListener m_ioFailureListener;

        private MyBinaryReadCompletedListener(List<PessResultHandler> pessResultHandlers, PessConnection pessConnection) {
            this.pessResultHandlers = pessResultHandlers;
            this.pessConnection = pessConnection;
        }

        @Override
        public void binaryReadCompleted(byte[] buffer) {
            // The timeout and failure listeners are detached before any handler runs.
            pessConnection.removeReadTimeoutListener(m_readTimeoutListener);
            pessConnection.removeIOFailureListener(m_ioFailureListener);
            // All handlers receive the same BinaryResult object.
            BinaryResult binaryResult = new BinaryResult(buffer);
            for (PessResultHandler pessResultHandler : pessResultHandlers) {
                pessResultHandler.handleResult(binaryResult);
            }
        }

        void linkReadTimeoutListener(ReadTimeoutListener readTimeoutListener) {
            m_readTimeoutListener = readTimeoutListener;
        }

        void linkIOFailureListener(IOFailureListener ioFailureListener) {
            m_ioFailureListener = ioFailureListener;
        }
    }

    /**
     * Waits for the reply to its own message, parses the result into resultType with Gson, hands
     * it to every handler and detaches itself with its linked listeners.
     */
    private class MyCmdReadCompletedListener implements CmdReadCompletedListener {
        private GVMessage gvMessage;
        private Type resultType;
        private List<PessResultHandler> pessResultHandlers;
        private PessConnection pessConnection;
        private ReadTimeoutListener m_readTimeoutListener;
        private IOFailureListener m_ioFailureListener;

        private MyCmdReadCompletedListener(GVMessage gvMessage, Type resultType, List<PessResultHandler> pessResultHandlers, PessConnection pessConnection) {
            this.gvMessage = gvMessage;
            this.resultType = resultType;
            this.pessResultHandlers = pessResultHandlers;
            this.pessConnection = pessConnection;
        }

        @Override
        public void cmdReadCompleted(GVResponse gvResponse) {
            // A reply counts only if cmd, seq and senderId all equal the request's. A reply with
            // the same cmd but another seq is ignored, and the listener stays registered for the
            // next one.
            if (gvMessage.cmd.equals(gvResponse.cmd) && gvMessage.seq == gvResponse.seq && gvMessage.senderId.equals(gvResponse.senderId)) {
                try {
                    // Logs the raw result, re-serialized to JSON, before parsing it.
                    Log.d(TAG, new Gson().toJson(gvResponse.result));
                    gvResponse.realResult = new Gson().fromJson(gvResponse.result, resultType);
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                    for (PessResultHandler pessResultHandler : pessResultHandlers) {
                        pessResultHandler.handleCorruptedResult();
                    }
                    pessConnection.removeCmdReadCompletedListener(this);
                    pessConnection.removeReadTimeoutListener(m_readTimeoutListener);
                    pessConnection.removeIOFailureListener(m_ioFailureListener);
                    return;
                }

                // The listeners are removed before the handlers run.
                pessConnection.removeCmdReadCompletedListener(this);
                pessConnection.removeReadTimeoutListener(m_readTimeoutListener);
                pessConnection.removeIOFailureListener(m_ioFailureListener);

                // If parsing yields null, no handler is called, yet the request is already
                // detached, so it ends without any callback.
                if (gvResponse.realResult != null) {
                    for (PessResultHandler pessResultHandler : pessResultHandlers) {
                        pessResultHandler.handleResult(gvResponse.realResult);
                    }
                }
            }
        }

        void linkReadTimeoutListener(ReadTimeoutListener readTimeoutListener) {
            m_readTimeoutListener = readTimeoutListener;
        }

        void linkIOFailureListener(IOFailureListener ioFailureListener) {
            m_ioFailureListener = ioFailureListener;
        }
    }

    /**
     * On timeout it tells every handler and removes only itself. The read and failure listeners
     * stay registered, so a late matching reply can still reach the handlers through handleResult.
     */
    private class MyReadTimeoutListener implements ReadTimeoutListener {
        private List<PessResultHandler> pessResultHandlers;
        private PessConnection pessConnection;

        private MyReadTimeoutListener(List<PessResultHandler> pessResultHandlers, PessConnection pessConnection) {
            this.pessResultHandlers = pessResultHandlers;
            this.pessConnection = pessConnection;
        }

        @Override
        public void ReadTimeout() {
            for (PessResultHandler pessResultHandler : pessResultHandlers) {
                pessResultHandler.handleTimeout();
            }

            pessConnection.removeReadTimeoutListener(this);
        }
    }

    /**
     * On failure it tells every handler, then removes itself, the linked timeout listener and the
     * linked JSON read listener. A binary read listener is not linked here and stays registered.
     */
    private class MyIOFailureListener implements IOFailureListener {
        private List<PessResultHandler> pessResultHandlers;
        private PessConnection pessConnection;
        private ReadTimeoutListener m_readTimeoutListener;
        private CmdReadCompletedListener m_cmdReadCompletedListener;

        private MyIOFailureListener(List<PessResultHandler> pessResultHandlers, PessConnection pessConnection) {
            this.pessResultHandlers = pessResultHandlers;
            this.pessConnection = pessConnection;
        }

        @Override
        public void IOFailure() {
            for (PessResultHandler pessResultHandler : pessResultHandlers) {
                pessResultHandler.handleIOFailure();
            }

            pessConnection.removeIOFailureListener(this);
            pessConnection.removeReadTimeoutListener(m_readTimeoutListener);
            pessConnection.removeCmdReadCompletedListener(m_cmdReadCompletedListener);
        }

        void linkCmdReadCompletedListener(CmdReadCompletedListener cmdReadCompletedListener) {
            m_cmdReadCompletedListener = cmdReadCompletedListener;
        }

        void linkReadTimeoutListener(ReadTimeoutListener readTimeoutListener) {
            m_readTimeoutListener = readTimeoutListener;
        }
    }
}
