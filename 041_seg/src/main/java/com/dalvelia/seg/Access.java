/*
 * Fetches a volume, a transformation stack or a renderer for a JSON request through a synchronous
 * event sent to the destination named in the request's "payload" string. Each one-argument method
 * hands the shared EventManager instance to its two-argument form. That form creates the event,
 * sets the destination with a null first argument, sends it, and picks the object out of the
 * returned result info.
 */
package com.dalvelia.seg;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;

import java.util.Map;

import org.json.JSONObject;

/**
 * A class responsible for gathering data from JSON requires through events, These events are resolved synchronously
 * and carry the Access of different data types to the calling method.
 * Recognisable sources:
 * <li>registered Volumes</li>
 * <li>registered transformations stacks</li>
 * <li>registered Renderes
 *
 */
public class Access
{
    /**
     * The event ids are looked up once, when the class loads, and are reused for every request.
     */
    protected static final int eventAccessVolume = EventManager.getEventId("accessVolume");
    protected static final int eventTStackAccess = EventManager.getEventId("tStack.access");
    protected static final int eventRenAccess = EventManager.getEventId("ren.access");

    public static IVolume accessVolume(JSONObject destObj)
    {
        return accessVolume(EventManager.getInstance(), destObj);
    }
    public static IVolume accessVolume(EventManager man, JSONObject destObj)
    {
        String dest = destObj.getString("payload");
        IEvent imgSet = man.createEvent(eventAccessVolume);
        imgSet.setDestination(null, dest);
        IResultInfo res = imgSet.sendSync();
        return (IVolume)res.get("vol");
    }
    public static TrafoStack accessTStack(JSONObject destObj)
    {
        return accessTStack(EventManager.getInstance(), destObj);
    }
    public static TrafoStack accessTStack(EventManager man, JSONObject destObj)
    {
        String dest = destObj.getString("payload");
        IEvent imgSet = man.createEvent(eventTStackAccess);
        imgSet.setDestination(null, dest);
        IResultInfo res = imgSet.sendSync();
        // The result key is the destination minus its last five characters, the length of ".back";
        // for example, "axial.back" gives "axial".
        return (TrafoStack)res.get(dest.substring(0, dest.length() - (".back".length())));
    }
    public static IRenderer accessRenderer(JSONObject destObj)
    {
        return accessRenderer(EventManager.getInstance(), destObj);
    }
    public static IRenderer accessRenderer(EventManager man, JSONObject destObj)
    {
        String dest = destObj.getString("payload");
        // A destination ending in "back" is redirected to its ".front" counterpart; for example,
        // "axial.back" becomes "axial.front".
        if (dest.endsWith("back")) dest = dest.substring(0, dest.length() - (".back".length())) + ".front";
        IEvent imgSet = man.createEvent(eventRenAccess);
        imgSet.setDestination(null, dest);
        IResultInfo res = imgSet.sendSync();
        // The renderer is the value of the first entry the result info yields, whatever its key.
        return (IRenderer)((Map.Entry<?, ?>)res.entrySet().iterator().next()).getValue();
    }
}
