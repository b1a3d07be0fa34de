// Stand-in for a play-services receiver of links: keeps each link it is given with its number.
package com.google.android.gms.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {

    private final Map<String, Integer> links = new LinkedHashMap<>();

    public void a(String link, int n) {
        links.put(link, n);
    }
}
