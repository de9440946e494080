/*
 * Shows the desktop Wi-Fi identity and password that the server issues for this user, and revokes
 * them again. onCreate chooses one of three paths: redisplay the saved credentials after
 * recreation, revoke first if connectRequired is set, or otherwise request new credentials. The
 * activity is its own LifecycleCallback. A successful request makes showError mark connectRequired
 * and reveal the panel, and restoreState then fills in the text. A successful revoke makes reload
 * clear the flag and close the screen. Disconnect clicks and the regenerate menu item send these
 * same requests again.
 */
package com.daltavio.flashzone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;
import com.daltavio.flashzone.service.TrackerService;
import com.daltavio.flashzone.ui.callback.LifecycleCallback;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDesktopActivity extends BaseActivity implements View.OnClickListener, LifecycleCallback {

    @Bind(R.id.connect_info_container)
    protected View infoContainerView;

    @Bind(R.id.connect_info_username)
    protected TextView infoUsernameTextView;

    @Bind(R.id.connect_info_password)
    protected TextView infoPasswordTextView;

    @Bind(R.id.connect_action_finish)
    protected Button finishButton;

    @Bind(R.id.connect_progressbar)
    protected ProgressBar progressBar;

    /**
     * Holds the last credentials bundle received from the server; onSaveInstanceState keeps it
     * across recreation.
     */
    private Bundle wifiSetting;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ConnectActivity", "receive broadcast" + intent.toString());
        }

    };


    /**
     * Posts to the deactivate URL. On a 200 reply, callback.reload clears connectRequired and
     * closes the screen; on any other status, only the credentials panel is hidden.
     */
    private void requestDisconnect(final LifecycleCallback callback) {


        Bundle params = new Bundle();
        params.putString("app_code", ApiConfig.appName);
        params.putString("msisdn", AppSettings.getInstance().msisdn);

        new RestClient(this, RestClient.HttpMethod.POST,
                Uri.parse(ApiConfig.deactivateDesktopUrl.replace(":id", AppSettings.getInstance().uid)),
                params ) {
            @Override
            public void setCachedResponse(Response response) {
                super.setCachedResponse(response);

                // returns data only if success
                if (response.getStatusCode() == 200) {
                    callback.reload();
                } else {
                    infoContainerView.setVisibility(View.GONE);

                }

            }

            @Override
            public String joinHeaderValues(HttpRequestBase request) {
                return super.joinHeaderValues(request) + ":" + AppSettings.getInstance().uid;
            }
        }.send();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

        Log.d("ConnectDesktop", "onWifiSettingReceived "+savedInstanceState);

        // Both keys are required. A null bundle, or one without the keys, changes nothing, so the
        // progress bar keeps its current visibility.
        if (savedInstanceState != null && savedInstanceState.containsKey("identity") && savedInstanceState.containsKey("password")) {

            progressBar.setVisibility(View.GONE);

            infoContainerView.setVisibility(View.VISIBLE);
            infoUsernameTextView.setText(savedInstanceState.getString("identity"));
            infoPasswordTextView.setText(savedInstanceState.getString("password"));
        }
    }

    /**
     * Shows the progress bar, then posts to the activate URL. Only a 200 reply is parsed; any
     * other status hides the credentials panel.
     */
    public void requestWifiSetting(final LifecycleCallback callback) {

        progressBar.setVisibility(View.VISIBLE);

        Bundle params = new Bundle();
        params.putString("app_code", ApiConfig.appName);
        params.putString("msisdn", AppSettings.getInstance().msisdn);

        new RestClient(this, RestClient.HttpMethod.POST,
                Uri.parse(ApiConfig.activateDesktopUrl.replace(":id", AppSettings.getInstance().uid)),
                params ) {
            @Override
            public void setCachedResponse(Response response) {
                super.setCachedResponse(response);

                // returns data only if success
                if (response.getStatusCode() == 200) {
                    WifiManager wifiManager = (WifiManager) ConnectDesktopActivity.this.getSystemService(Context.WIFI_SERVICE);
                    // Turns the device's Wi-Fi radio off on every successful reply; this needs the
                    // CHANGE_WIFI_STATE permission.
                    wifiManager.setWifiEnabled(false);
                    try {
                        // A new bundle for each reply. If the reply has no user.identity, it stays
                        // empty: showError still reveals the panel, but restoreState leaves the
                        // text fields unchanged.
                        ConnectDesktopActivity.this.wifiSetting = new Bundle();
                        JSONObject responseObject = new JSONObject(response.getBody());

                        if (responseObject.has("user")) {
                            JSONObject userObject = responseObject.getJSONObject("user");
                            if (userObject.has("identity")) {
                                JSONObject identityObject = userObject.getJSONObject("identity");
                                ConnectDesktopActivity.this.wifiSetting.putString("identity", identityObject.getString("identity"));
                                ConnectDesktopActivity.this.wifiSetting.putString("password", identityObject.getString("password"));
                            }
                        }

                        // The order matters. showError sets connectRequired and shows the panel
                        // first, then restoreState hides the progress bar and fills in the
                        // identity and password.
                        callback.showError();
                        callback.restoreState(wifiSetting);


                    } catch (JSONException e) {
                        // If parsing throws before showError runs, connectRequired is not set and
                        // the progress bar stays visible.
                        e.printStackTrace();
                    }
                } else {
                    infoContainerView.setVisibility(View.GONE);
                }

            }

            @Override
            public String joinHeaderValues(HttpRequestBase request) {
                return super.joinHeaderValues(request) + ":" + AppSettings.getInstance().uid;
            }
        }.send();
    }



    @Override
    public void reload() {
        AppSettings.getInstance().connectRequired = false;
        finish();
    }

    @Override
    public void showError() {
        // A true value means credentials have been handed out. The next onCreate here, and
        // ConnectActivity.onResume, take the deactivate path first.
        AppSettings.getInstance().connectRequired = true;
        progressBar.setVisibility(View.GONE);
        infoContainerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.connect_action_finish:

                requestDisconnect(this);
                finish();
                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerService.trackScreen("ConnectDesktop");
        setContentView(R.layout.activity_connect_desktop);

        // Add a Back button on your top-left
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_home);

        // Must run before any field access below, because the views are null until they are bound.
        ButterKnife.bind(this);

        infoContainerView.setVisibility(View.GONE);

        // On recreation no request is sent again; the saved bundle is just redisplayed. It can be
        // null if no reply arrived before the save.
        if (savedInstanceState != null) {
            this.wifiSetting = savedInstanceState.getBundle("wifiSetting");
            restoreState(wifiSetting);
        } else if (AppSettings.getInstance().connectRequired) {
            requestDisconnect(this);
        } else {
            requestWifiSetting(this);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_connect_desktop, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @OnClick(R.id.connect_action_finish)
    protected void onDisconnectClicked() {
        // The binder routes finish-button taps here. The screen closes only if the revoke returns
        // 200.
        requestDisconnect(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_connect_desktop_regenerate:
                // Requests a new set of credentials; a successful reply replaces what the panel
                // shows.
                requestWifiSetting(this);
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null if no credentials reply has arrived yet.
        outState.putBundle("wifiSetting", this.wifiSetting);

        super.onSaveInstanceState(outState);
    }
}
