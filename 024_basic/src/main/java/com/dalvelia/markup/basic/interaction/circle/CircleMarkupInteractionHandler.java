package com.dalvelia.markup.basic.interaction.circle;

import com.dalvelia.markup.basic.interaction.MeasurementMarkupInteractionHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.json.JSONObject;

/**
 * markup interaction handler, to create a circle markup by the user
 */

public class CircleMarkupInteractionHandler extends MeasurementMarkupInteractionHandler {

	/**
	 * create interaction handler
	 * 
	 * @param dsNr display set number
	 * @param tStack trafo-stack
	 */
	public CircleMarkupInteractionHandler(int dsNr, TrafoStack tStack) {
		super(dsNr, tStack);
	}

	/**
	 * One click triggers the calibration check first, then the circle markup.
	 */
	@Override
	protected IInteractionHandler.Update handleSingle(JSONObject payload) {
        checkCalibration();
        createMarkup("Markup.Circle");
        return IInteractionHandler.Update.None;
	}
	
}
