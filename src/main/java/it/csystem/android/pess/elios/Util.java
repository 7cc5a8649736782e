/*
 * Static helpers shared by the app: bit and byte-buffer manipulation, hex formatting, label
 * extraction from byte buffers, screen-relative view sizing, network status and permission checks,
 * action bar setup, day-boundary dates, and a media codec probe. connectToGv ties several of these
 * together. It reads the current profile from VarStorage.profileList, turns the profile's password
 * hash into a hex string with getPassword (built on buf_to_str), and hands that to the commands
 * manager, so VarStorage.load must run first. The codec probe stores its result in a static flag
 * that isVideoVerificaAudioSupported reads later, so checkVideoVerificaAudio must be called before
 * that answer means anything.
 */
package it.csystem.android.pess.elios;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import it.csystem.android.pess.elios.language.PessLanguage;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import it.csystem.android.pess.pessVideoverifica.OnSSLHandshakeListener;
import it.csystem.android.pess.pessVideoverifica.PessResultHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class Util {
    /**
     * Return values of get_tcp_connection_status: VOID means no usable connection, CONNECTED a
     * connected non-Wi-Fi network, and CONNECTED_WIFI a connected Wi-Fi network.
     */
    public static final int TCP_IP_CONNECTION_STATUS_VOID = 0;
    public static final int TCP_IP_CONNECTION_STATUS_CONNECTED = 1;
    public static final int TCP_IP_CONNECTION_STATUS_CONNECTED_WIFI = 2;

    /**
     * Set only by checkVideoVerificaAudio and only ever switched to true; it stays false until
     * that probe runs and finds a matching decoder.
     */
    private static boolean AUDIO_CODEC_MP2_SUPPORTED = false;

    /**
     * Formats the first len bytes as two uppercase hex digits plus a space each, so {0x0A, 0xFF}
     * with len 2 gives "0A FF ". The 0xFF mask keeps negative bytes from printing as eight digits,
     * and a len larger than the array throws.
     */
    public static String buf_to_str(byte[] byte_array, long len) {
        String res = "" ;
        for (int idx=0; idx<len; idx++) {
            res += String.format("%02X ", byte_array[idx]&0xFF);
        }
        return res;
    }

    /**
     * Bits are counted from offs, least significant bit first within each byte, so bit_pos 10 hits
     * byte offs+1 with mask 0x04. The array is changed in place and the same array is returned.
     */
    public static byte[] buf_bit_set(byte[] byte_array, int offs, int bit_pos){
        byte tmp = byte_array[offs+(bit_pos/8)];
        tmp |= 1<<(bit_pos%8);
        byte_array[offs+(bit_pos/8)] = tmp;
        return byte_array;
    }

    /**
     * Uses the same addressing as buf_bit_set but clears the bit, changing the array in place.
     */
    public static byte[] buf_bit_res(byte[] byte_array, int offs, int bit_pos){
        byte tmp = byte_array[offs+(bit_pos/8)];
        tmp &= ~(1<<(bit_pos%8));
        byte_array[offs+(bit_pos/8)] = tmp;
        return byte_array;
    }

    /**
     * Uses the same addressing as buf_bit_set. For bit 7 the signed byte is sign-extended, but the
     * mask keeps only 0x80, so a set bit still gives a positive result.
     */
    public static boolean buf_bit_tst(byte[] byte_array, int offs, int bit_pos){
        byte b = byte_array[offs+(bit_pos/8)];
        if ((b & (1<<(bit_pos%8))) > 0)
            return true;
        else
            return false;
    }

    /**
     * With ref_dim 0, width is screen width * scale_factor and height is width * aspect_ratio, so
     * a 1080-pixel-wide screen with 0.5 and 0.75 gives 540 x 405. With ref_dim 1 the roles swap:
     * height is screen height * aspect_ratio and width is height * scale_factor. Any other ref_dim
     * leaves the sizes as they were.
     */
    public static void gui_proportional_scale(Context context, View view, float scale_factor, float aspect_ratio, int ref_dim) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point(0, 0);
        ViewGroup.LayoutParams params = view.getLayoutParams();

        display.getSize(size);
        if (ref_dim == 0) {
            params.width = (int)((float)size.x * scale_factor);
            params.height = (int)((float)params.width * aspect_ratio);
        }
        else if (ref_dim == 1) {
            params.height = (int)((float)size.y * aspect_ratio);
            params.width = (int)((float)params.height * scale_factor);
        }

        view.setLayoutParams(params);
    }

    public static int get_tcp_connection_status (Context context) {
        NetworkInfo network_info;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            network_info = cm.getActiveNetworkInfo();
            if (network_info != null && network_info.isConnected()) {
                // Any connected non-Wi-Fi type counts as CONNECTED; a missing manager, no active
                // network, or a network that is not connected all give VOID.
                if (network_info.getType() == ConnectivityManager.TYPE_WIFI)
                    return TCP_IP_CONNECTION_STATUS_CONNECTED_WIFI;
                // Else assume mobile network (connected)
                return TCP_IP_CONNECTION_STATUS_CONNECTED;
            }
            return TCP_IP_CONNECTION_STATUS_VOID;
        }
        return TCP_IP_CONNECTION_STATUS_VOID;
    }

    public static boolean checkAllPermissionsOk(Context context){
        boolean r = true;
        // Using &= rather than && means both permissions are always checked, and the result is
        // true only when both are granted.
        r &= context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        r &= context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)== PackageManager.PERMISSION_GRANTED;
        return r;
    }

    /**
     * Copies at most len bytes from start and stops at the first zero byte. The array is one byte
     * longer than len, so every byte not copied stays zero and at least one trailing zero reaches
     * the transcoder.
     */
    public static String parseLabel(byte[] buf, int start, int len) {
        byte[] encodedBytes = new byte[len+1];
        for (int i = 0; i < len; i++) {
            if (buf[start + i] == 0)
                break;
            encodedBytes[i] = buf[start + i];
        }
        return PessLanguage.TranscodeBytes(encodedBytes);
    }

    /**
     * Unlike parseLabel, this loop never stops early, so all len bytes from start are copied, with
     * each zero byte turned into a space.
     */
    public static String parseLabelWithTerminator(byte[] buf, int start, int len) {
        // The extra byte stays zero, so the buffer passed on always ends with a zero even though
        // every inner zero became a space.
        byte[] encodedBytes = new byte[len+1];
        for (int i = 0; i < len; i++) {
            if (buf[start+i]==0) {
                encodedBytes[i] = 0x20;
            } else {
                encodedBytes[i] = buf[start+i];
            }
        }
        return PessLanguage.TranscodeBytes(encodedBytes);
    }

    static void connectToGv(Context context, GVCommandsManager gvCommandsManager, String ip, String cloudName, int port, PessResultHandler pessResultHandler, OnSSLHandshakeListener onSSLHandshakeListener) throws CertificateException, InterruptedException, ExecutionException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        // The connection switch runs before the profile lookup and only when a cloud name is
        // given; with null, the current connection is used as it is.
        if(cloudName!=null) {
            gvCommandsManager.switchConnectionIfNeeded(cloudName, port);
        }
        // Relies on VarStorage.load having filled profileList.
        ProfileList.Profile profile = VarStorage.profileList.getCurrentProfile();
        String password = Util.getPassword(profile);
        gvCommandsManager.connectGV(
                context,
                profile.getCloudUserName(),
                password,
                ip,
                pessResultHandler,
                onSSLHandshakeListener);
    }

    /**
     * Falls back to the gv_port resource when sPort is null, not a number, or not positive, so
     * "abc", "0" and "-5" all give the resource value.
     */
    static int getPort(Context context, String sPort){
        int port = 0;
        if( sPort!=null ) {
            try {
                port = Integer.parseInt(sPort);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if( port<=0 ) {
            port = context.getResources().getInteger(R.integer.gv_port);
        }
        return port;
    }

    public static String getPassword(ProfileList.Profile profile) {
        // A hash of {0x0A, 0xFF} becomes "0x0A FF ", and after the spaces are removed, "0x0AFF".
        String password = "0x"+Util.buf_to_str(profile.getCloudPasswordHash(), profile.getCloudPasswordHash().length);
        password = password.replace(" ", "");
        return password;
    }

    /**
     * Reads the first two characters of volatilePassword as a decimal number, so "07..." gives 7.
     * Fewer than two characters give 0, and non-digits make Integer.parseInt throw
     * NumberFormatException.
     */
    public static int userIdFromPasswordGet(){
        int userId = 0;
        if (null!=VarStorage.volatilePassword && VarStorage.volatilePassword.length()>=2)
            userId = Integer.parseInt(VarStorage.volatilePassword.substring(0, 2));
        return userId;
    }

    /**
     * Does nothing when the activity has no support action bar; title and icon are resource ids.
     */
    public static void loadActionBar(AppCompatActivity activity, boolean useLogo, boolean showHome, boolean homeAsUpEnabled, int title, int icon) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(useLogo);
            actionBar.setDisplayShowHomeEnabled(showHome);
            actionBar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
            actionBar.setTitle(title);
            actionBar.setIcon(icon);
        }
    }

    /**
     * Shorthand with logo, home and up all enabled and the app icon.
     */
    public static void loadActionBar(AppCompatActivity activity, int title) {
        loadActionBar(activity, true, true, true, title, R.drawable.ic_icona_app_scaled);
    }

    /**
     * Uses the same defaults as the int overload but takes the title as text.
     */
    public static void loadActionBar(AppCompatActivity activity, String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setIcon(R.drawable.ic_icona_app_scaled);
        }
    }

    public static void removeActionBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Changes the given Calendar in place and returns 00:00:00.000 of the same day in the
     * calendar's own time zone.
     */
    public static Date atStartOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Changes the given Calendar in place, moving it to 23:59:59.999, the last millisecond of its
     * day.
     */
    public static Date atEndOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /**
     * Works on a new Calendar in the default time zone, so the passed Date is left unchanged;
     * 14:30 on a day gives 00:00:00.000 of that day.
     */
    public static Date atStartOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Works like the Calendar overload but on a new default-zone Calendar, so 14:30 gives
     * 23:59:59.999 of that day.
     */
    public static Date atEndOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static boolean isVideoVerificaAudioSupported(){
        return AUDIO_CODEC_MP2_SUPPORTED;
    }

    /**
     * Logs every codec on the device and sets the flag when any decoder lists the "audio/mpeg"
     * type, carrying on through the list after a match. Any exception is printed and the flag
     * keeps its previous value.
     */
    public static void checkVideoVerificaAudio(){
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecs = list.getCodecInfos();
            for (MediaCodecInfo codecInfo : codecs) {
                String log = "";
                log += codecInfo.isEncoder() ? "ENCODER - " : "DECODER - ";
                log += "Name: " + codecInfo.getName();
                Log.i("CODEC_INFO", log);

                if (!codecInfo.isEncoder()) {
                    //this is a decoder
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        Log.i("CODEC_INFO", "Codec type: "+type);
                        switch (type) {
                            case "audio/mpeg":
                                Log.i("CODEC_INFO", "DECODER "+codecInfo.getName()+" has support for MP2 FORMAT - Stream audio is enabled");
                                AUDIO_CODEC_MP2_SUPPORTED = true;
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * The 1L makes the mask 64-bit, so bit may be 0 to 63; Java uses only the low six bits of a
     * long shift count, so 64 acts as 0. For example, bit_res(0xF, 1) gives 0xD.
     */
    public static long bit_res(long word, int bit)
    {
        return word&~(1L<<bit);
    }

    public static long bit_set(long word, int bit)
    {
        // For example, bit_set(0, 3) gives 8.
        return word|(1L<<bit);
    }

    public static boolean bit_tst(long word, int bit)
    {
        // Compares with != 0 rather than > 0 so that bit 63, whose mask is negative, still tests
        // true when set.
        long x = word&(1L<<bit);
        if(x != 0)
            return true;
        else
            return false;
    }

    /**
     * Combines two bytes as lsb + msb*256, so msb 0x01 and lsb 0x02 give 258; masking with 0xFF
     * treats each byte as 0 to 255.
     */
    public static long word_big_endian_eva(byte msb, byte lsb) {
        return (lsb&0xFF) + ((msb&0xFF)*256);
    }

    /**
     * Uses the same arithmetic as word_big_endian_eva with the arguments in low-then-high order,
     * so (0x02, 0x01) also gives 258.
     */
    public static long word_little_endian_eva(byte lsb, byte msb) {
        return (lsb&0xFF) + ((msb&0xFF)*256);
    }

}
