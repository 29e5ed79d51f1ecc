/*
 * Container widget for one data set, keyed by the descriptor's "id". On start it sends synchronous
 * events to "markup.handler" to create demographics and orientation markups and to set annotation
 * visibility, then starts its children. finish stops the children first and then asks the same
 * handler to clear that data set's markups. The markupsChecked flag links the two: start sets it
 * and finish resets it, so markups are requested again only after a finish. Screen capture,
 * fullscreen and renderer visibility go to the first child, which fullscreen and visibility cast
 * to GwtkIbxsWidget.
 */
package com.dalvelia.ui.gwtk.ds;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.gwtk.ibxs.GwtkIbxsWidget;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GwtkDsWidget extends GwtkContainerWidget implements IDsWidget {

	/**
	 * Event ids are looked up by name once, when the class loads, and are shared by all instances.
	 */
	protected final static int eventCreateMarkup = EventManager.getEventId("createMarkup");
	protected final static int eventClearMarkups = EventManager.getEventId("clearMarkups");
	protected final static int eventToggleAnnos = EventManager.getEventId("action.toggleAnnos");

	protected boolean markupsChecked = false;

	public GwtkDsWidget(WidgetDescr descr) {
		super(descr);
	}

	@Override
	public void start() {
		// The markups are created only on the first start; later restarts skip this block until
		// finish() clears the markups, so the markup handler does not get duplicates.
		if (!markupsChecked) {
			Map<String, Object> params = (Map<String, Object>) descr.get("demographics");
			if (params != null) {
				IEvent demographicsMarkup = EventManager.getInstance().createEvent(eventCreateMarkup);
				demographicsMarkup.setPayload(new Object[] { "Markup.Demographics", (String) descr.get("id"), params });
				demographicsMarkup.setDestination(null, "markup.handler");
				// The reply must carry an Integer under "markup.id", since unboxing a missing
				// value throws NullPointerException; the id is kept in the descriptor under
				// "demographics.id".
				int id = (Integer) demographicsMarkup.sendSync().get("markup.id");

				descr.put("demographics.id", id);

				IEvent oriMarkup = EventManager.getInstance().createEvent(eventCreateMarkup);
				oriMarkup.setPayload(new Object[] { "Markup.Orientation", (String) descr.get("id"), params });
				oriMarkup.setDestination(null, "markup.handler");
				// Only the request matters here; the returned value is not used.
				oriMarkup.sendSync().get("markuphandler");
			}

			String annotations = (String) descr.get("annotations");
			if (annotations != null) {
				IEvent annosVisibility = EventManager.getInstance().createEvent(eventToggleAnnos);
				annosVisibility.setPayload(new JSONObject().put("visibility", annotations));
				annosVisibility.setDestination(null, "markup.handler");
				annosVisibility.sendSync().get("markuphandler");
			}

			// Set even when neither key is present, so the descriptor is checked just once per
			// widget until finish() clears its markups.
			markupsChecked = true;
		}

		// Children start only after the markup requests above have been sent.
		super.start();

	}

	/**
	 * Needs at least one child, because the whole capture comes from the first one.
	 */
	public Map<String, Object> screenCapture(Map<String, Object> params) {
		//the first child holds the ibxs
		return children.get(0).screenCapture(params);
	}

	public int getDsNr() {
		// The id is stored as a decimal string, e.g. "4" gives 4; a non-numeric id throws
		// NumberFormatException.
		return Integer.parseInt((String) descr.get("id"));
	}

	public String getImgSetKey() {
		return (String) descr.get("ik");
	}

	public void setFullscreenMode(int ibxNr, boolean isFullscreen) {
		((GwtkIbxsWidget) children.get(0)).setFullscreenMode(ibxNr, isFullscreen);
	}

	public void visibleRenderers(List<String> renPaths) {
		((GwtkIbxsWidget) children.get(0)).visibleRenderers(renPaths);
	}

	public void finish() {
		super.finish();

		Map<String, Object> params = (Map<String, Object>) descr.get("demographics");
		if (params != null) {
			IEvent demographicsMarkup = EventManager.getInstance().createEvent(eventClearMarkups);
			// Builds the markup path from channel and id, e.g. chan "A" and id "4" give
			// "ch.A.ds.4.markup".
			demographicsMarkup.setPayload("ch." + (String) params.get("chan") + ".ds." + (String) descr.get("id") + ".markup");
			demographicsMarkup.setDestination(null, "markup.handler");
			demographicsMarkup.sendSync().get("markuphandler");
			// Reset only when demographics are present, so the next start requests the markups
			// again.
			markupsChecked = false;
		}
	}

	public String toString() {

		StringBuilder buf = new StringBuilder();
		buf.append("GwtkDsWidget@" + Integer.toHexString(hashCode()));
		buf.append(" ");
		buf.append("DsNr=" + descr.get("id"));
		buf.append(" ");
		buf.append("IsKy=" + descr.get("ik"));
		return buf.toString();
	}
}
