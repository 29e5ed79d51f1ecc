/*
 * Holds the state shared by all visuals of one localizer: its own display set, the renderers of
 * other display sets that show it, and the active display set. It listens on the channel's
 * display-set focus and localizer addresses. Activation of another display set, navigation updates
 * and renderer changes each bump a counter, and the sum of the three counters is the meta ticket.
 * Dragging a handle sends centring or panning events to the front of the current display set.
 * Removal sends one asynchronous delete request to the markup handler.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.IntHashtable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * Markup for localizing findings in space.
 * 
 * Events: eventLocUpdate: Navigation update, causing the visualisation to be updated.
 *
 */
public class LocalizerMarkup extends Markup implements IEventHandler {
	protected static final int eventDisplaySetActivation = EventManager.getEventId("activateDisplaySet");
	protected static final int eventLocUpdate = EventManager.getEventId("localizer.update");
	protected static final int eventDispUpdate = EventManager.getEventId("disp.update");
	protected static final int eventDeleteMarkup = EventManager.getEventId("deleteMarkup");
	protected static final int eventCenterPos = EventManager.getEventId("action.vol.mpr.center");
	protected static final int eventCenterPan = EventManager.getEventId("action.img.center");

	// Display set the localizer belongs to
	protected int dsNr;
	protected String chan;
	// Incremented when renderers are added or removed
	protected int ticketRenderer;
	/**
	 * Renderers of other display sets, keyed by display set number; adding and removing lock on
	 * this table.
	 */
	protected IntHashtable<List<IRenderer>> renderers = new IntHashtable<List<IRenderer>>();
	// Incremented when the active display set changes
	protected int ticketCurrDs;
	/**
	 * -1 until a display set other than dsNr is activated; until then getRenderers and getCurrDsNr
	 * fall back to the first list in the table.
	 */
	protected int currDsNr = -1;
	// Incremented on navigation updates
	protected int ticketNavi;

	protected IEventHandlerProvider<LocalizerMarkup> prov;
	protected boolean deleted = false;

	// Invisible: semi-transparent orange
	protected Color invColor = new Color(0x7FFF951E, true);
	// Visible: opaque orange
	protected Color visColor = new Color(0xFFFF951E, true);
	
	protected EventManager man;

	public LocalizerMarkup(int uid, int dsNr, String foR, String chan) {
		super(uid);

		this.scopePath = MarkupUtils.toChanForKey(chan, foR);
		this.dsNr = dsNr;
		this.chan = chan;

		man = EventManager.getInstance();
		prov = EventManager
				.createEventHandlerProvider(this);
		// Registered under the channel's display-set focus address and its localizers address,
		// where activation and update events arrive.
		man.register(prov, new String[] {"ch." + chan + ".focus.displayset", "ch." + chan + ".localizers"});
	}

	public int getDsNr() {
		return dsNr;
	}

	public IMarkupVisual createVisual(IRenderer renderer,
			TrafoStack tStackRenderer) {
		// Renderers of the localizer's own display set are not recorded and change no ticket; the
		// last argument tells the visual which case it is.
		if (dsNr != renderer.getDisplaySetNr()) {
			synchronized (renderers) {
				List<IRenderer> rens = renderers.get(renderer.getDisplaySetNr());
				if (rens == null) {
					renderers.put(renderer.getDisplaySetNr(), rens = new LinkedList<IRenderer>());
				}
				rens.add(renderer);
			}
			// Every change to the table bumps ticketRenderer, which feeds the meta ticket.
			ticketRenderer++;
		}

		return new LocalizerMarkupVisual(this, tStackRenderer, renderer, renderer.getDisplaySetNr() == dsNr);
	}

	public void removeRenderer(IRenderer renderer) {
		synchronized (renderers) {
			// Drops this renderer; the list for that display set goes once it is empty.
			List<IRenderer> rens = renderers.get(renderer.getDisplaySetNr());
			if (rens != null) {
				rens.remove(renderer);
				if (rens.isEmpty()) {
					renderers.remove(renderer.getDisplaySetNr());
				}
			}
		}
		ticketRenderer++;
	}

