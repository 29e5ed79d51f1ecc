/*
 * Averages the performance metrics of a list of analytics and reports them as JSON or as an HTML
 * table. The constructor adds each metric into an AvgMetric for every analytic whose rendition
 * count is above zero. An AvgMetric keeps running totals plus the number of items added, and its
 * avg getters divide by that number. append merges another provider's JSON by turning its averages
 * back into totals, so providers built on separate lists can be combined. Only the round-trip,
 * rendition and response metrics reach the JSON and HTML; reqBefResAvg is collected but not
 * output.
 */
package com.dalvelia.analytics.internal.content;

import com.dalvelia.analytics.internal.Analytic;
import com.dalvelia.analytics.internal.IAnalyticsContentProvider;

import java.util.List;

import org.json.JSONObject;

public class PerformanceProvider implements IAnalyticsContentProvider {
    
    protected static class AvgMetric extends Analytic.Metric {
        
        /**
         * Counts how many metrics have been summed in; every avg getter divides by this count and
         * returns 0 while it is 0.
         */
        protected long items = 0;

        public AvgMetric(String type) {
            super(type);
            // The minimum is summed like the other fields, so it must start from zero.
            this.min = 0;
        }
        
        public void avg(Analytic.Metric o) {
            this.time += o.time;
            this.count += o.count;
            this.min += o.min;
            this.max += o.max;
            this.items ++;
        }
        
        public double avgTime() {
            return items == 0 ?
                0.d :
                this.time / (double)items;
        }
        
        public double avgCount() {
            return items == 0 ?
                0.d :
                this.count / (double)items;
        }
        
        public double avgMin() {
            return items == 0 ?
                0.d :
                this.min / (double)items;
        }
        
        public double avgMax() {
            return items == 0 ?
                0.d :
                this.max / (double)items;
        }
        
    }
    
    protected AvgMetric renditionAvg = new AvgMetric("rendition");
    protected AvgMetric roundTripAvg = new AvgMetric("roundtrip");
    protected AvgMetric responseAvg = new AvgMetric("response");
    protected AvgMetric reqBefResAvg = new AvgMetric("reqbefresp");
    
    public PerformanceProvider(List<Analytic> analytics) {
        for (int i = 0; i < analytics.size(); i++) {
            Analytic a = analytics.get(i);
            // Analytics with no rendition are left out entirely, so their other three metrics do
            // not count toward any average either.
            if (a.getRendition().count > 0) {
                renditionAvg.avg(a.getRendition());
                roundTripAvg.avg(a.getRoundTrip());
                responseAvg.avg(a.getResponse());
                reqBefResAvg.avg(a.getRequestBeforeResponse());
            }
        }
    }
    
    public void append(JSONObject obj) {
        append(roundTripAvg, obj.getJSONObject("roundTrip"));
        append(renditionAvg, obj.getJSONObject("rendition"));
        append(responseAvg, obj.getJSONObject("response"));
    }
    
    public void append(AvgMetric m, JSONObject obj) {
        // obj holds averages and an item count as written by toJSON, and multiplying each average
        // by that count restores the totals. For example, it=4 and ti=25 add 100 to time and 4 to
        // items, so merging providers with 4 and 6 items leaves 10 items.
        long items = (long)obj.getDouble("it");
        m.count += (obj.getDouble("cn") * (double)items);
        m.time += (obj.getDouble("ti") * (double)items);
        m.max += (obj.getDouble("mx") * (double)items);
        m.min += (obj.getDouble("mi") * (double)items);
        m.items += items;
    }
    
    public JSONObject getJSON() {
        JSONObject root = new JSONObject();
        root.put("roundTrip", toJSON(roundTripAvg));
        root.put("rendition", toJSON(renditionAvg));
        root.put("response", toJSON(responseAvg));
        return root;
    }
    
    protected JSONObject toJSON(AvgMetric m) {
        JSONObject o = new JSONObject();
        
        o.put("ty", m.getType());
        o.put("cn", m.avgCount());
        o.put("ti", m.avgTime());
        o.put("mi", m.avgMin());
        o.put("mx", m.avgMax());
        // The raw item count goes out with the averages so that append on another instance can
        // weight them.
        o.put("it", m.items);
        
        return o;
    }
    
    /**
     * The header cells match the cells toHtml writes for each row, including the two empty spacer
     * columns.
     */
    public String getHtml() {
        StringBuffer b = new StringBuffer();
        b.append("<table cellspacing='6' cellpadding='2'>\n");

        b.append("<tr>\n");
        
        b.append("  <td align=\"center\">\n");
        b.append("    <b>Metric</b>\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("    <b>Avg</b>\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("    <b>Total</b>\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("    <b>Count</b>\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("    <b>Min</b>\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("    <b>Max</b>\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("    <b>Overall time</b>\n");
        b.append("  </td>\n");

        b.append("</tr>\n");
        
        toHtml(roundTripAvg, b);
        
        toHtml(renditionAvg, b);
        
        toHtml(responseAvg, b);
        
        b.append("</table>\n");
        
        return b.toString();
    }
    
    protected void toHtml(AvgMetric m, StringBuffer b) {
        
        b.append("<tr>\n");
        
        b.append("  <td>\n");
        b.append("    " + m.getType() + "\n");
        b.append("  </td>\n");

        b.append("  <td align=\"center\">\n");
        b.append("  </td>\n");
        
        b.append("  <td align=\"right\">\n");
        // Shows the average time per count, truncated to one decimal: avgTime 25 and avgCount 8
        // give (int)(31.25) = 31, shown as 3.1ms.
        b.append("    " + ((int)(m.avgTime() * 10.0 / m.avgCount()) / 10.0) + "ms \n");
        b.append("  </td>\n");

        
        
        b.append("  <td align=\"right\">\n");
        // Casting to int truncates toward zero, so 12.37 becomes 123 after scaling and prints as
        // 12.3.
        b.append("    " + ((int)(m.avgTime() * 10.0) / 10.0) + "ms \n");
        b.append("  </td>\n");
        
        b.append("  <td align=\"right\">\n");
        b.append("    " + ((int)(m.avgCount() * 10.0) / 10.0) + "\n");
        b.append("  </td>\n");
        
        b.append("  <td align=\"right\">\n");
        b.append("    " + ((int)(m.avgMin() * 10.0) / 10.0) + "ms \n");
        b.append("  </td>\n");
        
        b.append("  <td align=\"right\">\n");
        b.append("    " + ((int)(m.avgMax() * 10.0) / 10.0) + "ms \n");
        b.append("  </td>\n");
        
        b.append("  <td align=\"right\">\n");
        b.append("  </td>\n");
        
        b.append("  <td align=\"center\">\n");
        // This column shows the summed time across all items rather than an average.
        b.append("    " + SummaryProvider.formatTime(m.time) + " \n");
        b.append("  </td>\n");
        
        b.append("</tr>\n");
    }

}
