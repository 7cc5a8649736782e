package it.csystem.android.pess.pessVideoverifica;

import android.content.Context;

import it.csystem.android.pess.pessVideoverifica.models.BinaryResult;
import it.csystem.android.pess.pessVideoverifica.models.CreateStreamCmdResult;
import it.csystem.android.pess.pessVideoverifica.models.DeregisterFromStreamData;
import it.csystem.android.pess.pessVideoverifica.models.RegisterToStreamData;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;

/**
 * The type Stream manager commands manager.
 */
public class SMCommandsManager extends CommandsManager {

    SMCommandsManager() {

    }

    /**
     * Store and endpoint settings are passed to CommandsManager unchanged.
     */
    SMCommandsManager(String keyStoreType,
                            int keyStoreRes,
                            String keyStorePassword,
                            String trustStoreType,
                            int trustStoreRes,
                            String trustStorePassword,
                            String host,
                            int port)
    {
        super(
                keyStoreType,
                keyStoreRes,
                keyStorePassword,
                trustStoreType,
                trustStoreRes,
                trustStorePassword,
                host,
                port
        );
    }

    /**
     *
     * Registers the CLIENT to a stream.
     * @param context: the application context.
     * @param gvId: the GV identifier.
     * @param username: the cloud user name.
     * @param password: the cloud password.
     * @param token: the stream token sent with the gvId.
     * @param resultHandler: the result handler.
     * @param streamManagerServiceConnectionListener: the stream manager service connection listener.
     */
    public void registerToStream(Context context, String gvId, String username, String password, String token, PessResultHandler resultHandler, OnStreamManagerServiceConnection streamManagerServiceConnectionListener)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {

        // The token travels together with gvId in the register request.
        RegisterToStreamData registerToStreamData = new RegisterToStreamData(gvId, username, password, token);

        // The command name comes from a string resource, and the reply is parsed as BinaryResult.
        // The connection listener is handed to sendCmd with the request.
        sendCmd(context, context.getString(R.string.register_to_stream_cmd_name), registerToStreamData, BinaryResult.class, resultHandler, streamManagerServiceConnectionListener);
    }
    
    /**
     *
     * Deregisters the CLIENT from a stream.
     * @param context: the application context.
     * @param token the stream token.
     * @param resultHandler: the result handler.
     * @param streamManagerServiceConnectionListener: the stream manager service connection listener.
     */
    public void deregisterFromStream(Context context, String token, PessResultHandler resultHandler, OnStreamManagerServiceConnection streamManagerServiceConnectionListener)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, ExecutionException, InterruptedException {

        DeregisterFromStreamData deregisterFromStreamData = new DeregisterFromStreamData(token);
        // The deregistration reply is parsed as CreateStreamCmdResult, not BinaryResult.
        sendCmd(context, context.getString(R.string.deregister_from_stream_cmd_name), deregisterFromStreamData, CreateStreamCmdResult.class, resultHandler, streamManagerServiceConnectionListener);
    }
}
