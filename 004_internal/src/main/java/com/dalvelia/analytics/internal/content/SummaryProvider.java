package com.dalvelia.analytics.internal.content;

import com.dalvelia.analytics.internal.Analytic;
import com.dalvelia.analytics.internal.IAnalyticsContentProvider;

import java.util.List;

import org.json.JSONObject;

/**
 * The number of sessions and their overall time (from the attributes start and end, in ms).
 */
public class SummaryProvider implements IAnalyticsContentProvider {
    
    protected int total;
    protected long time;
    
    public SummaryProvider(List<Analytic> analytics) {
        total = analytics.size();
        for (int i = 0; i < analytics.size(); i++) {
            time += getDuration(analytics.get(i));
        }
    }
    
    /**
     * The time of a session, 0 when start or end is missing.
     */
    protected static long getDuration(Analytic a) {
        String start = a.getAttr("start");
        String end = a.getAttr("end");
        if (start == null || end == null) return 0;
        return Long.parseLong(end) - Long.parseLong(start);
    }
    
    /**
     * Milliseconds as hours, minutes and seconds: 3723000 gives "1:02:03".
     */
    public static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
    
    public void append(JSONObject obj) {
        total += obj.getInt("total");
        time += obj.getLong("time");
    }
    
    public JSONObject getJSON() {
        JSONObject o = new JSONObject();
        o.put("total", total);
        o.put("time", time);
        return o;
    }
    
    public String getHtml() {
        StringBuffer b = new StringBuffer();
        b.append("<table cellspacing='6' cellpadding='2'>\n");
        b.append("<tr><td><b>Sessions</b></td><td align=\"right\">" + total + "</td></tr>\n");
        b.append("<tr><td><b>Overall time</b></td><td align=\"right\">" + formatTime(time) + "</td></tr>\n");
        b.append("</table>\n");
        return b.toString();
    }

}
