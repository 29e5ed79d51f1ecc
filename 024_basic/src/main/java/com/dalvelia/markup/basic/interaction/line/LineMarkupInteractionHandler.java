package com.dalvelia.markup.basic.interaction.line;

import com.dalvelia.markup.basic.interaction.MeasurementMarkupInteractionHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.json.JSONObject;

/**
 * markup interaction handler, to create a line markup by the user
 */

public class LineMarkupInteractionHandler extends MeasurementMarkupInteractionHandler {
	
	/**
	 * create interaction handler
	 * 
	 * @param dsNr display set number
	 * @param tStack trafo-stack
	 */
	public LineMarkupInteractionHandler(int dsNr, TrafoStack tStack) {
		super(dsNr, tStack);
	}

	/**
	 * One click triggers the calibration check first, then the line markup.
	 */
	@Override
	protected IInteractionHandler.Update handleSingle(JSONObject payload) {
        checkCalibration();
        createMarkup("Markup.Line");
        return IInteractionHandler.Update.None;
	}
	
}
