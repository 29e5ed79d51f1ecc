/*
 * Holds the ordered list of MovieFrame widgets, the strip that shows them, and a finish button
 * that opens the save dialog. addFrame brings the list in line with the full frame list from the
 * server, starts the strip scrolling, then redraws after a short delay. updateFrames drops frames
 * marked deleted and passes the list to the strip.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoviePanel extends AbsolutePanel {

    // Widgets
    protected MovieStrip    strip;
    protected Label         btnFinish;
    /**
     * Shared with other classes: CaptureMenu clears it directly, and each MovieFrame finds its
     * index in it.
     */
    protected List<MovieFrame> frames = new ArrayList<>();

    // Constructor
    public MoviePanel() {
        // Style
        setStylePrimaryName("capture-movie");
        // Strip
        strip = new MovieStrip();
        add(strip);
        // FinishButton
        btnFinish = new Label();
        btnFinish.setStylePrimaryName("capture-btnFinish");
        btnFinish.setTitle("Finish movie");
        btnFinish.addClickHandler(new FinishClick());
        add(btnFinish);
    }

    public int indexOf(MovieFrame fra) {
        return frames.indexOf(fra);
    }

    // Publics
    public void addFrame(JSONArray frs) {
        // Matches by position: with shown ids [3, 5] and server ids [3, 6, 8], index 0 is kept,
        // index 1 is replaced by a new frame 6, and frame 8 is appended.
        for (int i = 0; i < frs.size(); i++) {
            JSONObject fr = frs.get(i).isObject();
            if (frames.size() <= i) {
                frames.add(new MovieFrame(fr, this));
            } else {
                MovieFrame frame = frames.get(i);
                if (!frame.isSameFrame(fr)) {
                    frames.set(i, new MovieFrame(fr, this));
                }
            }
        }
        // Trims frames the server no longer lists: four shown and two received removes the last
        // two.
        while (frames.size() > frs.size()) {
            frames.remove(frames.size() - 1);
        }
        // preAdd still sees the old content width, so it scrolls to make room for one more frame
        // before the redraw.
        strip.preAdd();
        // The redraw runs 250 ms later on a GWT Timer, not in this call, so the strip shows the
        // old frames until then.
        new Timer() {

            @Override
            public void run() {
                updateFrames();
            }
        }.schedule(250);
    }

    protected void updateFrames() {
        // Removing through the iterator drops deleted frames while walking the list without
        // breaking the loop.
        Iterator<MovieFrame> it = frames.iterator();
        while (it.hasNext()) {
            if (it.next().getDeleted()) {
                it.remove();
            }
        }
        strip.updateFrames(frames);
    }

    // ~ Internal class
    protected class FinishClick implements ClickHandler {

        @Override
        public void onClick(ClickEvent event) {
            MovieSaveDialog diag = new MovieSaveDialog();
            diag.center();
        }
    }

}
