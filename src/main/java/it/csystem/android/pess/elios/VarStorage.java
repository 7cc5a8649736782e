/*
 * Holds process-wide app state in static fields and persists part of it in the private
 * SharedPreferences file "VarStorage". load reads every stored key, replaces missing or unreadable
 * lists with empty ones, and marks the class initialized. save writes the same keys back but does
 * nothing until load has run. The profile and removed-server lists are saved with Java
 * serialization, their bytes turned into a string of the letters a to p, two per byte.
 * volatileCurrentContext, volatilePassword and initialized are never written to storage.
 */
package it.csystem.android.pess.elios;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import it.csystem.android.pess.elios.push.RemovedServerList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class VarStorage {

    /**
     * Overwritten with the context passed to each load and to each save that gets past the
     * initialized check.
     */
    public static Context volatileCurrentContext;

    /**
     * Not persisted; Util.userIdFromPasswordGet reads its first two characters.
     */
    public static String volatilePassword = "";

    public static int configLayoudId;
    public static ProfileList profileList;
    public static RemovedServerList removedServerList;
    public static Boolean initialized = false;

    public static String CurrentToken = "";
    public static String LastToken = "";

    /**
     * Returns the fixed value "1"; DBVersion is a separate field that load and save keep in
     * storage.
     */
    public static String getCurrentDBVersion() {return CURRENT_DB_VERSION;}
    private static final String CURRENT_DB_VERSION = "1";

    public static String DBVersion = "";

    /**
     * Stored under the key "VersionCode".
     */
    public static int verSave = 0;

    public static void load (Context context) {
        volatileCurrentContext = context;

        SharedPreferences prefs = context.getSharedPreferences("VarStorage", Context.MODE_PRIVATE);

        // Uses the current value as the default, so a missing key leaves configLayoudId unchanged.
        configLayoudId = prefs.getInt("configLayoudId", configLayoudId);

        // deserialize returns null for an empty or unreadable string, and that null is replaced by
        // an empty list, so profileList is never null after load.
        profileList = (ProfileList) ObjectSerializer.deserialize(prefs.getString("profileList", ""));
        if (profileList==null)
            profileList = new ProfileList();

        removedServerList = (RemovedServerList) ObjectSerializer.deserialize(prefs.getString("removedServerList", ""));
        if (removedServerList==null)
            removedServerList = new RemovedServerList();

        LastToken = prefs.getString("lastToken", "");
        CurrentToken = prefs.getString("currentToken", "");
        DBVersion = prefs.getString("DBVersion", "");
        verSave = prefs.getInt("VersionCode", 0);
        initialized = true;

    }

    @SuppressLint("CommitPrefEdits")
    public static void save (Context context) {

        // Returning early before load keeps default empty lists from overwriting the stored ones.
        if (!initialized)
            return ;

        volatileCurrentContext = context;
        SharedPreferences prefs = context.getSharedPreferences("VarStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("configLayoudId", configLayoudId);
        editor.putString("profileList", ObjectSerializer.serialize(profileList));
        editor.putString("removedServerList", ObjectSerializer.serialize(removedServerList));
        editor.putString("lastToken", LastToken);
        editor.putString("currentToken", CurrentToken);
        editor.putString("DBVersion", DBVersion);
        editor.putInt("VersionCode", verSave);
        // commit writes synchronously, so the data has been written when save returns.
        editor.commit();
    }

    private static class ObjectSerializer {

        /**
         * Returns "" for null or on any serialization failure, which load later reads back as
         * null, just like a missing key.
         */
        public static String serialize(Serializable object) {
            if (object == null)
                return "";
            try {
                ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
                ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
                objStream.writeObject(object);
                objStream.close();
                return encodeBytes(serialObj.toByteArray());
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Returns null for null, empty or unreadable input rather than throwing.
         */
        public static Object deserialize(String objectString) {
            if (objectString == null || objectString.length()==0)
                return null;
            try {
                ByteArrayInputStream serialObj = new ByteArrayInputStream(
                        decodeBytes(objectString));
                ObjectInputStream objStream = new ObjectInputStream(serialObj);
                return objStream.readObject();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Each byte becomes two letters, high nibble first, each being 'a' plus the nibble value.
         * So 0x3C gives "dm", and 0xFF gives "pp" because the masks drop the sign bits.
         */
        private static String encodeBytes(byte[] bytes) {
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
                strBuf.append((char) ((bytes[i] & 0xF) + 'a'));
            }
            return strBuf.toString();
        }

        /**
         * Reverses encodeBytes: "dm" gives (3<<4)+12 = 0x3C, and "pp" gives (byte)240 + 15, which
         * wraps to 0xFF. Input is expected to have even length and use only the letters a to p.
         */
        private static byte[] decodeBytes(String value) {
            byte[] decoded = new byte[value.length() / 2];
            for (int i = 0; i < value.length(); i += 2) {
                decoded[i / 2] = (byte) ((value.charAt(i) - 'a') << 4);
                decoded[i / 2] += (byte) (value.charAt(i + 1) - 'a');
            }
            return decoded;
        }
    }

}
