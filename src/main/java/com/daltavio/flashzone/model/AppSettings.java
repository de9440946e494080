/*
 * A single shared holder for the device's registration data, access credentials, access time
 * window and notification toggles, copied to and from the app's default SharedPreferences.
 * getInstance only creates the object, so init must run first: it sets up the preference store and
 * the fallback guid, then loads every persisted field. Callers change the public fields directly
 * and call save to write them back. connectRequired is the one field that is never stored, so it
 * lives only in memory and starts false in each new process.
 */
package com.daltavio.flashzone.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Date;

public class AppSettings {

    private SharedPreferences preferences;
    private String defaultGuid;

    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static AppSettings instance;

    public String uid;
    // unique device identification
    public String guid;

    public String msisdn;

    public String verificationCode;

    public String accessToken;

    public String accessIdentity;


    public String accessPassword;


    public Date startTime;
    public Date finishTime;

    public String packageName;

    public boolean autoConnect;

    public boolean notificationInRange;

    public boolean notificationConnected;




    /**
     * Not read by load or written by save, so it is lost when the process ends; the connect
     * screens set it and read it.
     */
    public boolean connectRequired;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Must run before load or save, because preferences stays null until this line. defaultGuid is
     * the device's ANDROID_ID with "AD" in front, and load uses it only when no guid has been
     * stored yet.
     */
    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        defaultGuid = "AD"+androidId;
        load();
    }


    /**
     * uid falls back to "AD-DEMO" in load when nothing is stored, so after load the result mostly
     * depends on msisdn and verificationCode being stored.
     */
    public boolean isRegistered() {
        return uid != null && msisdn != null && verificationCode != null;
    }

    public boolean isConnectedToFlashzone(Context context) {
        // check access point connectivity


        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // WifiInfo.getSSID returns the name in double quotes when it decodes as UTF-8, so both the
        // bare and the quoted form of the network name are accepted.
        if (mWifi.isConnected() && ("flashzone-seamless".equals(mWifiManager.getConnectionInfo().getSSID())||"\"flashzone-seamless\"".equals(mWifiManager.getConnectionInfo().getSSID()))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasAccessCredentials() {
        // The identity must be non-empty, but the password only has to be non-null, so an empty
        // password still counts.
        return accessIdentity != null && accessPassword != null && !accessIdentity.isEmpty();
    }

    /**
     * Only finishTime is compared with the clock; startTime just has to be non-null. For example,
     * a finishTime one minute ahead gives true, and a finishTime equal to now or earlier gives
     * false.
     */
    public boolean isAccessActive() {
        if (startTime != null && finishTime != null) {
            final long currentMillis = new Date().getTime();

            if (finishTime.getTime() > currentMillis) {
                return  true;
            }
        }

        return false;
    }


    public void load() {
        uid = preferences.getString("uid", "AD-DEMO");
        guid = preferences.getString("guid", defaultGuid);
        msisdn = preferences.getString("msisdn", null);
        verificationCode = preferences.getString("verificationCode", null);

        accessIdentity = preferences.getString("accessIdentity", null);
        accessPassword = preferences.getString("accessPassword", null);
        accessToken = preferences.getString("accessToken", null);

        // Both keys must be present. If either is missing, startTime and finishTime keep whatever
        // values they already held in memory and are not cleared.
        if (preferences.contains("startTime") && preferences.contains("finishTime")) {
            startTime = new Date(preferences.getLong("startTime", 0));
            finishTime = new Date(preferences.getLong("finishTime", 0));
        }

        packageName = preferences.getString("packageName", null);
        // All three toggles default to on when they have never been saved.
        autoConnect = preferences.getBoolean("autoConnect", true);
        notificationInRange = preferences.getBoolean("notificationInRange", true);
        notificationConnected = preferences.getBoolean("notificationConnected", true);
    }

    public void save() {

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("uid", uid);
        edit.putString("guid", guid);
        edit.putString("msisdn", msisdn);
        edit.putString("verificationCode", verificationCode);
        edit.putString("accessToken", accessToken);

        edit.putString("accessIdentity", accessIdentity);
        edit.putString("accessPassword", accessPassword);

        // The time window and packageName are written only when both times are set. Otherwise the
        // values stored earlier stay in preferences unchanged.
        if (startTime != null && finishTime != null) {
            edit.putLong("startTime", startTime.getTime());
            edit.putLong("finishTime", finishTime.getTime());
            edit.putString("packageName", packageName);
        }

        edit.putBoolean("autoConnect", autoConnect);
        edit.putBoolean("notificationInRange", notificationInRange);
        edit.putBoolean("notificationConnected", notificationConnected);

        // commit writes to disk synchronously and blocks the calling thread until the write
        // finishes.
        edit.commit();

    }

}
