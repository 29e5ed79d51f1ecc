/*
 * Wraps the synchronous markup events sent to the "markup.handler" destination. queryMarkup finds
 * a display set's quadrant markup. addMarkups creates one markup per display set, all sharing a
 * single CommonQuadrant, and initialises that shared state only after every create event has
 * returned. removeMarkups resets the shared state first and then deletes each display set's
 * markup, looking each one up again by key.
 */
package com.dalvelia.med.mammo.interaction.quadrant.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.med.mammo.markup.quadrant.QuadrantMarkup;
import com.dalvelia.med.mammo.markup.quadrant.internal.CommonQuadrant;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuadrantUtils {

    protected static final int eventQueryMarkups = EventManager.getEventId("queryMarkups");
    protected static final int eventCreateMarkup = EventManager.getEventId("createMarkup");
    protected static final int eventDeleteMarkup = EventManager.getEventId("deleteMarkup");

    /**
     * Returns the first QuadrantMarkup among the markups reported under the result key
     * "markuphandler" for the channel and display set key, or null if there is none.
     */
    public static QuadrantMarkup queryMarkup(String chan, int dsNr) {
        IEvent queryMarkupEvent = EventManager.getInstance().createEvent(eventQueryMarkups);

        queryMarkupEvent.setPayload(MarkupUtils.toDsKey(chan, dsNr));
        queryMarkupEvent.setDestination(null, "markup.handler");

        IResultInfo res = queryMarkupEvent.sendSync();

        List<IMarkup> markups = (List<IMarkup>) res.get("markuphandler");
        for (int i = 0; i < markups.size(); i++) {
            IMarkup markup = markups.get(i);
            if (markup instanceof QuadrantMarkup) {
                return (QuadrantMarkup) markup;
            }
        }

        return null;
    }

    /**
     * The shared CommonQuadrant is built once from the display set map and the current set's trafo
     * stacks, then handed to every created markup.
     */
    public static void addMarkups(String chan, Map<Integer, TrafoStack> dsNrs, List<TrafoStack> tStacks) {
        CommonQuadrant common = new CommonQuadrant(chan, dsNrs, tStacks);

        Iterator<Integer> dsItr = dsNrs.keySet().iterator();
        while (dsItr.hasNext()) {
            int dsNr = dsItr.next();
            IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventCreateMarkup);
            // Payload order must match QuadrantMarkupConstr, which reads index 1 as the display
            // set number, 2 as the channel and 3 as the shared state; it never reads index 0.
            createMarkupEvent.setPayload(new Object[] { "Markup.Quadrant", dsNr, chan, common });
            createMarkupEvent.setDestination(null, "markup.handler");
            createMarkupEvent.sendSync();
        }

        // sendSync has returned for every display set by this point, so init runs once all markups
        // have been requested.
        common.init();
    }

    public static void removeMarkups(String chan, Map<Integer, TrafoStack> dsNrs, CommonQuadrant common) {

        // Reset runs before any delete event, while the markups still exist.
        common.reset();

        Iterator<Integer> dsItr = dsNrs.keySet().iterator();
        while (dsItr.hasNext()) {
            int dsNr = dsItr.next();
            // Each display set's markup is queried separately because the caller passes only the
            // current set's markup.
            QuadrantMarkup qm = QuadrantUtils.queryMarkup(chan, dsNr);

            IEvent deleteMarkupEvent = EventManager.getInstance().createEvent(eventDeleteMarkup);
            deleteMarkupEvent.setPayload(qm);
            deleteMarkupEvent.setDestination(null, "markup.handler");
            deleteMarkupEvent.sendSync();
        }
    }
}
