/*
 * Horizontal strip that shows the movie frames in a MovieSpace and scrolls it sideways by changing
 * its left offset. Widths come from the space's height: each frame counts as that height plus 8
 * px, and contWidth is that times the frame count. Dragging calls pan, which keeps the offset
 * between minus the overflow and zero. preAdd animates toward the offset that fits one more frame
 * at the right edge. contOffset and contWidth are shared by both paths.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Timer;
import com.dalvelia.web.usecases.client.internal.baby.HandlerPanel;

import java.util.List;

public class MovieStrip extends HandlerPanel {

    // Widgets
    protected MovieSpace  cont;
    // Properties
    protected int contOffset = 0;
    /**
     * Set only by updateFrames, so preAdd and pan work from the width of the last redraw.
     */
    protected int contWidth = 0;

    // Constructor
    public MovieStrip() {
        super();
        Style style = getElement().getStyle();
        style.clearPosition();
        // Style
        setStylePrimaryName("capture-movie-strip");
        // Center content
        cont = new MovieSpace();
        add(cont);
        // Handler
        MovieStripHandler handler = new MovieStripHandler(this);
        addMouseDownHandler(handler);
        addMouseMoveHandler(handler);
        addMouseUpHandler(handler);
        addTouchStartHandler(handler);
        addTouchMoveHandler(handler);
        addTouchEndHandler(handler);
    }

    // Publics
    public void preAdd() {
        // Example: strip 600 px wide, space 92 px tall, so a frame is 100 px; with 5 frames
        // contWidth is 500 and 600 is needed, so no scroll; with 6 frames 700 is needed, the
        // overlap is 100 and the target offset is -100.
        int totalWidth = getOffsetWidth();
        int requiredWidth = contWidth + getFrameWidth();
        if (requiredWidth > totalWidth) {
            int overlap = requiredWidth - totalWidth;
            new Positioner(-overlap).run();
        }
    }

    protected class Positioner extends Timer {

        protected int target;
        /**
         * Limits the animation to at most 1,000 ticks.
         */
        protected int maxLoop = 1_000;

        public Positioner(int target) {
            this.target = target;
        }

        @Override
        public void run() {
            if (contOffset == target) {
                return;
            }
            maxLoop --;
            if (maxLoop == 0) {
                return;
            }
            // Position
            double step = (double) target - contOffset;
            step *= 0.5;
            double sig = Math.signum(step);
            if (Math.abs(step) < 1) {
                step = sig * 1.0;
            }
            if (Math.abs(step) > 10) {
                step = sig * 10.0;
            }
            // contOffset is an int, so adding a fractional step narrows: -85 plus -7.5 becomes
            // -92. The minimum step of 1 px still reaches the target.
            contOffset += step;
            setWidgetPosition(cont, contOffset, 0);
            // The first tick runs directly from preAdd; later ticks come from this reschedule
            // every 25 ms until the target is reached or maxLoop runs out.
            schedule(25);
        }
    }

    public void preDel(MovieFrame toDel) {

    }

    public void updateFrames(List<MovieFrame> frames) {
        cont.clear();
        int height = cont.getOffsetHeight();
        // Each frame is counted at height plus 8 px, while the frame itself is sized only height
        // by height below.
        contWidth = getFrameWidth() * frames.size();
        cont.setWidth(contWidth + "px");
        for (int i = 0; i < frames.size(); i ++) {
            MovieFrame frame = frames.get(i);
            // Frames are square, as tall as the space.
            frame.setSize(height + "px", height + "px");
            cont.add(frame);
        }
    }

    
    private int getFrameWidth() {
        int height = cont.getOffsetHeight();
        return height + 8;
    }

    public void pan(int deltaX) {
        int totalWidth = getOffsetWidth();
        int newOffset = 0;
        // When the content is narrower than the strip, it is pinned at offset 0 whatever the drag.
        if (contWidth < totalWidth) {
            newOffset = 0;
        } else {
            int overlap = contWidth - totalWidth;
            newOffset = contOffset + deltaX;
            // Example: contWidth 900 and strip 600 give an overlap of 300; offset -280 with a
            // delta of -50 gives -330, clamped to -300.
            if (newOffset < -overlap) {
                newOffset = -overlap;
            } else if (newOffset > 0) {
                newOffset = 0;
            }
        }
        // The widget is moved only when the clamped offset changes, so drags at a limit do
        // nothing.
        if (newOffset != contOffset) {
            contOffset = newOffset;
            setWidgetPosition(cont, contOffset, 0);
        }
    }

}
