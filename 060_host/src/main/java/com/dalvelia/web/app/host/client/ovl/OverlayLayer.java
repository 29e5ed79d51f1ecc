/*
 * Keeps the live overlays of one view in a map keyed by the id that OverlayFactory derives from
 * each JSON description, and mirrors their widgets into one parent AbsolutePanel. updateOverlays
 * reconciles that map against a fresh description array by creating, updating or dropping
 * overlays. paintOverlays and resize then draw only the described overlays whose id is already in
 * the map. updateProperties caches the latest property object in lastInfo and derives the two
 * transforms from it, and overlays created later are given that cached object so they start in
 * step. Each mouse check asks the overlays in turn with lo2di and stops at the first one that
 * claims the event.
 */
package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ILocalManipulationTarget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.vec.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OverlayLayer {
	/**
	 * The constructor may replace this with a map supplied by the caller, which is then used
	 * directly rather than copied.
	 */
	protected Map<String, IOverlay> overlays = new HashMap<String, IOverlay>();
	/**
	 * Handed to OverlayFactory whenever an overlay is created; it is reassigned to a new Matrix
	 * when properties carry "da2di", so overlays created earlier keep the instance they were
	 * given.
	 */
	protected Matrix da2di;
	/**
	 * Identity until properties carry "di2lo", then the sparse inverse of that matrix; it is
	 * passed to every mouse check.
	 */
	protected Matrix lo2di;
	/**
	 * Stays null until the first updateProperties(info), and while null, resize and the
	 * no-argument updateProperties do nothing.
	 */
	protected JSONObject lastInfo = null;
	protected AbsolutePanel parent;

	public OverlayLayer(AbsolutePanel parent, Matrix da2di) {
		this(parent, da2di, new HashMap<String, IOverlay>());
	}

	public OverlayLayer(AbsolutePanel parent, Matrix da2di,
			Map<String, IOverlay> overlays) {
		this.parent = parent;
		// saving da2di
		this.da2di = da2di;
		this.overlays = overlays;
		this.lo2di = new Matrix();
	}
	
	/**
	 * A non-zero parent size overrides the arguments, e.g. parent 800x0 with arguments 640x480
	 * gives 800x480; only overlays listed in lastInfo's "ovls" and present in the map are resized
	 * and then repainted against origWidth/origHeight.
	 */
	public void resize(Context2d gc, int width, int height, int origWidth, int origHeight) {
		// parent dimension may be 0, keep the given size then
		if (parent.getOffsetWidth() != 0)
			width = parent.getOffsetWidth();
		if (parent.getOffsetHeight() != 0) 
			height = parent.getOffsetHeight();
		
		if (lastInfo == null) return;
		// A missing "ovls" key and a non-array value both yield null and end the call.
		JSONArray ovls = lastInfo.containsKey("ovls")? lastInfo.get("ovls").isArray() :null;
		if (ovls == null) return;
		
		for(int i=0; i<ovls.size(); i++) {
			JSONObject ovlDescr = ovls.get(i).isObject();

			if (ovlDescr != null) {
				String id = OverlayFactory.getInstance().getOverlayId(ovlDescr);
				
				IOverlay ovl = overlays.get(id);
				if (ovl != null) {

					ovl.resize(parent, width, height);
					ovl.paint(ovlDescr, gc, origWidth, origHeight);
				}
			}
		}
	}

	/**
	 * Detaches every widget of every overlay and then empties the map; lastInfo and both matrices
	 * are kept.
	 */
	public void clear() {
		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			Widget[] wigs = ovl.next().getWidgets();

			// supporting overlays with two or more widgets
			for (int w = 0; w < wigs.length; w++) {
				wigs[w].removeFromParent();
			}
		}

		overlays.clear();
	}
	
	/**
	 * Finds the key by a full scan of the map, detaches the overlay's widgets, drops the entry and
	 * then removes the widgets from parent as well; an overlay not in the map leaves removeType
	 * null, but its widgets are still detached.
	 */
	public void removeOverlay(IOverlay ovl){
		
		String removeType = null;
		Iterator<Map.Entry<String, IOverlay>> entryItr = overlays.entrySet().iterator(); 
		
		while(entryItr.hasNext()){
			Map.Entry<String, IOverlay> entry = entryItr.next();
			// Compared by reference, and the scan does not stop, so if one instance sits under
			// several keys, only the last key visited is removed.
			if(entry.getValue() == ovl)
				removeType = entry.getKey();
		}
			
		Widget[] wigs = ovl.getWidgets();

		// supporting overlays with two or more widgets
		for (int w = 0; w < wigs.length; w++) {
			wigs[w].removeFromParent();
		}
		
		overlays.remove(removeType);
		for(int w=0; w<wigs.length; w++){
			parent.remove(wigs[w]);
		}
	}
	
	/**
	 * Returns null and leaves the panel untouched when the factory builds nothing. Widgets are
	 * added to parent before resize so the overlay is attached when it measures, update gets no
	 * DelayedPainter, and an existing entry with the same id is replaced in the map without its
	 * widgets being detached.
	 */
	public IOverlay addOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo){
		IOverlay ovl = OverlayFactory.getInstance().createOverlay(ovlDescr, callback, controller, renInfo, da2di);
		if (ovl == null) {
			return null;
		}
		String id = OverlayFactory.getInstance().getOverlayId(ovlDescr);

		int width = parent.getOffsetWidth();
		int height = parent.getOffsetHeight();

		// Overlays supports one or two widgets
		Widget[] wigs = ovl.getWidgets();

		for (int w = 0; w < wigs.length; w++) {
			parent.add(wigs[w]);
		}

		ovl.resize(parent, width, height);
		
		overlays.put(id,ovl);
		ovl.update(ovlDescr, null, renInfo);
		
		if (lastInfo != null) {
			ovl.updateProperties(lastInfo);
		}
		
		return ovl;
	}
	
	public boolean isEmpty(){
		return overlays.isEmpty();
	}

	public void updateProperties(JSONObject info) {
		lastInfo = info;
		JSONValue da2diV = info.get("da2di");
		if (da2diV != null) {
			da2di = new Matrix(da2diV.isArray());
		}

		JSONValue di2loV = info.get("di2lo");
		if (di2loV != null) {
			// sparseInvert works in place on the fresh matrix, so lo2di is only published once
			// inverted.
			Matrix matrix = new Matrix(di2loV.isArray());
			matrix.sparseInvert();
			lo2di = matrix;
		}

		if (overlays == null) {
			return;
		}

		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			ovl.next().updateProperties(info);
		}
			
	}
	
	/**
	 * Re-sends the cached lastInfo to every overlay, for callers that hold no property object of
	 * their own.
	 */
	public void updateProperties() {
		if (overlays == null) {
			return;
		}

		if (lastInfo == null) {
			return;
		}
		
		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			ovl.next().updateProperties(lastInfo);
		}
	}

	/**
	 * A null array clears everything. Otherwise the first pass records each id, creates missing
	 * overlays the same way addOverlay does but with dp, and updates the ones that already exist;
	 * the second pass drops every map entry whose id was not listed.
	 */
	public void updateOverlays(IOverlayRemoveCallback callback,
			JSONArray ovls, GlobalInteractionController controller , RenditionInfo renInfo, DelayedPainter dp) {

		if (ovls == null) {
			clear();
			return;
		}
		int width = parent.getOffsetWidth();
		int height = parent.getOffsetHeight();
		// insert new overlays
		List<String> currIds = new ArrayList<String>(ovls.size());

		for (int i = 0; i < ovls.size(); i++) {
			JSONObject ovlDescr = ovls.get(i).isObject();

			// save new overlay ids
			String id = OverlayFactory.getInstance().getOverlayId(ovlDescr);
			
			// Recorded even when creation fails, which is harmless because such an id never enters
			// the map.
			currIds.add(id);

			IOverlay ovl = overlays.get(id);

			if (ovl == null) {
				// insert new overlay
				ovl = OverlayFactory.getInstance().createOverlay(ovlDescr,
						callback, controller, renInfo, da2di);

				if (ovl != null) {
					// New overlay was created
					Widget[] wigs = ovl.getWidgets();

					for (int w = 0; w < wigs.length; w++) {
						parent.add(wigs[w]);
					}

					ovl.resize(parent, width, height);
					
					overlays.put(id,ovl);
					ovl.update(ovlDescr, dp, renInfo);

					if (lastInfo != null) {
						ovl.updateProperties(lastInfo);
					}
				}
			} else {
				// update existing overlay
				ovl.update(ovlDescr, dp, renInfo);
			}
		}
		// Remove Overlays without current
		Iterator<String> overlaysItr = overlays.keySet().iterator();

		while(overlaysItr.hasNext()){
			String id = overlaysItr.next();

			// Outdated overlays are only detached from their own parent here, with no
			// parent.remove call.
			if (!currIds.contains(id)) {
				// Remove outdated overlay
				Widget[] wigs = overlays.get(id).getWidgets();

				// supporting overlays with two or more widgets
				for (int w = 0; w < wigs.length; w++) {
					wigs[w].removeFromParent();
				}

				// remove through the iterator while iterating
				overlaysItr.remove();
			}
		}
	}

	/**
	 * Takes the original size from renInfo's local interaction target, so renInfo must be
	 * non-null, and draws in array order, skipping descriptions whose id has no overlay.
	 */
	public void paintOverlays(Context2d gc, JSONArray ovls, RenditionInfo renInfo){
		if (overlays == null) {
			return;
		}

		if (ovls == null) {
			return;
		}
		
		ILocalManipulationTarget lt = renInfo.getLocalInteractionTarget();
		int wi = lt.getOriginalWidth();
		int hi = lt.getOriginalHeight();
		
		for (int i = 0; i < ovls.size(); i++) {
			JSONObject ovlDescr = ovls.get(i).isObject();

			String id = OverlayFactory.getInstance().getOverlayId(ovlDescr);

			IOverlay ovl = overlays.get(id);
			
			if (ovl != null) {
				ovl.paint(ovlDescr, gc, wi, hi);
			}
		}
	}

	/**
	 * HashMap order is unspecified, so when several overlays would claim the press, which one gets
	 * it is undefined; later overlays are not asked.
	 */
	public boolean checkOverlayMouseDown(int xPos, int yPos, int button) {
		// 0. check if it is inside one of the overlays
		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			if (ovl.next().checkOverlayMouseDown(xPos, yPos, button, lo2di)) {
				return true;
			}
		}

		return false;
	}

	public boolean checkOverlayMouseMove(int xPos, int yPos) {
		// 0. check if it is inside one of the overlays
		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			if (ovl.next().checkOverlayMouseMove(xPos, yPos, lo2di)) {
				return true;
			}
		}

		return false;
	}

	public boolean checkOverlayMouseUp(int xPos, int yPos, int button) {
		// 0. check if it is inside one of the overlays
		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			if (ovl.next().checkOverlayMouseUp(xPos, yPos, button, lo2di)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first non-null string an overlay reports, or null when none does.
	 */
	public String checkOverlayMouseHover(int xPos, int yPos) {
		Iterator<IOverlay> ovl = overlays.values().iterator();

		while (ovl.hasNext()) {
			String cs = ovl.next().checkOverlayMouseHover(xPos, yPos, lo2di);

			if (cs != null) {
				return cs;
			}
		}

		return null;
	}
}
