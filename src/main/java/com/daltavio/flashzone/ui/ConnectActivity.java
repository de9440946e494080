/*
 * Drives the connect-in-progress screen. On each resume, if connectRequired is set, it first posts
 * a deactivate request and starts connecting once the server replies; otherwise it starts
 * connecting at once. Starting a connection registers a receiver for the "wifi_connected" action,
 * clears notification 1001, and sends a forced-connect broadcast to WifiConnectBroadcastReceiver.
 * The first "wifi_connected" broadcast shows the connected text and closes the screen one second
 * later. A separate timer, started only on a fresh launch, shows a warning after ten seconds. The
 * destroyed and receiverRegistered flags keep late replies and teardown from acting on a screen
 * that is already gone.
 */
package com.daltavio.flashzone.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.core.WifiConnectBroadcastReceiver;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;
import com.daltavio.flashzone.service.TrackerService;
import com.daltavio.flashzone.ui.callback.LifecycleCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends BaseActivity {

    private static String tag = "CONNECT";
    private TextView loadingText;
    private TextView warningText;
    private Timer warningTimer;
    /**
     * Set only in startConnection, so onDestroy unregisters only a receiver that was actually
     * registered.
     */
    private boolean receiverRegistered;
    /**
     * Set in onDestroy and checked by the reload callback in onResume.
     */
    private boolean destroyed;

    /**
     * Posts the app code and msisdn to the deactivate URL. connectRequired is cleared only on a
     * 200 reply. The callback's reload runs for every reply, so connecting starts even after a
     * failed call or a JSON parse error.
     */
    private void requestConnect(final LifecycleCallback callback) {


        Bundle params = new Bundle();
        params.putString("app_code", ApiConfig.appName);
        params.putString("msisdn", AppSettings.getInstance().msisdn);

        // The ":id" placeholder in the configured URL is replaced with the stored uid.
        new RestClient(this, RestClient.HttpMethod.POST,
                Uri.parse(ApiConfig.deactivateDesktopUrl.replace(":id", AppSettings.getInstance().uid)),
                params ) {
            @Override
            public void setCachedResponse(Response response) {
                super.setCachedResponse(response);

                // returns data only if success
                if (response.getStatusCode() == 200) {
                    AppSettings.getInstance().connectRequired = false;
                    try {
                        Bundle settings = new Bundle();
                        JSONObject responseObject = new JSONObject(response.getBody());

                        if (responseObject.has("user")) {
                            JSONObject userObject = responseObject.getJSONObject("user");
                            if (userObject.has("identity")) {
                                JSONObject identityObject = userObject.getJSONObject("identity");
                                settings.putString("identity", identityObject.getString("identity"));
                                settings.putString("password", identityObject.getString("password"));
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                callback.reload();
            }

            @Override
            public String joinHeaderValues(HttpRequestBase request) {
                // Adds ":" and the uid after the header value built by the superclass.
                return super.joinHeaderValues(request) + ":" + AppSettings.getInstance().uid;
            }
        }.send();
    }



    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ConnectActivity", "receive broadcast" + intent.toString());

            String connected = getResources().getString(R.string.connected);
            setLoadingText(connected);

            // A TimerTask can be scheduled only once; a second broadcast makes schedule throw
            // IllegalStateException, and its unused timer is cancelled, so only the first
            // broadcast counts.
            Timer timer = new Timer();
            try {
                // finish runs on the timer's thread one second later, so the connected text stays
                // visible during that second.
                timer.schedule(finishTask, 1000);
            } catch (Exception e) {
                timer.cancel();
            }
        }

    };

    protected void setLoadingText(String text) {

        this.loadingText.setText(text);
    }

    protected void startConnection() {
        String connect = getResources().getString(R.string.connecting);
        setLoadingText(connect+"....");

        // Only broadcasts with the exact action "wifi_connected" reach wifiReceiver.
        final IntentFilter filter = new IntentFilter("wifi_connected");
        registerReceiver(wifiReceiver, filter);
        receiverRegistered = true;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification with id 1001, if it is showing, before the connection attempt
        // starts.
        notificationManager.cancel(1001);

        // An explicit intent to WifiConnectBroadcastReceiver, with the forceConnect extra set to
        // true.
        Intent intent = new Intent(this, WifiConnectBroadcastReceiver.class);
        intent.putExtra("forceConnect", true);
        // force connect if possible
        sendBroadcast(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerService.trackScreen("Connect");
        setContentView(R.layout.activity_connect);


        // Add a Back button on your top-left
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_home);

        loadingText = (TextView) findViewById(R.id.connect_loadingtext);
        warningText = (TextView) findViewById(R.id.connect_warningtext);

        // Fades the warning text from invisible to fully visible over 2 s after a 0.5 s delay,
        // then reverses without end, so the text pulses.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(2000);
        anim.setStartOffset(500);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        warningText.startAnimation(anim);

        // warn if connecting takes too long
        if (savedInstanceState == null) {
            warningTimer = new Timer();
            // The warning appears after 10 000 ms, that is 10 s.
            warningTimer.schedule(warningTask, 10000);

        }
    }

    /**
     * One task per activity instance, so it can be scheduled only once; the receiver's comment
     * depends on this.
     */
    TimerTask finishTask = new TimerTask() {
        @Override
        public void run() {

            finish();
        }
    };

    /**
     * Runs on the Timer's background thread, so the text change is posted to the UI thread.
     */
    TimerTask warningTask = new TimerTask() {
        @Override
        public void run() {

            if (warningText != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        warningText.setText(R.string.warn_connect_too_long);
                    }
                });
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Null when the activity was recreated from saved state, because no warning timer was
        // started then.
        if (warningTimer != null) {
            warningTimer.cancel();
        }

        // A screen left before the server replied never registered the receiver.
        if (receiverRegistered) {
            unregisterReceiver(wifiReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume. ConnectDesktopActivity.showError sets this flag after it hands
        // out credentials.
        if (AppSettings.getInstance().connectRequired) {
            // init connect process
            requestConnect(new LifecycleCallback() {
                @Override
                public void restoreState(Bundle savedInstanceState) {

                }

                @Override
                public void reload() {
                    // A reply that arrives after the screen is gone starts nothing.
                    if (!destroyed) {
                        startConnection();
                    }
                }

                @Override
                public void showError() {

                }
            });
        } else {
            startConnection();
        }


    }
}
