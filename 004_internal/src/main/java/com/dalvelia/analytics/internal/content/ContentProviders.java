/*
 * Registry of five report sections, all built from the same analytic list and keyed by section
 * name. append and getJson use matching short keys, so the JSON from one instance's getJson can be
 * merged into another instance through append.
 */
package com.dalvelia.analytics.internal.content;

import com.dalvelia.analytics.internal.Analytic;
import com.dalvelia.analytics.internal.IAnalyticsContentProvider;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ContentProviders extends HashMap<String, IAnalyticsContentProvider> {
    
    public ContentProviders(List<Analytic> analytics) {
        put("SUMMARY", new SummaryProvider(analytics));
        put("EVENTS", new EventsProvider(analytics));
        put("USER", new UserProvider(analytics, 50));
        put("PERFORMANCE", new PerformanceProvider(analytics));
        put("SESSIONS", new SessionsProvider(analytics));
    }
    
    
    /**
     * Each short key must be present in obj, or org.json's getJSONObject throws a JSONException;
     * sections handled before the missing key have already been updated by then.
     */
    public void append(JSONObject obj) {
        get("SUMMARY").append(obj.getJSONObject("sum"));
        get("EVENTS").append(obj.getJSONObject("eve"));
        get("USER").append(obj.getJSONObject("usr"));
        get("PERFORMANCE").append(obj.getJSONObject("per"));
        get("SESSIONS").append(obj.getJSONObject("ses"));
    }
    
    public JSONObject getJson() {
        JSONObject all = new JSONObject();
        all.put("sum", get("SUMMARY").getJSON());
        all.put("eve", get("EVENTS").getJSON());
        all.put("usr", get("USER").getJSON());
        all.put("per", get("PERFORMANCE").getJSON());
        all.put("ses", get("SESSIONS").getJSON());
        
        return all;
    }
    
    /**
     * An unknown key yields an object with a single error entry instead of null; for example, key
     * FOO gives error "missing content: (FOO)".
     */
    public JSONObject getJson(String key) {
        return 
            containsKey(key) ? 
                get(key).getJSON() : 
                new JSONObject().put("error", "missing content: (" + key + ")");
    }
    
    public String getHtml(String key) {
        return 
            containsKey(key) ? 
                get(key).getHtml() : 
                "missing content: (" + key + ")";
    }
    
}
