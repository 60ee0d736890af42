// Stand-in for Google Analytics v3's Tracker: keeps the fields set on it and merges them into each
// hit; the hit is only logged (see Logger), never sent.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    /** A null value removes the field. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public synchronized void send(Map<String, String> params) {
        if (analytics.isAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        analytics.getLogger().verbose("Hit (not sent): " + hit);
    }
}
