/*
 * Builds the control-panel overlay from a description whose areas array lists typed content areas.
 * It creates one content object per known type, in array order, and wraps them in an
 * OverlayUiOverlay. One DisplayDimensionSource made from the callback is shared by the buttons of
 * every area.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.IOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.DisplayDimensionSource;
import com.dalvelia.web.app.host.client.vec.Matrix;

import java.util.ArrayList;
import java.util.List;

public class OverlayUiOverlayConstr implements IOverlayConstr {

	@Override
	public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo, Matrix da2di) {
		DisplayDimensionSource dimSource = new DisplayDimensionSource(callback);
		JSONArray areas = ovlDescr.get("areas").isArray();
		List<IOverlayUiContent> content = new ArrayList<IOverlayUiContent>();
		for (int i = 0; i < areas.size(); i++) {
			JSONObject jo = areas.get(i).isObject();
			String type = jo.get("type").isString().stringValue();
			// Types must match exactly; an unknown type is skipped, so its area does not appear.
			// Only zoom areas get the interaction controller.
			if ("zoom".equals(type)) {
				content.add(new ZoomContent(jo, renInfo, dimSource, controller));
			} else if ("pan".equals(type)) {
				content.add(new PanContent(jo, renInfo, dimSource));
			} else if ("rot.2d".equals(type)) {
				content.add(new Rot2dContent(jo, renInfo, dimSource));
			} else if ("rot.3d".equals(type)) {
				content.add(new Rot3dContent(jo, renInfo, dimSource));
			} else if ("button".equals(type)) {
				content.add(new ButtonContent(jo, renInfo, dimSource));
			}
		}
		// List order decides the order in which widgets are added to the pane.
		return new OverlayUiOverlay(content, callback);
	}

}
