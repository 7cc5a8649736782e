/*
 * Caches CommandsManager objects in a static map keyed by connection name. The first full
 * getInstance call for a name builds a GVCommandsManager or SMCommandsManager according to the
 * requested type and stores it. Later calls return the stored manager and ignore their keystore,
 * host and port arguments. removeInstance drops the entry and closes that manager's connection.
 */
package it.csystem.android.pess.pessVideoverifica;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CommandsManagerFactory {
    private static Map<String, CommandsManager> CommandsManagerMap = new HashMap<>();

    public static CommandsManager getInstance(String appKSType, int appKSResource, String appKSPsw, String serverKSType, int serverKSResource, String serverKSPsw, String host, int port, String connectionName, Type commandsManagerType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, ExecutionException, InterruptedException {
        CommandsManager commandsManager = getInstance(connectionName);
        if (commandsManager != null) {
            return commandsManager;
        } else {
            // A type other than these two leaves the manager null, and that null is stored and
            // returned. Because a stored null reads as missing, the next call tries again.
            if (commandsManagerType.equals(GVCommandsManager.class)) {
                commandsManager = new GVCommandsManager(appKSType, appKSResource, appKSPsw, serverKSType, serverKSResource, serverKSPsw, host, port);
            } else if (commandsManagerType.equals(SMCommandsManager.class)) {
                commandsManager = new SMCommandsManager(appKSType, appKSResource, appKSPsw, serverKSType, serverKSResource, serverKSPsw, host, port);
            }
            CommandsManagerMap.put(connectionName, commandsManager);
            return commandsManager;
        }
    }

    /**
     * Uses one keystore for both the app side and the server side.
     */
    public static CommandsManager getInstance(String ksType, int ksResource, String ksPsw, String host, int port, String connectionName, Type commandsManagerType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, ExecutionException, InterruptedException {
        return getInstance(ksType, ksResource, ksPsw, ksType, ksResource, ksPsw, host, port, connectionName, commandsManagerType);
    }

    public static CommandsManager getInstance(String connectionName, Type commandsManagerType) {
        CommandsManager commandsManager = getInstance(connectionName);
        // A stored manager of another class yields null. For example, a name holding a
        // GVCommandsManager that is asked for as SMCommandsManager returns null.
        if (commandsManager != null && commandsManager.getClass().equals(commandsManagerType)) {
            return commandsManager;
        } else {
            return null;
        }
    }

    public static CommandsManager getInstance(String connectionName) {
        return CommandsManagerMap.get(connectionName);
    }

    /**
     * The map key is the caller's name, while closeConnection uses the manager's own random
     * connection name.
     */
    public static void removeInstance(String connectionName) {
        CommandsManager commandsManager = CommandsManagerMap.remove(connectionName);
        if (commandsManager != null) {
            commandsManager.closeConnection();
        }
    }
}
