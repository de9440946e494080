/*
 * Reacts to Wi-Fi broadcasts to help the user onto the network named in ApiConfig.wifiSsid. Scan
 * results decide whether that network is in range. If it is and the device is not already on it,
 * notifyApDetected either asks WifiConnectBroadcastReceiver to connect or posts a notification,
 * depending on the user's access and settings. Network-state changes announce a completed
 * connection to that network with a "wifi_connected" broadcast and clear the notification. All
 * notices share one id, so each post replaces the last and one cancel removes it.
 */
package com.daltavio.flashzone.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.ui.ConnectActivity;
import com.daltavio.flashzone.ui.MainActivity;
import com.daltavio.flashzone.ui.SplashActivity;

import java.util.List;

public class WifiBroadcastReceiver extends BroadcastReceiver {
  /**
   * Set at the start of every onReceive and read by notifyApDetected, which must therefore only
   * run inside onReceive.
   */
  private Context context;
  private WifiManager wifiManager;
  private final String appTag = "FLASHZONE";

  /**
   * Picks one action for an in-range network from the user's state. Active access with autoConnect
   * triggers a forced connect, and active access without it shows a notice opening
   * ConnectActivity. No active access shows one opening SplashActivity or MainActivity, chosen by
   * registration. A false notificationInRange suppresses the notices.
   */
  private void notifyApDetected(ScanResult ap) {
    Log.d("WifiBroadcastReceiver", "NotifyAPDetected " + ap);
    if (AppSettings.getInstance().hasAccessCredentials() && AppSettings.getInstance().isAccessActive()) {
      Log.d("WifiBroadcastReceiver", "NotifyAPDetected has Access AutoConnect:" + AppSettings.getInstance().autoConnect);
      if (AppSettings.getInstance().autoConnect) {
        // An explicit intent, so only WifiConnectBroadcastReceiver receives this broadcast.
        Intent connectIntent = new Intent(context, WifiConnectBroadcastReceiver.class);
        connectIntent.putExtra("forceConnect", true);
        context.sendBroadcast(connectIntent);
      } else if (AppSettings.getInstance().notificationInRange){
        Intent notificationIntent = new Intent(context, ConnectActivity.class);
        // FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes its extras rather
        // than creating another.
        PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(context.getResources().getString(R.string.notif_wifi_title))
                .setContentText(context.getResources().getString(R.string.notif_wifi_ap_detected))
                .setContentIntent(pi)
                .build();
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1001 is the one onReceive cancels when the network drops out of range or is joined.
        nManager.notify(1001, n);
      }
    } else if (AppSettings.getInstance().notificationInRange){
      PendingIntent pi;
      // Unregistered users are sent to the splash screen, registered ones without active access to
      // the main screen.
      if (!AppSettings.getInstance().isRegistered()) {
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      Notification n = new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.ic_launcher)
              .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
              .setContentTitle(context.getResources().getString(R.string.notif_wifi_title))
              .setContentText(context.getResources().getString(R.string.notif_wifi_ap_detected))
              .setContentIntent(pi)
              .build();
      NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nManager.notify(1001, n);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    this.context = context;
    Log.d(appTag, "Receive Broadcast " + intent.toString());

    String action = intent.getAction();
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); // get the WifiManager

    // Network-state changes only log until the state reaches CONNECTED.
    if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      Log.d(appTag, " WifiConnectionInfo " + wifiInfo.getSSID() + " - " + wifiInfo);
      NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      Log.d(appTag, " WifiConnectionInfo : " + netInfo.getDetailedState());
      if(netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING){
        Log.d(appTag, " WifiConnectionInfo Connecting... " + netInfo.getExtraInfo());
      } else if(netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
        Log.d(appTag, " WifiConnectionInfo Connected... " + netInfo.getTypeName());
        // WifiInfo.getSSID returns the name wrapped in double quotes when it decodes as UTF-8, so
        // the configured name is quoted before comparing; the bare name would never match here.
        if (wifiManager.getConnectionInfo() != null && ("\"" + ApiConfig.wifiSsid + "\"").equals(wifiManager.getConnectionInfo().getSSID())) {
          // Announces the connection to the rest of the app as a broadcast with this action
          // string.
          context.sendBroadcast(new Intent("wifi_connected"));
          ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
        }
      }
    } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) || WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
      List<ScanResult> scanResults = wifiManager.getScanResults();
      Log.d(appTag, " WifiScanResult : " + scanResults);
      ScanResult apFound = null;
      boolean notifyApDetected = false;
      // Stops at the first result with the configured name; later entries with the same name from
      // other access points are ignored.
      for (ScanResult scanResult : scanResults) {
        Log.d(appTag, "AP " + scanResult.SSID);
        // ScanResult.SSID carries no quotes, so here the configured name is compared as it is.
        if (ApiConfig.wifiSsid.equals(scanResult.SSID)) {
          notifyApDetected = true;
          apFound = scanResult;
          break;
        }
      }
      Log.d(appTag, " WifiScanResult 2 : " + notifyApDetected + " - " + apFound + " - " + wifiManager.getConnectionInfo().getSSID());
      // Finding no matching network clears any earlier notice, and so does already being connected
      // to it (the quoted comparison again). Only a network that is visible but not joined reaches
      // notifyApDetected.
      if (!notifyApDetected){
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
      } else if (wifiManager.getConnectionInfo() != null && ("\"" + ApiConfig.wifiSsid + "\"").equals(wifiManager.getConnectionInfo().getSSID())) {
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
      } else if (notifyApDetected){
        notifyApDetected(apFound);
      }
    }
  }

}
