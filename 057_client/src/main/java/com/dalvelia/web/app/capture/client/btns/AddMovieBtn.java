/*
 * Button that opens a MoviePopup for a new movie, numbered one past the highest movie index seen
 * in movie updates.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.capture.client.Capture;

public class AddMovieBtn extends CaptureButton {
    /**
     * Highest movie index reported so far. It only grows and stays 0 until an update arrives.
     */
    protected int maxMov=0;
    
    public AddMovieBtn() {
        super(Capture.Msg.NewMovie(),Capture.Msg.NewMovieTooltip());
    }

    @Override
    public void onClick(ClickEvent sender) {
        // Show the movie popup for a new movie.
        MoviePopup popup = new MoviePopup();
        // Example: after updates for movies 0 and 2, maxMov is 2, so the popup proposes movie 3.
        popup.initialize(10,10,200,maxMov+1, null);
    	popup.show();
    }

    @Override
    public void notifyMovieUpdate(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        if ( maxMov < mov )
            maxMov=mov;
    }
}
