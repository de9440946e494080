/*
 * Robolectric tests for the locations screen, a list fragment and a map fragment fed by the test
 * server's /locations endpoint. Setup grants fine location, enables GPS with a known last fix,
 * opens the screen from main-screen tile 1, and waits for the first page of rows. The tests check
 * that rows, map markers and camera position stay in step. They also check which camera moves,
 * searches and location fixes cause new requests, which are read from the server's request log.
 * The looper is advanced by two seconds so any delayed reload would run.
 */
package com.daltavio.flashzone.ui.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.daltavio.flashzone.AppTestCase;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.ui.LocationsActivity;
import com.daltavio.flashzone.ui.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class LocationsTest extends AppTestCase {
    private ActivityController<LocationsActivity> controller;
    private LocationsFragment fragment;
    private GoogleMap map;
    private LocationManager locationManager;

    /**
     * Builds a GPS fix with 10 m accuracy.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        return location;
    }

    @Before
    public void openFromTile() throws Exception {
        paidUser("+628523456789");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This last-known fix is the position of the first request, which shows up as
        // location=-6.2%2C106.82.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-6.2, 106.82));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.GridView) main.findViewById(R.id.main_grid1)).performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(LocationsActivity.class, open).setup();
        fragment = (LocationsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.locations_list);
        map = ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.locations_map)).getMap();
        waitFor(() -> adapter().getCount() > 0);
    }

    private ListAdapter adapter() {
        return fragment.getListAdapter();
    }

    private String row(int position, int id) {
        View row = adapter().getView(position, null, fragment.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The most recent request line in the server's log, used to read the query that the last
     * reload or search sent.
     */
    private String lastRequest() {
        List<String> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    private void search(String text) {
        EditText box = (EditText) controller.get().findViewById(R.id.locations_search);
        box.setText(text);
        // Firing IME_ACTION_SEARCH runs the box's editor action, as pressing search on the
        // keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void assertCameraAt(JSONObject location) throws Exception {
        JSONObject geo = location.getJSONObject("geo");
        // The camera must sit on the row's coordinates to within 1e-9 degrees.
        assertEquals(geo.getDouble("latitude"), map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(geo.getDouble("longitude"), map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void nearbyLocationsAreListedAndMarked() throws Exception {
        String first = lastRequest();
        assertTrue(first, first.startsWith("GET /locations?"));
        // The first page asks for 25 rows from offset 0 around the last-known fix. The comma in
        // the coordinates is percent-encoded as %2C.
        assertTrue(first, first.contains("offset=0") && first.contains("limit=25") && first.contains("location=-6.2%2C106.82"));
        assertEquals(7, adapter().getCount());
        assertEquals("Jakarta - Grand Indonesia", row(0, R.id.location_item_title));
        assertEquals("Jl. M.H. Thamrin No. 1", row(0, R.id.location_item_subtitle));
        assertEquals("FlashZone Lounge", row(3, R.id.location_item_title));
        assertEquals(7, map.getMarkers().size());

        // A row tap must move the camera to that location's geo coordinates.
        fragment.onListItemClick(fragment.getListView(), null, 3, 3);
        assertCameraAt((JSONObject) adapter().getItem(3));
    }

    @Test
    public void searchReplacesTheListAndMovesTheMap() throws Exception {
        search("bandung");
        waitFor(() -> adapter().getCount() == 2);
        assertTrue(lastRequest().contains("filter=bandung"));
        assertCameraAt((JSONObject) adapter().getItem(0));
        assertEquals(2, map.getMarkers().size());

        // After a search, even a large camera move within two seconds of looper time must not send
        // a request. Otherwise the search results would be replaced.
        int requests = server.requests().size();
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-7.26, 112.74)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void deniedLocationPermissionIsNotAskedAgain() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LocationsActivity> denied = Robolectric.buildActivity(LocationsActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(denied.get()).getLastRequestedPermission();
        // The location permission is requested with code 51.
        assertEquals(51, asked.requestCode);
        denied.get().onRequestPermissionsResult(51, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        denied.pause().resume();
        // Pausing and resuming after a denial must not ask again. The last recorded request is
        // still the same object.
        assertSame(asked, shadowOf(denied.get()).getLastRequestedPermission());
    }

    @Test
    public void emptySearchShowsTheDialog() throws Exception {
        search("atlantis");
        // A search with no results shows a dialog instead of an empty list.
        assertEquals("No location matches your search.", dialogMessage());
    }

    @Test
    public void cameraMovesAndLocationFixesReload() throws Exception {
        int requests = server.requests().size();
        // A move of 0.0001 degrees from the first fix must not reload, even after two seconds of
        // looper time.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-6.2001, 106.8201)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(requests, server.requests().size());

        // A move to a far point does reload around the new camera target, and the list then begins
        // with the nearest location there.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-7.26, 112.74)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> lastRequest().contains("location=-7.26%2C112.74"));
        waitFor(() -> "Surabaya - Tunjungan Plaza".equals(row(0, R.id.location_item_title)));

        // A new GPS fix also reloads, around the fix.
        shadowOf(locationManager).simulateLocation(at(-6.9, 107.59));
        waitFor(() -> lastRequest().contains("location=-6.9%2C107.59"));

        controller.pause();
        // Pausing must remove the screen's location listeners.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
