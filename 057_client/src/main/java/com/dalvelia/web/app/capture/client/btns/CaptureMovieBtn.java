/*
 * Button that downloads the current movie as a QuickTime video through a WADO request to the given
 * host. It keeps a list of movies indexed by movie number. Capture notifications add or remove
 * frame ids, and named movie updates set a movie's properties and make it current. After each
 * notification the button is shown only when the current movie has more than one frame.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.movies.Movie;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.action.UrlAction;

import java.util.ArrayList;
import java.util.List;

public class CaptureMovieBtn extends CaptureButton {
    /**
     * Indexed by movie number; gaps stay null until a notification arrives for that index.
     */
    protected List<Movie> movies=new ArrayList<Movie>();
    /**
     * Movie number used in the download URL; it is changed only by movie updates that carry a
     * name.
     */
    protected int currMov=0;
    protected String host;
    protected String chan;

    public CaptureMovieBtn(String host, String chan) {
        super(Capture.Msg.CreateMovie(),Capture.Msg.CreateMovieTooltip());
        this.host=host;
        this.chan=chan;
    }

    /**
     * Resolves variables in the download URL built in {@link #onClick(ClickEvent)}.
     * Currently returns the URL unchanged.
     */
    protected static class VarResolver {
        public static String resolve(String url, CaptureMovieBtn btn) {
            return url;
        }
    }

    @Override
    public void onClick(ClickEvent sender) {
        // Build the download URL of the current movie.
        String url=Window.Location.getProtocol()+"//"+host+"/va/cmd/wado?requestType=WADO&contentType=video/quicktime&rows=500&columns=500&disp=mov."+
            currMov+EventManager.getInstance().getSessionUrl()+"&ch="+chan+"&download=true";
        UrlAction.downloadFromUrl(VarResolver.resolve(url,this));
    }

    @Override
    public void notifyCaptureAvailable(int mov, int fraId, Image image, String docUid) {
        // Pads with nulls so that index mov exists; for example, size 1 and mov 3 adds three
        // nulls.
        while ( movies.size() <= mov )
            movies.add(null);
        Movie movie=movies.get(mov);
        if ( movie == null )
            movies.set(mov, movie=new Movie(mov,"",0,0,0,0));
        // A null image means the frame was removed rather than captured.
        if ( image != null )
            movie.addFrame(fraId);
        else
            movie.removeFrame(fraId);
        // Only visible when the current movie has more than one frame.
        Movie currMovie=movies.get(currMov);
        // Visibility follows the current movie, not the movie this notification just changed.
        setVisible(currMovie != null && currMovie.getFrameCount() > 1);
    }

    @Override
    public void notifyMovieUpdate(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        // Updates with a null name are ignored entirely.
        if ( name != null ) {
            while ( movies.size() <= mov )
                movies.add(null);
            Movie movie=movies.get(mov);
            if ( movie == null )
                movies.set(mov, movie=new Movie(mov,name,hDim,vDim,nrOfFrames,fps));
            // set runs even right after the constructor has received the same values, so existing
            // and new movies take one path.
            movie.set(mov,name,hDim,vDim,nrOfFrames,fps);
            currMov=mov;
            setVisible(movie.getFrameCount() > 1);
        }
    }
}
