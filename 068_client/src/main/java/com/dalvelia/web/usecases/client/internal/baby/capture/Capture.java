/*
 * Builds the capture page from a menu, a content panel, a movie panel and a frame button, and
 * links them together. The menu is given the same MoviePanel that the frame button feeds, so
 * clearing a session and adding frames both act on one frame list. A click on the frame button
 * asks Content for a frame, and the JSON reply is parsed and handed to MoviePanel.addFrame. Window
 * resizes redraw the strip, and show and hide also reach the content panel.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.Page;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class Capture extends Page {

    protected CaptureMenu       menu;
    protected CaptureContent    cont;
    protected MoviePanel        movie;
    protected Label             btnFrame;

    public Capture(IPageSwitchCallback pgs, String locale) {
        super("capture-panel");
        // Menu
        menu = new CaptureMenu(pgs);
        add(menu);
        // Content
        cont = new CaptureContent(locale);
        add(cont);
        // Buttons and panels
        btnFrame = new Label();
        btnFrame.setStylePrimaryName("capture-btnFrame");
        movie = new MoviePanel();
        add(movie);
        // The menu's clear reply empties this panel's frame list, so the menu must get the panel
        // here before any redo can finish.
        menu.setMovie(movie);
        btnFrame.addClickHandler(new FrameClick(movie));
        btnFrame.setTitle("Create frame");
        add(btnFrame);
        // Resize
        Window.addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {
                movie.updateFrames();
            }
        });
    }

    @Override
    public void hide(String replace) {
        super.hide(replace);
        // The content panel drops its iframe on hide, so nothing stays loaded while the page is
        // away.
        cont.hide();
    }

    @Override
    public void show() {
        super.show();
        cont.show();
    }

    // ~ Internal class
    protected class FrameClick implements ClickHandler {

        protected MoviePanel    movie;

        public FrameClick(MoviePanel movie) {
            this.movie = movie;
        }

        @Override
        public void onClick(ClickEvent event) {
            Content.getInstance().captureFrame(new FrameCallback());
        }

        protected class FrameCallback implements RequestCallback {

            @Override
            public void onResponseReceived(Request request, Response response) {
                // A 404 reply adds no frame and leaves the strip as it is.
                if (response.getStatusCode() == 404) {
                    return;
                }
                // The reply is read as an array whose first element is an object with a "v" array,
                // and that array is the whole frame list, not only the new frame; addFrame matches
                // it against the frames already shown.
                JSONArray arr = JSONParser.parseStrict(response.getText()).isArray();
                JSONObject obj = arr.get(0).isObject();
                JSONArray frs = obj.get("v").isArray();
                movie.addFrame(frs);
            }

            @Override
            public void onError(Request request, Throwable exception) {
            }

        }

    }

}
