package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.movies.Movie;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the movie popup prefilled with the current movie's settings.
 */
public class EditMovieBtn extends CaptureButton {
    protected List<Movie> movies=new ArrayList<Movie>();
    protected int currMov=0;

    public EditMovieBtn() {
        super(Capture.Msg.EditMovie(),Capture.Msg.EditMovieTooltip());
    }

    @Override
    public void onClick(ClickEvent sender) {
        // Show the movie popup for the current movie.
        if ( currMov >= movies.size() )
            return;
        MoviePopup popup = new MoviePopup();
        // Passes -1 as the next number because the name comes from the existing movie; nothing is
        // shown if no movie update has arrived for currMov yet.
        popup.initialize(10,10,200,-1,movies.get(currMov));
        popup.show();
    }
    
    @Override
    public void notifyMovieUpdate(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        if ( name != null ) {
            while ( movies.size() <= mov )
                movies.add(null);
            // Replaces the entry on each update instead of merging, so any frames are not kept
            // here.
            movies.set(mov,new Movie(mov,name,hDim,vDim,nrOfFrames,fps));
            currMov=mov;
        }
    }
}
