/*
 * Builds and refreshes a GWT panel listing markers: a header with a type filter and a restore
 * control, a scrolling marker list, and a status label. A serialized widget either creates a new
 * display or updates the existing one with the same uid, and both paths push the optional "params"
 * marker types into the filter and the editor. setContent stores the marker array from the content
 * bytes and sets the status, while updateProperties takes acquisition time, selected types and
 * deleted markers from "renInf". Each then rebuilds the list, which stays empty until setContent
 * has stored an array.
 */
package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.MarkerEditor;
import com.dalvelia.web.app.host.client.gui.display.neuro.MarkerEntry;
import com.dalvelia.web.app.host.client.gui.display.neuro.MarkerFilter;
import com.dalvelia.web.app.host.client.gui.display.neuro.MarkerRestore;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroContentPanel;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class  NeuroMarkerDisplay extends CustomDisplay
{
	protected static final String ProcessingHandlerPath;
	static
	{
		ProcessingHandlerPath = "neuro.processing";
	}

	public static NeuroMarkerDisplay modOrCreate(final SerializedWidget w,
                                                 final IHPWidget exist,
                                                 final ITopOverlayPlane pgPlane,
                                                 final ITopOverlayPlane dsPlane)
	{
		final String wigUid = w.getWigUid();
		// A missing widget or a different uid means a fresh display; a matching uid is assumed to
		// belong to a NeuroMarkerDisplay, so the cast below relies on that.
		if(exist == null || !exist.getWigUid().equals(wigUid))
			return create(wigUid, w, pgPlane, dsPlane);
		final NeuroMarkerDisplay nd = (NeuroMarkerDisplay)exist;
		mod(nd, w);
		return nd;
	}

	protected static NeuroMarkerDisplay create(final String wigUid,
                                               final SerializedWidget w,
                                               final ITopOverlayPlane pgPlane,
                                               final ITopOverlayPlane dsPlane)
	{
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so the
		// serialized widget must carry all three keys.
		final int dsNr = Integer.parseInt(w.get("dsNr"));
		final int tileIdx = Integer.parseInt(w.get("tileIdx"));
		final int updateIdx = Integer.parseInt(w.get("updateIdx"));
		// When "params" is absent, or is valid JSON but not an object, ui stays null and the type
		// lists are left untouched.
		final JSONObject ui = w.containsKey("params") ? JSONParser.parseStrict(w.get("params")).isObject() : null;

		final String mouseInteraction = w.get("mouse");
		final JSONObject mouseInteractionJson = mouseInteraction != null ? JSONParser.parseStrict(mouseInteraction).isObject() : null;
		final NeuroMarkerDisplay nd = new NeuroMarkerDisplay(dsNr, tileIdx, updateIdx, mouseInteractionJson, pgPlane, dsPlane, wigUid);
		if(ui != null)
			nd.updateUi(ui);
		return nd;
	}

	/**
	 * Only the params are reapplied; the existing display keeps the numbers it was created with.
	 */
	protected static void mod(final NeuroMarkerDisplay nd, final SerializedWidget w)
	{
		final JSONObject ui = w.containsKey("params") ? JSONParser.parseStrict(w.get("params")).isObject() : null;
		if(ui != null)
			nd.updateUi(ui);
	}

	protected DelayedPainterContext ctxt = new DelayedPainterContext();
	/**
	 * Stays 0 until a "renInf" with "dataAcqTimeMillis" arrives, and is handed to every
	 * MarkerEntry on each rebuild.
	 */
	protected long dataAcqTimeMillis;

	protected NeuroContentPanel cPanel;
	protected MarkerFilter filter;
	protected MarkerRestore restore;
	protected MarkerEditor editor;
	protected ScrollPanel scroll;
	protected FlowPanel markers;
	protected Label status;
	/**
	 * Null until the first setContent, and updateMarkerEntries returns early while it is null.
	 */
	protected JSONArray currMarkers;
	protected JSONObject deletedMarkers = new JSONObject();

	public NeuroMarkerDisplay(final int dsNr,
			final int tileIdx,
			final int updateIdx,
			final JSONObject mouseInteraction,
			final ITopOverlayPlane pgPlane,
			final ITopOverlayPlane dsPlane,
			final String wigUid)
	{
		super(wigUid, dsNr, tileIdx, updateIdx);
		getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		setStylePrimaryName("marker-panel");

		cPanel = new NeuroContentPanel();
		cPanel.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		cPanel.setStylePrimaryName("marker-panel");
		add(cPanel);

		final FlowPanel header = new FlowPanel();
		header.setStylePrimaryName("marker-header");

		// uiPath comes from CustomDisplay and is shared by the header controls and every
		// MarkerEntry.
		filter = new MarkerFilter(uiPath);
		header.add(filter);

		restore = new MarkerRestore(uiPath);
		header.add(restore);

		// Each header control holds the other as a closeable.
		filter.addCloseable(restore);
		restore.addCloseable(filter);

		cPanel.add(header);

		scroll = new ScrollPanel();
		scroll.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		scroll.setStylePrimaryName("marker-list-scroll");
		cPanel.add(scroll);

		markers = new FlowPanel();
		markers.setStylePrimaryName("marker-list");
		scroll.add(markers);

		status = new Label();
		status.setStylePrimaryName("marker-info");
		cPanel.add(status);

        // The editor is not placed in any panel here; the same instance is passed to every
        // MarkerEntry.
        editor = new MarkerEditor();
	}

	protected void updateUi(final JSONObject uiInfo)
    {
		// Any failure while applying types is logged and swallowed, so a malformed params payload
		// cannot break create or mod.
		try{
			if(uiInfo.containsKey("availtypes"))
			{
				// The same array goes to both, so the filter and the editor offer the same type
				// choices.
				final JSONArray availTypes = uiInfo.get("availtypes").isArray();
				filter.updateAvailableTypes(availTypes);
				editor.updateAvailableTypes(availTypes);
			}
		}catch(Throwable th){ ConsoleLog.log(Level.SEVERE, "Exception in updateUI", th); }
    }

	@Override
	public void setPixelSize(final int width, final int height)
	{
        super.setPixelSize(width, height);
		// The content panel is pinned to the top-left corner and resized to fill the whole
		// display.
		setWidgetPosition(cPanel, 0, 0);
        cPanel.setPixelSize(width, height);
	}

	@Override
	public DelayedPainterContext getDelayedContext()
	{
		return ctxt;
	}

	@Override
	protected void setContent(final JSONObject renContent, final byte[] content)
	{
		// The content must decode to a JSON object whose "ALL" member is the full marker array;
		// the selection filter is applied later, at rebuild.
		final JSONObject obj = JSONParser.parseStrict(new String(content)).isObject();
		currMarkers = obj.get("ALL").isArray();
		// A render error text replaces the status; otherwise the status reads "OK".
		if(renContent.containsKey("error"))
		{
			final String msg = renContent.get("error").isString().stringValue();
			status.setText(msg);
		}else{
			status.setText("OK");
		}
		updateMarkerEntries();

		paintContent();
	}

    @Override
	public void checkRemove()
	{
	}

	@Override
	public void updateProperties(final JSONObject info, final String url)
	{
		// Without "renInf", no state changes and the list is not rebuilt.
		if(!info.containsKey("renInf"))
		{
			ConsoleLog.log(Level.SEVERE, "NO RENINF!!!!!!!!!!!!!");
			return;
		}

		final JSONObject renInf = info.get("renInf").isObject();
		if(renInf.containsKey("dataAcqTimeMillis"))
			this.dataAcqTimeMillis = (long)renInf.get("dataAcqTimeMillis").isNumber().doubleValue();
		if(renInf.containsKey("selection"))
		{
			final JSONArray selectedTypes = renInf.get("selection").isArray();
			filter.updateSelectedTypes(selectedTypes);
		}
		if(renInf.containsKey("deleted"))
			deletedMarkers = renInf.get("deleted").isObject();
		updateMarkerEntries();

		paintContent();
	}

	protected void updateMarkerEntries()
	{
		// Both the list and the restore control are emptied on every rebuild, even when no markers
		// are stored yet.
		markers.clear();
		restore.clearMarkers();
		if(currMarkers == null)
			return;
		final JSONArray markersJSON = currMarkers;
		// first pass: largest type count among the selected markers, used to align the entries
		int nMaxTypes = 0;
		for(int i = 0;i < markersJSON.size();i ++)
		{
			final JSONObject mrk = markersJSON.get(i).isObject();
			if(!filter.isSelectedType(mrk))
				continue;
			final int nTypes = MarkerFilter.getTypeCount(mrk);
			if(nTypes > nMaxTypes)
				nMaxTypes = nTypes;
		}
		// Second pass: one entry per selected marker, each given the same nMaxTypes; for selected
		// markers with 1, 3 and 2 types, all three entries get 3, and an unselected marker with 5
		// types is not counted.
		for(int i = 0;i < markersJSON.size();i ++)
		{
			final JSONObject mrk = markersJSON.get(i).isObject();
			if(!filter.isSelectedType(mrk))
				continue;
			// Only the presence of the "d" key matters, not its value.
			final boolean deleted = mrk.containsKey("d");
			markers.add(new MarkerEntry(
						mrk, dataAcqTimeMillis,
						uiPath,
						deleted, nMaxTypes, editor));
		}
	}

	/**
	 * Empty here; setContent and updateProperties both call it after rebuilding the list.
	 */
	protected void paintContent()
	{
	}
}
