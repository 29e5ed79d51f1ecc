/*
 * Image-set handler that tracks which masks are available and flags rendered metadata as having
 * masks. handleEvent listens for the "masks.available" event and stores the reported set. It marks
 * initialisation done, and it bumps the ticket returned by getStatePixBTicket unless the old and
 * new sets are both empty or null. Until that event arrives, isInitDone reports false. meta
 * appends a mask context overlay to the JSON whenever the volume carries any bit or smooth masks.
 */
package com.dalvelia.seg.mask;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IMask;
import com.dalvelia.seg.imageset.ImageSetHandler;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MaskImgSetHandler extends ImageSetHandler {
	
	/**
	 * The event id is looked up once for the class and compared in handleEvent.
	 */
	protected static final int eventMskAvail = EventManager.getEventId("masks.available");
	
	protected boolean initDone = false;
	protected Set<String> available;
	protected IVolume vol;
	/**
	 * Incremented on each mask-set update and returned by getStatePixBTicket, so callers can spot
	 * a change by comparing values.
	 */
	protected int ticket = 0;
	
	public MaskImgSetHandler(IVolume vol, PatientSpaceTrafo pTrafo) {
		super(vol, pTrafo);
		this.vol = vol;
	}
	
	@Override
	public void meta(JSONObject content) {
		draw(content);
	}

	@Override
	public void paint(Graphics2D gc, JSONObject content,
			Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
	}
	
	protected void draw(JSONObject content) {
		if (vol == null) return;
		// The mask lists come from the volume's add-ons under the keys "bitmasks" and
		// "smoothmasks", and either may be absent.
		List<IMask> masks = (List<IMask>)vol.getAddOn("bitmasks");
		List<IMask> smasks = (List<IMask>)vol.getAddOn("smoothmasks");
		int allMasksCount = (masks==null?0:masks.size()) + (smasks==null?0:smasks.size());
		// With no masks at all, content is left unchanged.
		if (allMasksCount==0) return;

		JSONArray overlays = content.optJSONArray("ovls");
		// An existing ovls array is reused, so overlays already in content are kept.
		if (overlays==null) content.put("ovls", overlays = new JSONArray());
		// Appends one overlay of type markup.ctxt.msk with id "0" whose content only flags
		// hasMasks, so two bit masks and one smooth mask give a count of 3 and still one such
		// entry.
		JSONObject ctxOvlMskDisk = new JSONObject();
		overlays.put(ctxOvlMskDisk);
		JSONObject c = new JSONObject();
		c.put("hasMasks", true);
		ctxOvlMskDisk.put("type", "markup.ctxt.msk");
		ctxOvlMskDisk.put("id", "0");
		ctxOvlMskDisk.put("content", c);
	}
	
	
	@Override
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventMskAvail) {
			Set<String> availInfo = (Set<String>)event.getPayload();
			// A null payload returns null, as for an unhandled event, and leaves the stored set
			// and initDone unchanged.
			if (availInfo == null) return null;
			boolean update = setAvailableMasks(availInfo);
			// Any availability event with a non-null payload completes initialisation, even one
			// that changes nothing.
			initDone = true;
			if (update) ++ticket;
			return update? IInteractionHandler.Update.Single: IInteractionHandler.Update.None;
		}
		return null;
	}
	
	// no update is needed when going from no masks to no masks
	protected boolean setAvailableMasks(Set<String> available) {
		// With old null and new empty the result is false. With old empty and new {"a"} it is
		// true, and with old {"a"} and new {"a"} it is also true, because only the empty-to-empty
		// case is filtered out.
		boolean update = true;
	
		if (this.available == null) {
			if (available == null) update = false;
			else if (available.isEmpty()) update = false;
		} else if (this.available.isEmpty()) {
			if (available == null) update = false;
			else if (available.isEmpty()) update = false;
		}
		// The set from the event is stored as given, with no copy taken.
		this.available = available;
		return update;
	}
	
	@Override
	public boolean isInitDone() {
		return initDone;
	}	
	
	@Override
	public int getStatePixBTicket() {
		return ticket;
	}

	@Override
	public int getStatePixFTicket() {
		return 0;
	}

	@Override
	public int getStateMetaTicket() {
		return 0;
	}
}
