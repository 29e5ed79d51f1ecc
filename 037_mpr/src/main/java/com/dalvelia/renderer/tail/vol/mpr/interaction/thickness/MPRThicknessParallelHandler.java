/*
 * Derives a slab thickness from a drag along a constraint direction and sends it as an event
 * rather than changing state itself. start reads the pan vector and center from the JSON payload,
 * moves the vector into display space and normalizes it. progress projects the cursor offset from
 * that center onto the vector, maps the projected vector into patient space and posts twice its
 * length to the renderer's back channel. start must run before progress, and both lock the
 * transform stack.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interaction handler that computes new MPR thickness depending on the state of the parallel MPR
 * renderer.
 *
 */
public class MPRThicknessParallelHandler extends InteractionHandler {

	protected static final int eventSetMPRThickness = EventManager.getEventId("action.vol.mpr.thickness");
	
	protected TrafoStack tStack;
	protected Vector3d constraintVec;
	protected Point3d center;
	protected int rendererID;
	protected String chan;
	
	public MPRThicknessParallelHandler (IDownstream ren) {
		this.tStack = ((ITrafoStackProvider) ren).getTrafoStack();
		this.rendererID = ren.getDisplaySetNr();
		this.chan = ren.getChannel();
	}
	
	@Override
	protected boolean initialize() {
		return true;
	}
	
	@Override
	public Update start(int xCoord, int yCoord, String payload) {
		synchronized ( tStack ) {
			JSONObject payloadJSON = new JSONObject(payload);
			JSONArray vec = payloadJSON.getJSONArray("pan");
			JSONArray ctr = payloadJSON.getJSONArray("ctr");
			this.constraintVec = new Vector3d(vec.getDouble(0), vec.getDouble(1), vec.getDouble(2));
			Matrix4d da2di = tStack.getDataToDisplay();
			// Matrix4d.transform on a Vector3d ignores translation, so only the direction is
			// mapped; normalizing afterwards makes the later dot product a display distance.
			da2di.transform(constraintVec);
			
			constraintVec.normalize();
			this.center = new Point3d(ctr.getDouble(0), ctr.getDouble(1), 0);
			return Update.None;
		}
	}

	@Override
	public Update progress(int xCoord, int yCoord, String payload) {
		synchronized ( tStack ) {
			Vector3d currentCoord = new Vector3d(xCoord, yCoord, 0);
			currentCoord.sub(center);
			double thicknessDisplay = constraintVec.dot(currentCoord);
			Vector3d thicknessVectorDisplay = new Vector3d(constraintVec);
			thicknessVectorDisplay.scale(thicknessDisplay);
			
			Matrix4d di2pt = tStack.getDisplayToPatient();
			di2pt.transform(thicknessVectorDisplay);

			JSONObject o = new JSONObject();
			// Doubled because the projection measures from the center to one side only; e.g. a
			// projected vector of length 3 in patient space gives thickness 6.
			o.put("thickness", 2.0 * thicknessVectorDisplay.length());
			
			IEvent updateLinked = EventManager.getInstance().createEvent(eventSetMPRThickness);
			updateLinked.setPriority(EventPriority.High);
			updateLinked.setDiscardInfo(EventDiscardInfo.Progress);
			updateLinked.setPayload(o);
			updateLinked.setDestination(null, "ch."+this.chan + ".ui.ds."+rendererID + ".back");
			updateLinked.sendAsync();
	
	
			return Update.Single;
		}
	}

	@Override
	public Update end(String payload) {
		return Update.Linked;
	}
}
