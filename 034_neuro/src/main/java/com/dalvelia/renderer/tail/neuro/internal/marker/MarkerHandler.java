/*
 * Event handler that serves seizure markers to callers and forwards edits to the processing path.
 * The first handled event registers the handler under that path. A markers-created event supplies
 * the Markers object; until then, queries return an empty list and stores return nothing. Queries
 * and stores exchange times as absolute milliseconds, while stored markers keep times relative to
 * the acquisition start, so every exchange passes through the two conversion methods.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkerHandler implements IEventHandler
{

    protected static final String ProcessingHandlerPath = "neuro.processing";

    protected static final int eventStore               = EventManager.getEventId("marker.handler.store");
    protected static final int eventQuery               = EventManager.getEventId("marker.handler.query");

    protected static final int eventMarkersCreated      = EventManager.getEventId("markers.created");
    protected static final int eventAddSeizure          = EventManager.getEventId("markers.addSeizure");
    protected static final int eventUpdateSeizure       = EventManager.getEventId("markers.updateSeizure");
    protected static final int eventMarkersStore        = EventManager.getEventId("markers.store");
    protected static final int eventProcessProgr        = EventManager.getEventId("processing.progr");

    private Markers markers;
    private boolean initialized;


    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
    {
        // Runs on every event but registers only once, guarded by the initialized flag.
        init(); // called as lazy handler initialization

        if (event.getEventId() == eventQuery)
        {
            // The payload must be an Integer, and only seizures with a higher id are returned.
            int fromId = ((Integer) event.getPayload()).intValue();
            JSONArray markersJsn = new JSONArray();
            queryMarkers(markersJsn, fromId);
            result.put("markerList", markersJsn);
        }
        else if (event.getEventId() == eventStore)
        {
            JSONObject markerJsn = (JSONObject) event.getPayload();
            JSONObject storedJsn = storeMarker(markerJsn);
            if (storedJsn != null)
                result.put("stored", storedJsn);
        }
        else if (event.getEventId() == eventMarkersCreated)
        {
            // Replaces any earlier Markers object, and later queries and stores use this one.
            markers = (Markers) event.getPayload();
        }
    }

    @Override
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
    {
        // intentionally empty
    }

    @Override
    public IDiscardControl provideAccessControl()
    {
        return null;
    }


    private void init()
    {
        if (initialized)
            return;
        initialized = true;
        EventManager man = EventManager.getInstance();
        IEventHandlerProvider<MarkerHandler> prov = EventManager.createEventHandlerProvider(this);
        man.register(prov, new String[] {ProcessingHandlerPath});
    }

    private JSONObject convertToAbsoluteTime(JSONObject markerJsn)
    {
        long acqTime = markers.getAcquisitionTimeMillis();
        // Copies the object first so the marker's own stored content keeps its relative times.
        // With an acquisition time of 1000000, a "b" of 2500 becomes 1002500.
        markerJsn = new JSONObject(markerJsn, JSONObject.getNames(markerJsn));
        markerJsn.put("b", markerJsn.getLong("b") + acqTime);
        markerJsn.put("e", markerJsn.getLong("e") + acqTime);
        return markerJsn;
    }

    private JSONObject convertToRelativeTime(JSONObject markerJsn)
    {
        long acqTime = markers.getAcquisitionTimeMillis();
        // Works on a copy, so the caller's payload is not changed. A "b" of 1002500 with an
        // acquisition time of 1000000 becomes 2500.
        markerJsn = new JSONObject(markerJsn, JSONObject.getNames(markerJsn));
        markerJsn.put("b", markerJsn.getLong("b") - acqTime);
        markerJsn.put("e", markerJsn.getLong("e") - acqTime);
        return markerJsn;
    }

    private void queryMarkers(JSONArray markersJsn, int fromId)
    {
        if (markers == null)
            return;
        List<MarkerSeizure> seizures = markers.getSeizures();
        for (MarkerSeizure s : seizures)
        {
            int id = extractId(s);
            // A seizure whose id is not an integer gets -1 from extractId, so it is skipped unless
            // fromId is below -1.
            if (id > fromId)
            {
                JSONObject markerJsn = (JSONObject) s.getContent();
                markerJsn = convertToAbsoluteTime(markerJsn);
                markersJsn.put(markerJsn);
            }
        }
    }

    private JSONObject storeMarker(JSONObject markerJsn)
    {
        JSONObject resJsn = null;
        if (markers == null)
            return resJsn;

        markerJsn = convertToRelativeTime(markerJsn); // always work with relative times
        // A negative id marks a new seizure: it is added synchronously, and the stored seizure
        // comes back in the result. An existing id is instead updated asynchronously, and the
        // request itself is echoed back.
        if (markerJsn.getInt("id") < 0)
        {
            IEvent event = EventManager.getInstance().createEvent(eventAddSeizure);
            event.setPayload(markerJsn);
            event.setDestination(null, ProcessingHandlerPath);
            IResultInfo result = event.sendSync();
            resJsn = (JSONObject) result.get("seizure");
        }
        else
        {
            IEvent event = EventManager.getInstance().createEvent(eventUpdateSeizure);
            event.setPayload(markerJsn);
            event.setDestination(null, ProcessingHandlerPath);
            event.sendAsync();
            resJsn = markerJsn;
        }
        // Turns the reply back into absolute time to match what queries return.
        resJsn = convertToAbsoluteTime(resJsn);
        return resJsn;
    }

    private int extractId(MarkerSeizure s)
    {
        String id = s.getId();
        try
        {
            return Integer.parseInt(id);
        }
        catch (NumberFormatException e)
        {
            // Logs the bad id and falls through to -1 rather than throwing.
            log("ERROR: Expected integer id of MarkerSeizure, but was " + id);
        }
        return -1;
    }

    private void log(String message)
    {
        System.out.println(getClass().getSimpleName() + ": " + message);
    }

}
