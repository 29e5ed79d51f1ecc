/*
 * Writes one analytic record to an XML file named after its key, inside an analytics folder under
 * the product location. The constructor fixes the folder path once. store then filters the key,
 * creates the folder, and writes the attributes, the per-event counters and four performance
 * metrics, in that order, using serialize for each metric line. Event ids in the shared static
 * ignoredEvents table are left out. Only the first store call on an instance does anything, and
 * the method is synchronized so concurrent callers cannot both pass that check.
 */
package com.dalvelia.analytics.internal;

import com.dalvelia.common.servlets.Product;
import com.dalvelia.event.EventManager;
import com.dalvelia.utils.IntHashtable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AnalyticsStorage {
    
    public static final String analyticsSubFolder = 
        "analytics";
    
    /**
     * Event ids whose counters store skips. Only the presence of a key matters; the stored Object
     * is a placeholder, and the table is filled once when the class loads.
     */
    protected static IntHashtable ignoredEvents = 
        new IntHashtable();
    
    static {
        ignoredEvents.put(EventManager.getEventId("dataUpload"), new Object());
        ignoredEvents.put(EventManager.getEventId("lightweightProgress"), new Object());
        ignoredEvents.put(EventManager.getEventId("rendererDirty"), new Object());
        ignoredEvents.put(EventManager.getEventId("gui.clean"), new Object());
        ignoredEvents.put(EventManager.getEventId("gui.filled"), new Object());
        ignoredEvents.put(EventManager.getEventId("hpQueryRequest"), new Object());
        ignoredEvents.put(EventManager.getEventId("hpQueryResponse"), new Object());
    }
    
    protected String analyticsPath;
    
    protected Set analytics = new HashSet();
    protected boolean alreadystored = false;
    
    public AnalyticsStorage() {
        this.analyticsPath = 
            Product.getInstance().getLocation() + 
            File.separator +
            analyticsSubFolder;
    }

    
    public synchronized void store(Analytic analytic) {
        // The flag is set before the key filters below, so a second call returns here even when
        // the first call wrote nothing because its key was filtered out.
        if (alreadystored) return;
        alreadystored = true;
        try {
            OutputStream out;
            
            String key = analytic.getKey();
            if (key.endsWith("_prev")) return;
            if (key.startsWith("0-ADMIN")) return;
            if (key.startsWith("0-TOKENS")) return;
            
            File path = new File(analyticsPath);
            
            // Creates the folder and any missing parents, and leaves an existing folder unchanged;
            // a key such as abc then yields the file abc.xml inside it.
            path.mkdirs();
            
            File f = 
                new File(
                    path.getAbsolutePath() +
                    File.separator +
                    key +
                    ".xml");
           
            out = new BufferedOutputStream(new FileOutputStream(f));
            
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
            
            out.write("<analytics>\n".getBytes());
            
            Iterator attrsItr = analytic.getAttrs();
            while (attrsItr.hasNext()) {
                Map.Entry entry = (Map.Entry)attrsItr.next();
                // Each attribute becomes an element named by its key, with its value as the
                // element text.
                String line = "<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">\n";
                out.write(line.getBytes());
            }
            
            out.write("  <events>\n".getBytes());
            
            Iterator eventItr = analytic.getEvents();
            while (eventItr.hasNext()) {
                Analytic.EventCounter cntr = (Analytic.EventCounter)eventItr.next();
                // A null lookup means the id is not in ignoredEvents, so the counter is written
                // with its single, start, progress and end counts.
                if (ignoredEvents.get(cntr.eventId) == null) {
                    String line = 
                        "    <event " +
                            "eId=\"" + cntr.getEventName() + "\" " +
                            "si=\"" + cntr.single + "\" " + 
                            "st=\"" + cntr.start + "\" " + 
                            "pr=\"" + cntr.progress + "\" " + 
                            "ed=\"" + cntr.end + "\" />" + 
                        "\n";
                    out.write(line.getBytes());
                }
            }
            
            out.write("  </events>\n".getBytes());
            
            out.write("  <performances>\n".getBytes());
            
            out.write(serialize(analytic.getRendition()).getBytes());
            out.write(serialize(analytic.getRoundTrip()).getBytes());
            out.write(serialize(analytic.getResponse()).getBytes());
            out.write(serialize(analytic.getRequestBeforeResponse()).getBytes());
            
            out.write("  </performances>\n".getBytes());
            
            out.write("</analytics>\n".getBytes());
            
            out.flush();
            out.close();
            
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    
    protected String serialize(Analytic.Metric m) {
        return "    <performance type=\"" + m.getType() + "\" tm=\"" + m.time + "\" ct=\"" + m.count + "\"  mn=\"" + m.min + "\"  mx=\"" + m.max + "\" />\n";
    }

}
