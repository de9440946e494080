/*
 * Drives the Wi-Fi flows of the app end to end: helpers fake the Robolectric WifiManager,
 * ConnectivityManager and scan broadcasts, and tests then check what receivers, services and
 * screens did through broadcasts sent, saved Wi-Fi profiles, notifications, toasts and requests
 * seen by the stub server. Users are built with registeredUser, paidUser or hasAccess, and every
 * broadcast is followed by idling the main looper so receivers have run before the assertions.
 */
package com.daltavio.flashzone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.service.MyGcmRegistrationIntentService;
import com.daltavio.flashzone.ui.ConnectActivity;
import com.daltavio.flashzone.ui.ConnectDesktopActivity;
import com.daltavio.flashzone.ui.MainActivity;
import com.daltavio.flashzone.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiTest extends AppTestCase {

    /**
     * Shadowed by Robolectric, so connection info, scan results and configured networks set here
     * are what the app reads.
     */
    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private Notification inRangeNotification() {
        // The notification posted under id 1001, or null when none is showing; the in-range tests
        // use it to check both posting and removal.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    private void hasAccess() {
        AppSettings settings = AppSettings.getInstance();
        settings.accessIdentity = "628523456789@flashzone";
        settings.accessPassword = "secret";
        // Credentials plus an access window from now to one hour ahead (3600000 ms), set without
        // any server call.
        settings.startTime = new Date();
        settings.finishTime = new Date(System.currentTimeMillis() + 3600000);
    }

    private void onHotspot(boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Either way Wi-Fi is reported as connected; only the SSID decides whether the phone
        // counts as on the hotspot.
        shadowOf(info).setSSID(connected ? "flashzone-seamless" : "home");
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }

    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Every result shares the same BSSID, an EAP capability string, a level of -50 and a
            // frequency of 2462; only the SSIDs differ.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-EAP-CCMP]", -50, 2462));
        }
        shadowOf(wifi()).setScanResults(results);
        // The broadcast is delivered only when the looper idles, which happens right after, so
        // callers can assert at once.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved Wi-Fi profiles for the hotspot. */
    private List<WifiConfiguration> hotspotProfiles() {
        List<WifiConfiguration> profiles = new ArrayList<>();
        for (WifiConfiguration configured : wifi().getConfiguredNetworks()) {
            // Configured SSIDs are stored in double quotes, as WifiConfiguration expects for text
            // SSIDs.
            if ("\"flashzone-seamless\"".equals(configured.SSID)) {
                profiles.add(configured);
            }
        }
        return profiles;
    }

    private boolean connectBroadcastSent() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only explicit broadcasts to WifiConnectBroadcastReceiver with forceConnect true
            // count; implicit ones have no component and are skipped.
            if (sent.getComponent() != null
                    && sent.getComponent().getClassName().equals(WifiConnectBroadcastReceiver.class.getName())
                    && sent.getBooleanExtra("forceConnect", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any broadcast sent by the app so far carried this action.
     */
    private boolean sent(String action) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private MainActivity mainActivity() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void connectTileWithoutCredentialsAsksForActivation() throws Exception {
        registeredUser("+628523456789");
        MainActivity main = mainActivity();
        ((GridView) main.findViewById(R.id.main_grid1)).performItemClick(null, 0, 0);
        assertEquals("Please activate a Wi-Fi package first.", dialogMessage());
    }

    @Test
    public void connectActivitySetsUpTheHotspotNetwork() throws Exception {
        paidUser("+628523456789");
        MainActivity main = mainActivity();
        // Credentials arrive from the server after MainActivity starts, so the click waits for
        // them.
        waitFor(() -> AppSettings.getInstance().hasAccessCredentials());
        ((GridView) main.findViewById(R.id.main_grid1)).performItemClick(null, 0, 0);
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());

        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();
        // Idling delivers the connect broadcast, so its receiver has configured Wi-Fi before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connectBroadcastSent());
        List<WifiConfiguration> profiles = hotspotProfiles();
        assertFalse(profiles.isEmpty());
        // The newest hotspot profile is taken; it must carry the access identity over WPA-EAP and
        // be the network last enabled, with Wi-Fi switched on and the shared state at DISC.
        WifiConfiguration network = profiles.get(profiles.size() - 1);
        assertEquals(AppSettings.getInstance().accessIdentity, network.enterpriseConfig.getIdentity());
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        assertEquals(Integer.valueOf(network.networkId), shadowOf(wifi()).getLastEnabledNetwork().first);
        assertTrue(wifi().isWifiEnabled());
        assertEquals(ConnectionStates.State.DISC, ConnectionStateManager.getState(app, null, null));

        // The app's own wifi_connected broadcast makes the screen show Connected and then finish
        // by itself.
        app.sendBroadcast(new Intent("wifi_connected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.connect_loadingtext)).getText().toString());
        waitFor(activity::isFinishing);
    }

    @Test
    public void connectingAgainUpdatesTheOneSavedProfile() throws Exception {
        hasAccess();
        // An unrelated blank profile comes first, so the hotspot profile is not the only
        // configured network.
        wifi().addNetwork(new WifiConfiguration());
        Intent connect = new Intent(app, WifiConnectBroadcastReceiver.class).putExtra("forceConnect", true);
        app.sendBroadcast(connect);
        shadowOf(Looper.getMainLooper()).idle();
        // New credentials and a phone on another network before the second forced connect: the
        // receiver must rewrite the existing profile rather than add a second one.
        AppSettings.getInstance().accessIdentity = "628523456789-2@flashzone";
        AppSettings.getInstance().accessPassword = "renewed";
        onHotspot(false);
        app.sendBroadcast(connect);
        shadowOf(Looper.getMainLooper()).idle();
        List<WifiConfiguration> profiles = hotspotProfiles();
        assertEquals(1, profiles.size());
        assertEquals("628523456789-2@flashzone", profiles.get(0).enterpriseConfig.getIdentity());
        assertEquals("renewed", profiles.get(0).enterpriseConfig.getPassword());
    }

    @Test
    public void pendingDesktopAccessIsEndedBeforeConnecting() throws Exception {
        paidUser("+628523456789");
        hasAccess();
        // With desktop access pending, ConnectActivity asks the server to deactivate it; the
        // connect broadcast is awaited because it comes after that reply.
        AppSettings.getInstance().connectRequired = true;
        Robolectric.buildActivity(ConnectActivity.class).setup();
        waitFor(this::connectBroadcastSent);
        assertFalse(AppSettings.getInstance().connectRequired);
        assertTrue(server.requests().contains("POST /users/" + AppSettings.getInstance().uid + "/deactivateDesktop"));
    }

    @Test
    public void leavingBeforeTheServerRepliesStartsNoConnect() throws Exception {
        paidUser("+628523456789");
        hasAccess();
        AppSettings.getInstance().connectRequired = true;
        synchronized (server) {
            // The server answers only after the screen is gone.
            Robolectric.buildActivity(ConnectActivity.class).setup().pause().stop().destroy();
        }
        // The reply still clears connectRequired once the lock is released, but a screen that is
        // gone must not start a connect.
        waitFor(() -> !AppSettings.getInstance().connectRequired);
        assertFalse(connectBroadcastSent());
    }

    @Test
    public void connectedTileDisconnectsBySwitchingWifiOff() throws Exception {
        paidUser("+628523456789");
        // Set before MainActivity is built, so the first tile already renders as Disconnect.
        onHotspot(true);
        MainActivity main = mainActivity();
        waitFor(() -> AppSettings.getInstance().hasAccessCredentials());
        GridView grid = (GridView) main.findViewById(R.id.main_grid1);
        TextView label = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.main_menu_text);
        assertEquals("Disconnect", label.getText().toString());
        // Disconnecting turns Wi-Fi off altogether rather than just leaving the hotspot.
        grid.performItemClick(null, 0, 0);
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void hotspotInRangeConnectsOrNotifies() throws Exception {
        hasAccess();
        onHotspot(false);
        // While autoConnect is on, a scan holding the hotspot next to other networks forces a
        // connect and posts no notification.
        scan("home", "flashzone-seamless");
        assertTrue(connectBroadcastSent());
        assertNull(inRangeNotification());

        // With autoConnect off the same scan posts a notification that opens ConnectActivity; a
        // later scan without the hotspot removes it.
        AppSettings.getInstance().autoConnect = false;
        onHotspot(false);
        scan("flashzone-seamless");
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(inRangeNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        scan("home");
        assertNull(inRangeNotification());
    }

    @Test
    public void hotspotInRangeWithoutAccessOpensRegistrationOrMainScreen() throws Exception {
        // Without a registered user the in-range notification leads to SplashActivity; once
        // registered but still without credentials it leads to MainActivity and no connect is
        // forced.
        scan("flashzone-seamless");
        assertEquals(SplashActivity.class.getName(),
                shadowOf(inRangeNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        registeredUser("+628523456789");
        scan("flashzone-seamless");
        assertEquals(MainActivity.class.getName(),
                shadowOf(inRangeNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(connectBroadcastSent());

        // Already on the hotspot, a scan that finds it posts nothing.
        onHotspot(true);
        scan("flashzone-seamless");
        assertNull(inRangeNotification());
    }

    @Test
    public void connectingToTheHotspotIsAnnouncedOnce() throws Exception {
        registeredUser("+628523456789");
        MainActivity main = mainActivity();
        scan("flashzone-seamless");
        onHotspot(true);
        // A CONNECTED network-state broadcast while on the hotspot must announce the connection
        // once: a wifi_connected broadcast, a toast and no in-range notification.
        Intent stateChange = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        stateChange.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(stateChange);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("wifi_connected"));
        assertNull(inRangeNotification());
        assertEquals("Connected to the FlashZone Wi-Fi", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();

        // The same broadcast again adds no toast, and the main screen behind stays open.
        app.sendBroadcast(stateChange);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wifiServicesStartWithThePermission() throws Exception {
        registeredUser("+628523456789");
        // Drops one earlier queued start, if any, so the next two are those MainActivity starts,
        // in this order.
        shadowOf(app).getNextStartedService();
        mainActivity();
        assertEquals(WifiMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MyGcmRegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wifiServicesWaitForThePermissionRequest() throws Exception {
        registeredUser("+628523456789");
        // With both Wi-Fi permissions withdrawn, MainActivity must ask rather than start
        // WifiMonitorService.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf(app).getNextStartedService();
        MainActivity main = mainActivity();
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE};
        // Request code 41 is the one MainActivity answers to here; a denial shows a toast and
        // starts nothing, a later grant starts the monitor.
        main.onRequestPermissionsResult(41, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        main.onRequestPermissionsResult(41, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(WifiMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void desktopCredentialsAreFetchedRegeneratedAndEnded() throws Exception {
        paidUser("+628523456789");
        MainActivity main = mainActivity();
        // The more item appears only once a paid package is known, so the test waits for it.
        waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.menu_more).isVisible());
        assertTrue(main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_more)));
        Intent desktop = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectDesktopActivity.class.getName(), desktop.getComponent().getClassName());
        ConnectDesktopActivity activity = Robolectric.buildActivity(ConnectDesktopActivity.class, desktop).setup().get();
        TextView username = (TextView) activity.findViewById(R.id.connect_info_username);
        TextView password = (TextView) activity.findViewById(R.id.connect_info_password);
        // Credentials are fetched from the server, so the fields fill in later; opening desktop
        // access turns phone Wi-Fi off and marks connectRequired.
        waitFor(() -> username.getText().length() > 0);
        assertEquals("628523456789-desktop@flashzone", username.getText().toString());
        assertFalse(wifi().isWifiEnabled());
        assertTrue(AppSettings.getInstance().connectRequired);

        String first = password.getText().toString();
        // The request count before regenerating marks where the new activateDesktop call will
        // appear, and the wait also needs the progress bar gone so the new password is on screen.
        int before = server.requests().size();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connect_desktop_regenerate));
        waitFor(() -> server.requests().size() > before && !activity.findViewById(R.id.connect_progressbar).isShown());
        assertTrue(server.requests().get(before).endsWith("/activateDesktop"));
        assertNotEquals(first, password.getText().toString());

        // Finishing ends desktop access on the server and clears the pending flag, then the screen
        // closes.
        activity.findViewById(R.id.connect_action_finish).performClick();
        waitFor(activity::isFinishing);
        assertFalse(AppSettings.getInstance().connectRequired);
        assertTrue(server.requests().contains("POST /users/" + AppSettings.getInstance().uid + "/deactivateDesktop"));
    }

    @Test
    public void unpaidUserGetsNoDesktopCredentials() throws Exception {
        registeredUser("+628523456789");
        MainActivity main = mainActivity();
        // The inactive status shows once the server reported no paid package.
        waitFor(() -> main.findViewById(R.id.main_status_inactive).isShown());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_more).isVisible());
        ConnectDesktopActivity activity = Robolectric.buildActivity(ConnectDesktopActivity.class).setup().get();
        waitFor(() -> server.requests().contains("POST /users/" + AppSettings.getInstance().uid + "/activateDesktop"));
        // The short sleep and idle give the failing activateDesktop reply time to arrive and be
        // handled before the checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a package the info stays hidden, the progress bar keeps spinning, and neither
        // Wi-Fi nor connectRequired is touched.
        assertFalse(activity.findViewById(R.id.connect_info_container).isShown());
        assertTrue(activity.findViewById(R.id.connect_progressbar).isShown());
        assertTrue(wifi().isWifiEnabled());
        assertFalse(AppSettings.getInstance().connectRequired);
    }
}
