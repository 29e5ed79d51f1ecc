package com.dalvelia.analytics.internal.content;

import com.dalvelia.analytics.internal.Analytic;
import com.dalvelia.analytics.internal.IAnalyticsContentProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The events of all sessions by name, each with its counts as single event (si) and as start (st),
 * progress (pr) and end (ed) of a longer one.
 */
public class EventsProvider implements IAnalyticsContentProvider {
    
    protected static final String[] Phases = { "si", "st", "pr", "ed" };
    
    protected Map<String, long[]> events = new TreeMap<String, long[]>();
    
    public EventsProvider(List<Analytic> analytics) {
        for (int i = 0; i < analytics.size(); i++) {
            Iterator<Analytic.EventCounter> itr = analytics.get(i).getEvents();
            while (itr.hasNext()) {
                Analytic.EventCounter c = itr.next();
                add(c.getEventName(), new long[] { c.single, c.start, c.progress, c.end });
            }
        }
    }
    
    protected void add(String name, long[] counts) {
        long[] sum = events.get(name);
        if (sum == null) events.put(name, sum = new long[Phases.length]);
        for (int p = 0; p < Phases.length; p++) sum[p] += counts[p];
    }
    
    public void append(JSONObject obj) {
        for (String name : obj.keySet()) {
            JSONObject e = obj.getJSONObject(name);
            long[] counts = new long[Phases.length];
            for (int p = 0; p < Phases.length; p++) counts[p] = e.getLong(Phases[p]);
            add(name, counts);
        }
    }
    
    public JSONObject getJSON() {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, long[]> e : events.entrySet()) {
            JSONObject counts = new JSONObject();
            for (int p = 0; p < Phases.length; p++) counts.put(Phases[p], e.getValue()[p]);
            o.put(e.getKey(), counts);
        }
        return o;
    }
    
    public String getHtml() {
        StringBuffer b = new StringBuffer();
        b.append("<table cellspacing='6' cellpadding='2'>\n");
        b.append("<tr><td><b>Event</b></td><td><b>Single</b></td><td><b>Start</b></td><td><b>Progress</b></td><td><b>End</b></td></tr>\n");
        for (Map.Entry<String, long[]> e : events.entrySet()) {
            b.append("<tr><td>" + e.getKey() + "</td>");
            for (int p = 0; p < Phases.length; p++) b.append("<td align=\"right\">" + e.getValue()[p] + "</td>");
            b.append("</tr>\n");
        }
        b.append("</table>\n");
        return b.toString();
    }

}
