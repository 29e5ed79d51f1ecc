/*
 * Menu bar for the capture page with back, redo, options and help buttons. Redo goes through a
 * confirmation: RedoCheck opens a RedoAcceptDialog holding a RedoClick, and RedoClick hides that
 * dialog, asks Content to clear the movie and, on reply, empties the shared MoviePanel's frame
 * list and redraws the strip. The MoviePanel arrives through setMovie after construction, so it
 * must be set before a clear reply comes back.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;
import com.dalvelia.web.usecases.client.internal.baby.handler.BackClick;
import com.dalvelia.web.usecases.client.internal.baby.menu.BabyMenu;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class CaptureMenu extends BabyMenu {

    protected Image btnBack;
    protected Image btnRedo;
    protected Image btnOptions;
    protected Image btnHelp;
    /**
     * Set only through setMovie and read only by ClearCallback.
     */
    private MoviePanel movie;

    public CaptureMenu(IPageSwitchCallback pgs) {
        // Styles
        setStylePrimaryName("capture-menu");
        // Back button
        btnBack = new Image("icons/btnHome.png");
        addFixed(btnBack, "Back", new BackClick(pgs));
        // Redo button
        btnRedo = new Image("icons/btnRedo.png");
        // Redo clears the whole session, so the click first opens a confirmation dialog instead of
        // clearing at once.
        addFixed(btnRedo, "Start a new capture session", new RedoCheck());
        // Options
        btnOptions = new Image("icons/btnOptions.png");
        addFixed(btnOptions, "Options", new OptionsClick());
        // Help
        btnHelp = new Image("icons/btnHelp2.png");
        addFixed(btnHelp, "Help", new HelpClick());
    }

    // Publics
    public void setMovie(MoviePanel movie) {
        this.movie = movie;
    }

    // ~ Internal class
    private class OptionsClick implements ClickHandler {

        public OptionsClick() {
        }

        @Override
        public void onClick(ClickEvent event) {
            // A new dialog is created for each click.
            OptionsDialog diag = new OptionsDialog();
            diag.center();
        }
    }

    private class RedoCheck implements ClickHandler {

        public RedoCheck() {
        }

        @Override
        public void onClick(ClickEvent event) {
            RedoAcceptDialog diag = new RedoAcceptDialog(new RedoClick());
            diag.center();
        }
    }

    protected class RedoClick implements ClickHandler {

        protected InfoPopup diag;

        public RedoClick() {
        }

        /**
         * onClick calls diag.hide(), so this must be called before the confirm click arrives.
         */
        public void setDialog(InfoPopup diag) {
            this.diag = diag;
        }

        @Override
        public void onClick(ClickEvent event) {
            // The dialog closes at once, before the server answers the clear request.
            diag.hide();
            Content.getInstance().clearMovie(new ClearCallback());
        }

        protected class ClearCallback implements RequestCallback {

            @Override
            public void onResponseReceived(Request request, Response response) {
                // The local list is emptied directly rather than fetched again; updateFrames then
                // redraws the strip with no frames.
                movie.frames.clear();
                movie.updateFrames();
            }

            @Override
            public void onError(Request request, Throwable exception) {
            }
        }

    }

    private class HelpClick implements ClickHandler {

        public HelpClick() {
        }

        @Override
        public void onClick(ClickEvent event) {
            CaptureHelpDialog diag = new CaptureHelpDialog();
            diag.center();
        }
    }

}
