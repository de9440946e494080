/*
 * Holds one connection state for the whole process, starting at INIT; callers read it with
 * getState and replace it with updateState.
 */
package com.daltavio.flashzone.core;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Keeps the current hotspot connection state for the process; WifiConnectBroadcastReceiver reads
 * it before connecting and records DISC when it starts a new connection.
 */
public class ConnectionStateManager {
    /**
     * Static, so every receiver and screen in the process shares it; the class-level lock taken by
     * both synchronized methods guards it.
     */
    private static ConnectionStates.State state = ConnectionStates.State.INIT;

    public static synchronized ConnectionStates.State getState(Context context, NetworkInfo networkInfo, String ssid) {
        Log.d("ConnectionStateManager", "State " + state + " for " + ssid + " " + networkInfo);
        return state;
    }

    public static synchronized void updateState(Context context, ConnectionStates.State newState, String ssid) {
        Log.d("ConnectionStateManager", "State " + state + " -> " + newState + " for " + ssid);
        state = newState;
    }
}
