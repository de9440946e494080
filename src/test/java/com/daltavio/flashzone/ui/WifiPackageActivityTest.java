/*
 * Robolectric tests for the Wi-Fi package screen. Each test opens it the way a user does: a paid
 * user taps grid tile 2 on the main screen, and the resulting intent is fed to
 * WifiPackageActivity. Setup waits until the server's two packages are in the list. Buying goes
 * through a confirmation dialog and then either the CALL_PHONE permission request or a direct
 * call. The inherited test server counts package fetches, which shows when the list is reloaded
 * and when it is kept.
 */
package com.daltavio.flashzone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WifiPackageActivityTest extends AppTestCase {
    private ActivityController<WifiPackageActivity> controller;

    @Before
    public void openFromTile() throws Exception {
        paidUser("+628523456789");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.GridView) main.findViewById(R.id.main_grid1)).performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(WifiPackageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Later tests index rows 0 and 1, so setup waits until both packages have arrived.
        waitFor(() -> list().getAdapter().getCount() == 2);
    }

    private ListView list() {
        return (ListView) controller.get().findViewById(R.id.buy_package_list);
    }

    /**
     * Builds a fresh row view from the adapter to read one of its fields. This does not depend on
     * the ListView having laid out any children.
     */
    private String rowText(int position, int id) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    private int packageRequests() {
        int n = 0;
        for (String request : server.requests()) {
            n += request.equals("GET /wifipackages") ? 1 : 0;
        }
        return n;
    }

    /** Taps buy on a row and answers yes; returns the confirmation text. */
    private String buy(int position) {
        list().getAdapter().getView(position, null, list()).findViewById(R.id.row_package_buy).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void packagesAreListedAndRefreshed() throws Exception {
        assertEquals("Pick a Wi-Fi package. The price is charged to your phone credit.",
                ((TextView) controller.get().findViewById(R.id.wifi_package_header)).getText().toString());
        assertEquals("Wi-Fi Daily", rowText(0, R.id.row_package_title));
        assertEquals("5 GB for seven days", rowText(1, R.id.row_package_description));
        controller.get().onRefresh();
        waitFor(() -> packageRequests() == 2);
    }

    @Test
    public void buyingAsksForCallPermissionThenDialsTheUssdCode() throws Exception {
        assertEquals("Buy Wi-Fi Daily for Rp 5.000? You get 1 GB for 1 day.", buy(0));
        // Without CALL_PHONE, confirming a purchase asks for it with request code 121. Robolectric
        // records that request as a started activity whose action is ACTION_REQUEST_PERMISSIONS.
        assertEquals(121, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.get().onRequestPermissionsResult(121, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        // After a denial, nothing is dialled.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.get().onRequestPermissionsResult(121, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled code arrives with '#' percent-encoded as %23, unlike the raw '#' that the
        // main screen's purchase uses.
        assertEquals("tel:*363*11%23", call.getData().toString());
    }

    @Test
    public void serverConfirmationIsShownAndAHeldPermissionDialsAtOnce() throws Exception {
        // The permission is held in advance, so confirming dials at once with no permission
        // request. This package's confirmation comes from the server rather than being built from
        // the row.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals("Rp 25.000 will be charged to your phone credit for Wi-Fi Weekly. Continue?", buy(1));
        assertEquals("tel:*363*17%23", shadowOf(controller.get()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void rowsSurviveRecreation() throws Exception {
        // After recreation the rows and header must come back without a new fetch. The request
        // count of 1 below proves that the list was restored, not reloaded.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Wi-Fi Weekly", rowText(1, R.id.row_package_title));
        assertEquals("Pick a Wi-Fi package. The price is charged to your phone credit.",
                ((TextView) controller.get().findViewById(R.id.wifi_package_header)).getText().toString());
        assertEquals(1, packageRequests());
    }
}
