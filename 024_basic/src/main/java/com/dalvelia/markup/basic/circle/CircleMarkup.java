/*
 * Models a circle as two points, the center in points[0] and a rim point in points[1], which the
 * user creates and drags. Each modify bumps the ticket. updateAppender reports area, radius and
 * circumference to the channel-0 SR handler once per meta ticket, and deleteMarkup asks that
 * handler to drop the entries keyed by the uid.
 */
package com.dalvelia.markup.basic.circle;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.math.MathUtils;

import javax.vecmath.Point3d;

import org.json.JSONObject;

public class CircleMarkup extends InteractiveMarkup {

	protected static final int eventUpdateEl = EventManager.getEventId("updateSREle");
	protected static final int eventDeleteEl = EventManager.getEventId("deleteSREle");
	
	/**
	 * Meta ticket last sent to the SR handler; -1 means nothing has been sent yet.
	 */
	protected int ticketAppender = -1;
	
	public CircleMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
		super(uid, scope, pTrafo, layer);
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStack) {
		IInstance inst = renderer instanceof IInstanceProvider ? ((IInstanceProvider)renderer).getInstance() : null;
		return new CircleMarkupVisual(this, tStack, inst);
	}

	@Override
	public void modify(int idx, Point3d point) {
		
		if(idx < 0) {
			this.creation(point);
		
		} else {
			
			if(point != null) {
				
				if(idx == 0) {
					
					// move center
					double diffX = point.x - this.points[0].x;
					double diffY = point.y - this.points[0].y;
					double diffZ = point.z - this.points[0].z;
					// Shifts the rim point by the same delta so the radius is kept. With center
					// (0,0,0) and rim (5,0,0), moving the center to (2,1,0) puts the rim at
					// (7,1,0).
					this.points[1] = new Point3d(this.points[1].x + diffX, this.points[1].y + diffY, this.points[1].z + diffZ);
				}
				
				this.points[idx] = point;
			}
		}
		
		// Incremented even when point is null, so every modify call counts as a change.
		this.ticket++;
	}

	protected void creation(Point3d point) {
		
		// The first call puts center and rim on the same point, giving a zero radius. Later calls
		// only move the rim, and a null point is ignored.
		if(this.points == null) {
			this.points = new Point3d[2];
			this.points[0] = point;
			this.points[1] = point;
		
		} else if(point != null) {
			this.points[1] = point;
		}
	}
	
	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
	}
	
	public void updateAppender(IInstance inst, CircleMarkupProperties props) {
		
		if(this.points == null) return;
		if(!this.generateSR()) return;
		
		int ticket = this.getStateMetaTicket();
		if(ticketAppender == ticket) return;
		ticketAppender = ticket;
		
		String unit = this.initialPatientTrafo.getUnitUCUM();
		// The area unit appends 2 to the length unit, so mm becomes mm2.
		String unitSq = unit != null ? unit + "2" : null;
		
		double area = MathUtils.round1(props.area);
		double radi = MathUtils.round1(props.radius);
		double circ = MathUtils.round1(props.circ);
		
		String chan = "0";
		
		Object[][] pls = new Object[][] {
				{"CID 7471", uid+"", null, area, unitSq, inst}, 			// Area
				{"CID 7470", uid+"", "SRT^G-A196", radi, unit, inst}, 		// Radius
				{"CID 7470", uid+"", "SRT^M-02560", circ, unit, inst}		// Circumference
		};
		
		IEvent update = EventManager.getInstance().createEvent(CircleMarkup.eventUpdateEl);
		update.setPayload(pls);
		update.setDestination(null, "ch."+chan+".sr.handler");
		update.setDiscardInfo(EventDiscardInfo.Progress);
		update.sendAsync();
	}
	
	@Override
	public boolean deleteMarkup() {
		// super.deleteMarkup runs first, and its result is returned whether or not the SR removal
		// is sent.
		boolean ret = super.deleteMarkup();
		if(!this.generateSR()) return ret;
		
		String chan = "0";
		
		// Removal rows carry only the code and uid; the single CID 7470 row covers both radius and
		// circumference.
		Object[][] pls = new Object[][] {
				{"CID 7471", uid+""}, 	// Area
				{"CID 7470", uid+""}	// Radius and circumference
		};
		
		IEvent update = EventManager.getInstance().createEvent(CircleMarkup.eventDeleteEl);
		update.setPayload(pls);
		update.setDestination(null, "ch."+chan+".sr.handler");
		update.setDiscardInfo(EventDiscardInfo.Single);
		update.sendAsync();
		
		return ret;
	}
	
}
