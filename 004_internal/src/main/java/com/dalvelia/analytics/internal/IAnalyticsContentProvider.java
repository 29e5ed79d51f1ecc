/*
 * Contract for a report section that is merged from JSON and rendered as JSON or HTML.
 */
package com.dalvelia.analytics.internal;

import org.json.JSONObject;

public interface IAnalyticsContentProvider {
    
    public void append(JSONObject obj);
    
    public JSONObject getJSON();
    
    public String getHtml();

}
