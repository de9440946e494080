/*
 * Stand-in for the Google Play services library, which is not served and cannot run here:
 * only the members that the app calls, doing their work in process.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;

    /**
     * Keeps no zoom, tilt or bearing, unlike the library.
     */
    public CameraPosition(LatLng target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + "}";
    }
}
