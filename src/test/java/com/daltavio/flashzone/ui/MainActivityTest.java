/*
 * Robolectric tests for the main screen, each built on a user set up by the inherited
 * registeredUser or paidUser helpers before start() creates the activity. Most tests wait on the
 * inherited waitFor until the screen shows the inactive or active panel, and only then tap or
 * assert, because the status arrives from the test server after setup. The tests cover the package
 * countdown and notices, the forced-update and unknown-user dialogs, package purchase by dialled
 * call, menu items and grid tiles. The tiles are addressed by position: 3 is the companion app, 4
 * is settings. Several tests change shared AppSettings or ApiConfig state and reload it, to prove
 * that values were saved and not only changed in memory.
 */
package com.daltavio.flashzone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.core.WifiConnectBroadcastReceiver;
import com.daltavio.flashzone.model.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivityTest extends AppTestCase {
    private MainActivity activity;

    /**
     * setup() drives the activity through create, start and resume, so its first server requests
     * are already under way when this returns.
     */
    private void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a grid tile by position. It passes null as the view because only the position and id
     * reach the click listener. Idling the main looper runs any work the click posted before the
     * caller inspects started activities.
     */
    private void tile(int position) {
        GridView grid = (GridView) activity.findViewById(R.id.main_grid1);
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userWithoutPackageSeesInactivePanel() throws Exception {
        registeredUser("+628523456789");
        start();
        waitFor(() -> shown(R.id.main_status_inactive));
        assertTrue(shown(R.id.main_status_purchase_button));
        assertFalse(shown(R.id.main_grid1));
        assertFalse(shown(R.id.main_status_active));
    }

    @Test
    public void paidPackageShowsAfterPullToRefresh() throws Exception {
        registeredUser("+628523456789");
        start();
        waitFor(() -> shown(R.id.main_status_inactive));
        paidUser("+628523456789");
        activity.onRefresh();
        waitFor(() -> shown(R.id.main_grid1));

        AppSettings settings = AppSettings.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertTrue(shown(R.id.main_status_active));
        assertFalse(shown(R.id.main_status_inactive));
        assertFalse(shown(R.id.main_banner_container));
        assertEquals("FlashZone 1 day", text(R.id.main_status_subscription_title));
        assertEquals(day.format(settings.startTime), text(R.id.main_status_subscription_time1));
        // Time2 shows the day of month at the package's midpoint. For the one-day package that is
        // startTime plus 12 × 3600 × 1000 = 43,200,000 ms, formatted as "dd".
        assertEquals(new SimpleDateFormat("dd").format(new Date(settings.startTime.getTime() + 12 * 3600 * 1000)),
                text(R.id.main_status_subscription_time2));
        assertEquals("Valid until\n" + day.format(settings.finishTime), text(R.id.main_status_subscription_time3));
        // The seekbar counts seconds, so a one-day package gives a maximum of 24 × 3600 = 86,400.
        assertEquals(24 * 3600, ((SeekBar) activity.findViewById(R.id.main_status_subscription_seekbar)).getMax());

        // The two notices are added after the first refresh, which expects the banner to stay
        // hidden. A second refresh is then needed to fetch the notices, and they are shown joined
        // by a newline.
        server.addNotice("Maintenance tonight");
        server.addNotice("New hotspots in Bandung");
        activity.onRefresh();
        waitFor(() -> shown(R.id.main_banner_container));
        assertEquals("Maintenance tonight\nNew hotspots in Bandung", text(R.id.main_banner_text));
    }

    @Test
    public void outdatedAppGetsTheUpdateLink() throws Exception {
        registeredUser("+628523456789");
        // Starting with an app version older than the server's makes the update dialog appear
        // during start().
        ApiConfig.appVersion = "1.0.0";
        try {
            start();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // The restore sits in finally because ApiConfig.appVersion is static and would leak
            // into later tests. The value 1.7.0 is also the version that helpOpensTheHelpPage
            // expects in its title and URL.
            ApiConfig.appVersion = "1.7.0";
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Please update"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getData().toString().contains("id=com.daltavio.flashzone"));
    }

    @Test
    public void unknownUserIsToldAndTheScreenCloses() throws Exception {
        registeredUser("+628523456789");
        // An unrecognised uid makes the user lookup end in the unknown-user dialog asserted below.
        // Confirming that dialog then finishes the activity.
        AppSettings.getInstance().uid = "404";
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown user, please register again", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singlePackageIsBoughtAndItsShortCodeDialled() throws Exception {
        registeredUser("+628523456789");
        // The flag is cleared first so the assertions below can prove the purchase turns
        // auto-connect back on.
        AppSettings.getInstance().autoConnect = false;
        start();
        waitFor(() -> shown(R.id.main_status_inactive));
        activity.findViewById(R.id.main_status_purchase_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*363*1#", call.getData().toString());
        assertTrue(AppSettings.getInstance().autoConnect);
        // The in-memory flag is cleared and then reloaded, which proves the purchase also saved
        // autoConnect and did not only set it.
        AppSettings.getInstance().autoConnect = false;
        AppSettings.getInstance().load();
        assertTrue(AppSettings.getInstance().autoConnect);
        boolean connectSent = false;
        // The loop scans every broadcast the app sent. It looks for one aimed explicitly at
        // WifiConnectBroadcastReceiver that carries forceConnect set to true.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            connectSent |= sent.getComponent() != null
                    && sent.getComponent().getClassName().equals(WifiConnectBroadcastReceiver.class.getName())
                    && sent.getBooleanExtra("forceConnect", false);
        }
        assertTrue(connectSent);
        // A count of 2 shows that the purchase led to a second user lookup, after the one made at
        // start-up.
        waitFor(() -> count("GET /users/" + AppSettings.getInstance().uid) == 2);
    }

    /**
     * Counts exact matches of a method-and-path line among the requests the test server recorded.
     * The result is 0 if none match.
     */
    private int count(String request) {
        int n = 0;
        for (String seen : server.requests()) {
            n += seen.equals(request) ? 1 : 0;
        }
        return n;
    }

    /**
     * This number's account offers several packages, so tapping purchase opens a list dialog
     * instead of dialling at once. The waitFor needs both a dialog and its list view, since an
     * ordinary message dialog would also satisfy the first test.
     */
    private AlertDialog packageList() throws Exception {
        registeredUser("+628123456789");
        start();
        waitFor(() -> shown(R.id.main_status_inactive));
        activity.findViewById(R.id.main_status_purchase_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void severalPackagesGiveAListToChooseFrom() throws Exception {
        AlertDialog list = packageList();
        assertEquals(3, list.getListView().getAdapter().getCount());
        // Item 1 is the middle one of the three packages, and choosing it dials that package's own
        // code.
        shadowOf(list).clickOnItem(1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("tel:*363*7#", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void refusedPurchaseShowsTheServersMessage() throws Exception {
        paidUser("+628523456789");
        start();
        waitFor(() -> shown(R.id.main_grid1));
        // The user already has a running package, so the server refuses the purchase and its
        // message is shown as it arrives.
        activity.purchaseQuota();
        assertEquals("Your package is still running", dialogMessage());
    }

    @Test
    public void purchaseAnswerThatIsNotJsonShowsConnectionError() throws Exception {
        AlertDialog list = packageList();
        // Pointing the packages URL at a help page gives an answer that is not JSON. This must
        // reach the same connection-error dialog as a request that gets no answer.
        ApiConfig.userPackagesUrl = ApiConfig.baseUrl + "/pages/help";
        shadowOf(list).clickOnItem(0);
        assertEquals("Connection failed. Please try again.", dialogMessage());
    }

    @Test
    public void purchaseThatGetsNoAnswerShowsConnectionError() throws Exception {
        AlertDialog list = packageList();
        // Stopping the server makes the purchase request fail outright, after the package list was
        // already loaded.
        server.stop();
        shadowOf(list).clickOnItem(0);
        assertEquals("Connection failed. Please try again.", dialogMessage());
    }

    @Test
    public void autoConnectMenuFlipsAndSaves() throws Exception {
        paidUser("+628523456789");
        start();
        waitFor(() -> shown(R.id.main_grid1));
        assertTrue(activity.autoConnectItem.isVisible());
        assertTrue(activity.autoConnectItem.isChecked());
        // A paid user sees the menu item checked. Selecting it turns the setting off, shows a
        // toast and saves the change, which load() then confirms.
        activity.onOptionsItemSelected(activity.autoConnectItem);
        assertEquals("Auto Connect set off", ShadowToast.getTextOfLatestToast());
        AppSettings.getInstance().load();
        assertFalse(AppSettings.getInstance().autoConnect);
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        registeredUser("+628523456789");
        start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("Help (v1.7.0)", help.getStringExtra("title"));
        // The help URL gets the platform, app version, language and the calling page as query
        // parameters.
        assertEquals(ApiConfig.helpUrl + "?os=android&version=1.7.0&lang=en&page=main", help.getStringExtra("url"));

        // The intent the main screen started is fed to a real WebActivity. This checks that the
        // title and URL are used, not only passed on.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, help).setup().get();
        assertEquals("Help (v1.7.0)", web.getSupportActionBar().getTitle());
        assertEquals(help.getStringExtra("url"),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void companionTileOpensTheAppOrItsStorePage() throws Exception {
        paidUser("+628523456789");
        start();
        waitFor(() -> shown(R.id.main_grid1));
        // Robolectric does not yet check whether anything resolves intents, so the first tap's
        // market: link is taken as started.
        tile(3);
        assertEquals("market://details?id=com.daltavio.telkomselcm",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // From here on, an intent that no activity resolves fails to start. The market: link now
        // has no handler, so the tile falls back to the http store URL, which the fake browser
        // registered above resolves.
        shadowOf(app).checkActivities(true);
        tile(3);
        assertEquals("http://play.google.com/store/apps/details?id=com.daltavio.telkomselcm",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Once the companion package has a launcher activity, the tile opens it directly instead
        // of any store page.
        ComponentName companion = new ComponentName("com.daltavio.telkomselcm", "com.daltavio.telkomselcm.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        tile(3);
        assertEquals(companion, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void settingsTileShowsAndSavesTheSwitches() throws Exception {
        paidUser("+628523456789");
        // Saving notificationInRange as false before start lets the settings screen prove that it
        // reads stored values and does not show defaults.
        AppSettings.getInstance().notificationInRange = false;
        AppSettings.getInstance().save();
        start();
        waitFor(() -> shown(R.id.main_grid1));
        tile(4);
        Intent settingIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settingIntent.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();
        android.widget.Switch inRange = (android.widget.Switch) setting.findViewById(R.id.setting_notification_in_range);
        android.widget.Switch connected = (android.widget.Switch) setting.findViewById(R.id.setting_notification_connected);
        assertFalse(inRange.isChecked());
        assertTrue(connected.isChecked());
        // Toggling the switch is enough to save the value. Reloading after the in-memory value was
        // set back to true proves that the change was written.
        connected.setChecked(false);
        AppSettings.getInstance().notificationConnected = true;
        AppSettings.getInstance().load();
        assertFalse(AppSettings.getInstance().notificationConnected);
    }
}
