/*
 * Keeps the app's connection profiles in an ordered, serializable list, and tracks a current
 * profile separately from the list. Profile is an inner, non-static class, so each instance is
 * bound to the ProfileList that created it, and serializing a Profile also writes its enclosing
 * list. Each Profile holds direct-access settings (WAN/LAN host and port, password, a flag) and
 * cloud settings (central ID, user name, SHA-1 password hash, server host and port);
 * getProfileType tells which set applies. Callers build a Profile, fill it through setters and add
 * it, then look profiles up by position or by cloud central ID.
 */
package it.csystem.android.pess.elios;

import android.util.Log;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ProfileList implements Serializable {

    private static final long serialVersionUID = 6397667810113051252L;
    /**
     * Kept in insertion order. getmProfileList hands out this same list, so changes made through
     * it are seen by getCnt, getItem and getProfileFromCentralId.
     */
    private ArrayList<Profile> mProfileList = new ArrayList<Profile>();
    /**
     * Not tied to the list. setCurrentProfile does not check membership and removeItem does not
     * clear it, so this can point to a profile that is no longer in the list.
     */
    private Profile mCurrentProfile = null;

    /**
     * Appends without checking for duplicates, so the same object can be added twice. Returns the
     * argument so the call can be chained.
     */
    public Profile addItem(Profile entry)
    {
        mProfileList.add(entry);
        return entry;
    }

    public boolean removeItem(Profile entry)
    {
        // Profile does not override equals, so this removes by identity: a copy made by getCopy
        // will not match its original. Only the first occurrence is removed, and false means it
        // was not found.
        return mProfileList.remove(entry);
    }

    public Profile getCurrentProfile ()
    {
        return mCurrentProfile;
    }

    public void setCurrentProfile(Profile currentProfile)
    {
        mCurrentProfile = currentProfile;
    }

    public class Profile implements Serializable {

        private static final long serialVersionUID = -3908885262269683645L;

        private CenState mCenState = null;

        public Profile getCopy()
        {
            // The copy belongs to this same ProfileList and shares the CenState object and the
            // password-hash array with the source, so changing either through one profile affects
            // the other. Strings and primitives are independent. Calling getCenState also creates
            // a CenState on the source if it had none.
            Profile copy = new Profile();
            copy.mCenState = getCenState();
            copy.mName = getName();
            copy.mWanAddrHost = getWanAddrHost();
            copy.mLanAddrHost = getLanAddrHost();
            copy.mWanAddrPort = getWanAddrPort();
            copy.mLanAddrPort = getLanAddrPort();
            copy.mAccessoRapido = getAccessoRapidoFlg();
            copy.mPassword = getPassword();
            copy.mProfileType = getProfileType();
            copy.mCloudCentralID = getCloudCentralID();
            copy.mCloudUserName = getCloudUserName();
            copy.mbaCloudPasswordHash = getCloudPasswordHash();
            copy.mCloudServerHost = getCloudServerHost();
            copy.mCloudServerPort = getCloudServerPort();
            return copy;
        }

        public CenState getCenState()
        {
            // Created lazily, so callers never get null, even from a profile deserialized with no
            // state.
            if (mCenState == null) {
                mCenState = new CenState();
            }
            return mCenState;
        }

        private String mName;

        public String getName()
        {
            return mName;
        }
        public void setName(String name)
        {
            mName = name;
        }

        private String mWanAddrHost;

        public String getWanAddrHost()
        {
            return mWanAddrHost;
        }
        public void setWanAddrHost(String wanAddrHost)
        {
            mWanAddrHost = wanAddrHost;
        }

        private String mLanAddrHost;

        public String getLanAddrHost()
        {
            return mLanAddrHost;
        }
        public void setLanAddrHost(String lanAddrHost)
        {
            mLanAddrHost = lanAddrHost;
        }

        private int mWanAddrPort;

        public int getWanAddrPort()
        {
            return mWanAddrPort;
        }
        public void setWanAddrPort(int wanAddrPort)
        {
            mWanAddrPort = wanAddrPort;
        }

        private int mLanAddrPort;

        public int getLanAddrPort()
        {
            return mLanAddrPort;
        }
        public void setLanAddrPort(int lanAddrPort)
        {
            mLanAddrPort = lanAddrPort;
        }

        private boolean mAccessoRapido;

        public boolean getAccessoRapidoFlg()
        {
            return mAccessoRapido;
        }
        public void setAccessoRapidoFlg(boolean accessoRapido)
        {
            mAccessoRapido = accessoRapido;
        }

        private String mPassword = "";
        public String getPassword()
        {
            // Turns null, for example after setPassword(null), into an empty string, so callers
            // always receive a non-null value.
            if (mPassword == null) {
                mPassword = "";
            }
            return mPassword;
        }
        public void setPassword(String password)
        {
            mPassword = password;
        }

        /**
         * Intended values for setProfileType; the field is an int and any other value is stored as
         * given.
         */
        public static final byte PROFILE_TYPE_DIRECT = 0;
        public static final byte PROFILE_TYPE_CLOUD = 1;

        private int mProfileType = 0;

        public int getProfileType()
        {
            return mProfileType;
        }
        public void setProfileType(int profileType)
        {
            mProfileType = profileType;
        }

        private String mCloudCentralID;
        public String getCloudCentralID()
        {
            return mCloudCentralID;
        }
        public void setCloudCentralID(String cloudCentralID)
        {
            mCloudCentralID = cloudCentralID;
        }

        private String mCloudUserName = "";
        public String getCloudUserName()
        {
            return mCloudUserName;
        }
        public void setCloudUserName(String userName)
        {
            mCloudUserName = userName;
        }

        //SHA-1 hash of the password
        private byte[] mbaCloudPasswordHash = null;

        public byte[] getCloudPasswordHash()
        {
            return mbaCloudPasswordHash;
        }

        public boolean setCloudPassword(String clearPassword)
        {
            // Only the SHA-1 digest of clearPassword's bytes in the platform default charset is
            // kept, never the clear text. If SHA-1 is unavailable this returns false and any
            // previous hash stays. A null clearPassword throws NullPointerException.
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.e("PduReqCloudConnectCmd", "MessageDigest Exception:"+e.getMessage());
                digest = null;
            }

            if (digest != null) {
                digest.update(clearPassword.getBytes());
                mbaCloudPasswordHash = digest.digest();
                return true;
            } else {
                return false;
            }

        }

        /**
         * Default cloud server host and port, used until the setters replace them.
         */
        private String mCloudServerHost = "cloudhost.example";

        public String getCloudServerHost()
        {
            return mCloudServerHost;
        }

        public void setCloudServerHost(String serverHost)
        {
            mCloudServerHost = serverHost;
        }

        private int mCloudServerPort = 6000;

        public int getCloudServerPort()
        {
            return mCloudServerPort;
        }

        public void setCloudServerPort(int serverPort) { mCloudServerPort = serverPort; }
    }

    public ArrayList<Profile> getmProfileList() {
        return mProfileList;
    }

    public int getCnt()
    {
        return mProfileList.size();
    }

    public Profile getItem(int position)
    {
        // A position that is negative or not below getCnt() makes get throw; the exception is
        // swallowed, so the caller gets null.
        Profile profile = null;
        try {
            profile = mProfileList.get(position);
        } catch (Exception e) {
            //no exception
        }
        return profile;
    }

    public Profile getProfileFromCentralId(String centralId)
    {
        for (Profile profile : mProfileList) {
            // equals is called on the argument, so a null centralId throws, while profiles with a
            // null ID are simply skipped. The first match in list order wins, and null means no
            // match.
            if (centralId.equals(profile.getCloudCentralID())) {
                return profile;
            }
        }
        return null;
    }
}
