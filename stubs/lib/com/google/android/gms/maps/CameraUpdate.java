// Stand-in for Google Maps v2's CameraUpdate: a move of the stand-in map's camera to a new target,
// a new zoom, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    /** A null target or zoom keeps the camera's current one. */
    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom.floatValue() : current.zoom);
    }
}
