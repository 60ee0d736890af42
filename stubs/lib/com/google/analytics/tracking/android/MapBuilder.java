// Stand-in for Google Analytics v3's MapBuilder: builds the parameter map of an event or app-view
// hit, with the measurement-protocol keys (&t, &ec, &ea, &el, &ev).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> params = new HashMap<String, String>();

    private MapBuilder() {
    }

    /** Null arguments are left out of the hit. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.put("&t", "event");
        builder.put("&ec", category);
        builder.put("&ea", action);
        builder.put("&el", label);
        builder.put("&ev", value == null ? null : value.toString());
        return builder;
    }

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.put("&t", "appview");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }

    private void put(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
