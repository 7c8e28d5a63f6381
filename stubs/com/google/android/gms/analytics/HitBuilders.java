/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, an analytics service that is
 * not served): trackers log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
