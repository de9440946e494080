/*
 * Lists locations near the device or matching a query, and mirrors them as map markers. Every
 * request goes through refreshWithQuery, which builds "uri" and "params" (offset, limit, location,
 * filter) and restarts loader 0. onCreateLoader turns those into a GET RestClient, and
 * onLoadFinished fills the adapter from the "locations" array before updateMapView redraws the
 * markers. lastLocation is shared state: location fixes, startLocationUpdates and large camera
 * moves all set it, and each request sends it as "location". Location-driven and camera-driven
 * refreshes are skipped while a query is set. The map must be set before onActivityCreated to
 * receive camera callbacks, and location updates registered by startLocationUpdates are removed in
 * onPause.
 */
package com.daltavio.flashzone.ui.locations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.net.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists locations and marks them on the map.
 */

public class LocationsFragment extends ProgressListFragment implements 
	LoaderManager.LoaderCallbacks<RestClient.Response>, LocationListener, 
	GoogleMap.OnCameraChangeListener {

	/**
	 * Created in onCreateView and null before it; holds one JSONObject per location, read by
	 * getView, updateMapView and onListItemClick.
	 */
	private LocationAdapter adapter;
	/**
	 * Centre sent with each request; stays null until a last-known location, a fix or a camera
	 * change sets it.
	 */
	private Location lastLocation;
	private GoogleMap map;
	/**
	 * Current filter; null or empty means a plain nearby listing.
	 */
	private String query;
	
	private Handler handler = new Handler();
	/**
	 * A single shared instance, so removeCallbacks in onCameraChange can cancel a refresh that is
	 * still pending.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};
	
	private boolean hasQuery() {
		return (query != null && !query.isEmpty()); 
	}

	/**
	 * Stores only the map and sets no arguments, so refreshWithQuery starts from a fresh params
	 * bundle.
	 */
	public static LocationsFragment newInstance(Context context, GoogleMap map) {
		LocationsFragment fragment = new LocationsFragment();
		fragment.setMap(map);
		return fragment;
	}
	
	/**
	 * An explicit coordinate wins over lastLocation for the camera, and with neither the camera
	 * stays put. Every adapter item with "geo" gets a marker; an item lacking latitude, longitude
	 * or name throws, is logged and gets no marker.
	 */
	private void updateMapView(LatLng coordinate) {
		Log.d("LOCATION", "Updating map view " + lastLocation);
		if (map != null) {
			
			if (coordinate != null) {
				map.moveCamera(CameraUpdateFactory.newLatLng(coordinate));
			} else if (lastLocation != null) {
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
			}
			
			// Clearing first keeps the markers in step with the adapter instead of piling up
			// across refreshes.
			map.clear();
			for (int i = 0; i < adapter.getCount(); i++) {
				try {
					JSONObject obj = adapter.getItem(i);
					if (obj.has("geo")) {
						JSONObject geo = obj.getJSONObject("geo");
						map.addMarker(new MarkerOptions()
								.position(new LatLng(geo.getDouble("latitude"), geo.getDouble("longitude")))
								.title(obj.getString("name")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Creates the loader for the locations request
	@Override
	public Loader<RestClient.Response> onCreateLoader(
			int id, Bundle args) {
		// Shown when each load starts and hidden again in onLoadFinished.
		setProgressVisible(true);
		RestClient restClient = null;
		
        // Returns null when args lack "uri"; refreshWithQuery, the only caller of restartLoader
        // here, always sets it.
        if (args != null && args.containsKey("uri")) {
        	Uri uri = args.getParcelable("uri");
    		Bundle params = args.getParcelable("params");
    		Log.d(LocationsFragment.class.getSimpleName(), "Request with Params " + params);
    		restClient = new RestClient(getActivity(), RestClient.HttpMethod.GET, uri, params);
        }
		return restClient;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        // Built after the superclass has inflated the list layout, then attached to that list.
        adapter = new LocationAdapter(getActivity());
    	setListAdapter(adapter);
		return view;
	}

	/**
	 * Chooses the provider in the order GPS, network, passive; for example, with GPS off and
	 * network on it uses the network provider. It registers for updates at most every 10000 ms or
	 * 100 m, then refreshes at once with the query cleared.
	 */
	public void startLocationUpdates() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        String provider = LocationManager.GPS_PROVIDER;
        if (!isGPSEnabled) {
        	if (isNetworkEnabled) {
        		provider = LocationManager.NETWORK_PROVIDER;
        	} else {
        		provider = LocationManager.PASSIVE_PROVIDER;
        	}
        }
        lastLocation = locationManager.getLastKnownLocation(provider);
        // A last-known location with accuracy 0 still becomes lastLocation but does not move the
        // camera.
        if (map != null && lastLocation != null && lastLocation.getAccuracy() != 0) {
        	map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
        }
        locationManager.requestLocationUpdates(provider, 10000, 100, this);
        this.refreshWithQuery(null);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The camera listener is attached only if setMap ran before this point.
		super.onActivityCreated(savedInstanceState);
		if (map != null) {
			map.setOnCameraChangeListener(this);
		}
		// The query is restored only on recreation; a "filter" entry from getArguments() takes priority over
		// the saved "query".
		if (savedInstanceState != null) {
			// load query from arguments and/or saved instance state
			if (getArguments() != null && getArguments().containsKey("filter")) {
				query = getArguments().getString("filter");
			} else {
				query = savedInstanceState.getString("query");
			}			
		}
	}

	@Override
	public void onLoaderReset(Loader<RestClient.Response> loader) {
		
	}

	// Fills the list from the loaded locations and updates the map
	@Override
	public void onLoadFinished(
			Loader<RestClient.Response> loader, RestClient.Response data) {
		setProgressVisible(false);		
		// Any other status, or an empty body, hides the progress but leaves the list and markers
		// unchanged.
		if (data.getStatusCode() == 200 && !data.getBody().isEmpty()) {
			try {
				Log.d(getTag(), "JSON Data: " + data.getBody());
				JSONArray locationsResult = new JSONObject(data.getBody()).getJSONArray("locations");
				Log.d(getTag(), "Locations got " + locationsResult.length());
				// Cleared only after "locations" parsed, so a body without that key keeps the old
				// rows.
				adapter.clear();
				if (locationsResult.length() > 0) {
					for (int i = 0; i < locationsResult.length(); i++) {
						JSONObject location = locationsResult.getJSONObject(i);
						adapter.add(location);
					}
					// With a query the camera centres on the first result, whose "geo" must be
					// present for updateMapView to run.
					if (hasQuery()) {
						JSONObject geo = locationsResult.getJSONObject(0).getJSONObject("geo");
						LatLng coordinate = new LatLng(geo.getDouble("latitude"), geo.getDouble("longitude"));
						updateMapView(coordinate);
					} else {
						updateMapView(null);
					}
				} else if (hasQuery()){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setMessage(R.string.empty_search_location)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // ignore
			           }
			        }).show();                
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
	}
	
	
	
	// Moves the map to the clicked location
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Animates rather than jumps; rows without "geo" are ignored.
		try {
			JSONObject obj = adapter.getItem(position);
			if (obj.has("geo")) {
				JSONObject geo = obj.getJSONObject("geo");
				LatLng coordinate = new LatLng(geo.getDouble("latitude"), geo.getDouble("longitude"));
				if (map != null) {
					map.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * The simple_list_item_1 layout passed to super is not used for rows, because getView inflates
	 * row_location itself.
	 */
	private class LocationAdapter extends ArrayAdapter<JSONObject> {
        public LocationAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(
            		Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	// A recycled row reuses the TextViews cached in its tag instead of looking them up
        	// again.
        	if (convertView == null) {
        	    convertView = inflater.inflate(R.layout.row_location, parent, false);
        	    holder = new ViewHolder();
        	    holder.titleView = (TextView) convertView.findViewById(R.id.location_item_title);
        	    holder.subtitleView = (TextView) convertView.findViewById(R.id.location_item_subtitle);
        	    convertView.setTag(holder);
        	} else {
        	    holder = (ViewHolder) convertView.getTag();
        	}

        	JSONObject location = getItem(position);
        	if (location != null){
        		try {
        			// With city "X" and name "Y" the title is "X - Y"; without a city it is the name
        			// alone. A missing "name" throws, and the catch leaves the row's text as it was.
        			if (!location.optString("city").isEmpty()) {
        				holder.titleView.setText(location.getString("city") + " - " + location.getString("name"));
        			} else {
        				holder.titleView.setText(location.getString("name"));
        			}
        			
        			// Reset first so a recycled row does not keep the previous item's address.
        			holder.subtitleView.setText("");
        		    if (location.has("address")) {
        		    	holder.subtitleView.setText(location.getString("address"));
        		    }
        		} catch (Exception e) {
        		    e.printStackTrace();
        		}
        	}
        	return convertView;
        }

        private class ViewHolder {
        	TextView titleView;
        	TextView subtitleView;
        }

        Context context;
        LayoutInflater inflater;
    }
	
	/**
	 * Must be called before onActivityCreated for camera changes to reach onCameraChange.
	 */
	public void setMap(GoogleMap map) {
		this.map  = map;
	}
	
	// Refreshes the list once the camera has moved more than 500 m
	@Override
	public void onCameraChange(CameraPosition position) {
		Log.d("MAP", "onCameraChange " + position);
		// A Location created without coordinates starts at 0,0, so with no lastLocation almost any
		// camera target is over 500 m away and triggers a refresh.
		Location cameraLocation = new Location("camera");
		cameraLocation.setLongitude(position.target.longitude);
		cameraLocation.setLatitude(position.target.latitude);
		if (lastLocation == null) {
			lastLocation = new Location("currentLocation");
		}
		float distance = cameraLocation.distanceTo(lastLocation);
		// Example: a target 300 m from lastLocation does nothing; at 800 m lastLocation moves to
		// the target and any pending refresh is cancelled. Without a query a new refresh is posted
		// 1000 ms later, so a burst of moves within a second triggers a single request.
		// lastLocation moves even while a query is set.
		if (distance > 500) {
			lastLocation.setLongitude(position.target.longitude);
			lastLocation.setLatitude(position.target.latitude);
			handler.removeCallbacks(refreshTask);
			if (!hasQuery()) {
				handler.postDelayed(refreshTask, 1000);
			}
		}
	}

	/**
	 * Clears any query, returning to the nearby listing.
	 */
	public void refresh() {
		this.refreshWithQuery(null);
	}
	
	public void refreshWithQuery(String query) {
		this.query = query;
		Log.d("LOCATION", "onRefreshStart " + lastLocation);				
		Bundle arguments = new Bundle();
		arguments.putParcelable("uri", Uri.parse(ApiConfig.locationsUrl));
		// When arguments exist, this is that same Bundle, so keys written below stay in it for
		// later calls and for the "filter" check in onActivityCreated.
		Bundle params = getArguments();
		if (params == null) {
			params = new Bundle();
		}
		// Defaults of offset 0 and limit 25 apply only when the arguments do not already hold
		// these keys.
		if (!params.containsKey("offset")) {
			params.putInt("offset", 0);
		}
		if (!params.containsKey("limit")) {
			params.putInt("limit", 25);
		}
		if (lastLocation != null) {
			// Sent as "latitude,longitude", for example "52.5,13.4".
			params.putString("location", lastLocation.getLatitude() + "," + lastLocation.getLongitude());					
		}
		if (this.query != null) {
			params.putString("filter", this.query);
		}
		arguments.putParcelable("params", params);
		LoaderManager lm = getActivity().getSupportLoaderManager();
		// Restarting id 0 replaces any running load, so only the newest request reaches
		// onLoadFinished.
		lm.restartLoader(0, arguments, this);	
	}
	
	/**
	 * Changes the filter without starting a request.
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onActivityCreated when there is no "filter" argument.
		outState.putString("query", query);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("LOCATION", "onLocation Change " + location);
		// Stored before refreshing so the new request is centred on this fix.
		lastLocation = location;
		// Fixes refresh only without a query and while getActivity() is non-null and not finishing, so
		// search results are not replaced by a nearby listing.
		if ((this.query == null || this.query.isEmpty()) && getActivity() != null && !getActivity().isFinishing()) {
			refresh();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// Stops location updates
	@Override
	public void onPause() {
		// Nothing in onResume registers updates again; startLocationUpdates has to be called once
		// more.
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		super.onPause();
	}

}
