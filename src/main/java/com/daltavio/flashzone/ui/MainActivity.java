/*
 * Drives the home screen: a menu grid, a subscription status panel with a banner, and
 * pull-to-refresh, all fed by one user-status request. onCreate binds views, sets up the grid and
 * scroll handling, either starts the Wi-Fi services or asks for the Wi-Fi permission, and
 * registers a connectivity receiver. onResume, a swipe and a finished purchase each call
 * refreshUserStatus, which restarts loader 0. onCreateLoader hides both panels and builds a GET
 * RestClient. onLoadFinished writes the reply into the shared AppSettings singleton and then picks
 * the visible panel from it. The grid adapter and the options menu read that same AppSettings
 * state to choose labels, icons and visible items.
 */
package com.daltavio.flashzone.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.core.WifiConnectBroadcastReceiver;
import com.daltavio.flashzone.core.WifiMonitorService;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;
import com.daltavio.flashzone.service.MyGcmRegistrationIntentService;
import com.daltavio.flashzone.service.TrackerService;
import com.daltavio.flashzone.ui.locations.PackageDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callbacks and swipe listener, so the results of loader 0 and the pull
 * gesture both arrive in this class.
 */
public class MainActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<RestClient.Response>,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onPrepareOptionsMenu and null until the menu has been prepared, which is why
     * onLoadFinished checks it before touching it.
     */
    protected MenuItem autoConnectItem;
    @Bind(R.id.main_grid1) protected GridView gridView;
    @Bind(R.id.ptr_layout) protected SwipeRefreshLayout mPullToRefreshLayout;
    @Bind(R.id.scrollview) protected ScrollView scrollView;

    @Bind(R.id.main_status_active) protected View statusActiveContainer;
    @Bind(R.id.main_banner_container) protected View statusBannerContainer;
    @Bind(R.id.main_banner_text) protected TextView statusBannerText;
    @Bind(R.id.main_status_inactive) protected View statusInactiveContainer;
    @Bind(R.id.main_status_purchase_button) protected Button statusPurchaseButton;
    /**
     * The five fields below are found inside statusActiveContainer in onCreate rather than bound,
     * and onLoadFinished fills them from the saved package times.
     */
    protected TextView startDateText;
    protected TextView midDateText;
    protected TextView expireDateText;
    protected TextView packageNameText;
    protected SeekBar progressBar;
    
    /**
     * Created in onCreate. The Wi-Fi receiver and onLoadFinished call notifyDataSetChanged on it
     * so that cell 0 can switch between its connect and disconnect forms.
     */
    private MenuGridAdapter menuAdapter;
    /**
     * Called only once CHANGE_WIFI_STATE is held, either straight from onCreate or from
     * onRequestPermissionsResult. It starts the monitor service and a Wi-Fi scan. GCM registration
     * starts only when Play services reports SUCCESS; any other result skips it without notice.
     */
    private void startWifiServices() {
        startService(new Intent(this, WifiMonitorService.class));
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        wifiManager.startScan();

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            Intent gcmRegistIntent = new Intent(this, MyGcmRegistrationIntentService.class);
            this.startService(gcmRegistIntent);
        }
    }
    
    /**
     * Opens the package dialog, and its listener receives the purchase reply. On 200 it turns
     * auto-connect on, saves it, broadcasts a forced connect and refreshes. On any other status it
     * shows the body's message, or the connection-failed string if there is none, and still
     * refreshes. The status panel therefore follows the server on every path.
     */
    @OnClick(R.id.main_status_purchase_button)
    protected void purchaseQuota() {
        PackageDialogFragment.newInstance(this,
                new PackageDialogFragment.PurchaseListener() {
            @Override
            public void onPurchaseResult(RestClient.Response response) {
                try {
                    // The body is parsed before the status is checked, so a non-JSON body lands in
                    // the catch block even when the status is 200, as does a failed connection's
                    // empty body.
                    JSONObject bodyjson = new JSONObject(response.getBody());

                    if (response.getStatusCode() == 200) {
                        AppSettings.getInstance().autoConnect = true;
                        AppSettings.getInstance().save();
                        // The Intent names the receiver class explicitly, so only that receiver
                        // gets the broadcast along with its forceConnect extra.
                        Intent connectIntent = new Intent(MainActivity.this, WifiConnectBroadcastReceiver.class);
                        connectIntent.putExtra("forceConnect", true);
                        MainActivity.this.sendBroadcast(connectIntent);
                        MainActivity.this.refreshUserStatus();
                    } else {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.err)
                                .setMessage(bodyjson.has("message") ?
                                        bodyjson.getString("message") :
                                        MainActivity.this.getResources()
                                                .getString(R.string.err_connection_failed))
                                .create().show();

                        MainActivity.this.refreshUserStatus();
                    }
                } catch (JSONException e) {
                    // Alert the error message
                    Log.e("MAINACTIVITY", e.getMessage());

                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.err)
                            .setMessage(R.string.err_connection_failed)
                            .create().show();

                    MainActivity.this.refreshUserStatus();
                }
            }
        }).show( getSupportFragmentManager(), "purchase-dialog" );
    }

    /**
     * Registered in onCreate for connectivity and Wi-Fi state actions and unregistered in
     * onDestroy. It remembers the last connected state and reacts only when that state changes. On
     * a change it redraws the grid, and if the new state is connected and notifications are on, it
     * also shows a toast. The flag starts false, so a first event while already connected counts
     * as a change.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        private boolean wifiConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = AppSettings.getInstance().isConnectedToFlashzone(MainActivity.this);

            if (wifiConnected != isConnected) {
                menuAdapter.notifyDataSetChanged();
                if (isConnected &&
                        AppSettings.getInstance().notificationConnected) {
                    Toast.makeText(MainActivity.this, R.string.connected_to_wifi, Toast.LENGTH_LONG).show();
                }
            }

            // Updated on every event, so repeated broadcasts reporting the same state do nothing.
            wifiConnected = isConnected;
        }
    };

    /**
     * Replaces ':id' in the user URL with the stored uid; for example, a URL ending '/users/:id'
     * with uid '42' becomes '/users/42'. The result goes under the 'uri' key that onCreateLoader
     * looks for. No 'params' entry is put, so the loader's request params come out null.
     */
    private void refreshUserStatus() {
        Log.d("MAINACTIVITY", "Refreshing user status");
        Bundle params = new Bundle();
        params.putParcelable("uri", Uri.parse( ApiConfig.userUrl.replace(":id", AppSettings.getInstance().uid) ));
        // restartLoader replaces loader 0, so every refresh asks the server again.
        getSupportLoaderManager().restartLoader( 0, params, this );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes passed by the grid screens get no handling here; status is fetched
        // again by onResume when the user comes back.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts the screen view only on a fresh start, so recreation, such as a rotation, is not
        // counted again.
        if (savedInstanceState == null)
            TrackerService.trackScreen("Home");

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setIcon(R.drawable.icon_home);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setSubtitle(getResources().getString(R.string.app_subname));

        // Lets the spinner scale in while it travels from 0 to 100 pixels below the top.
        mPullToRefreshLayout.setProgressViewOffset(true, 0, 100);
        mPullToRefreshLayout.setOnRefreshListener(this);

        // The swipe layout is enabled only when the scroll view sits at scrollY 0. A downward drag
        // inside scrolled content then scrolls back up instead of starting a refresh.
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if ( scrollView.getScrollY() == 0 )
                            mPullToRefreshLayout.setEnabled(true);
                        else
                            mPullToRefreshLayout.setEnabled(false);
                    }
                });

        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String revision = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }

        // These views live inside the active container, so they are looked up through it.
        startDateText = (TextView)statusActiveContainer.findViewById(R.id.main_status_subscription_time1);
        midDateText = (TextView)statusActiveContainer.findViewById(R.id.main_status_subscription_time2);
        expireDateText = (TextView)statusActiveContainer.findViewById(R.id.main_status_subscription_time3);
        progressBar = (SeekBar)statusActiveContainer.findViewById(R.id.main_status_subscription_seekbar);
        packageNameText = (TextView) statusActiveContainer.findViewById(R.id.main_status_subscription_title);

        ((SeekBar)findViewById(R.id.main_status_subscription_seekbar)).setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch makes the seek bar display-only; its progress is set only
                // from code in onLoadFinished.
                return true;
            }
        } );


        // Consuming only ACTION_MOVE stops the grid's own scrolling, while down and up events
        // still reach it as item clicks.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // Stays hidden until onLoadFinished finds credentials and active access.
        gridView.setVisibility(View.GONE);

        menuAdapter = new MenuGridAdapter(this);
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                switch (position) {
                    // Cell 0 handles the connection. With credentials and an active connection, it
                    // switches Wi-Fi off entirely. With credentials but no connection, it opens
                    // ConnectActivity. Without credentials, it asks the user to activate first.
                    case 0: {
                        if (AppSettings.getInstance().hasAccessCredentials() &&
                                AppSettings.getInstance().isConnectedToFlashzone(MainActivity.this)) {
                            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                            wifiManager.setWifiEnabled(false);
                        } else if (AppSettings.getInstance().hasAccessCredentials()) {
                            startActivityForResult( new Intent( MainActivity.this, ConnectActivity.class ), 1001 );
                        } else {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.err)
                                    .setMessage(R.string.please_activate_first)
                                    .create().show();
                        }
                        break;
                    }

                    case 1: {
                        startActivityForResult(
                                new Intent( MainActivity.this, LocationsActivity.class ), 1002 );
                        break;
                    }

                    case 2: {
                        startActivityForResult(new Intent(MainActivity.this, WifiPackageActivity.class), 1010);
                        break;
                    }

                    case 3: {
                        // Launches the companion app if it is installed. Otherwise it opens the
                        // store page through a market: URI, and if no app handles that URI,
                        // through the web store address.
                        try {
                            Intent configIntent =
                                    getPackageManager().getLaunchIntentForPackage("com.daltavio.telkomselcm");
                            if (configIntent != null) {
                                startActivity(configIntent);
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.daltavio.telkomselcm")));
                            }
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.daltavio.telkomselcm")));
                        }
                        break;
                    }

                    case 4: {
                        startActivityForResult( new Intent( MainActivity.this, SettingActivity.class ), 1009 );
                        break;
                    }

                    case 5: {
                        startActivityForResult(new Intent(MainActivity.this, InboxActivity.class), 1011);
                        break;
                    }

                    // The adapter has six cells and positions 0 to 5 are all handled above, so
                    // this branch runs only if more cells are added to the adapter's arrays.
                    default:
                        Toast.makeText(MainActivity.this, "This feature will be coming soon", Toast.LENGTH_SHORT).show();
                        break;

                }

            }
        } );

        // Only on a fresh start, not on recreation: the Wi-Fi services start where the permission
        // is already held, otherwise it is asked for.
        if (savedInstanceState == null) {
            int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);

            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                // Only CHANGE_WIFI_STATE is checked, but both Wi-Fi permissions are requested
                // under code 41, which onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.CHANGE_WIFI_STATE
                        },
                        41);
            } else {
                startWifiServices();
            }
        }

        // Registered on every creation, recreation included, and paired with the unregister in
        // onDestroy.
        IntentFilter stateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        stateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        stateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, stateFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same receiver field that onCreate registered, so the instance removed is the
        // one that was added.
        unregisterReceiver( wifiStateReceiver );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch ( item.getItemId() ) {
            case R.id.menu_help:
                openHelpPage("main");
                handled = true;
                break;

            case R.id.menu_autoconnect:
                // The new checked state is the inverse of the item's current one, and a single
                // expression assigns it to both AppSettings.autoConnect and the item. The branches
                // below then save the value and toast the outcome.
                item.setChecked( AppSettings.getInstance().autoConnect =
                        !item.isChecked() );


                if ( AppSettings.getInstance().autoConnect ) {
                    AppSettings.getInstance().autoConnect = true;
                    AppSettings.getInstance().save();

                    Toast.makeText( this, "Auto Connect set on", Toast.LENGTH_SHORT).show();
                } else {

                    AppSettings.getInstance().autoConnect = false;
                    AppSettings.getInstance().save();

                    Toast.makeText( this, "Auto Connect set off", Toast.LENGTH_SHORT).show();
                }

                handled = true;
                break;

            case R.id.menu_more:
                // This item is visible only when onPrepareOptionsMenu saw credentials and active
                // access.
                startActivity( new Intent( this, ConnectDesktopActivity.class ) );
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items return false without passing through super.
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items start hidden. Auto-connect and the more item (desktop credentials) are shown
        // only with credentials and active access.
        MenuItem moreMenu = menu.findItem( R.id.menu_more );
        moreMenu.setVisible( false );

        // Kept in the field so onLoadFinished can keep the check mark in step with AppSettings
        // without waiting for the next menu preparation.
        autoConnectItem = menu.findItem( R.id.menu_autoconnect );
        autoConnectItem.setVisible( false );

        if ( AppSettings.getInstance().hasAccessCredentials() &&
                AppSettings.getInstance().isAccessActive() ) {
            moreMenu.setVisible( true );
            autoConnectItem.setVisible( true );
        }

        // Refresh Auto connect menu item checked-status
        if (AppSettings.getInstance().autoConnect) {
            if (!autoConnectItem.isChecked())
                autoConnectItem.setChecked(true);
        } else {
            if (autoConnectItem.isChecked())
                autoConnectItem.setChecked(false);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 41:
                // Only grantResults[0] is read, which is the ACCESS_WIFI_STATE result because that
                // permission was listed first. An empty array, as from a cancelled request, takes
                // the denied branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startWifiServices();
                else
                    Toast.makeText(this, R.string.err_permission_denied, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again on every return from a grid screen, so status is fetched
        // each time the screen comes back.
        super.onResume();

        // Request user auth and access status when activity resumed
        if (AppSettings.getInstance().uid != null)
            refreshUserStatus();
    }

    /**
     * Reached through restartLoader with id 0. It hides both status panels and posts
     * setRefreshing(true) so the spinner starts after this call returns. Without a 'uri' key it
     * returns null.
     */
    @Override
    public Loader<RestClient.Response> onCreateLoader(int id, Bundle params)
    {
        statusActiveContainer.setVisibility(View.GONE);
        statusInactiveContainer.setVisibility(View.GONE);

        mPullToRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshLayout.setRefreshing(true);
            }
        });

        if (params != null && params.containsKey("uri")) {
            Uri action = params.getParcelable("uri");
            Bundle requestParams = params.getParcelable("params");
            return new RestClient(this, RestClient.HttpMethod.GET, action, requestParams) {
                @Override
                public String joinHeaderValues(HttpRequestBase request) {
                    // Appends ':' and the uid to the value the base class builds; for example, a
                    // base value 'abc' with uid '42' gives 'abc:42'.
                    return super.joinHeaderValues(request) + ":" + AppSettings.getInstance().uid;
                }
            };
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<RestClient.Response> loader)
    {
        // Hides both panels when the loader's data is dropped, matching the state set in
        // onCreateLoader.
        statusActiveContainer.setVisibility(View.GONE);
        statusInactiveContainer.setVisibility(View.GONE);
    }

    /**
     * Stops the spinner, then branches on the status. A 200 with a body updates or clears the
     * stored access. A 401 with a body shows the server's message. Any other reply leaves the
     * stored data alone. In every case the panels are then chosen from AppSettings, so an error
     * reply still shows the last saved state.
     */
    @Override
    public void onLoadFinished(Loader<RestClient.Response> loader, RestClient.Response response)
    {
        mPullToRefreshLayout.setRefreshing(false);

       List<String> infoMessages = new ArrayList<>();

        Log.d("MAINACTIVITY", "onLoaderFinished " + response.getStatusCode() + " " + response.getBody());
        if (response.getStatusCode() == 200 && !response.getBody().isEmpty()) {
            try {
                JSONObject json = new JSONObject(response.getBody());
                // The outer object is replaced by its 'user' object. A reply without 'user'
                // throws, skips the rest of the parsing, and goes straight to the panel update
                // below.
                json = json.getJSONObject("user");
                JSONObject pkg = null;

                if (json.has("identity")) {
                    JSONObject accessWrapper = json.getJSONObject("identity");
                    // The package is read only when 'identity' is present. A reply that has
                    // 'package' but no 'identity' leaves pkg null and falls into the clearing
                    // branch.
                    pkg = json.optJSONObject("package");

                    AppSettings.getInstance().accessIdentity = accessWrapper.getString("identity");
                    AppSettings.getInstance().accessPassword = accessWrapper.getString("password");
                }

                if (json.has("informations")) {
                    // These strings are collected for the banner, which shows only when access is
                    // active.
                    JSONArray messages = json.getJSONArray("informations");

                    for (int i = 0; i < messages.length(); i++) {
                        infoMessages.add(messages.getString(i));
                    }
                }

                if (AppSettings.getInstance().hasAccessCredentials() && pkg != null) {
                    try {
                        // Dates are parsed as 'yyyy-MM-dd HH:mm:ss' in the device's default time
                        // zone. If finish_time fails to parse, startTime has already been changed
                        // in memory but nothing is saved.
                        SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        AppSettings.getInstance().startTime = isoFormatter.parse(pkg.getString("start_time"));
                        AppSettings.getInstance().finishTime = isoFormatter.parse(pkg.getString("finish_time"));
                        AppSettings.getInstance().packageName = pkg.getString("name");

                        AppSettings.getInstance().save();

                        if (AppSettings.getInstance().autoConnect) {
                            if (autoConnectItem != null && !autoConnectItem.isChecked())
                                autoConnectItem.setChecked(true);
                        } else {
                            if (autoConnectItem != null && autoConnectItem.isChecked())
                                autoConnectItem.setChecked(false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without credentials or a package, every stored access field is cleared and
                    // saved, so the panel choice below lands on the inactive state.
                    AppSettings.getInstance().accessIdentity = null;
                    AppSettings.getInstance().accessPassword = null;
                    AppSettings.getInstance().accessToken = null;
                    AppSettings.getInstance().startTime = null;
                    AppSettings.getInstance().finishTime = null;
                    AppSettings.getInstance().packageName = null;
                    AppSettings.getInstance().save();
                }

                // Redraws the grid and rebuilds the options menu, which runs onPrepareOptionsMenu
                // again with the new access state.
                menuAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (response.getStatusCode() == 401 && !response.getBody().isEmpty()) {
            try {
                // optString returns an empty string for a missing key, so a missing 'message' gets
                // the fixed fallback text. Pressing OK opens 'link' when one is present and
                // otherwise closes the activity; cancelling the dialog always closes it.
                JSONObject bodyJSON = new JSONObject(response.getBody());
                String msg = bodyJSON.optString("message");
                final String link = bodyJSON.optString("link");

                if (msg.isEmpty())
                    msg = "Error, Please check your connection and update the application when necessary";

                new AlertDialog.Builder(this)
                    .setTitle(R.string.err)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!link.isEmpty())
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse( link )));
                            else
                                finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create().show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both credentials and active access are needed. The panel below reads startTime and
        // finishTime from AppSettings.
        if (AppSettings.getInstance().hasAccessCredentials() &&
            AppSettings.getInstance().isAccessActive()) {
            gridView.setVisibility(View.VISIBLE);
            statusInactiveContainer.setVisibility(View.GONE);

            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
            SimpleDateFormat format2 = new SimpleDateFormat( "dd" );

            // mid is finish minus half the span. For a 30-day package ending at midnight on the
            // 31st, mid falls 15 days earlier, and format2 shows '16'.
            Date mid = new Date(AppSettings.getInstance().finishTime.getTime() -
                    (AppSettings.getInstance().finishTime.getTime()-AppSettings.getInstance().startTime.getTime())/2);
            Date now = new Date();

            startDateText.setText( format.format(AppSettings.getInstance().startTime) );
            midDateText.setText( format2.format(mid) );
            expireDateText.setText( getResources().getString(R.string.status_expire_until) + "\n" + format.format(AppSettings.getInstance().finishTime) );
            Log.d("", "MaxTime: "+(int)((AppSettings.getInstance().finishTime.getTime()-AppSettings.getInstance().startTime.getTime())/1000) );
            Log.d("", "ProgressTime: "+(int)((now.getTime()-AppSettings.getInstance().startTime.getTime())/1000) );

            // Max and progress are whole seconds since the start, cast to int; a 30-day package
            // gives a max of 2592000. The seek bar clamps any progress outside 0 to max.
            progressBar.setMax((int)((AppSettings.getInstance().finishTime.getTime()-AppSettings.getInstance().startTime.getTime())/1000));
            progressBar.setProgress((int)((now.getTime()-AppSettings.getInstance().startTime.getTime())/1000));
            packageNameText.setText(AppSettings.getInstance().packageName);

            // Info messages take the place of the active panel. They are joined with newlines, so
            // ['a', 'b'] becomes 'a\nb'. A newline is added only after non-empty text, so ['',
            // 'b'] gives 'b'.
            if (!infoMessages.isEmpty()) {
                statusActiveContainer.setVisibility(View.GONE);
                statusBannerContainer.setVisibility(View.VISIBLE);

                StringBuilder message = new StringBuilder("");

                for (int i = 0; i < infoMessages.size(); i++) {
                    if (!message.toString().isEmpty()) {
                        message.append("\n");
                    }
                    message.append(infoMessages.get(i));
                }

                statusBannerText.setText(message.toString());
            } else {
                statusActiveContainer.setVisibility(View.VISIBLE);
                statusBannerContainer.setVisibility(View.GONE);
            }
        } else {
            // Without active access, the grid and the active panel are hidden and the inactive
            // panel, which holds the purchase button, is shown.
            gridView.setVisibility(View.GONE);
            statusActiveContainer.setVisibility(View.GONE);
            statusInactiveContainer.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onRefresh() {
        // The swipe gesture uses the same loader restart as onResume.
        refreshUserStatus();
    }
    /**
     * Six cells, each with an icon and a label at the same index. getItem and getItemId both
     * return the label's string resource id. The item-click switch in onCreate relies on this
     * order.
     */
    public class MenuGridAdapter extends BaseAdapter {
        private Context context;
        private Integer[] iconIds;
        private int[] labelIds;

        public MenuGridAdapter(Context c) {
            context = c;
            iconIds = new Integer[]{
                    R.drawable.icon_wifi,
                    R.drawable.icon_map,
                    R.drawable.icon_shop,
                    R.drawable.icon_my_telkomsel,
                    R.drawable.icon_gear,
                    R.drawable.icon_inbox,
            };
            labelIds = new int[]{
                    R.string.menu_connect_now,
                    R.string.menu_locations,
                    R.string.buy_wifi_package,
                    R.string.buy_flash_package,
                    R.string.menu_setting,
                    R.string.menu_inbox,
            };
        }

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            return labelIds[position];
        }

        @Override
        public long getItemId(int position) {
            return labelIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout v;
            ImageView imgView;
            TextView txtView;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                v = new LinearLayout(context);
                v.setOrientation(LinearLayout.VERTICAL);
                v.setGravity(Gravity.CENTER_HORIZONTAL);

                // 8 dp is converted to pixels for padding and margins. The divider height and the
                // image margins and padding are given in raw pixels.
                int dp8 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                v.setPadding( dp8, 0, dp8, dp8 );

                View divider1 = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
                params.setMargins( dp8, dp8, dp8, dp8 );
                divider1.setLayoutParams(params);

                View divider2 = new View(context);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
                params.setMargins( dp8, dp8, dp8, dp8 );
                divider2.setLayoutParams(params);

                if (position == 0) {
                    v.setBackgroundResource(R.drawable.button_menu_grid_selector_topleftright);
                    divider2.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                } else if (position == 1) {
                    v.setBackgroundResource(R.drawable.button_menu_grid_selector_topleftright);
                    divider2.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                } else if (position == getCount()-2) {
                    v.setBackgroundResource(R.drawable.button_menu_grid_selector_bottomleftright);
                    divider1.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                } else if (position == getCount()-1) {
                    v.setBackgroundResource(R.drawable.button_menu_grid_selector_bottomleftright);
                    divider1.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                } else {
                    v.setBackgroundResource(R.drawable.button_menu_grid_selector);
                    divider1.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                    divider2.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                }

                v.addView(divider1);

                imgView = new ImageView(context);
                imgView.setId(R.id.main_menu_image);
                LinearLayout.LayoutParams imagePadding = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                imagePadding.setMargins( 5, 5, 5, 5 );
                imgView.setLayoutParams( imagePadding );
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgView.setPadding(4, 4, 4, 4);
                v.addView(imgView);

                txtView = new TextView(context);
                txtView.setId(R.id.main_menu_text);
                txtView.setLayoutParams(
                        new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                txtView.setTextColor( getResources().getColor(R.color.text) );
                v.addView(txtView);

                v.addView(divider2);

            } else {
                v = (LinearLayout)convertView;
                imgView = (ImageView) v.findViewById(R.id.main_menu_image);
                txtView = (TextView) v.findViewById(R.id.main_menu_text);
            }

            // The icon and label are set on every call, for new and reused cells alike. Cell 0 is
            // then switched to the online icon and the disconnect label while connected, which is
            // why connectivity changes call notifyDataSetChanged.
            imgView.setImageResource(iconIds[position]);
            txtView.setText(labelIds[position]);

            if (position == 0) {
                if (AppSettings.getInstance().isConnectedToFlashzone(MainActivity.this)) {
                    imgView.setImageResource(R.drawable.icon_wifi_online);
                    txtView.setText(R.string.menu_disconnect_now);
                }
            }

            return v;
        }
    }
}
