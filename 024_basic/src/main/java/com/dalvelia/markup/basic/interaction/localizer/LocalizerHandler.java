/*
 * Handles user input for localizer markups by sending synchronous events to the markup handler. A
 * drag, through progress, moves one handle of an existing markup to the pointer's patient-space
 * position. A single click on a representing renderer toggles the localizer of this display set:
 * it queries the markups for the channel and frame of reference, then deletes the first localizer
 * found for the display set or creates one if none is found. start and end do nothing.
 */
package com.dalvelia.markup.basic.interaction.localizer;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.markup.basic.localizer.LocalizerMarkup;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * localizer interaction handler, to create a localizer markup by the user
 */

public class LocalizerHandler extends InteractionHandler {
	
    protected static final int eventQueryMarkups = EventManager.getEventId("queryMarkups");
    protected static final int eventCreateMarkup = EventManager.getEventId("createMarkup");
    protected static final int eventDeleteMarkup = EventManager.getEventId("deleteMarkup");
    protected static final int eventModifyMarkup = EventManager.getEventId("modifyMarkup");
  
	protected int dsNr;
	protected TrafoStack tStack;
	protected String chan;
	/**
	 * Whether this renderer represents its channel; single ignores clicks when false.
	 */
	protected boolean represent;
	
	/**
	 * create interaction handler
	 * 
	 * @param dsNr display set number
	 * @param tStack trafo-stack
	 * @param chan channel
	 * @param represent represent channel
	 */
	public LocalizerHandler(int dsNr, TrafoStack tStack, String chan, boolean represent) {
		this.dsNr = dsNr;
		this.tStack = tStack;
		this.chan = chan;
		this.represent = represent;
	}

	@Override
	public IInteractionHandler.Update start(int x, int y) {
		return IInteractionHandler.Update.None;
	}

	@Override
	public IInteractionHandler.Update progress(int x, int y, String payload) {
        Matrix4d di2pa = tStack.getDisplayToPatient();
        Point3d pt = new Point3d(x, y, 0);
        // transform changes pt in place, so after this line pt holds the patient-space point for
        // display pixel (x, y) at z 0.
        di2pa.transform(pt);

        JSONObject pl = new JSONObject();
        pl.put("xPos", pt.x);
        pl.put("yPos", pt.y);
        pl.put("zPos", pt.z);

        // payload must be JSON with an integer "id" and a string "ty"; getInt or getString throws
        // JSONException if either is missing.
        JSONObject p = new JSONObject(payload);
        int ovlId = p.getInt("id");
        String type = p.getString("ty");

        // Type "inp" selects handle 1 and any other type selects handle 0; e.g.
        // {"id":7,"ty":"inp"} moves handle 1 of markup 7.
        int handleIdx = "inp".equals(type) ? 1 : 0;

		IEvent mod = EventManager.getInstance().createEvent(eventModifyMarkup);
		// Payload order is markup id, handle index, patient-space point.
		mod.setPayload(new Object[] {ovlId, handleIdx, pt});
		mod.setDestination(null, "markup.handler");
		mod.sendSync();

		return IInteractionHandler.Update.None;
	}

	@Override
	public IInteractionHandler.Update end() {
		return IInteractionHandler.Update.None;
	}

	@Override
	public IInteractionHandler.Update single(int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {
    	// Non-representing renderers send no events on a click.
    	if (!represent) {
    		return IInteractionHandler.Update.None;
    	}
    	
		IEvent queryMarkupEvent = EventManager.getInstance().createEvent(eventQueryMarkups);
		// Markups are looked up under a key built by MarkupUtils from the channel and the
		// frame-of-reference UID.
		queryMarkupEvent.setPayload(MarkupUtils.toChanForKey(chan, tStack.getPatientSpaceTrafo().getFoRUid()));
		queryMarkupEvent.setDestination(null, "markup.handler");
		IResultInfo res = queryMarkupEvent.sendSync();

		@SuppressWarnings("unchecked")
		List<IMarkup> markups = (List<IMarkup>)res.get("markuphandler");
    	IMarkup found = null;
    	
    	if (markups != null) {
	    	// The loop stops at the first LocalizerMarkup whose display set number equals dsNr;
	    	// other markup types and other display sets are skipped.
	    	for (int m=0; m<markups.size() && found == null; m++) {
	    		IMarkup markup = markups.get(m);
	    		if (markup instanceof LocalizerMarkup) {
	    			if (((LocalizerMarkup)markup).getDsNr() == dsNr) {
	    				found = markup; // found a localizer for ds
	    			}
	    		}
	    	} // loop markups	
    	} // markups available?
    	
    	if (found == null) {
    		// create the new localizer for ds
    		IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventCreateMarkup);
    		// The creation payload carries name, display set number, frame-of-reference UID and
    		// channel, in that order, rather than the trafo-stack.
    		createMarkupEvent.setPayload(new Object[] {"Markup.Localizer", dsNr, tStack.getPatientSpaceTrafo().getFoRUid(), chan});
    		createMarkupEvent.setDestination(null, "markup.handler");
    		createMarkupEvent.sendSync();
    	} else {
    		// delete the localizer for ds
    		IEvent deleteMarkupEvent = EventManager.getInstance().createEvent(eventDeleteMarkup);
    		// The found markup object itself is the delete payload.
    		deleteMarkupEvent.setPayload(found);
    		deleteMarkupEvent.setDestination(null, "markup.handler");
    		deleteMarkupEvent.sendSync();
    	}
        
        // Single is returned after both creation and deletion.
        return IInteractionHandler.Update.Single;
	}
	
}
