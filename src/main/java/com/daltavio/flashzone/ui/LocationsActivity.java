/*
 * Wires a map fragment and a LocationsFragment together: a fresh pair is created on first launch,
 * while after recreation the fragment manager's pair is looked up and the list gets the map again.
 * The list fragment, kept in a field, is the target of the search action, the resume hook and the
 * permission callback.
 */
package com.daltavio.flashzone.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.service.TrackerService;
import com.daltavio.flashzone.ui.locations.LocationsFragment;

/**
 * The hotspot map with LocationsFragment's list beside it, and a search box whose text goes to the
 * list. The location permission is asked for once, when the screen is first created; location
 * updates run while the screen is in front and the permission is held.
 */
public class LocationsActivity extends BaseActivity {
    /**
     * Set in both branches of onCreate; onResume and the permission callback rely on it being
     * non-null.
     */
    private LocationsFragment locationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerService.trackScreen("Locations");
        setContentView(R.layout.activity_locations);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_locations);

        SupportMapFragment mapFragment;
        if (savedInstanceState == null) {
            mapFragment = SupportMapFragment.newInstance();
            locationsFragment = LocationsFragment.newInstance(this, mapFragment.getMap());
            // commitNow adds both fragments synchronously, so they are attached before onResume
            // calls startLocationUpdates.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.locations_map, mapFragment)
                    .add(R.id.locations_list, locationsFragment)
                    .commitNow();
        } else {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map);
            locationsFragment = (LocationsFragment) getSupportFragmentManager().findFragmentById(R.id.locations_list);
            // The restored list is handed the map again here, as on the first launch.
            locationsFragment.setMap(mapFragment.getMap());
        }
        // Skipped on recreation so a rotation doesn't ask again; a grant made later is picked up
        // in onResume instead.
        if (savedInstanceState == null && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request code must match the check in onRequestPermissionsResult, which ignores
            // any other code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 51);
        }

        final EditText searchText = (EditText) findViewById(R.id.locations_search);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key sends the query; returning false for other actions leaves
                // them to the default handling, such as moving focus.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    locationsFragment.refreshWithQuery(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume because the permission can change while the screen is away.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationsFragment.startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 51) {
            // An empty result array means the request was interrupted and is handled like a
            // denial, with the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationsFragment.startLocationUpdates();
            } else {
                Toast.makeText(this, R.string.err_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
