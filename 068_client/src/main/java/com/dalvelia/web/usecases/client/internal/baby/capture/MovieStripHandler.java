/*
 * Turns mouse and touch drags on the strip into MovieStrip.pan calls. A press or touch start
 * records the x position and sets active. Each move pans by the change from the last x, then
 * stores the new x, so panning is step by step rather than from the press point. A release or
 * touch end clears active. Every event it handles has its default action prevented and its
 * propagation stopped.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;

public class MovieStripHandler implements MouseDownHandler, MouseMoveHandler,
        MouseUpHandler, TouchStartHandler, TouchMoveHandler, TouchEndHandler {

    // Properties
    protected boolean active = false;
    /**
     * The last x seen; -1 until the first press, and read only while active.
     */
    protected int     startX = -1;
    // Widgets
    protected MovieStrip strip;

    // Constructor
    public MovieStripHandler(MovieStrip strip) {
        this.strip = strip;
    }

    @Override
    public void onTouchStart(TouchStartEvent event) {
        // Only the first touch on the target is followed; other fingers are ignored.
        JsArray<Touch> touches = event.getTargetTouches();
        Touch touch = touches.get(0);
        // Touch uses screen x, while mouse uses x relative to the target element; each is only
        // compared with the value from its own kind of event.
        startX = touch.getScreenX();
        active = true;
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void onTouchMove(TouchMoveEvent event) {
        if (!active) {
            return;
        }

        JsArray<Touch> touches = event.getTargetTouches();
        Touch touch = touches.get(0);
        // Example: startX 200 and a touch now at 185 give pan(-15), moving the content 15 px left.
        strip.pan(touch.getScreenX() - startX);
        startX = touch.getScreenX();
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void onTouchEnd(TouchEndEvent event) {
        active = false;
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void onMouseDown(MouseDownEvent event) {
        // x relative to the element the handler is on, in the same frame as the move events that
        // are compared with it.
        startX = event.getX();
        active = true;
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void onMouseMove(MouseMoveEvent event) {
        if (!active) {
            return;
        }
        // If no button is still pressed, for instance after a release the strip did not see, the
        // drag ends on this move without panning.
        active = getButtons(event.getNativeEvent()) != 0;
        if (!active) {
            return;
        }
        strip.pan(event.getX() - startX);
        startX = event.getX();
        event.preventDefault();
        event.stopPropagation();
    }

    @Override
    public void onMouseUp(MouseUpEvent event) {
        active = false;
        event.preventDefault();
        event.stopPropagation();
    }

    // Pressed buttons as a bit mask; where the browser does not report it, a press is assumed.
    private static native int getButtons(NativeEvent e) /*-{
        return (e.buttons === undefined) ? 1 : e.buttons;
    }-*/;

}
