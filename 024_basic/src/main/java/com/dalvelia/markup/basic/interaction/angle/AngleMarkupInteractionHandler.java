package com.dalvelia.markup.basic.interaction.angle;

import com.dalvelia.markup.basic.interaction.MeasurementMarkupInteractionHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.json.JSONObject;

/**
 * markup interaction handler, to create a angle markup by the user
 */

public class AngleMarkupInteractionHandler extends MeasurementMarkupInteractionHandler {
	
	/**
	 * create interaction handler
	 * 
	 * @param dsNr display set number
	 * @param tStack trafo-stack
	 */
	public AngleMarkupInteractionHandler(int dsNr, TrafoStack tStack) {
		super(dsNr, tStack);
	}

	/**
	 * One click triggers the calibration check first, then the angle markup; nothing is redrawn
	 * here directly.
	 */
	@Override
	protected IInteractionHandler.Update handleSingle(JSONObject payload) {
        checkCalibration();
        createMarkup("Markup.Angle");
        return IInteractionHandler.Update.None;
	}
	
}
