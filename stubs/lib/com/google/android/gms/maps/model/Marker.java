// Stand-in for Google Maps v2's Marker: a marker on a stand-in GoogleMap, which shows it as a
// TextView. Each addMarker gives a new Marker, so equals and hashCode are those of identity, and
// toString gives the marker's own id ("m0", "m1", ...).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private static int count;

    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;

    /** Called by GoogleMap.addMarker only. */
    public Marker(GoogleMap map, MarkerOptions options) {
        synchronized (Marker.class) {
            this.id = "m" + count++;
        }
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    @Override
    public String toString() {
        return id;
    }
}
