/*
 * Stand-in for the Google Play services library, which is not served and cannot run here:
 * only the members that the app calls, doing their work in process.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        // The library throws unless maps were initialized first.
        return new CameraUpdate(latLng);
    }
}
