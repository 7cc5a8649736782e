/*
 * Registers this device's FCM token with the cloud servers of the user's profiles. On a new token,
 * RegisterAndSaveToken stores it in VarStorage, groups cloud profiles by server host and posts one
 * list registration per host. It then sends an empty list to hosts recorded as removed, stores the
 * overall result in shared preferences and broadcasts completion. RegisterPush handles one profile
 * being added, edited or removed, and every request is a JSON POST made by
 * sendRegistrationToServer. Each body carries both the previous and the current token, plus phone
 * type, model and id.
 */
package it.csystem.android.pess.elios.push;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import it.csystem.android.pess.elios.ProfileList;
import it.csystem.android.pess.elios.VarStorage;
import it.csystem.android.pess.elios.config.PushConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PessRegistrationIntentService extends IntentService {

    private static final String TAG = "PessRegIntentService";
    /**
     * Upper-case hex digit lookup used by bytesToHex, indexed by a 4-bit value.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static final String[] TOPICS = {"global"};

    public PessRegistrationIntentService() {
        super(TAG);
    }

    /**
     * Returns true only when the POST gets HTTP 200. Any other code, or any exception from the
     * client, yields false after the stack trace is printed.
     */
    public static boolean sendRegistrationToServer(String jsonData, String serverHost, Boolean list)  {
        boolean retVal = false;

        String url = PushConfig.SERVER_URL;
        // SERVER_URL contains the #URL placeholder, which is replaced by the host before the list
        // path or the single-token path is appended.
        url = url.replace("#URL", serverHost);
        if(list)
            url = url.concat(PushConfig.SEND_TOKEN_LIST_URL);
        else
            url = url.concat(PushConfig.SEND_TOKEN_URL);

        PessRestClient client = new PessRestClient(url);
        client.AddHeader("Content-type", "application/json");
        client.setJSON(jsonData);
        try {
            client.Execute(PessRequestMethod.POST);
            int respCode = client.getResponseCode();
            if(respCode == 200)
                retVal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public static String bytesToHex(byte[] bytes) {
        // Two characters per byte plus the "0x" prefix; an empty array gives just "0x".
        char[] hexChars = new char[bytes.length * 2 + 2];
        hexChars[0] = '0';
        hexChars[1] = 'x';
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking first makes the byte 0 to 255 so the shift yields the high nibble. For 0xA7,
            // v is 167, giving 'A' then '7', so {0x1F, 0xA7} becomes "0x1FA7".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2 + 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Sends the registration change for one profile, comparing it with the profile's previous
     * state. Nothing is sent and false is returned unless profile is a cloud profile. With remove
     * true, a single removal request is sent. Otherwise the previous profile decides: if it is
     * absent or lacks credentials, a plain registration goes out. A different host gets a removal
     * on the old host followed by a registration on the new one, and the same host gets one
     * registration that also carries the old credentials. list stays false, so the single-token
     * path is always used.
     */
    public static boolean RegisterPush(ProfileList.Profile oldProfile, ProfileList.Profile profile, boolean remove) {
        boolean retVal = false;

        Boolean list = false;
        if(profile != null && profile.getProfileType() == ProfileList.Profile.PROFILE_TYPE_CLOUD) {

            // Each body is built into fresh objects, so accumulate acts like put here; calling it
            // on a key already present would turn that value into an array.
            JSONObject jsonObject = new JSONObject();
            JSONObject removalObject = new JSONObject();
            JSONObject registrationData = new JSONObject();
            JSONObject jsonObjectOld = new JSONObject();

            if (remove) {
                try {
                    jsonObject.accumulate("sOldToken", VarStorage.LastToken);
                    jsonObject.accumulate("sNewToken", VarStorage.CurrentToken);
                    jsonObject.accumulate("AppType", "Elios");
                    jsonObject.accumulate("Remove", remove);
                    registrationData.accumulate("UserName", profile.getCloudUserName());
                    // The password field carries the hex form of the stored hash, as produced by
                    // bytesToHex.
                    registrationData.accumulate("Password", bytesToHex(profile.getCloudPasswordHash()));
                    registrationData.accumulate("CentralID", profile.getCloudCentralID());
                    jsonObject.accumulate("TokenRegistrationData", registrationData);
                    jsonObject.accumulate("PhoneType", "Android");
                    jsonObject.accumulate("PhoneModel", getDeviceName());
                    jsonObject.accumulate("PhoneID", getPhoneID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String jsonData = jsonObject.toString();
                retVal = sendRegistrationToServer(jsonData, profile.getCloudServerHost(), list);
            } else {
                // A previous profile with a blank user name or no password hash is treated as
                // never registered, so only a plain registration is sent.
                if(oldProfile == null || (oldProfile != null && (oldProfile.getCloudUserName().compareTo("") == 0 || oldProfile.getCloudPasswordHash() == null))) {
                    try {
                        jsonObject.accumulate("sOldToken", VarStorage.LastToken);
                        jsonObject.accumulate("sNewToken", VarStorage.CurrentToken);
                        jsonObject.accumulate("AppType", "Elios");
                        jsonObject.accumulate("Remove", remove);
                        registrationData.accumulate("UserName", profile.getCloudUserName());
                        registrationData.accumulate("Password", bytesToHex(profile.getCloudPasswordHash()));
                        registrationData.accumulate("CentralID", profile.getCloudCentralID());
                        jsonObject.accumulate("TokenRegistrationData", registrationData);
                        jsonObject.accumulate("PhoneType", "Android");
                        jsonObject.accumulate("PhoneModel", getDeviceName());
                        jsonObject.accumulate("PhoneID", getPhoneID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String jsonData = jsonObject.toString();
                    retVal = sendRegistrationToServer(jsonData, profile.getCloudServerHost(), list);
                } else {
                    // Hosts are compared by exact string content, so any difference in spelling or
                    // case counts as a change of server.
                    if(oldProfile.getCloudServerHost().compareTo(profile.getCloudServerHost()) != 0) {
                        //need to remove from old server

                        try {
                            removalObject.accumulate("sOldToken", VarStorage.LastToken);
                            removalObject.accumulate("sNewToken", VarStorage.CurrentToken);
                            removalObject.accumulate("AppType", "Elios");
                            removalObject.accumulate("Remove", true);
                            jsonObjectOld.accumulate("UserName", oldProfile.getCloudUserName());
                            jsonObjectOld.accumulate("Password", bytesToHex(oldProfile.getCloudPasswordHash()));
                            jsonObjectOld.accumulate("CentralID", oldProfile.getCloudCentralID());
                            removalObject.accumulate("TokenRegistrationData", jsonObjectOld);
                            removalObject.accumulate("PhoneType", "Android");
                            removalObject.accumulate("PhoneModel", getDeviceName());
                            removalObject.accumulate("PhoneID", getPhoneID());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String jsonData = removalObject.toString();
                        // The removal's result is not checked; retVal reflects only the
                        // registration on the new host.
                        sendRegistrationToServer(jsonData, oldProfile.getCloudServerHost(), list);

                        //Then add into the new server
                        try {
                            jsonObject.accumulate("sOldToken", VarStorage.LastToken);
                            jsonObject.accumulate("sNewToken", VarStorage.CurrentToken);
                            jsonObject.accumulate("AppType", "Elios");
                            jsonObject.accumulate("Remove", remove);
                            registrationData.accumulate("UserName", profile.getCloudUserName());
                            registrationData.accumulate("Password", bytesToHex(profile.getCloudPasswordHash()));
                            registrationData.accumulate("CentralID", profile.getCloudCentralID());
                            jsonObject.accumulate("TokenRegistrationData", registrationData);
                            jsonObject.accumulate("PhoneType", "Android");
                            jsonObject.accumulate("PhoneModel", getDeviceName());
                            jsonObject.accumulate("PhoneID", getPhoneID());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        jsonData = jsonObject.toString();
                        retVal = sendRegistrationToServer(jsonData, profile.getCloudServerHost(), list);
                    } else {
                        try {
                            jsonObject.accumulate("sOldToken", VarStorage.LastToken);
                            jsonObject.accumulate("sNewToken", VarStorage.CurrentToken);
                            jsonObject.accumulate("AppType", "Elios");
                            jsonObject.accumulate("Remove", remove);
                            registrationData.accumulate("UserName", profile.getCloudUserName());
                            registrationData.accumulate("Password", bytesToHex(profile.getCloudPasswordHash()));
                            registrationData.accumulate("CentralID", profile.getCloudCentralID());
                            jsonObject.accumulate("TokenRegistrationData", registrationData);
                            jsonObjectOld.accumulate("UserName", oldProfile.getCloudUserName());
                            jsonObjectOld.accumulate("Password", bytesToHex(oldProfile.getCloudPasswordHash()));
                            jsonObjectOld.accumulate("CentralID", oldProfile.getCloudCentralID());
                            // When the host is the same, the old credentials go under
                            // OldTokenRegistrationData in the same request instead of in a
                            // separate removal.
                            jsonObject.accumulate("OldTokenRegistrationData", jsonObjectOld);
                            jsonObject.accumulate("PhoneType", "Android");
                            jsonObject.accumulate("PhoneModel", getDeviceName());
                            jsonObject.accumulate("PhoneID", getPhoneID());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String jsonData = jsonObject.toString();
                        retVal = sendRegistrationToServer(jsonData, profile.getCloudServerHost(), list);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Posts one request that registers the token for every profile in the list on serverHost. Each
     * profile appears as UserName, hex password hash and CentralID under
     * TokenRegistrationDataList. A null list is allowed and sends an empty array, which is how
     * RegisterAndSaveToken contacts hosts no longer used by any profile.
     */
    public static boolean RegisterListPush(ArrayList<ProfileList.Profile> profileList, String serverHost) {
        boolean retVal = false;
        Boolean list = true;

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObject.accumulate("sOldToken", VarStorage.LastToken);
            jsonObject.accumulate("sNewToken", VarStorage.CurrentToken);
            jsonObject.accumulate("AppType", "Elios");

            for (int i=0; profileList != null && i < profileList.size() ; i++) {
                ProfileList.Profile profile = profileList.get(i);
                JSONObject registrationData = new JSONObject();
                registrationData.accumulate("UserName", profile.getCloudUserName());
                registrationData.accumulate("Password", bytesToHex(profile.getCloudPasswordHash()));
                registrationData.accumulate("CentralID", profile.getCloudCentralID());
                jsonArray.put(registrationData);
            }

            jsonObject.accumulate("TokenRegistrationDataList", jsonArray);
            jsonObject.accumulate("PhoneType", "Android");
            jsonObject.accumulate("PhoneModel", getDeviceName());
            jsonObject.accumulate("PhoneID", getPhoneID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonData = jsonObject.toString();
        retVal = sendRegistrationToServer(jsonData, serverHost, list);

        return retVal;
    }


    /**
     * Prefers the Bluetooth adapter name, which the user can set. Without an adapter, or when it
     * has no name, it falls back to the manufacturer and model joined by a space.
     */
    public static String getDeviceName() {
        String deviceName;
        String deviceManufacturer = Build.MANUFACTURER;
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        if (myDevice == null) {
            deviceName = deviceManufacturer + " " + Build.MODEL;
        } else {
            String name = myDevice.getName();
            if (name == null) {
                deviceName =  deviceManufacturer + " " + Build.MODEL;
            } else {
                deviceName = name;
            }
        }
        return deviceName;
    }

    /**
     * Supplies the PhoneID field of every request body, so its value depends on the device's API
     * level.
     */
    private static String getPhoneID() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return Build.ID;
        } else {
            return Build.SERIAL;
        }
    }

    /**
     * Runs on the IntentService worker thread. A token passed in by the listener service is
     * registered at once. Otherwise the current token is fetched from Firebase asynchronously, and
     * this method returns before the token arrives.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra(PushConfig.NEW_FCM_TOKEN)) {
            RegisterAndSaveToken(intent.getStringExtra(PushConfig.NEW_FCM_TOKEN));
        } else {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // Task success listeners run on the main thread, so the network
                            // registration is moved onto an AsyncTask background thread.
                            new AsyncTask<String, Void, Void>() {
                                @Override
                                protected Void doInBackground(String... strings) {
                                    String token = strings[0];
                                    RegisterAndSaveToken(token);
                                    return null;
                                }
                            }.execute(instanceIdResult.getToken());
                        }
                    });
        }
    }

    /**
     * Persists fcmToken and registers it again on every server in use. The previous current token
     * becomes LastToken so each request can carry both the old and the new token.
     */
    private void RegisterAndSaveToken(final String fcmToken) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            Log.i(TAG, "FCM Registration Token received");
            // Loads VarStorage on first use so the tokens and profiles read below are the stored
            // ones.
            if (!VarStorage.initialized)
                VarStorage.load(getBaseContext());
            VarStorage.LastToken = VarStorage.CurrentToken;
            VarStorage.CurrentToken = fcmToken;
            VarStorage.save(getBaseContext());
            // commit writes synchronously, and both callers run this off the main thread.
            sharedPreferences.edit().putString(PushConfig.TOKEN_VALUE, fcmToken).commit();

            // Groups cloud profiles by server host so each host gets a single list request. For
            // example, profiles A and C on h1 and B on h2 give {h1: [A, C], h2: [B]} and two
            // requests.
            HashMap<String, ArrayList<ProfileList.Profile>> serverProfiles = new HashMap<String, ArrayList<ProfileList.Profile>>();

            for(int i=0; i<VarStorage.profileList.getCnt(); i++) {
                ProfileList.Profile profile = VarStorage.profileList.getItem(i);

                if(profile.getProfileType() == ProfileList.Profile.PROFILE_TYPE_CLOUD) {

                    String serverHost = profile.getCloudServerHost();
                    ArrayList<ProfileList.Profile> profilesByServer = new ArrayList<ProfileList.Profile>();

                    if(serverProfiles.containsKey(serverHost)) {
                        profilesByServer = serverProfiles.get(serverHost);
                    }

                    profilesByServer.add(profile);
                    // Putting the same list back changes nothing; it matters only when the list
                    // was just created.
                    serverProfiles.put(serverHost, profilesByServer);
                }
            }

            boolean sent = true;
            for(String serverHost : serverProfiles.keySet()) {
                // One failed host makes sent false, but the remaining hosts are still contacted.
                sent &= RegisterListPush(serverProfiles.get(serverHost), serverHost);
            }

            RemovedServerList removedServerList = VarStorage.removedServerList;

            // Every entry is dropped from removedServerList. Only hosts that no current cloud
            // profile uses get an empty-list request, because hosts still in use were already
            // registered above. These results do not affect sent.
            if(removedServerList != null && removedServerList.getCnt() > 0) {
                //unregister from removed servers no longer used by any profile
                for(int i=removedServerList.getCnt() - 1; i >= 0; i--) {
                    String serverHost = removedServerList.getItem(i);

                    if(serverProfiles.containsKey(serverHost)) {
                        VarStorage.removedServerList.removeItem(serverHost);
                    } else {
                        RegisterListPush(null, serverHost);
                        VarStorage.removedServerList.removeItem(serverHost);
                    }
                }

                // Saved only when the removed list had entries, so the removals persist.
                VarStorage.save(getBaseContext());
            }

            // Recorded as true only when every per-host list registration returned HTTP 200.
            sharedPreferences.edit().putBoolean(PushConfig.SENT_TOKEN_TO_SERVER, sent).commit();
        } catch (Exception e) {
            // Any exception, including one from loading or saving VarStorage, records the token as
            // not sent.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(PushConfig.SENT_TOKEN_TO_SERVER, false).commit();

        }


        // Notify that registration has completed
        Intent registrationComplete = new Intent(PushConfig.REGISTRATION_COMPLETE);
        // The broadcast carries no extras and goes out whether or not registration succeeded, so
        // receivers learn the outcome from SENT_TOKEN_TO_SERVER.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
