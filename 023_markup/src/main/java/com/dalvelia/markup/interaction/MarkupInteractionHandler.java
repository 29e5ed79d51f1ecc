/*
 * Turns pointer gestures on a markup overlay into "modifyMarkup" events sent to "markup.handler".
 * Each of start, progress and end parses the payload into an overlay id and an optional point
 * index. Start and progress also map the screen position through the trafo stack into patient
 * space and send it as the third payload value, while end sends null there. Every callback returns
 * Update.None, so none of them asks for a redraw.
 */
package com.dalvelia.markup.interaction;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Point3d;

public class MarkupInteractionHandler extends InteractionHandler {
    // ---------------------------------------------------------------------------------------------------------------
    // Settings
    //~---------------------------------------------------------------------------------------------------------------
    protected TrafoStack tStack; 
    
    /**
     * Resolved once when the class loads and shared by every event this handler creates.
     */
    protected static final int eventModifyMarkup = EventManager.getEventId("modifyMarkup");

    /**
     * The stack is kept by reference and read on every start and progress call, so each mapping
     * uses the transforms it holds at that moment.
     */
    public MarkupInteractionHandler(TrafoStack tStack) {
        super();
        this.tStack = tStack;
    }

    @Override
    public IInteractionHandler.Update start(int xCoord, int yCoord, String payload) {
        // The payload is "ovl" or "ovl_pt": "12_3" gives ovlId 12 and ptIdx 3, while "12" gives
        // ovlId 12 and leaves ptIdx at -1. Only the first underscore splits, so "1_2_3" fails
        // parsing with a NumberFormatException.
        int ptIdx = -1;
        int idxSep = payload.indexOf("_");
        int ovlId;
        if (idxSep >= 0) {
            ovlId = Integer.parseInt(payload.substring(0, idxSep));
            ptIdx = Integer.parseInt(payload.substring(idxSep + 1));
        } else {
            ovlId = Integer.parseInt(payload);
        }
        Point3d patCoord = new Point3d(xCoord, yCoord, 0d);
        // Local-to-display must run before display-to-patient, because the second transform
        // expects display coordinates; z starts at 0.
        tStack.getLocalSpaceTrafo().getLocalToDisplay().transform(patCoord);
        tStack.getDisplayToPatient().transform(patCoord);
        IEvent mod = EventManager.getInstance().createEvent(eventModifyMarkup);
        mod.setPayload(new Object[] { ovlId, ptIdx, patCoord} );
        mod.setDestination(null, "markup.handler");
        mod.sendSync();
        return IInteractionHandler.Update.None;
    }
    
    @Override
    public IInteractionHandler.Update progress(int xCoord, int yCoord, String payload) {
        int ptIdx = -1;
        int idxSep = payload.indexOf("_");
        int ovlId;
        if (idxSep >= 0) {
            ovlId = Integer.parseInt(payload.substring(0, idxSep));
            ptIdx = Integer.parseInt(payload.substring(idxSep + 1));
        } else {
            ovlId = Integer.parseInt(payload);
        }
        Point3d patCoord = new Point3d(xCoord, yCoord, 0d);
        tStack.getLocalSpaceTrafo().getLocalToDisplay().transform(patCoord);
        tStack.getDisplayToPatient().transform(patCoord);
        IEvent mod = EventManager.getInstance().createEvent(eventModifyMarkup);
        mod.setPayload(new Object[] { ovlId, ptIdx, patCoord} );
        mod.setDestination(null, "markup.handler");
        mod.sendSync();
        return IInteractionHandler.Update.None;
    }

    @Override
    public IInteractionHandler.Update end(String payload) {
        int ptIdx = -1;
        int idxSep = payload.indexOf("_");
        int ovlId;
        if (idxSep >= 0) {
            ovlId = Integer.parseInt(payload.substring(0, idxSep));
            ptIdx = Integer.parseInt(payload.substring(idxSep + 1));
        } else {
            ovlId = Integer.parseInt(payload);
        }
        IEvent mod = EventManager.getInstance().createEvent(eventModifyMarkup);
        // Sends null in the coordinate slot, so receivers get only the ids from this call.
        mod.setPayload(new Object[] { ovlId, ptIdx, null} );
        mod.setDestination(null, "markup.handler");
        mod.sendSync();
        return IInteractionHandler.Update.None;
    }

}
