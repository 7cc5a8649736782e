/*
 * Keeps one PessConnection per name, by default "host:port", in a static map and hands out the
 * stored one while its TLS session and socket pass isEverythingOk. A stored connection that fails
 * the check is closed and dropped on lookup, and a new one is built from the keystores, connected
 * in the requested mode and stored. Every method is static synchronized, so lookups, creation and
 * the removals that read threads trigger through removeInstance never interleave.
 */
package it.csystem.android.pess.pessVideoverifica;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class PessConnectionFactory {
	private final static String TAG = PessConnectionFactory.class.getName();

	/**
	 * Guarded by the class lock: every access happens inside a static synchronized method.
	 */
	private static final Map<String, PessConnection> pessConnectionMap = new HashMap<>();

	static synchronized PessConnection getInstance(Context context,
												   String appKeyStoreType, int appKeyStoreRes, String appKeyStorePassword,
												   String trustStoreType, int trustStoreRes, String trustStorePassword,
												   String addressRemote, int portRemote,
												   String sslAgreementProtocol,
												   boolean binary,
												   OnSSLHandshakeListener onSSLHandshakeListener) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, ExecutionException, InterruptedException, UnrecoverableKeyException {

		// Example: host "srv" and port 443 give the key "srv:443", so one connection is shared per
		// endpoint.
		String pessConnectionName = addressRemote + ":" + portRemote;

		return getInstance(context, appKeyStoreType, appKeyStoreRes, appKeyStorePassword, trustStoreType, trustStoreRes, trustStorePassword, addressRemote, portRemote, sslAgreementProtocol, binary, pessConnectionName, onSSLHandshakeListener);

	}


	static synchronized PessConnection getInstance(Context context,
												   String appKeyStoreType, int appKeyStoreRes, String appKeyStorePassword,
												   String trustStoreType, int trustStoreRes, String trustStorePassword,
												   String addressRemote, int portRemote,
												   String sslAgreementProtocol,
												   boolean binary,
												   String pessConnectionName,
												   OnSSLHandshakeListener onSSLHandshakeListener) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {

		PessConnection pessConnectionInstance = getInstanceFromMap(pessConnectionName);

		if (pessConnectionInstance != null) {
			if (pessConnectionInstance.isEverythingOk()) {
				return pessConnectionInstance;
			} else {
				removeInstance(pessConnectionName);
			}
		}

		// connect runs asynchronously, so the returned connection may still be handshaking; its
		// writeCmd calls wait until it is ready.
		pessConnectionInstance = new PessConnection(context, appKeyStoreType, appKeyStoreRes, appKeyStorePassword, trustStoreType, trustStoreRes, trustStorePassword, sslAgreementProtocol, pessConnectionName);
		pessConnectionInstance.connect(addressRemote, portRemote, binary, null, onSSLHandshakeListener);

		// Stored under the same name the connection was built with, which is what its read threads
		// later pass to removeInstance.
		pessConnectionMap.put(pessConnectionName, pessConnectionInstance);

		return pessConnectionInstance;
	}

	/**
	 * Looks up only and never creates: throws when no usable connection is stored under the name,
	 * for example after a peer close removed it.
	 */
	static synchronized public PessConnection getInstance(String pessConnectionName) throws PessConnectionNotFoundException {
		PessConnection pessConnectionInstance = getInstanceFromMap(pessConnectionName);
		if (pessConnectionInstance == null) {
			throw new PessConnectionNotFoundException();
		}

		return pessConnectionInstance;
	}

	/**
	 * Returns the stored connection only if it passes isEverythingOk; otherwise closes it, removes
	 * it and returns null, so a failing entry does not outlive a lookup.
	 */
	static private synchronized PessConnection getInstanceFromMap(String pessConnectionName) {
		if (pessConnectionMap.containsKey(pessConnectionName)) {
			PessConnection pessConnectionInstance = pessConnectionMap.get(pessConnectionName);
			if (pessConnectionInstance.isEverythingOk()) {
				return pessConnectionInstance;
			}

			pessConnectionInstance.close();
			pessConnectionMap.remove(pessConnectionName);
		}

		return null;
	}

	/**
	 * Read threads call this when the peer disconnects. A name not in the map is ignored.
	 * Synchronized like getInstance, since both change the map.
	 */
	static synchronized void removeInstance(String pessConnectionName){
		Log.d(TAG,"removeInstance "+pessConnectionName);
		try{
			if(pessConnectionMap.containsKey(pessConnectionName)){
				PessConnection pessConnectionInstance = pessConnectionMap.get(pessConnectionName);
				// close() only starts a shutdown thread, so the class lock is not held while the
				// socket closes.
				pessConnectionInstance.close();
				pessConnectionMap.remove(pessConnectionName);
			}

		}
		catch (Exception e){
			e.printStackTrace();
		}

	}


}
