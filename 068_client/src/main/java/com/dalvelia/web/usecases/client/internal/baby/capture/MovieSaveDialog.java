/*
 * Finish dialog that names the movie and builds it, moving through three states in one popup. It
 * opens with a name field plus Save and Cancel buttons. Save swaps in a busy indicator and asks
 * Content to create the movie. The reply swaps in a Download button, which passes the typed name
 * to Content.downloadMovie and closes the popup. Each state empties cont, builds its widgets and
 * calls addCloseBtn again.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class MovieSaveDialog extends InfoPopup {

    public MovieSaveDialog() {
        // Info container
        cont.setStylePrimaryName("capture-finish-info");
        // Content
        Label help = new Label("Fertigstellung");
        help.setStylePrimaryName("display-info-text-nomargin");

        // Layout grid
        Grid grid = new Grid(3, 2);
        grid.setStylePrimaryName("display-info-option-grid");

        grid.setWidget(0, 0, help);

        Label option1 = new Label("Name:");
        option1.setStylePrimaryName("display-info-text-nomargin");

        TextBox name = new TextBox();

        Label save = new Label("Save");
        save.setStylePrimaryName("display-info-button");
        // The handler gets the TextBox itself, not its text, so the name is read when Save is
        // clicked.
        save.addClickHandler(new SaveHandler(name));

        Label cancel = new Label("Cancel");
        cancel.setStylePrimaryName("display-info-button");
        cancel.addClickHandler(new CancelHandler());

        grid.setWidget(1, 0, option1);
        grid.setWidget(1, 1, name);

        Grid secondGrid = new Grid(1, 2);
        secondGrid.setStylePrimaryName("display-info-option-grid2");
        secondGrid.setWidget(0, 0, save);
        secondGrid.setWidget(0, 1, cancel);

        grid.setWidget(2, 1, secondGrid);

        cont.add(grid);

        // Close icon
        addCloseBtn();
    }

    protected void setBusy() {
        // cont is emptied and rebuilt, and addCloseBtn is called again at the end, as in the
        // constructor.
        cont.clear();
        Image busy = new Image("icons/busyDefaultDark.gif");
        busy.setStylePrimaryName("popup-busy");
        FlowPanel vPan = new FlowPanel();
        vPan.setStylePrimaryName("popup-download");
        vPan.add(busy);
        cont.add(vPan);
        addCloseBtn();
    }

    /**
     * The name is kept only in this button's handler and is used on the Download click, not here.
     */
    protected void setDownload(String name) {
        cont.clear();
        Label download = new Label("Download");
        download.setStylePrimaryName("display-info-button");
        download.addClickHandler(new DownloadHandler(name));
        FlowPanel vPan = new FlowPanel();
        vPan.setStylePrimaryName("popup-download");
        vPan.add(download);
        cont.add(vPan);
        addCloseBtn();
    }

    // ~ Internal classes
    protected class SaveHandler implements ClickHandler {

        protected TextBox name;

        public SaveHandler(TextBox name) {
            this.name = name;
        }

        @Override
        public void onClick(ClickEvent event) {
            // setBusy takes the text box out of the popup first; the TextBox object still holds
            // its text, so name.getText() reads what was typed.
            setBusy();
            Content.getInstance().createMovie(new CreateMovieCallback(name.getText()));
        }

        protected class CreateMovieCallback implements RequestCallback {

            protected String name;

            public CreateMovieCallback(String name) {
                this.name = name;
            }

            @Override
            public void onResponseReceived(Request request, Response response) {
                // The name stored when Save was clicked is used here, so the download is tied to
                // the name as it was then.
                setDownload(name);
            }

            @Override
            public void onError(Request request, Throwable exception) {
            }
        }
    }

    protected class CancelHandler implements ClickHandler {

        @Override
        public void onClick(ClickEvent event) {
            hide();
        }
    }

    protected class DownloadHandler implements ClickHandler {

        protected String name;

        public DownloadHandler(String name) {
            this.name = name;
        }

        @Override
        public void onClick(ClickEvent event) {
            // The download is requested before the popup closes, and nothing waits for it to
            // finish.
            Content.getInstance().downloadMovie(name);
            hide();
        }
    }

}
