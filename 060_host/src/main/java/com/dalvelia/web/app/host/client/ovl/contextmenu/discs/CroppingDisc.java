/*
 * Shows a cropping disc: buttons for the cropping planes sit on the ring at angles taken from the
 * da2di matrix, and the remaining buttons sit on an arc just outside the ring. The constructor
 * splits the "btns" entries into planes (loc "disc") and side buttons. activate adds everything to
 * the shared panel, registers the cropping interaction and positions the buttons; disable removes
 * them again. angleCorrection keeps neighbouring planes apart before each repositioning.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;
import com.dalvelia.web.app.host.client.vec.Matrix;

import java.util.ArrayList;
import java.util.List;

public class CroppingDisc extends Disc {

	protected CroppingDiscInteraction cropInteraction;
	protected List<CroppingPlane> planes = new ArrayList<CroppingPlane>();
	protected boolean active = false;
	/**
	 * Holds the same planes as the list, but angleCorrection reorders them in place by ascending
	 * angle. It stays null when the description has no "btns", and updatePlanes checks for that.
	 */
	protected CroppingPlane[] sortedPlanes;
	protected List<Widget> sideButtons = new ArrayList<Widget>();
	
	public CroppingDisc(JSONObject sectionDescr, ContextMenuOverlay contextMenu, Matrix da2di) {
		super(sectionDescr.get("discinfo"), contextMenu);
		this.cropInteraction = new CroppingDiscInteraction(this);
		JSONValue val = sectionDescr.get("btns");
		if (val  == null) return;
		JSONArray btns = val.isArray(); 
		for (int i = 0; i < btns.size(); i++){
			JSONObject btnDescr = btns.get(i).isObject();
			val = btnDescr.get("loc");
			// A "loc" value, when present, must be a JSON string. Entries without one become side
			// buttons.
			if ((val != null)&&("disc".equals(val.isString().stringValue()))) {
				this.planes.add(new CroppingPlane(btnDescr,contextMenu,da2di));
			} else {
				this.sideButtons.add(ButtonFactory.getInstance().createPushButton(btnDescr, contextMenu, Disc.getStaticButtonSize(contextMenu.getWidget())).btn);
			}
		}
		this.sortedPlanes = new CroppingPlane[this.planes.size()];
		for (int i = 0; i < this.planes.size(); i++) {
			this.sortedPlanes[i] = this.planes.get(i);
		}
	}
	
	@Override
	public void activate() {
		super.activate();
		for (int i = 0; i < this.planes.size(); i++) {
			this.planes.get(i).activate(this.panel);
		}
		this.interactionHandler.register(this.cropInteraction);
		for (int i = 0; i < this.planes.size(); i++) {
			this.planes.get(i).update(this.panel);
		}
		int s = Disc.getStaticButtonSize(this.panel);
		// This is the step in radians between neighbouring side buttons; button 0 starts at 0.2π.
		double angle = 0.2243994752564138; 
		for (int i = 0; i < this.sideButtons.size(); i++) {
			Widget w = this.sideButtons.get(i);
			// Side buttons sit on a circle s/2+2 pixels beyond the outer radius, around the panel
			// centre. For example, outer radius 100 and s 20 give distance 112, so button 0 at
			// 0.628 rad lands about 91 px right of centre before moving back by s/2.
			int x = (int)(((this.panel.getOuterRadius()+(s/2)+2)*Math.cos((i*angle)+(2*Math.PI*0.1))+this.panel.getPanelWidth()/2));
			int y = (int)(((this.panel.getOuterRadius()+(s/2)+2)*Math.sin((i*angle)+(2*Math.PI*0.1))+this.panel.getPanelHeight()/2));
			this.panel.add(w,x-(s/2),y-(s/2));
		}
		this.updatePlanes();
		this.active = true;
	}
	
	@Override
	public void resize(AbsolutePanel parent, int width, int height) {
		super.resize(parent, width, height);
		// Only the plane buttons are moved here; the side buttons keep the places they got in
		// activate.
		for (int i = 0; i < this.planes.size(); i++) {
			this.planes.get(i).update(this.panel);
		}
	}
	
	@Override
	public void disable() {
		super.disable();
		for (int i = 0; i < this.planes.size(); i++) {
			this.planes.get(i).disable(this.panel);
		}
		for (int i = 0; i < this.sideButtons.size(); i++) {
			this.panel.remove(this.sideButtons.get(i));
		}
		this.active = false;
		interactionHandler.unregister();
	}

	@Override
	public void updateProperties(JSONObject info) {
		JSONValue da2diV = info.get("da2di");
		if (da2diV == null) return;
		Matrix da2di = new Matrix(da2diV.isArray());
		for (int i = 0; i < planes.size(); i++) {
			planes.get(i).update(da2di);
		}
		// The angles stay current even while the disc is inactive, so activate starts from them.
		if (!this.active) return;	
		this.updatePlanes();
	}

	protected void updatePlanes() {
		if (this.sortedPlanes == null || this.sortedPlanes.length == 0) return;
		this.angleCorrection();
		for (int i = 0; i < this.planes.size(); i++) {
			this.planes.get(i).update(this.panel);
		}
	}
	
	protected static final double minAngle = 0.37699111843077515;
	protected void angleCorrection() {
		boolean bubbleChange = true;
		// The bubble sort repeats passes until a pass makes no swap. The array keeps its order
		// between calls, so an almost sorted array usually takes one pass.
		while (bubbleChange) {
			bubbleChange = false;
			for (int i = 0; i < this.sortedPlanes.length-1; i++) {
				CroppingPlane p1 = this.sortedPlanes[i];
				CroppingPlane p2 = this.sortedPlanes[i+1];
				if (p2.getAngle() < p1.getAngle()) {
					this.sortedPlanes[i] = p2;
					this.sortedPlanes[i+1] = p1;
					bubbleChange = true;
				}
			}
		}
		for (int i = 0; i < this.sortedPlanes.length-1; i++) {
			CroppingPlane p1 = this.sortedPlanes[i];
			CroppingPlane p2 = this.sortedPlanes[i+1];
			// A pair that is too close is pushed apart evenly around its midpoint; for example,
			// 1.0 and 1.2 become 0.9115 and 1.2885.
			if ((p2.getAngle()-p1.getAngle()) < minAngle) {
				double middle = 0.5*(p1.getAngle()+p2.getAngle());
				p1.setAngle(middle-0.5*minAngle);
				p2.setAngle(middle+0.5*minAngle);
			}
		}
		CroppingPlane p1 = this.sortedPlanes[0];
		CroppingPlane p2 = this.sortedPlanes[this.sortedPlanes.length-1];
		// This checks the gap across zero between the lowest and highest angle. For example, 0.1
		// and 6.2 leave about 0.183, so they become about 0.197 and 6.103. With a single plane the
		// gap is 2π and nothing changes.
		if ((2*Math.PI+p1.getAngle()-p2.getAngle()) < minAngle) {
			double middle = 0.5*(2*Math.PI+p1.getAngle()+p2.getAngle());
			p1.setAngle((middle+0.5*minAngle)%(2*Math.PI));
			p2.setAngle((middle-0.5*minAngle)%(2*Math.PI));
		}
	}
	
}
