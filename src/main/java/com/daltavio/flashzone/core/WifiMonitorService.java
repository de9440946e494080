/*
 * Runs a background loop that drops a connection to the flashzone-seamless network once the
 * current day has passed 23:59:59, then sets the next deadline. onHandleIntent never returns. It
 * checks the time, calls disconnectSeamless when the deadline has passed, and then waits 30
 * minutes on its own monitor.
 */
package com.daltavio.flashzone.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WifiMonitorService extends IntentService {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat();
    
    /**
     * Deadline in epoch milliseconds; only the worker thread inside onHandleIntent reads and
     * writes it.
     */
    private long nextCheckTime;

    public WifiMonitorService() {
        super("WifiMonitorService");
    }
     
    /**
     * Fields that are not set keep their current values, so the milliseconds stay as they are now;
     * called at 00:10, it returns 23:59:59 of that same day.
     */
    private long getEndOfDayMillis() {
        Calendar cal = Calendar.getInstance(); // get calendar instance
        cal.set(Calendar.HOUR_OF_DAY, 23); // set hour to 23
        cal.set(Calendar.MINUTE, 59); // set minute in hour
        cal.set(Calendar.SECOND, 59); // set second in minute
        return cal.getTimeInMillis();
    }
     
    private void disconnectSeamless() {
    	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // Only a Wi-Fi connection that is connected or connecting to that SSID, quoted or not, is
        // dropped.
        if(networkInfo.isConnectedOrConnecting() && ("flashzone-seamless".equals(wifiManager.getConnectionInfo().getSSID()) || "\"flashzone-seamless\"".equals(wifiManager.getConnectionInfo().getSSID())) ) {
        	wifiManager.disconnect();
        }
    }
    
    @Override
    protected void onHandleIntent(Intent workIntent) {
        nextCheckTime = getEndOfDayMillis();
    	while (true) {
	        synchronized (this) {
		    	try {
		            long now = new Date().getTime();
			        Log.d("WifiMonitorService", "Capturing data.." + dateFormat.format(new Date(nextCheckTime)) + " - " + dateFormat.format(new Date(now)));
		            // Example: with a deadline of 23:59:59 Monday, the first wake after it, say
		            // 00:20 Tuesday, disconnects and moves the deadline to 23:59:59 Tuesday.
		            if (now > nextCheckTime) {
		            	disconnectSeamless();
		            	nextCheckTime = getEndOfDayMillis();
		        	}
		        	// wait needs the monitor held, hence the synchronized block; 30*60*1000 is
		        	// 1,800,000 ms, and the empty catch keeps the loop running after an interrupt
		        	// or any other exception.
		        	wait(30*60*1000);
		    	} catch (Exception e) {
		    		
		    	}
	        }
    	}
    }

}
