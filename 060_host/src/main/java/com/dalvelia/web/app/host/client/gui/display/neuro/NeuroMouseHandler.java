/*
 * Turns mouse and touch events on one widget element into drag, move and wheel callbacks for
 * subclasses, tracking which buttons or fingers are down, their coordinates and the modifier keys.
 * Mouse buttons use slots 0 to 2, and touches use slots 0 to n-1 in the order the touch list holds
 * them, so both share the same per-slot arrays. A change in the set of pressed buttons or fingers
 * ends an accepted drag, with the "future" state filled first so onDragStop can see what will
 * remain, and then starts a new one if anything is still down. Moves go to onDrag while a drag is
 * accepted, and mouse moves with nothing pressed go to onMove.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.HumanInputEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchEvent;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.FocusWidget;
import com.dalvelia.web.app.host.client.gui.display.NeuroLog;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.logging.Level;

public abstract class NeuroMouseHandler
  implements MouseDownHandler, MouseUpHandler, MouseMoveHandler, MouseWheelHandler,
    TouchStartHandler, TouchEndHandler, TouchCancelHandler, TouchMoveHandler
{
  /**
   * Slot indices for the mouse buttons; subclasses also read touch slots 0 and 1 through them.
   */
  public static final int Lmb = 0;
  public static final int Rmb = 1;
  public static final int Mmb = 2;
  
  /**
   * The mouse counts only the first MaxButtons slots, while touch handling writes all MaxTouches
   * slots.
   */
  private static final int MaxButtons = 3;
  private static final int MaxTouches = 16;

  protected Element elem;
  
  /**
   * Current pressed state per slot; the future array holds the state that a change in progress
   * will leave, and is filled just before a drag is stopped.
   */
  private boolean isButtonDown[] = new boolean[MaxTouches];
  private boolean isFutureButtonDown[] = new boolean[MaxTouches];
  
  /**
   * True while the subclass has accepted the current drag in onDragStart; isDragMouse records
   * whether that drag began from the mouse, so the stop and drag callbacks report the same source.
   */
  private boolean isDragHandled;
  private boolean isDragMouse;

  /**
   * Last known coordinates per slot, in client terms and relative to elem; slots that are no
   * longer down keep their old values.
   */
  private int clientX[] = new int[MaxTouches];
  private int clientY[] = new int[MaxTouches];
  private int relativeX[] = new int[MaxTouches];
  private int relativeY[] = new int[MaxTouches];

  private int nButtonsDown;
  private int nFutureButtonsDown;
  
  /**
   * Vertical delta of the latest wheel event, which onWheel reads through getWheelDeltaY.
   */
  private int wheelDeltaY;
  
  private boolean isAltDown;
  private boolean isControlDown;
  private boolean isShiftDown;
  private boolean isMetaDown;
  
  /**
   * Fingers currently on the element, matched across events by touch identifier.
   */
  private TouchList touches = new TouchList();

  /**
   * Registers this handler for all eight mouse and touch event types on the widget, so
   * constructing it is enough to wire it up.
   */
  public NeuroMouseHandler(FocusWidget elem) {
    this.elem = elem.getElement();
    
    elem.addMouseDownHandler(this);
    elem.addMouseUpHandler(this);
    elem.addMouseMoveHandler(this);
    elem.addMouseWheelHandler(this);
    
    elem.addTouchStartHandler(this);
    elem.addTouchEndHandler(this);
    elem.addTouchCancelHandler(this);
    elem.addTouchMoveHandler(this);
  }

  /**
   * onDragStart returns whether the subclass takes the drag; onMove and onWheel return whether
   * they handled the event, which decides whether default browser handling and propagation are
   * stopped.
   */
  public abstract boolean onDragStart(boolean isMouse);
  public abstract void onDragStop(boolean isMouse);
  public abstract void onDrag(boolean isMouse);
  public abstract boolean onMove();
  public abstract boolean onWheel();
  
  /**
   * Only a drag accepted here is later fed onDrag calls or stopped.
   */
  private boolean startDrag(boolean isMouse) {
    isDragHandled = onDragStart(isMouse);
    if (isDragHandled)
      isDragMouse = isMouse;
    return isDragHandled;
  }
  /**
   * Does nothing when no drag is active, so callers can invoke it without checking first.
   */
  private void stopDrag() {
    if (!isDragHandled)
      return;
    isDragHandled = false;
    onDragStop(isDragMouse);
  }
  
  /**
   * When buttons are down but the drag was declined, the move is neither a drag nor a plain move,
   * and it is left to the browser.
   */
  private boolean dragOrMove() {
    if (isDragHandled) {
      onDrag(isDragMouse);
      return true;
    }
    if (!isAnyButtonDown())
      return onMove();
    return false;
  }
  /**
   * Touch moves use this instead of dragOrMove, so fingers never trigger onMove.
   */
  private boolean drag() {
    if (isDragHandled) {
      onDrag(isDragMouse);
      return true;
    }
    return false;
  }

  /**
   * Events for buttons other than left, right and middle are ignored entirely.
   */
  public final void onMouseDown(MouseDownEvent event) {
    if (getButton((MouseEvent)event) == -1)
      return;
    // A press while other buttons are down ends the running drag first: with Lmb held, pressing
    // Rmb sets the future state to Lmb and Rmb (count 2) before onDragStop, and a new drag then
    // starts with both buttons down.
    if (isAnyButtonDown()) {
      updateFutureButtonsDownFromMouseEvent((MouseEvent)event);
      stopDrag();
    }
    updateCoordsFromMouseEvent((MouseEvent)event);
    updateKeyStatesFromEvent((HumanInputEvent)event);
    updateButtonsDownFromMouseEvent((MouseEvent)event);
    // Capture keeps mouse events coming to elem while the pointer leaves it during a drag.
    DOM.setCapture(elem);
    startDrag(true);

    if (isDragHandled) {
      event.preventDefault();
      event.stopPropagation();
    }
  }

  public final void onMouseUp(MouseUpEvent event) {
    if (getButton((MouseEvent)event) == -1)
      return;
    // The drag is stopped before the live state changes, so onDragStop still sees the old buttons
    // and, through the future state, the ones that will remain.
    if (isDragHandled) {
      event.preventDefault();
      event.stopPropagation();
      updateFutureButtonsDownFromMouseEvent((MouseEvent)event);
      stopDrag();
    }
    updateCoordsFromMouseEvent((MouseEvent)event);
    updateKeyStatesFromEvent((HumanInputEvent)event);
    updateButtonsDownFromMouseEvent((MouseEvent)event);
    if (!isAnyButtonDown())
      DOM.releaseCapture(elem);
    // Releasing one of several buttons restarts the drag with the remaining buttons, so anything
    // the subclass recorded at drag start is reset.
    if (isAnyButtonDown())
      startDrag(true);
  }

  public final void onMouseMove(MouseMoveEvent event) {
    updateCoordsFromMouseEvent((MouseEvent)event);
    updateKeyStatesFromEvent((HumanInputEvent)event);
    boolean isHandled = dragOrMove(); 
    if (isHandled) {
      event.preventDefault();
      event.stopPropagation();
    }
  }
  
  public final void onMouseWheel(MouseWheelEvent event) {
    updateCoordsFromMouseEvent((MouseEvent)event);
    updateKeyStatesFromEvent((HumanInputEvent)event);
    // Stored before onWheel is called so the subclass can read it through getWheelDeltaY.
    wheelDeltaY = event.getDeltaY();
    boolean isHandled = onWheel(); 
    if (isHandled) {
      event.preventDefault();
      event.stopPropagation();
    }
  }
  
  public final void onTouchStart(TouchStartEvent event) {
    // A start event that adds no new identifier, because all its target touches are already known,
    // is consumed without changing the drag state.
    int nAddedTouches = touches.addTouches((TouchEvent)event);
    if (nAddedTouches == 0) {
      event.preventDefault();
      event.stopPropagation();
      return;
    }
    
    if (isAnyButtonDown()) {
      updateFutureButtonsDownFromTouches();
      stopDrag();
    }
    updateCoordsFromCurrTouches();
    updateKeyStatesFromEvent((HumanInputEvent)event);
    updateButtonsDownFromTouches();
    DOM.setCapture(elem);
    startDrag(false);

    if (isDragHandled) {
      event.preventDefault();
      event.stopPropagation();
    }
  }
  
  public final void onTouchEnd(TouchEndEvent event) {
    onTouchEndOrCancel((TouchEvent)event);
  }
  
  public final void onTouchCancel(TouchCancelEvent event) {
    onTouchEndOrCancel((TouchEvent)event);
  }
  
  /**
   * Drops each known finger that is missing from the event's target touches, then follows the same
   * stop, update and restart order as onMouseUp.
   */
  private final void onTouchEndOrCancel(TouchEvent<?> event) {
    touches.removeTouches(event);

    if (isDragHandled) {
      event.preventDefault();
      event.stopPropagation();
      updateFutureButtonsDownFromTouches();
      stopDrag();
    }
    updateCoordsFromCurrTouches();
    updateKeyStatesFromEvent(event);
    updateButtonsDownFromTouches();
    if (!isAnyButtonDown())
      DOM.releaseCapture(elem);
    if (isAnyButtonDown())
      startDrag(false);
  }

  public final void onTouchMove(TouchMoveEvent event) {
    touches.updateTouches((TouchEvent)event);
    updateCoordsFromCurrTouches();
    updateKeyStatesFromEvent((HumanInputEvent)event);
    boolean isHandled = drag(); 
    if (isHandled) {
      event.preventDefault();
      event.stopPropagation();
    }
  }
  
  public int getWheelDeltaY() {
    return wheelDeltaY;
  }
  public boolean isLmbDown() {
    return isButtonDown[Lmb];
  }
  public boolean isRmbDown() {
    return isButtonDown[Rmb];
  }
  public boolean isMmbDown() {
    return isButtonDown[Mmb];
  }
  public int getButtonDownCount() {
    return nButtonsDown;
  }
  public boolean isFutureLmbDown() {
    return isFutureButtonDown[Lmb];
  }
  public boolean isFutureRmbDown() {
    return isFutureButtonDown[Rmb];
  }
  public boolean isFutureMmbDown() {
    return isFutureButtonDown[Mmb];
  }
  public int getFutureButtonDownCount() {
    return nFutureButtonsDown;
  }
  /**
   * btn is a slot index: Lmb, Rmb or Mmb for the mouse, or 0 up to the touch count minus one for
   * fingers.
   */
  public int getClientX(int btn) {
    return clientX[btn];
  }
  public int getClientY(int btn) {
    return clientY[btn];
  }
  public int getRelativeX(int btn) {
    return relativeX[btn];
  }
  public int getRelativeY(int btn) {
    return relativeY[btn];
  }
  public boolean isAltDown() {
    return isAltDown;
  }
  public boolean isControlDown() {
    return isControlDown;
  }
  public boolean isShiftDown() {
    return isShiftDown;
  }
  public boolean isMetaDown() {
    return isMetaDown;
  }
  
  private boolean isAnyButtonDown() {
    if (nButtonsDown > 0)
      return true;
    return false;
  }
  
  /**
   * getButton returns -1 for buttons other than left, right or middle; the mouse down and up
   * handlers skip such events before they get here.
   */
  private void updateButtonsDownFromMouseEvent(MouseEvent<?> event) {
    // An up event marks the button as released; the count is recomputed from the first three slots
    // rather than adjusted, so a repeated down for the same button is not counted twice.
    boolean isDown = event.getAssociatedType() == MouseDownEvent.getType();
    isButtonDown[getButton(event)] = isDown;
    nButtonsDown = 0;
    for (int i=0; i < MaxButtons; ++i) {
      if (isButtonDown[i])
        ++nButtonsDown;
    }
  }
  /**
   * Fingers fill slots from 0 upward: with 2 touches, slots 0 and 1 are true, every other slot is
   * false, and the count is 2.
   */
  private void updateButtonsDownFromTouches() {
    int nTouches = touches.getCurrTouchCount();
    int i; 
    for (i=0; i < nTouches; ++i) {
      isButtonDown[i] = true;
    }
    for (; i < MaxTouches; ++i) {
      isButtonDown[i] = false;
    }
    nButtonsDown = nTouches;
  }
  /**
   * Copies the current mouse state and applies this event's change without touching the live
   * state; with Lmb and Rmb down, an Rmb up gives a future state of Lmb only, with count 1.
   */
  private void updateFutureButtonsDownFromMouseEvent(MouseEvent<?> event) {
    System.arraycopy(isButtonDown, 0, isFutureButtonDown, 0, MaxButtons);
    boolean isDown = event.getAssociatedType() == MouseDownEvent.getType();
    isFutureButtonDown[getButton(event)] = isDown;
    nFutureButtonsDown = 0;
    for (int i=0; i < MaxButtons; ++i) {
      if (isFutureButtonDown[i])
        ++nFutureButtonsDown;
    }
  }
  private void updateFutureButtonsDownFromTouches() {
    int nTouches = touches.getCurrTouchCount();
    int i; 
    for (i=0; i < nTouches; ++i) {
      isFutureButtonDown[i] = true;
    }
    for (; i < MaxTouches; ++i) {
      isFutureButtonDown[i] = false;
    }
    nFutureButtonsDown = nTouches;
  }
  
  private void updateCoordsFromCurrTouches() {
    // The local list shadows the field; slots follow list order, so removing a finger shifts each
    // later finger down one slot.
    ArrayList<Touch> touches = this.touches.getCurrTouches();
    for (int i=0; i < touches.size(); ++i) {
      Touch touch = touches.get(i);
      setCoords(i, touch.getClientX(), touch.getClientY(),
                touch.getRelativeX(elem), touch.getRelativeY(elem));
    }
  }
  /**
   * All three mouse slots get the same pointer position, so any mouse slot reads the current
   * pointer, whichever button is pressed.
   */
  private void updateCoordsFromMouseEvent(MouseEvent<?> event) {
    setCoords(Lmb, event.getClientX(), event.getClientY(),
                   event.getRelativeX(elem), event.getRelativeY(elem));
    setCoords(Rmb, event.getClientX(), event.getClientY(),
                   event.getRelativeX(elem), event.getRelativeY(elem));
    setCoords(Mmb, event.getClientX(), event.getClientY(),
                   event.getRelativeX(elem), event.getRelativeY(elem));
  }
  /**
   * Refreshed on every event that reaches it, so the getters report the modifiers of the latest
   * such event.
   */
  private void updateKeyStatesFromEvent(HumanInputEvent<?> event) {
    isAltDown = event.isAltKeyDown();
    isControlDown = event.isControlKeyDown();
    isShiftDown = event.isShiftKeyDown();
    isMetaDown = event.isMetaKeyDown();
  }
  private void setCoords(int index, int clientX, int clientY, int relativeX, int relativeY) {
    this.clientX[index] = clientX;
    this.clientY[index] = clientY;
    this.relativeX[index] = relativeX;
    this.relativeY[index] = relativeY;
  }

  protected void log(Object o) {
    NeuroLog.log("" + o);
  }
  
  /**
   * Maps the browser's native button code to a slot, or returns -1 for any other button.
   */
  private static final int getButton(MouseEvent<?> event) {
    switch (event.getNativeButton()) {
    
    case NativeEvent.BUTTON_LEFT:
      return Lmb;
      
    case NativeEvent.BUTTON_RIGHT:
      return Rmb;
      
    case NativeEvent.BUTTON_MIDDLE:
      return Mmb;
    }
    return -1;
  }
  
  /**
   * Keeps touches in order of first appearance and replaces stored entries with fresh ones from
   * each event, so their coordinates stay current.
   */
  private static class TouchList {
    private ArrayList<Touch> currTouches = new  ArrayList<Touch>();
    
    public TouchList() {
      
    }
    public ArrayList<Touch> getCurrTouches() {
      return currTouches;
    }
    public int getCurrTouchCount() {
      return currTouches.size();
    }
    /**
     * Returns how many identifiers were new; for known identifiers, only the stored touch is
     * replaced.
     */
    public int addTouches(TouchEvent<?> event) {
      JsArray<Touch> inTouches = event.getTargetTouches();
      int nAddedTouches = 0;
      for (int i=0; i < inTouches.length(); ++i) {
        Touch inTouch = inTouches.get(i);
        int myTouchInd = getTouch(inTouch);
        if (myTouchInd == -1) {
          ++nAddedTouches;
          currTouches.add(inTouch);
        }
        else {
          currTouches.set(myTouchInd, inTouch);
        }
      }
      return nAddedTouches;
    }
    /**
     * The index steps back after a removal so the element that shifted into position i is not
     * skipped.
     */
    public int removeTouches(TouchEvent<?> event) {
      JsArray<Touch> inTouches = event.getTargetTouches();
      int nRemovedTouches = 0;
      for (int i=0; i < currTouches.size(); ++i) {
        Touch myTouch = currTouches.get(i);
        int inTouchInd = getTouch(myTouch, inTouches);
        if (inTouchInd == -1) {
          ++nRemovedTouches;
          currTouches.remove(i);
          --i;
        }
        else {
          currTouches.set(i, inTouches.get(inTouchInd));
        }
      }
      return nRemovedTouches;
    }
    /**
     * A moved touch that was never added is logged and skipped.
     */
    public void updateTouches(TouchEvent<?> event) {
      JsArray<Touch> inTouches = event.getTargetTouches();
      for (int i=0; i < inTouches.length(); ++i) {
        Touch inTouch = inTouches.get(i);
        int myTouchInd = getTouch(inTouch);
        if (myTouchInd == -1) {
          ConsoleLog.log(Level.SEVERE, "Invalid touch: " + i);
        }
        else {
          currTouches.set(myTouchInd, inTouch);
        }
      }
    }
    /**
     * Linear search by identifier in the stored list; the overload below searches an event's array
     * instead.
     */
    private int getTouch(Touch touch) {
      int id = touch.getIdentifier();
      for (int i=0; i < currTouches.size(); ++i) {
        if (currTouches.get(i).getIdentifier() == id)
          return i;
      }
      return -1;
    }
    private int getTouch(Touch touch, JsArray<Touch> touches) {
      int id = touch.getIdentifier();
      for (int i=0; i < touches.length(); ++i) {
        if (touches.get(i).getIdentifier() == id)
          return i;
      }
      return -1;
    }
  }
}
