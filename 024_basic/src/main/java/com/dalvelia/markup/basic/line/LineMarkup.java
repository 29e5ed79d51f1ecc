/*
 * Models a two-point line markup that also reports its length to a structured-report handler
 * through events. modify either creates the line (negative index) or moves one end point, and it
 * bumps ticket in every case. updateAppender sends an update only when the meta ticket differs
 * from the one it last sent, and reCalibrate resets that mark to 0. deleteMarkup sends the
 * matching delete event.
 */
package com.dalvelia.markup.basic.line;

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

public class LineMarkup extends InteractiveMarkup {
	protected static final int eventUpdateEl = EventManager.getEventId("updateSREle");
	protected static final int eventDeleteEl = EventManager.getEventId("deleteSREle");

	/**
	 * Meta ticket last reported by updateAppender; -1 before any report.
	 */
	protected int ticketAppender = -1;
	public LineMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
		super(uid, scope, pTrafo, layer);
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStack) {
		// Only renderers that provide an instance pass one to the visual; others pass null.
		IInstance inst = renderer instanceof IInstanceProvider ? ((IInstanceProvider)renderer).getInstance() : null;
		return new LineMarkupVisual(this, tStack, inst);
	}

	@Override
	public void modify(int idx, Point3d point) {
		// A non-negative idx replaces that end point; a null point leaves it unchanged but still
		// bumps the ticket.
		if ( idx < 0 ) creation(point);
		else if ( point != null ) points[idx] = point;
		ticket++;
	}

	/**
	 * The first point fills both slots, so a zero-length line exists at once; later calls move
	 * only the end point, and a null point changes nothing.
	 */
	protected void creation(Point3d point) {
		if ( points == null ) {
			this.points = new Point3d [2];
			this.points[0] = point;
			this.points[1] = point;
		}
		else if ( point != null ) {
			this.points[1] = point;
		}
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
		super.reCalibrate(pa2da, da2pa);
		ticketAppender = 0;
	}

	public void updateAppender(IInstance inst, double length) {
		if ( points == null ) return;
		if ( ! generateSR() ) return;
		int ticket = getStateMetaTicket();
		if ( ticketAppender == ticket ) return;		// nothing has changed since last appender update
		ticketAppender = ticket;

		length = MathUtils.round1(length);

		String chan = "0";
		Object pls[][] = new Object [1][];
		// Payload row: fixed code string, uid as text, a null slot, the rounded length, the
		// patient trafo's UCUM unit and the instance.
		pls[0] = new Object[] { "CID 7470", uid + "", null, length, initialPatientTrafo.getUnitUCUM(), inst };
		IEvent update = EventManager.getInstance().createEvent(eventUpdateEl);
		update.setPayload(pls);
		update.setDestination(null, "ch."+chan+".sr.handler");
		update.setDiscardInfo(EventDiscardInfo.Progress);
		update.sendAsync();
	}

	@Override public boolean deleteMarkup() {
		boolean ret = super.deleteMarkup();
		// The delete event carries the same code string and uid as the update, so the handler can
		// match the element; the parent's result is returned either way.
		if ( ! generateSR() ) return ret;
		String chan = "0";
		Object pls[][] = new Object [1][];
		pls[0] = new Object[] { "CID 7470", uid + "" };
		IEvent update = EventManager.getInstance().createEvent(eventDeleteEl);
		update.setPayload(pls);
		update.setDestination(null, "ch."+chan+".sr.handler");
		update.setDiscardInfo(EventDiscardInfo.Single);
		update.sendAsync();
		return ret;
	}
}
