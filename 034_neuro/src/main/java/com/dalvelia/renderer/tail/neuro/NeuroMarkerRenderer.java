/*
 * Renders one channel's marker set as JSON. Marker entries go out Base64-encoded in the binary
 * part, and acquisition time, selected types and deleted entries go out as metadata. paint
 * compares the stored pixel and meta tickets with the current state tickets, which are the base
 * tickets plus the marker set's own. It re-runs render or meta only when they differ and otherwise
 * resends lastRender and lastMeta. set registers the event provider on the channel's progress path
 * and the processing path, and finish unregisters it.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.utils.Base64;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.EmptyRenderer;
import com.dalvelia.renderer.tail.neuro.internal.marker.Marker;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.json.JSONObject;

public abstract class NeuroMarkerRenderer extends EmptyRenderer {

	protected static final int eventRendererDirty = EventManager.getEventId("rendererDirty");
	protected static final int eventProcessProgr = EventManager.getEventId("processing.progr");
	protected static final int eventMarkerSelect = EventManager.getEventId("selectMarker");
	protected static final int eventMarkersSave = EventManager.getEventId("saveMarkers");
	protected static final int eventFilterSelect = EventManager.getEventId("selectFilter");

	protected static final int eventTimeSet = EventManager.getEventId("time.set");
	protected static final int eventFollow = EventManager.getEventId("follow");

	protected static final String ProcessingHandlerPath = "neuro.processing";

	protected static final int eventMarkersCreated = EventManager.getEventId("markers.created");
	protected static final int eventMarkersCreatedFromSr = EventManager.getEventId("markers.createdFromSr");
	protected static final int eventMarkersModified = EventManager.getEventId("markers.modified");

	/**
	 * Tickets of the state last painted; they stay -1 until a paint stores the state tickets it
	 * drew.
	 */
	protected int ticketPixel = -1;
	protected int ticketMeta = -1;

	/**
	 * May be null: the ticket getters then count it as 0, and render and meta add no marker
	 * fields.
	 */
	protected Markers markers;
	protected String chan;

	protected IEventHandlerProvider<NeuroMarkerRenderer> neuroProv;

	public NeuroMarkerRenderer(Map<String, Object> params, Markers markers) {
        super(params);
        this.markers = markers;
        chan = (String) params.get("chan");
	}

	@Override
	public void set(IUpstream before) {
		super.set(before);
		
		neuroProv = EventManager.createEventHandlerProvider(this);
		// With chan "A" the provider listens on "ch.A.neuro.progress" as well as the shared
		// processing path.
		man.register(neuroProv, new String[] { new StringBuilder("ch.").append(chan).append(".neuro.progress").toString(), ProcessingHandlerPath });
	}
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventRendererDirty) {
			synchronized (this) {
				// Updates only when a stored ticket lags the current state; this check holds the
				// same lock as meta, while the progress branch below checks without it.
				if ((ticketMeta < getStateMetaTicket()) || (ticketPixel < getStatePixTicket())) {
					updateRequest();
				}
				
			}
			
		} else if (event.getEventId() == eventProcessProgr) {
			if ((ticketMeta < getStateMetaTicket()) || (ticketPixel < getStatePixTicket())) {
				updateRequest();
			}

		} else if (event.getEventId() == eventMarkersCreated) {
			// Only the field is replaced; the new set's tickets change the state tickets, so the
			// next dirty or progress event sees the difference.
			markers = (Markers) event.getPayload();

		} else if (event.getEventId() == eventMarkersModified) {
			updateRequest();

		} else if (event.getEventId() == eventMarkerSelect) {
			Marker marker = markers.getEntry((String) event.getPayload());
			
			// Following is switched off and then the time is set, both sent to the channel's
			// "ch.<chan>.neuro" path.
			IEvent follow = man.createEvent(eventFollow);
			follow.setPayload("false");
			follow.setDestination(null, new StringBuilder("ch.").append(chan).append(".neuro").toString());
			follow.sendAsync();

			long timePos = marker.getBegin();
			// Rounds toward zero to a multiple of 1000, then steps back 1000: begin 12345 gives
			// 11000, and begin 500 gives -1000.
			timePos = (timePos / 1000L) * 1000L - 1000L;
			
			IEvent timeSet = man.createEvent(eventTimeSet);
			timeSet.setPayload(timePos);
			timeSet.setDestination(null, new StringBuilder("ch.").append(chan).append(".neuro").toString());
			timeSet.sendAsync();

		} else if (event.getEventId() == eventFilterSelect) {
			JSONObject payload = (JSONObject) event.getPayload();
			int id = payload.getInt("id");
			boolean sel = payload.getBoolean("sel");
			
			// An update is requested, and the channel's other neuro renderers are marked dirty,
			// only if the selection change raised the meta ticket.
			markers.setTypeSelectedForNeuroRenderer(id, sel);

			if (ticketMeta < getStateMetaTicket()) {
				updateRequest();
				updateNeuroRenderers();
			}
			
		} else {
			super.handleEvent(event, undo, result);
		}
		
	}
	
	/**
	 * Receivers run the dirty branch of handleEvent, so each one updates only if its own tickets
	 * lag.
	 */
	protected void updateNeuroRenderers() {
		IEvent e = man.createEvent(eventRendererDirty);
		e.setDestination(null, new StringBuilder("ch.").append(chan).append(".neuro").toString());
		e.sendAsync();
	}
	
	@Override
	public int getStatePixTicket() {
		// Base ticket 3 plus marker data ticket 5 gives 8, so raising either part raises the sum.
		int mTicket = (markers != null) ? markers.getTicketData() : 0;
		return super.getStatePixTicket() + mTicket;
	}

	@Override
	public int getStateMetaTicket() {
		int mTicket = (markers != null) ? markers.getTicketMeta() : 0;
		return super.getStateMetaTicket() + mTicket;
	}

	public void paint(RenderingContent renContent) {
		IEvent infoStart = man.createEvent(eventRenditionStarted);
		infoStart.setDestination(null, new StringBuilder("info.").append(before.getRendererId()).toString());
		infoStart.setPersistent(true);
		infoStart.sendAsync();

		// The started event has already been sent, so a zero width or height leaves it with no
		// done or failed event.
		if ((wi == 0) || (hi == 0)) {
			return;
		}

		try {
			int currentPixelTicket = getStatePixTicket();
			// Resetting ticketMeta after a new render makes the meta step below run in the same
			// paint, so content and metadata are sent together.
			if (ticketPixel != currentPixelTicket) {
				render(renContent);
				ticketPixel = currentPixelTicket;
				ticketMeta = -1;
			} else {
				// Unchanged content resends the last renCnt instead of reading the marker set
				// again.
				renContent.json.put("renCnt", lastRender);
			}

			int currentMetaTicket = getStateMetaTicket();
			if (ticketMeta != currentMetaTicket) {
				meta(renContent);
				ticketMeta = currentMetaTicket;
				renContent.json.put("renCnt", lastRender);
			} else {
				// Metadata is also unchanged, so both cached objects are sent.
				renContent.json.put("renInf", lastMeta);
				renContent.json.put("renCnt", lastRender);
			}

			IEvent info = man.createEvent(eventRenditionDone);
			info.setDestination(null, new StringBuilder("info.").append(before.getRendererId()).toString());
			info.setPersistent(true);
			info.sendAsync();

		} catch (Exception e) {
			// A ticket is stored only after its step returns, so a step that throws here is
			// retried on the next paint.
			e.printStackTrace();

			IEvent info = man.createEvent(eventRenditionFailed);
			info.setDestination(null, new StringBuilder("info.").append(before.getRendererId()).toString());
			info.setPersistent(true);
			info.sendAsync();
		}
	}

	protected JSONObject lastMeta = null;

	@Override
	protected synchronized void meta(RenderingContent renContent) {
		super.meta(renContent);

		JSONObject json = renContent.json;
		JSONObject renInf = new JSONObject();

		// Like render, a null marker set adds no marker fields.
		if (markers != null) {
			renInf.put("dataAcqTimeMillis", markers.getAcquisitionTimeMillis());
			renInf.put("selection", markers.getSelectedTypesForNeuroRenderer());
			renInf.put("deleted", markers.getDeletedEntries());
		}
		json.put("renInf", renInf);

		JSONResponse.writeResponse(renContent.json, null, null, getRendererId(), null);

		// Kept so later paints with an unchanged meta ticket can resend it; null until meta first
		// runs.
		lastMeta = renInf;
	}

	protected JSONObject lastRender = null;

	public void render(RenderingContent renContent) {
		JSONObject json = renContent.json;
		JSONObject renCnt = new JSONObject();
		
		if (markers != null) {
			renCnt.put("error", markers.getErrorCondition());
			// The entries' string form is turned into bytes with the platform default charset
			// before Base64 encoding.
			byte[] bytes = markers.getEntriesForNeuroMarkerRenderer().toString().getBytes();
			renContent.binary = Base64.encode(bytes);
		}

		json.put("renCnt", renCnt);

		// Stored for paints whose pixel ticket has not changed.
		lastRender = renCnt;
	}

	/**
	 * No image work: resample and convert change nothing, doSecondaryCapture returns null, and
	 * fillContextMenu adds no entries.
	 */
	public void resample(BufferedImage image, RenderingContent renContent, int w, int h, int xOffset, int yOffset) {

	}

	protected void convert(BufferedImage image, RenderingContent renContent) {

	}

	protected Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception {

		return null;
	}

	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {

	}

	@Override
	public void finish() {
		super.finish();
		
		// The null check and reset make a repeated finish, or a finish without set, skip
		// unregistering.
		if (neuroProv != null) {
			EventManager.getInstance().unregister(neuroProv);
			neuroProv = null;
		}
	}
	
}