	public List<IRenderer> getRenderers() {
		// With no active display set yet, whichever list the table's iterator yields first is
		// used; the result is null when currDsNr has no list.
		if (currDsNr == -1 && !renderers.isEmpty()) {
			return renderers.iterator().next();
		}
		return renderers.get(currDsNr);
	}
	
	public List<IRenderer> getAllRenderers() {
		List<IRenderer> all = new ArrayList<IRenderer>();
		
		Iterator<List<IRenderer>> itr = renderers.iterator();
		while (itr.hasNext()) {
			all.addAll(itr.next());
		}
		
		return all;
	}
	
	public int getCurrDsNr() {
		// Same fallback: the display set of the first renderer in that list; otherwise -1 is
		// returned.
		if (currDsNr == -1 && !renderers.isEmpty()) {
			List<IRenderer> fallback = renderers.iterator().next();
			if (!fallback.isEmpty()) {
				return fallback.get(0).getDisplaySetNr();
			}
		}
		return currDsNr;
	}

	public void removeLocalizer() {
		// Checking and setting the flag under the lock lets only the first call send the delete
		// event; later calls return at once.
		synchronized (this) {
			if (deleted) {
				return;
			}
			deleted = true;
		}

		IEvent deleteMarkupEvent = man.createEvent(
				eventDeleteMarkup);
		deleteMarkupEvent.setPayload(this);
		deleteMarkupEvent.setDestination(null, "markup.handler");
		deleteMarkupEvent.sendAsync();
	}

	public Color getVisibleCol() {
		return visColor;
	}

	public Color getInvisibleCol() {
		return invColor;
	}

	@Override
	public void modify(int idx, Point3d point) {
		JSONObject pl = new JSONObject();
		pl.put("xPos", point.x);
		pl.put("yPos", point.y);
		pl.put("zPos", point.z);

		// Target is the current display set or its fallback; when neither is known, the address
		// contains -1.
		int dstDsNr = getCurrDsNr();
		if(idx == 0) {
			// Centre the MPR position on the point; other handles pan the image there
			IEvent ctrEvent = man.createEvent(eventCenterPos);
			ctrEvent.setPayload(pl);
			ctrEvent.setDestination(null, "ch." + chan + ".ui.ds." + dstDsNr + ".front");
			ctrEvent.sendSync();		
		} else {
			IEvent ctrEvent = man.createEvent(eventCenterPan);
			ctrEvent.setPayload(pl);
			ctrEvent.setDestination(null, "ch." + chan + ".ui.ds." + dstDsNr + ".front");
			ctrEvent.sendSync();	
		}
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
	}

	@Override
	public int getStatePixTicket() {
		// Constant 0, so changes here come only through the meta ticket.
		return 0;
	}

	@Override
	public int getStateMetaTicket() {
		// Sum of the three counters; for example, 2 renderer changes, 1 activation and 3
		// navigation updates give 6.
		return ticketRenderer + ticketCurrDs + ticketNavi;
	}

	public void incNaviTicket() {
		ticketNavi++;
	}
	
	@Override
	public String getFrameOfReference() {
		return null;
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
	}

	@Override
	public boolean deleteMarkup() {
		// Unregisters the provider created in the constructor, so no further events reach
		// handleEvent.
		EventManager.getInstance().unregister(prov);
		return true;
	}

	@Override
	public MarkupType getMarkupType() {
		return MarkupType.Markup;
	}

	public void updateDisplay() {
		IEvent update = man.createEvent(eventDispUpdate);
		// Payload is the localizer's own display set number, not the activated one.
		update.setPayload(dsNr);
		update.setDestination(null, "ch." + chan + ".gui.handler");
		update.sendAsync();
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventDisplaySetActivation) {
			// The payload must be an Integer; activating the localizer's own set or the already
			// current one changes nothing.
			int ds = (Integer) event.getPayload();
			if (ds == dsNr) {
				return;
			}
			if (ds == currDsNr) {
				return;
			}

			currDsNr = ds;
			ticketCurrDs++;

			updateDisplay();
		} else if (event.getEventId() == eventLocUpdate) {
			// A navigation update only raises ticketNavi, and with it the meta ticket.
			ticketNavi++;
		} 
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}
}
