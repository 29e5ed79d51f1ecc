/*
 * Adds gesture recognition on top of the drag callbacks. Each drag waits until either the gap
 * between two pressed points or the center of all pressed points moves more than MinDist pixels,
 * then locks into pinch X, pinch Y, swipe X or swipe Y for the rest of that drag. onDragStart
 * accepts every drag and resets the start values. onDrag decides the direction once, then reports
 * per-move deltas and running totals for the chosen axis only, and onDragStop reports the end of
 * whichever gesture was chosen, if any.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.ui.FocusWidget;
import com.dalvelia.web.app.host.client.gui.display.NeuroLog;

public abstract class NeuroMouseHandlerExt 
  extends NeuroMouseHandler
{
  /**
   * Threshold, in client pixels, that a pinch distance change or a center movement must exceed
   * before a gesture is chosen.
   */
  private static final int MinDist = 10;
  private static final boolean IgnoreThreshold = true;
  
  private int pinchStartDistX;
  private int pinchStartDistY;
  private int pinchPrevDistX;
  private int pinchPrevDistY;
  private int pinchAbsX;
  private int pinchAbsY;
  
  private int swipeStartCenterX;
  private int swipeStartCenterY;
  private int swipePrevCenterX;
  private int swipePrevCenterY;
  private int swipeAbsX;
  private int swipeAbsY;
  
  /**
   * Reset to undecided at each drag start; any change in the pressed points restarts the drag, so
   * a gesture never spans such a change.
   */
  private int dir;
  
  public NeuroMouseHandlerExt(FocusWidget elem) {
    super(elem);
  }
  
  public abstract void onPinchStartX();
  public abstract void onPinchStartY();
  public abstract void onSwipeStartX();
  public abstract void onSwipeStartY();
  public abstract void onPinchStopX(); 
  public abstract void onPinchStopY(); 
  public abstract void onSwipeStopX();  
  public abstract void onSwipeStopY();  
  public abstract void onPinchX(int delta, int abs);
  public abstract void onPinchY(int delta, int abs);
  public abstract void onSwipeX(int delta, int abs);
  public abstract void onSwipeY(int delta, int abs);
  
  @Override
  public boolean onDragStart(boolean isMouse) {
    // Pinch distances are 0 unless exactly two points are down, so a one-finger drag can only
    // become a swipe.
    pinchStartDistX = getPinchDistX();
    pinchStartDistY = getPinchDistY();
    pinchAbsX = 0;
    pinchAbsY = 0;
    swipeStartCenterX = getCenterX();
    swipeStartCenterY = getCenterY();
    swipeAbsX = 0;
    swipeAbsY = 0;
    dir = -1;
    
    return true;
  }
  
  @Override
  public void onDragStop(boolean isMouse) {
    switch (dir) {
    case 0: onPinchStopX(); break;
    case 1: onPinchStopY(); break;
    case 2: onSwipeStopX(); break;
    case 3: onSwipeStopY(); break;
    
    default: break;
    }
  }

  @Override
  public void onDrag(boolean isMouse) {
    int pinchDistX = getPinchDistX();
    int pinchDistY = getPinchDistY();
    int swipeCenterX = getCenterX();
    int swipeCenterY = getCenterY();
    
    // Direction: 0 = pinch X, 1 = pinch Y, 2 = swipe X, 3 = swipe Y, -1 = not yet decided
    if (dir == -1) {
      // Pinch is tested first, so a two-finger spread that also moves the center counts as a
      // pinch.
      if (Math.abs(pinchDistX - pinchStartDistX) > MinDist ||
          Math.abs(pinchDistY - pinchStartDistY) > MinDist) {
        
        // The axis follows the current absolute gap, not its change: fingers at x 100 and 150 with
        // y 100 and 300 give gaps of 50 and 200, so the gesture becomes pinch Y.
        initPinchDir(pinchDistX, pinchDistY);
        // Starting from the start values makes the first delta include the movement that crossed
        // the threshold; a center moving from x 200 to 215 gives a swipe delta of 15 and a total
        // of 15.
        pinchPrevDistX = pinchStartDistX;
        pinchPrevDistY = pinchStartDistY;

        if (dir == 0)
          onPinchStartX();
        else
          onPinchStartY();
      }
      else {
        int dx = Math.abs(swipeCenterX - swipeStartCenterX);
        int dy = Math.abs(swipeCenterY - swipeStartCenterY);
        if (dx > MinDist || dy > MinDist) {
          initSwipeDir(dx, dy);
          swipePrevCenterX = swipeStartCenterX;
          swipePrevCenterY = swipeStartCenterY;
          
          if (dir == 2)
            onSwipeStartX();
          else
            onSwipeStartY();
        }
      }
    }
      
    // Pinch and swipe totals both advance on every move, but only the chosen one is reported, and
    // only when its delta is non-zero.
    if (dir != -1) {
      int pinchDeltaX = pinchDistX - pinchPrevDistX;
      int pinchDeltaY = pinchDistY - pinchPrevDistY;
      pinchPrevDistX = pinchDistX;
      pinchPrevDistY = pinchDistY;
      pinchAbsX += pinchDeltaX;
      pinchAbsY += pinchDeltaY;
      
      int swipeDeltaX = swipeCenterX - swipePrevCenterX;
      int swipeDeltaY = swipeCenterY - swipePrevCenterY;
      swipePrevCenterX = swipeCenterX;
      swipePrevCenterY = swipeCenterY;
      swipeAbsX += swipeDeltaX;
      swipeAbsY += swipeDeltaY;
      
      if (dir == 0) {
        if (pinchDeltaX != 0)
          onPinchX(pinchDeltaX, pinchAbsX);
      }
      else if (dir == 1) {
        if (pinchDeltaY != 0)
          onPinchY(pinchDeltaY, pinchAbsY);
      }
      else if (dir == 2) {
        if (swipeDeltaX != 0)
          onSwipeX(swipeDeltaX, swipeAbsX);
      }
      else if (dir == 3) {
        if (swipeDeltaY != 0)
          onSwipeY(swipeDeltaY, swipeAbsY);
      }
    }
  }
  
  private int getPinchDistX() {
    if (getButtonDownCount() != 2)
      return 0;
    // With the mouse, both slots hold the same pointer position, so this is 0 and a two-button
    // mouse drag can only swipe.
    return Math.abs(getClientX(Rmb) - getClientX(Lmb));
  }
  private int getPinchDistY() {
    if (getButtonDownCount() != 2)
      return 0;
    return Math.abs(getClientY(Rmb) - getClientY(Lmb));
  }
  private void initPinchDir(int pinchDistX, int pinchDistY) {
    dir = pinchDistX > pinchDistY ? 0 : 1;
  }
  private void initSwipeDir(int dx, int dy) {
    // Ties, where dx equals dy, go to the Y axis.
    dir = dx > dy ? 2 : 3;
  }

  /**
   * Rounded mean of the client coordinates of the pressed slots, or 0 when nothing is down.
   */
  private int getCenterX() {
    int nButtons = getButtonDownCount();
    if (nButtons == 0)
      return 0;
    double sum = 0;
    for (int i=0; i < nButtons; ++i) {
      sum += getClientX(i);
    }
    return (int)(Math.round(sum / nButtons));
  }
  private int getCenterY() {
    int nButtons = getButtonDownCount();
    if (nButtons == 0)
      return 0;
    double sum = 0;
    for (int i=0; i < nButtons; ++i) {
      sum += getClientY(i);
    }
    return (int)(Math.round(sum / nButtons));
  }
  
  public int getRelativeCenterX() {
    int nButtons = getButtonDownCount();
    // With nothing down, falls back to slot 0's last relative position instead of returning 0.
    if (nButtons == 0)
      return getRelativeX(0);
    double sum = 0;
    for (int i=0; i < nButtons; ++i) {
      sum += getRelativeX(i);
    }
    return (int)(Math.round(sum / nButtons));
  }
  public int getRelativeCenterY() {
    int nButtons = getButtonDownCount();
    if (nButtons == 0)
      return getRelativeY(0);
    double sum = 0;
    for (int i=0; i < nButtons; ++i) {
      sum += getRelativeY(i);
    }
    return (int)(Math.round(sum / nButtons));
  }

  @Override
  protected void log(Object o) {
    NeuroLog.log("NeuroMouseHandlerExt: " + o);
  }
}
