/*
 * Holds the seizure and user marker lists for one view of a recording and decides which of them
 * are found by time, hit-tested for resizing and painted. init must run before any other call: it
 * stores the view bounds, takes the "seizures" and "markers" arrays and derives the enabled kinds
 * from the selected marker types. Lookup and painting consider only enabled kinds and skip ids
 * listed in the deleted-markers object. The temporary marker set by setTmpMarker is painted
 * whatever the selection, and its id is left out of the list paints. addMarker and modifyMarker do
 * not edit the lists; they post asynchronous events to the destination.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class Markers {
    
    /**
     * Writes to the console log at SEVERE level, with a prefix naming this class.
     */
    protected void log(Object o) {
    	ConsoleLog.log(Level.SEVERE, "Markers: "+o);
    }
    
	/**
	 * Destination of the events sent by addMarker and modifyMarker.
	 */
	private String destination;
	/**
	 * Converts millisecond offsets and millimetres into canvas pixels for hit-testing and
	 * painting.
	 */
	private NeuroTrafo trafo;
	
	private long dataAcqTimeMillis;
	/**
	 * View bounds in milliseconds; all x positions are measured from viewFirstSampleMillis.
	 */
	private long viewFirstSampleMillis;
	private long viewLastSampleMillis;
	private JSONObject tmpMarker;
	private JSONArray markersSeizure;
	private JSONArray markersUser;
	private boolean markersSeizureEnabled;
	/**
	 * One flag per seizure type; a type number read from JSON is used directly as the index, so
	 * only types 0 to 3 fit.
	 */
	private boolean[] markersSeizureEnabledTypes = new boolean[4];
	private boolean markersUserEnabled;
	private JSONArray selectedMarkerTypes;
	/**
	 * Keyed by marker id; any id present here hides that marker from both lookup and painting.
	 */
	private JSONObject deletedMarkers;

	public Markers(String destination, NeuroTrafo trafo) {
		this.destination = destination;
		this.trafo = trafo;
	}

	/**
	 * Every call resets all enabled flags before deriving them again. A missing "seizures" or
	 * "markers" key leaves that list null, which lookup and paint treat as empty.
	 * selectedMarkerTypes and deletedMarkers are kept by reference, not copied.
	 */
	public void init(long dataAcqTimeMillis, long viewFirstSampleMillis, long viewLastSampleMillis, JSONObject markers, JSONArray selectedMarkerTypes, JSONObject deletedMarkers) {
		this.dataAcqTimeMillis = dataAcqTimeMillis;
		this.viewFirstSampleMillis = viewFirstSampleMillis;
		this.viewLastSampleMillis = viewLastSampleMillis;
		markersSeizure = markers.containsKey("seizures") ? markers.get("seizures").isArray() : null;
		for (int i=0; i<markersSeizureEnabledTypes.length; i++) {
			markersSeizureEnabledTypes[i] = false;
		}
		markersUser = markers.containsKey("markers") ? markers.get("markers").isArray() : null;
		this.selectedMarkerTypes = selectedMarkerTypes;
		this.deletedMarkers = deletedMarkers;
		markersSeizureEnabled = false;
		markersUserEnabled = false;

		// Derive the enabled marker kinds from the selected marker types.
		for (int ti=0; ti<selectedMarkerTypes.size(); ti++) {
			JSONObject type = selectedMarkerTypes.get(ti).isObject();
			if (type.get("sel").isBoolean().booleanValue()) {
				// The prefix is stored as a number holding a character code, so the value 49
				// becomes '1'.
				char idPrefix = (char)(int)type.get("idPrefix").isNumber().doubleValue();
				// Prefix '0' selected: all seizures and markers activated.
				if (idPrefix=='0') {
					markersSeizureEnabled = true;
					for (int i=0; i<markersSeizureEnabledTypes.length; i++) markersSeizureEnabledTypes[i] = true;
					markersUserEnabled = true;
					// Returning here ends the loop early, because '0' has already enabled every
					// kind and later entries could add nothing.
					return;
				}
				else if (idPrefix=='1') {
					markersSeizureEnabled = true;
					// Enables only the seizure type named by this entry; other selected seizure
					// entries add their own types. Prefixes other than '0', '1' and '7' are
					// ignored.
					markersSeizureEnabledTypes[(int)type.get("type").isNumber().doubleValue()] = true;
				}
				else if (idPrefix=='7') {
					markersUserEnabled = true;
				}
			}
		}
	}

	public String getId(JSONObject marker) {
		return marker.get("id").isString().stringValue();
	}

	public int getType(JSONObject marker) {
		return (int)marker.get("t").isNumber().doubleValue();
	}

	/**
	 * Seizure markers store "t" as an array of types, while getType reads "t" as one number; both
	 * forms share the same key.
	 */
	public int[] getTypes(JSONObject marker) {
		JSONArray typesArray = marker.get("t").isArray();
		int[] types = new int[typesArray.size()];
		for (int i=0; i<types.length; i++) {
			types[i] = (int)typesArray.get(i).isNumber().doubleValue();	
		}
		return types;
	}

	public void setType(JSONObject marker, int type) {
		marker.put("t", new JSONNumber(type));
	}

	public void setTypes(JSONObject marker, int[] types) {
		JSONArray typesArray = new JSONArray();
		for (int i=0; i<types.length; i++) {
			typesArray.set(i, new JSONNumber(types[i]));
		}
		marker.put("t", typesArray);
	}

	public long getFirstSampleMillis(JSONObject marker) {
		return (long)marker.get("b").isNumber().doubleValue();
	}

	public long getLastSampleMillis(JSONObject marker) {
		return (long)marker.get("e").isNumber().doubleValue();
	}

	/**
	 * Swaps the bounds so that "b" never exceeds "e"; for example (500, 200) stores b=200 and
	 * e=500, which allows a marker to be dragged leftward.
	 */
	public void setSamplesMillis(JSONObject marker, long firstSampleMillis, long lastSampleMillis) {
		if (lastSampleMillis<firstSampleMillis) {
			long tmp = firstSampleMillis;
			firstSampleMillis = lastSampleMillis;
			lastSampleMillis = tmp;
		}
		marker.put("b", new JSONNumber(firstSampleMillis));
		marker.put("e", new JSONNumber(lastSampleMillis));
	}
	
	/**
	 * Requires init to have found a "markers" array, because the id is derived from that list's
	 * size.
	 */
	public JSONObject createMarker() {
		JSONObject marker = new JSONObject();
		// The id is the user marker count plus one, e.g. 3 markers give id 4; it is stored as a
		// string, as getId reads it.
		marker.put("id", new JSONString(String.valueOf(markersUser.size()+1)));
		return marker;
	}


	public void setTmpMarker(JSONObject tmpMarker) {
		this.tmpMarker = tmpMarker;
	}

	/**
	 * Add the marker to the list of markers.
	 * @param marker
	 */
	public void addMarker(JSONObject marker) {
		// Leaves markersUser unchanged; the marker is handed to the destination in an asynchronous
		// event.
		IEvent e = EventManager.getInstance().createEvent("markers.addMarker");
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(marker);
		e.sendAsync();
	}

	/**
	 * Modify the marker element in the list of markers.
	 * @param marker
	 */
	public void modifyMarker(JSONObject marker) {
		IEvent e = EventManager.getInstance().createEvent("markers.updateMarker");
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(marker);
		e.sendAsync();
	}

	/**
	 * Find the marker for the passed date/time.
	 * @param relTimeMillis
	 * @return null when noone of the markers match the passed date/time.
	 */
	
	public JSONObject getMarker(long relTimeMillis) {
		// Seizure markers take precedence: the user list is searched only when no enabled seizure
		// marker covers the time.
		JSONObject seizureMarker;
		if (markersSeizureEnabled && (seizureMarker = getMarker(relTimeMillis, markersSeizure))!=null) {
			return seizureMarker;
		}
		JSONObject userMarker;
		if (markersUserEnabled && (userMarker = getMarker(relTimeMillis, markersUser))!=null) {
			return userMarker;
		}
		return null;
	}

	/**
	 * Searches from the end of the list, so a later marker wins where markers overlap. The
	 * interval is half-open: b=1000, e=2000 matches 1000 up to 1999. Deleted ids are passed over,
	 * so an older marker under a deleted one can still match.
	 */
	private JSONObject getMarker(long relTimeMillis, JSONArray markers) {
		if (markers==null) return null;
		int n = markers.size();
		// Last have higher priority :-)
		for (int i=n-1; i>=0; i--) {
			JSONObject marker = markers.get(i).isObject();
			if (relTimeMillis>=getFirstSampleMillis(marker) && relTimeMillis<getLastSampleMillis(marker)) {
				String id = getId(marker);
				if (!deletedMarkers.containsKey(id)) {
					return marker;
				}
			}
		}
		return null;
	}

	/**
	 * Check if the position is in the resize areas of the marker at left or the right side or both.
	 * @param marker
	 * @param relTimeMillis
	 * @return -1 on the left side is in the active area 1 the right side and 0 in noone of them.
	 */
	public int getMarkerResizeArea(JSONObject marker, long relTimeMillis) {
		// The grab band is 10 mm wide in pixels. The left band spans [x1, x1+area] and the right
		// band spans [x2-area, x2]; the left side is tested first. For a narrow marker with
		// x1=100, x2=105 and area=40, a click at x=103 returns -1.
		double area = trafo.mm2pixX(10);
		long markerFirstSampleMillis = getFirstSampleMillis(marker);
		long markerLastSampleMillis = getLastSampleMillis(marker);
		double x1 = trafo.ms2pix(markerFirstSampleMillis - viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis - viewFirstSampleMillis);
		double x = trafo.ms2pix(relTimeMillis - viewFirstSampleMillis);
		if (x>=x1 && x<=(x1+area)) return -1;
		if (x<=x2 && x>=(x2-area)) return 1;
		return 0;
	}

	/**
	 * Paints all markers.
	 * @param gc
	 * @param w
	 * @param h
	 */
	public void paint(Context2d gc, int w, int h) {
		// The temporary marker is painted first. Its id is then passed to the list paints, so that
		// the list copy of a marker being edited is not drawn as well at its old position.
		String tmpMarkerId = null;
		// Paint tmp marker independent of selection status.
		JSONObject tmpMarker = this.tmpMarker;
		if (tmpMarker!=null) {
			tmpMarkerId = getId(tmpMarker);
			paint(tmpMarker, '7', gc, w, h);
		}
		if (markersSeizureEnabled) {
			paint(gc, w, h, tmpMarkerId, markersSeizure, '1');
		}
		if (markersUserEnabled) {
			paint(gc, w, h, tmpMarkerId, markersUser, '7');
		}
	}
	
	/**
	 * In the seizure list, a marker is drawn only when at least one of its types is enabled.
	 */
	private void paint(Context2d gc, int w, int h, String tmpMarkerId, JSONArray markers, char idPrefix) {
		if (markers==null) return;
		int n = markers.size();
		for (int i=0; i<n; i++) {
			JSONObject marker = markers.get(i).isObject();
			String id = getId(marker);
			if (tmpMarkerId==null || !tmpMarkerId.equals(id)) {
				if (idPrefix=='1') {
					boolean enabled = false;
					int[] types = getTypes(marker);
					for (int j=0; j<types.length; j++) {
						if (markersSeizureEnabledTypes[types[j]]) {
							enabled = true;
							break;
						}
					}
					if (!enabled) continue;
				}
				if (!deletedMarkers.containsKey(id)) {
					paint(marker, idPrefix, gc, w, h);
				}
			}
		}
	}

	private void paint(JSONObject marker, char idPrefix, Context2d gc, int w, int h) {
		if (marker==null) return;
		long markerFirstSampleMillis = getFirstSampleMillis(marker);
		long markerLastSampleMillis = getLastSampleMillis(marker);			
		// Draws only markers that overlap the view: those starting before its last sample and
		// ending at or after its first sample.
		if (markerFirstSampleMillis<viewLastSampleMillis && markerLastSampleMillis>=viewFirstSampleMillis) {
			double y1 = 0;
			double y2 = h;
			double x1 = trafo.ms2pix(markerFirstSampleMillis - viewFirstSampleMillis);
			double x2 = trafo.ms2pix(markerLastSampleMillis - viewFirstSampleMillis);
			// Rounds to whole pixels. A marker of zero width is then given one canvas-scale unit,
			// so that an instantaneous marker stays visible.
			x1 = (int)(x1+0.5);
			x2 = (int)(x2+0.5);
			if (x2==x1) x2 = x1+trafo.getCanvasScale();
			switch (idPrefix) {
			case '1':
				// Seizure bands are widened by two canvas-scale units on each side and coloured by
				// their first type.
				x1 -= trafo.getCanvasScale()*2;
				x2 += trafo.getCanvasScale()*2;
				gc.setFillStyle(TrendPanelSeizures.getColor(getTypes(marker)[0]));
				break;
			case '7':
				gc.setFillStyle("#ff0000");
				break;
			default:
				// The callers in this class pass only '1' or '7', so this colour is reached only
				// by other prefixes.
				gc.setFillStyle("#00ffff");
				break;
			}
			// The band is filled at 30% opacity so the signal stays visible beneath it. Alpha is
			// then restored to 1.0, so later drawing on the same context is not translucent.
			gc.setGlobalAlpha(0.3);
			gc.fillRect(x1, y1, x2-x1, y2-y1);
			gc.setGlobalAlpha(1.0);
		}
	}

	
}
