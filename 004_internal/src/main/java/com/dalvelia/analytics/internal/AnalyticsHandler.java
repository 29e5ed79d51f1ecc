package com.dalvelia.analytics.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the analytics of one session: every event it hears counted by phase, the time of the first
 * load the servlets trigger ("loadTriggered" at "ch.&lt;chan&gt;.analytics" or "analytics"), the time
 * of each rendition (from "renditionStarted" to "renditionDone" at the renderer's "info" path) and
 * the user the servlets granted the session ("user.name"). When the session ends
 * ("prepareShutDown") it stores them through AnalyticsStorage under the key
 * "&lt;start&gt;-&lt;session id&gt;", start 0 for a session that never loaded.
 */
public class AnalyticsHandler implements IEventHandler {
    
    protected static final int eventLoadTriggered = EventManager.getEventId("loadTriggered");
    protected static final int eventRenditionStarted = EventManager.getEventId("renditionStarted");
    protected static final int eventRenditionDone = EventManager.getEventId("renditionDone");
    protected static final int eventRenditionFailed = EventManager.getEventId("renditionFailed");
    protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
    
    protected final String sessionId = EventManager.getCurrentSessionId();
    protected final Analytic analytic = new Analytic(sessionId);
    
    /** The start of the rendition under way at each path. */
    protected final Map<String, Long> renditions = new HashMap<String, Long>();
    
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        record(event, System.currentTimeMillis(), (String)EventManager.getInstance().getSessionCachedObject("user.name"));
        if (event.getEventId() == eventPrepareShutDown) {
            // the storage asks the session ADMIN for the location: not while holding the lock
            AnalyticsStorage storage = new AnalyticsStorage();
            synchronized (this) {
                String start = analytic.getAttr("start");
                analytic.key = (start != null ? start : "0") + "-" + sessionId;
                analytic.attrs.put("end", "" + System.currentTimeMillis());
                storage.store(analytic);
            }
        }
    }
    
    /**
     * The first user name the session gets is kept: a later grant that the authentication answers
     * from its cache hands the session no name.
     */
    protected synchronized void record(IEvent event, long now, String user) {
        if (analytic.getAttr("user") == null && user != null && user.length() > 0) analytic.attrs.put("user", user);
        Analytic.EventCounter cntr = analytic.events.get(event.getEventId());
        if (cntr == null) {
            analytic.events.put(event.getEventId(), cntr = new Analytic.EventCounter(event.getEventId()));
        }
        switch (event.getDiscardInfo()) {
        case Start: cntr.start++; break;
        case Progress: cntr.progress++; break;
        case End: cntr.end++; break;
        default: cntr.single++;
        }
        
        if (event.getEventId() == eventLoadTriggered && analytic.getAttr("start") == null) {
            analytic.attrs.put("start", "" + now);
        } else if (event.getEventId() == eventRenditionStarted) {
            renditions.put(event.getPath(), now);
        } else if (event.getEventId() == eventRenditionDone || event.getEventId() == eventRenditionFailed) {
            Long started = renditions.remove(event.getPath());
            if (started != null && event.getEventId() == eventRenditionDone) {
                Analytic.Metric m = analytic.getRendition();
                long time = now - started;
                m.time += time;
                m.count++;
                m.min = (m.min < 0) ? time : Math.min(m.min, time);
                m.max = Math.max(m.max, time);
            }
        }
    }
    
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }
    
    public IDiscardControl provideAccessControl() {
        return null;
    }

}
