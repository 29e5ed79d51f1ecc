package com.dalvelia.analytics.internal.content;

import com.dalvelia.analytics.internal.Analytic;
import com.dalvelia.analytics.internal.IAnalyticsContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The number of sessions of each user (attribute user), the max most active users.
 */
public class UserProvider implements IAnalyticsContentProvider {
    
    protected int max;
    protected Map<String, Integer> users = new HashMap<String, Integer>();
    
    public UserProvider(List<Analytic> analytics, int max) {
        this.max = max;
        for (int i = 0; i < analytics.size(); i++) {
            String user = analytics.get(i).getAttr("user");
            if (user != null) users.merge(user, 1, Integer::sum);
        }
    }
    
    /**
     * The users with most sessions first, at most max.
     */
    protected List<Map.Entry<String, Integer>> getTop() {
        List<Map.Entry<String, Integer>> top = new ArrayList<Map.Entry<String, Integer>>(users.entrySet());
        top.sort((a, b) -> b.getValue().equals(a.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        return top.subList(0, Math.min(max, top.size()));
    }
    
    public void append(JSONObject obj) {
        for (String user : obj.keySet()) users.merge(user, obj.getInt(user), Integer::sum);
    }
    
    public JSONObject getJSON() {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Integer> e : getTop()) o.put(e.getKey(), e.getValue());
        return o;
    }
    
    public String getHtml() {
        StringBuffer b = new StringBuffer();
        b.append("<table cellspacing='6' cellpadding='2'>\n");
        b.append("<tr><td><b>User</b></td><td><b>Sessions</b></td></tr>\n");
        for (Map.Entry<String, Integer> e : getTop()) {
            b.append("<tr><td>" + e.getKey() + "</td><td align=\"right\">" + e.getValue() + "</td></tr>\n");
        }
        b.append("</table>\n");
        return b.toString();
    }

}
