/*
 * Button that submits the current movie's frames to the host as a "submit.screenshot" message,
 * with one WADO JPEG URL per frame and the document id of the latest capture. It keeps a
 * null-padded movie list indexed by movie number, updated from capture and movie notifications. It
 * is shown only once a capture has supplied a document id and the current movie has at least one
 * frame.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.EventComm;
import com.dalvelia.web.app.capture.client.movies.Movie;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.comm.MsgPlugin2Host;

import java.util.ArrayList;
import java.util.List;

public class StoreCapturesButton extends CaptureButton {
    protected List<Movie> movies = new ArrayList<Movie>();
    protected int currMov=0;
    /**
     * Taken from the last notification with a non-null image; it stays null until then, and
     * removing a frame does not reset it.
     */
    protected String docUid;
    
    public StoreCapturesButton() {
        super(Capture.Msg.Store(),Capture.Msg.StoreTooltip());
    }

    @Override
    public void onClick(ClickEvent sender) {
        // Prepare a submit event to the host.
        Movie movie = movies.get(currMov);
        // A padded gap is null, so nothing is sent for a movie index that has received no
        // notifications.
        if ( movie == null )
            return;
        
        // Generate the image URLs of the current movie's frames.
        String lang=Capture.Msg.locale();
        JSONArray images=new JSONArray();
        // URLs use positions 0 to count-1, not the stored frame ids, so three frames yield cap.0,
        // cap.1 and cap.2.
        for ( int idx=0; idx<movie.getFrameCount(); idx++ ) {
            // Relative URL carrying the locale, session id and channel; for example, currMov 1 and
            // idx 2 give disp=mov.1.cap.2.
            String url="/va/cmd/wado?requestType=WADO&contentType=image/jpeg-exif&disp=mov."+currMov+".cap."+idx+"&lang="+lang+"&sId="+EventManager.getInstance().getSessionId()+"&ch="+EventComm.getChannel();
            images.set(idx,new JSONString(url));
        }
        JSONObject pl=new JSONObject();
        pl.put("documentUniqueId", new JSONString(docUid));
        pl.put("images",images);
        MsgPlugin2Host.sendMessage("submit.screenshot",pl,null);
    }

    @Override
    public void notifyCaptureAvailable(int mov, int fraId, Image image, String docUid) {
        while ( movies.size() <= mov )
            movies.add(null);
        Movie movie=movies.get(mov);
        if ( movie == null )
            movies.set(mov, movie=new Movie(mov,"",0,0,0,0));
        if ( image != null ) {
            movie.addFrame(fraId);
            // The document id is updated only when a frame is added.
            this.docUid=docUid;
        } else {
            movie.removeFrame(fraId);
        }
        
        Movie currMovie=movies.get(currMov);
        // Visibility follows the current movie, which may differ from the movie mov just changed.
        setVisible(this.docUid != null && currMovie!=null && currMovie.getFrameCount()>0);
    }

    @Override
    public void notifyMovieUpdate(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        if ( name != null ) {
            while ( movies.size() <= mov )
                movies.add(null);
            Movie movie=movies.get(mov);
            if ( movie == null )
                movies.set(mov, movie=new Movie(mov,name,hDim,vDim,nrOfFrames,fps));
            movie.set(mov,name,hDim,vDim,nrOfFrames,fps);
            currMov=mov;
            // Unlike the capture path, this checks the movie just updated, because it has become
            // the current one.
            setVisible(this.docUid!=null && movie.getFrameCount() > 0);
        }
    }
}
