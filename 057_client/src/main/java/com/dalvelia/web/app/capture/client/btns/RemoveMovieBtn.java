/*
 * Button that sends a movie event holding only the index of the most recently named movie, with no
 * name or dimensions.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.EventComm;

public class RemoveMovieBtn extends CaptureButton {
	/**
	 * Starts at 0, so a click before any update sends movie 0. Updates with a null name leave it
	 * unchanged.
	 */
	protected int currMovie=0;
	
	public RemoveMovieBtn() {
		super(Capture.Msg.RemoveMovie(),Capture.Msg.RemoveMovieTooltip());
	}

	@Override
	public void onClick(ClickEvent sender) {
        // Send a movie event carrying only the index of the current movie.
		JSONObject obj=new JSONObject();
		obj.put("mov",new JSONNumber(currMovie));
		EventComm.sendNewMovieEvent(obj);
	}

	@Override
	public void notifyMovieUpdate(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
		if ( name != null ) {
			currMovie=mov;
		}
	}
}
