/*
 * Turns mouse drags and touch moves into vertical pan calls on a GalleryBackground. A press
 * records the start Y and sets active. Each move pans by the distance since the previous event and
 * then resets the start Y to the current position, so the deltas are incremental. A release clears
 * active. Every handled event has its default action and propagation suppressed.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.google.gwt.core.client.JsArray;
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

public class GalleryHandler
        implements
        MouseDownHandler,
        MouseMoveHandler,
        MouseUpHandler,
        TouchStartHandler,
        TouchMoveHandler,
        TouchEndHandler {
  protected boolean active = false;
  protected int startY = -1;
  protected GalleryBackground cb;

  public GalleryHandler(GalleryBackground cb) {
    this.cb = cb;
  }

  //Touch event handling
  @Override
  public void onTouchStart(TouchStartEvent event) {
    JsArray<Touch> touches = event.getTargetTouches();
    Touch touch = touches.get(0);
    // Touch tracking uses the screen Y of the first target touch, whereas the mouse handlers use
    // event.getY().
    startY = touch.getScreenY();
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
    // Example: with start 100 and the touch now at 130, the pan is +30, and the next move measures
    // from 130.
    cb.pan(touch.getScreenY() - startY);

    startY = touch.getScreenY();
    event.preventDefault();
    event.stopPropagation();
  }

  @Override
  public void onTouchEnd(TouchEndEvent event) {
    active = false;
    event.preventDefault();
    event.stopPropagation();
  }

  //Mouse event handling
  @Override
  public void onMouseDown(MouseDownEvent event) {
    startY = event.getY();
    active = true;
    event.preventDefault();
    event.stopPropagation();
  }

  @Override
  public void onMouseMove(MouseMoveEvent event) {
    if (!active) {
      return;
    }

    // A drag also ends when a move reports no button held, even if no mouse-up reached this
    // widget.
    active = event.getNativeButton() != 0;
    if (!active) {
      return;
    }

    cb.pan(event.getY() - startY);
    startY = event.getY();
    event.preventDefault();
    event.stopPropagation();
  }

  @Override
  public void onMouseUp(MouseUpEvent event) {
    active = false;
    event.preventDefault();
    event.stopPropagation();
  }
}
