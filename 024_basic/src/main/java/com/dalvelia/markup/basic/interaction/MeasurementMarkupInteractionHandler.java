/*
 * Base for measurement markup handlers: subclasses ask the markup handler, through synchronous
 * createMarkup events, to create a named markup for the stored display set number and trafo-stack.
 * checkCalibration first requests a calibration markup when a patient-space calibration exists but
 * is not calibrated. The subclasses shown call checkCalibration before createMarkup, so the
 * calibration request is sent before the measurement markup request.
 */
package com.dalvelia.markup.basic.interaction;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.interaction.MarkupInteractionHandler;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.trafo.TrafoStack;

/**
 * base markup interaction handler, to derive by any kind of interaction by the user
 */

public class MeasurementMarkupInteractionHandler extends MarkupInteractionHandler {
	
	/**
	 * Event id looked up once when the class loads and shared by both event methods.
	 */
	protected static final int eventCreateMarkup = EventManager.getEventId("createMarkup");
	
	protected int dsNr;

	/**
	 * create interaction handler
	 * 
	 * @param dsNr display set number
	 * @param tStack trafo-stack
	 */
	public MeasurementMarkupInteractionHandler(int dsNr, TrafoStack tStack) {
		super(tStack);
		this.dsNr = dsNr;
	}    
	
    /**
     * A null calibration sends nothing; only a calibration that is present but not calibrated
     * triggers the request.
     */
    protected void checkCalibration() {
    	Calibration cal = tStack.getPatientSpaceTrafo().getCalibration();
    	if (cal != null && !cal.isCalibrated()) {
			IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventCreateMarkup);
			// Unlike createMarkup, the payload has a fourth element, the calibration itself.
			createMarkupEvent.setPayload(new Object[] {"Markup.Calibration", dsNr, tStack, cal});
			createMarkupEvent.setDestination(null, "markup.handler");
			createMarkupEvent.sendSync();
    	}
    }
    
    /**
     * Sent synchronously to the markup handler with a three-element payload in this order: markup
     * name, display set number, trafo-stack.
     */
    protected void createMarkup(String name) {
		IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventCreateMarkup);
		createMarkupEvent.setPayload(new Object[] {name, dsNr, tStack});
		createMarkupEvent.setDestination(null, "markup.handler");
		createMarkupEvent.sendSync();
    }
       
}
