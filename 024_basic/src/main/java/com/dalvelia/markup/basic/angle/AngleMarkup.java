/*
 * Angle markup built from four patient-space points that form two lines. Creation through
 * modify(-1, p) puts all four points at p, and later creation calls move the end of the first
 * line. Indexed modify calls set single points and pull the following, not yet set points along;
 * every modify call raises the meta ticket. updateAppender sends the rounded angle to the SR
 * handler only when the ticket differs from the last one sent. deleteMarkup sends a matching
 * delete event.
 */
package com.dalvelia.markup.basic.angle;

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

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class AngleMarkup extends InteractiveMarkup {

	protected static final int eventUpdateEl=EventManager.getEventId("updateSREle");
	protected static final int eventDeleteEl=EventManager.getEventId("deleteSREle");

	/**
	 * Highest index set through an indexed modify call; isCreated needs index 3, the last of the
	 * four points.
	 */
	protected int maxModifiedPtInd=-1;
	
	/**
	 * Meta ticket at the last angle report; starts at -1, and reCalibrate sets it to 0, which no
	 * real ticket equals.
	 */
	protected int ticketAppender=-1;

	public AngleMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
		super(uid, scope, pTrafo, layer);
	}

	public boolean isCreated() {
		//created once all 4 points have been set
		if (maxModifiedPtInd>=3) return true;
		return false;
	}
	
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStack) {
		// Renderers that are not instance providers give a visual without an instance.
		IInstance inst=(renderer instanceof IInstanceProvider)? ((IInstanceProvider)renderer).getInstance():null;
		
		return new AngleMarkupVisual(this, tStack, inst);
	}
	
	@Override
	public void modify(int idx, Point3d point) {
		if (idx<0) {
			//creation
			creation(point);
		} else
		if (point!=null) {
			//manipulation of points
			points[idx]=point;
			
			// The first time an index is reached, later points follow it so unset lines collapse
			// onto it: modify(1, p) also sets points 2 and 3 to p.
			if (idx>maxModifiedPtInd) {
				maxModifiedPtInd=idx;
				//initialize all following points to the given point
				for (int i=idx+1; i<points.length; i++) {
					points[i]=point;
				}
			}

		}
		
		// Raised on every call, even when the point is null and nothing moved.
		ticket++;
	}

	protected void creation(Point3d point) {
		if (points==null) {
			//all four points start at the given point
			points=new Point3d[4];
			points[0]=point;
			points[1]=point;
			points[2]=point;
			points[3]=point;
		} else
		if (point!=null) {
			// Once allocated, creation calls with a point move only the end of the first line,
			// points[1].
			points[1]=point; //end of the 1st line
		}
	}

	public void action(int xPos, int yPos, JSONObject payload) {
	}
	
	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
		super.reCalibrate(pa2da, da2pa);

		//After re-calibration we allow a new appender with the changed coordinates
		ticketAppender=0;
	}
	
	public void updateAppender(IInstance inst, double angle) {
		if (points==null) return;
		if (!generateSR()) return;
		
		int ticket=getStateMetaTicket();
		// An unchanged ticket means the geometry has not changed since the last report, so no
		// event is sent.
		if (ticketAppender==ticket) return;
		ticketAppender=ticket;
		
		angle=MathUtils.round1(angle);

		/*
		 * Update the SR with the current angle
		 * - exit if up to date
		 * - otherwise push the events
		 */
		
		String chan="0"; //Default channel

		Object[][] pls=new Object[1][];
		// The payload row carries the markup uid as a string, the rounded angle with unit
		// "UCUM^deg", and the instance.
		pls[0]=new Object[] { "CID 666", uid+"", null, angle, "UCUM^deg", inst };

		IEvent update=EventManager.getInstance().createEvent(eventUpdateEl);
		update.setPayload(pls);
		update.setDestination(null, "ch."+chan+".sr.handler");
		update.setDiscardInfo(EventDiscardInfo.Progress);
		update.sendAsync();
	}
	
	@Override
	public boolean deleteMarkup() {
		// The base call always returns true; the delete event below does not change the result.
		boolean ret=super.deleteMarkup();
		
		if (!generateSR()) return ret;

		String chan="0"; //Default channel

    	Object[][] pls = new Object[1][];
    	pls[0]=new Object[] { "CID 666", uid+"" };
    	
		IEvent update=EventManager.getInstance().createEvent(eventDeleteEl);
		update.setPayload(pls);
		update.setDestination(null, "ch."+chan+".sr.handler");
		update.setDiscardInfo(EventDiscardInfo.Single);
		update.sendAsync();
		
		return ret;
	}

}
