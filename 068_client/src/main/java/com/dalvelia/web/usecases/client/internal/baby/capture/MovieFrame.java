/*
 * One thumbnail in the movie strip, built from a frame JSON object with a numeric "id" and an "im"
 * string used as the image source. A cover label over the image reports a click as a selection, by
 * the frame's current index in MoviePanel. A close label marks the frame deleted and asks Content
 * to delete it by id. Deleted frames leave the list the next time MoviePanel.updateFrames runs,
 * which the delete reply triggers.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.shared.client.comm.VoidCallback;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class MovieFrame extends AbsolutePanel {

    /**
     * The server's frame id, the only thing isSameFrame compares.
     */
    protected int id;
    protected Image img;
    protected Label lbl;
    protected Label close;
    protected boolean isDeleted = false;
    private MoviePanel main;

    public MovieFrame(JSONObject fr, MoviePanel moviePanel) {
        // Style
        setStylePrimaryName("capture-movie-frame");
        main = moviePanel;
        
        // Id
        id = (int) fr.get("id").isNumber().doubleValue();
        // Image
        String base64 = fr.get("im").isString().stringValue();
        // The string goes to the Image as its source with no change.
        img = new Image(base64);
        img.setStylePrimaryName("capture-movie-img");
        add(img);
        // Selection dummy
        lbl = new Label();
        lbl.setStylePrimaryName("capture-movie-cover");
        lbl.addClickHandler(new SelectClick());
        add(lbl);
        // X to delete frame
        close = new Label();
        close.setStylePrimaryName("capture-movie-frame-close");
        close.addClickHandler(new CloseClick());
        add(close);
    }

    // Publics
    public boolean isSameFrame(JSONObject fr) {
        // Frames match by id alone, so the same id with a new image counts as the same frame and
        // is not rebuilt.
        int frId = (int) fr.get("id").isNumber().doubleValue();
        if (id == frId) {
            return true;
        }
        return false;
    }

    public boolean getDeleted() {
        return isDeleted;
    }

    // Event handler
    // ~ Internal class
    private class SelectClick implements ClickHandler {

        @Override
        public void onClick(ClickEvent event) {
            // The index is looked up at click time, so it follows the list's current order; a
            // frame no longer in the list gives -1.
            Content.getInstance().selectFrame(new VoidCallback(), main.indexOf(MovieFrame.this));
        }
    }
    
    private class CloseClick implements ClickHandler {

        @Override
        public void onClick(ClickEvent event) {
            // The flag is set before the request, so any updateFrames that runs before the reply
            // already drops this frame.
            isDeleted = true;
            Content.getInstance().deleteFrame(new DeleteCallback(), id);
        }
        
        protected class DeleteCallback implements RequestCallback {

            @Override
            public void onResponseReceived(Request request, Response response) {
                main.updateFrames();
            }

            @Override
            public void onError(Request request, Throwable exception) {                
            }
        }
    }

}
