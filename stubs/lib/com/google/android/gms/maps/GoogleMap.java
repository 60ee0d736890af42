// Stand-in for Google Maps v2's GoogleMap. Maps is a renderer: this one keeps its markers and its
// camera, and shows each marker as a TextView (its title; with its snippet on a second line while
// its info window is shown) in a vertical LinearLayout given by SupportMapFragment. Tapping a
// marker's view calls the marker-click listener; unless that returns true, the camera centres on
// the marker and its info window is shown. Tapping the view while its info window is shown calls
// the info-window-click listener. Camera moves take effect at once and call the camera-change
// listener.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final Map<Marker, TextView> markerViews = new HashMap<Marker, TextView>();
    private LinearLayout markerList;
    private Marker infoWindowMarker;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stored only; no location layer is shown.
        this.myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        // Stored only; every map type is shown as the same list.
        this.mapType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** No animation: the camera is where the update puts it when this returns. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        if (markerList != null) {
            addMarkerView(marker);
        }
        return marker;
    }

    public void clear() {
        markers.clear();
        markerViews.clear();
        infoWindowMarker = null;
        if (markerList != null) {
            markerList.removeAllViews();
        }
    }

    /** Called by Marker.showInfoWindow only; one info window is shown at a time. */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        Marker previous = infoWindowMarker;
        infoWindowMarker = marker;
        updateMarkerView(previous);
        updateMarkerView(marker);
    }

    /** SupportMapFragment hands over the list its view shows, or null when its view is gone. */
    void setMarkerList(LinearLayout list) {
        if (markerList != null) {
            markerList.removeAllViews();
        }
        markerViews.clear();
        markerList = list;
        if (list != null) {
            for (Marker marker : markers) {
                addMarkerView(marker);
            }
        }
    }

    private void addMarkerView(final Marker marker) {
        TextView view = new TextView(markerList.getContext());
        view.setTag(marker);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tap(marker);
            }
        });
        markerViews.put(marker, view);
        markerList.addView(view);
        updateMarkerView(marker);
    }

    private void updateMarkerView(Marker marker) {
        TextView view = marker == null ? null : markerViews.get(marker);
        if (view == null) {
            return;
        }
        String text = marker.getTitle() != null ? marker.getTitle() : "";
        if (marker == infoWindowMarker && marker.getSnippet() != null) {
            text = text + "\n" + marker.getSnippet();
        }
        view.setText(text);
    }

    private void tap(Marker marker) {
        if (marker == infoWindowMarker) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
            return;
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        if (marker.getPosition() != null) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        showInfoWindow(marker);
    }
}
