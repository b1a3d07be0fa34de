// Stand-in for the analytics hit builders: a_2 builds a screen-view hit as a Map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {

    public static class a_2 {
        private final Map<String, String> fields = new HashMap<>();

        public a_2 a(String screenName) {
            fields.put("screenName", screenName);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(fields);
        }
    }
}
