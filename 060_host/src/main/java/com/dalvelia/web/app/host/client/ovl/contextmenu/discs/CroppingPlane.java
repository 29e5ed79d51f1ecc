/*
 * Places one cropping-plane button on the disc ring. The plane's "vec" becomes an angle through
 * the da2di matrix, and update(panel) turns that angle into a point on a circle around the panel
 * centre whose radius is the outer radius minus half the button size. Without "vec" there is no
 * button, and every method returns at once.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.vec.Vector3;
import com.dalvelia.web.lib.shared.client.action.RotateDiscAction;

public class CroppingPlane {
	protected ResizableButton button;
	protected double angle;
	protected double radius;
	protected Vector3 vec;
	
	public CroppingPlane(JSONObject planeDescr, ContextMenuOverlay contextMenu, Matrix da2di) {
		JSONValue val = planeDescr.get("vec");
		if (val == null) return;
		this.vec = new Vector3(val.isArray());
		int s = Disc.getStaticButtonSize(contextMenu.getWidget());
		this.button = ButtonFactory.getInstance().createPushButton(planeDescr, contextMenu, s);
		this.radius = contextMenu.getWidget().getOuterRadius()-s/2.0;
		if (da2di != null) {
			Vector3 vec2 = this.vec.clone_();
			da2di.transform(vec2);
			// The -π/2 here is undone by the +π/2 in update(panel), so the button ends up at
			// calcAngle's angle. A NaN angle falls back to π/4.
			this.angle = RotateDiscAction.calcAngle(vec2.x, vec2.y)-Math.PI/2;
			if (Double.isNaN(this.angle)) this.angle = Math.PI/4.0;
		}
	}

	public void activate(ContextMenuPanel panel) {
		if (this.vec == null) return;
		panel.add(this.button.btn);
	}
	
	public void update(Matrix da2di) {
		if (this.vec == null) return;
		Vector3 vec2 = this.vec.clone_();
		da2di.transform(vec2);
		this.angle = RotateDiscAction.calcAngle(vec2.x, vec2.y)-Math.PI/2;
		if (Double.isNaN(this.angle)) this.angle = Math.PI/4.0;
	}
	
	public void update(ContextMenuPanel panel) {
		if (this.vec == null) return;
		double x = this.radius * Math.cos(this.angle+Math.PI/2)+(panel.getPanelWidth()/2);
		double y = this.radius* Math.sin(this.angle+Math.PI/2)+(panel.getPanelHeight()/2);
		// Taking away half the button's width and height centres the button on the computed point.
		panel.setWidgetPosition(this.button.btn,(int)(x)-(this.button.width/2),(int)(y)-(this.button.height/2));
	}
	
	public void disable(ContextMenuPanel panel) {
		if (this.vec == null) return;
		panel.remove(this.button.btn);
	}
	
	public double getAngle() {
		return this.angle;
	}
	
	/**
	 * angleCorrection uses this to spread the planes apart; the value lasts until the next
	 * update(Matrix).
	 */
	public void setAngle(double angle) {
		this.angle = angle;
	}
}
