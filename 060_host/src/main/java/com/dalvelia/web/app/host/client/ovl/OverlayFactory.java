/*
 * Maps overlay type strings from JSON descriptors to constructor objects and builds overlays from
 * them. A single eager instance fills the table once, in its private constructor. createOverlay
 * reads the descriptor's "type", looks up the constructor for it and passes the descriptor and
 * context on to that constructor.
 */
package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.focus.FocusUiOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.livesync.LiveSyncOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.localizer.LocalizerOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.AngleOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.CircleOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.DemographicsOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.InfoOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.LineOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.OrientationOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.PerformanceOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.PointOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.WarningsOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.markup.WhiteboardOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.mprplane.MPRPlaneOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.overlayui.OverlayUiOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.pdf.PdfOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.progressbar.ProgressBarOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.quadrant.QuadrantOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.report.ReportOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.sideui.SideUiOverlayConstr;
import com.dalvelia.web.app.host.client.vec.Matrix;

import java.util.HashMap;
import java.util.Map;

// overlay registration
public class OverlayFactory {

	/**
	 * Created when the class loads, so every caller shares one registry.
	 */
	private static final OverlayFactory instance = new OverlayFactory();
	public static OverlayFactory getInstance() {
		return instance;
	}
	
	/**
	 * Keys are the "type" values of overlay descriptors; each maps to one constructor object,
	 * which can build any number of overlays.
	 */
	private Map<String, IOverlayConstr> overlays = new HashMap<String, IOverlayConstr>();
	
	// register
	private OverlayFactory() {
		overlays.put("progress", new ProgressBarOverlayConstr());
		overlays.put("contextmenu", new ContextMenuOverlayConstr());
		overlays.put("mprplane", new MPRPlaneOverlayConstr());
		overlays.put("overlayui", new OverlayUiOverlayConstr());
		overlays.put("markup.line", new LineOverlayConstr()); 
		overlays.put("markup.circle", new CircleOverlayConstr()); 
		overlays.put("markup.angle", new AngleOverlayConstr()); 
		overlays.put("markup.point", new PointOverlayConstr());		
		overlays.put("markup.demogr", new DemographicsOverlayConstr());		
		overlays.put("markup.warnings", new WarningsOverlayConstr());		
		overlays.put("markup.info", new InfoOverlayConstr());		
		overlays.put("markup.perf", new PerformanceOverlayConstr());		
		overlays.put("markup.ori", new OrientationOverlayConstr());		
		overlays.put("markup.loci", new LocalizerOverlayConstr());
		overlays.put("sideui", new SideUiOverlayConstr());
		overlays.put("focusui", new FocusUiOverlayConstr());		
		overlays.put("markup.whitebrd", new WhiteboardOverlayConstr());
		overlays.put("markup.report", new ReportOverlayConstr());
		overlays.put("markup.quadrant", new QuadrantOverlayConstr());
		// "markup.bcon" reuses the line constructor, so such descriptors become line overlays.
		overlays.put("markup.bcon", new LineOverlayConstr());
		overlays.put("markup.live", new LiveSyncOverlayConstr());
		overlays.put("markup.pdf", new PdfOverlayConstr());
	}
	
	// extract json elements
	public String getOverlayType(JSONObject ovlDescr) {
		// The key must be present and hold a JSON string. A missing key or a non-string value
		// makes isString or stringValue run on null and throw NullPointerException.
		return ovlDescr.get("type").isString().stringValue();
	}
	public String getOverlayId(JSONObject ovlDescr) {
		// Same rule as the type: "id" must be a JSON string.
		return ovlDescr.get("id").isString().stringValue();
	}

	// create from json
	public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo,
		Matrix da2di) {
		// Type strings must match a key exactly, e.g. "markup.line"; "line" alone finds nothing.
		IOverlayConstr constr = overlays.get(getOverlayType(ovlDescr));
		if(constr == null) {
			// An unknown type yields no overlay rather than an error, so callers must handle null.
			return null;
		}
		
		// The constructor gets the remove callback, the interaction controller, the rendition info
		// and the transform matrix unchanged.
		return constr.createOverlay(ovlDescr, callback, controller, renInfo, da2di);
	}
}
