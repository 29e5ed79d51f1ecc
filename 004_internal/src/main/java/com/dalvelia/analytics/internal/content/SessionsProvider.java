package com.dalvelia.analytics.internal.content;

import com.dalvelia.analytics.internal.Analytic;
import com.dalvelia.analytics.internal.IAnalyticsContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The number of sessions started on each day (attribute start, in ms).
 */
public class SessionsProvider implements IAnalyticsContentProvider {
    
    protected Map<String, Integer> days = new TreeMap<String, Integer>();
    
    public SessionsProvider(List<Analytic> analytics) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < analytics.size(); i++) {
            String start = analytics.get(i).getAttr("start");
            if (start != null) days.merge(format.format(new Date(Long.parseLong(start))), 1, Integer::sum);
        }
    }
    
    public void append(JSONObject obj) {
        for (String day : obj.keySet()) days.merge(day, obj.getInt(day), Integer::sum);
    }
    
    public JSONObject getJSON() {
        return new JSONObject(days);
    }
    
    public String getHtml() {
        StringBuffer b = new StringBuffer();
        b.append("<table cellspacing='6' cellpadding='2'>\n");
        b.append("<tr><td><b>Day</b></td><td><b>Sessions</b></td></tr>\n");
        for (Map.Entry<String, Integer> e : days.entrySet()) {
            b.append("<tr><td>" + e.getKey() + "</td><td align=\"right\">" + e.getValue() + "</td></tr>\n");
        }
        b.append("</table>\n");
        return b.toString();
    }

}
