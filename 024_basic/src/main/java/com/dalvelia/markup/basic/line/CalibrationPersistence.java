/*
 * Carries a calibration ruler's final points and length across its deletion through the event
 * system. The constructor registers a handler under "markup.persist.calib." plus the key of the
 * markup's frame of reference. deleted unregisters this instance, then sends a persistent
 * persistState event holding a State snapshot to that same name, and the handleEvent of whichever
 * CalibrationPersistence receives it applies the snapshot to its own markup through repersist.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.markup.markups.MarkupUtils;

import javax.vecmath.Point3d;

public class CalibrationPersistence implements IEventHandler {

	// *****************************************************************************
	
	protected final static int eventPersist = EventManager.getEventId("persistState");
	
	// *****************************************************************************
	
	protected CalibrationMarkup markup;
	protected IEventHandlerProvider<CalibrationPersistence> prov;

	// *****************************************************************************

	protected static class State {

		/**
		 * Only x and y are kept, so repersist leaves the receiving markup's z values as they are.
		 */
		public double xStart;
		public double yStart;
		public double xEnd;
		public double yEnd;
		
		public int calibLenthCm;

		public State(double xStart, double yStart, double xEnd, double yEnd, int calibLenthCm) {
			
			this.xStart = xStart;
			this.yStart = yStart;
			this.xEnd = xEnd;
			this.yEnd = yEnd;
			this.calibLenthCm = calibLenthCm;
		}
	}
	
	// *****************************************************************************
	
	public CalibrationPersistence(CalibrationMarkup markup) {
		
		this.markup = markup;
		
		this.prov = EventManager.createEventHandlerProvider(this);
		EventManager.getInstance().register(prov, "markup.persist.calib." + MarkupUtils.toKey(markup.getFrameOfReference()));
	}
	
	public void deleted(Point3d[] points, int calibLengthCm) {

		// persist the state
		State state = new State(points[0].x, points[0].y, points[1].x, points[1].y, calibLengthCm);
		
		// unregister
		EventManager.getInstance().unregister(this.prov);
		
		// create the event
		IEvent persist = EventManager.getInstance().createEvent(eventPersist);
		// Sent after unregistering, so this instance does not handle its own snapshot.
		persist.setPayload(state);
		persist.setDestination(null, "markup.persist.calib." + MarkupUtils.toKey(markup.getFrameOfReference()));
		persist.setPersistent(true);
		persist.sendSync();
	}
	
	// *****************************************************************************
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		
		if (event.getEventId() == eventPersist) {
			
			// Any other event id is ignored; the payload must be a State as built in deleted.
			State state = (State)event.getPayload();
			markup.repersist(state.xStart, state.yStart, state.xEnd, state.yEnd, state.calibLenthCm);
			return;
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		
		// we do not support the undo for this event
	}

	@Override
	public IDiscardControl provideAccessControl() {
		
		return null;
	}
}
