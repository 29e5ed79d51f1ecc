/*
 * Watches event paths of the form "ch.<channel>.ui.ds.<n>...". When n differs from the last index
 * seen, it sends an asynchronous, persistent activateDisplaySet event with n as payload to
 * "ch.<channel>.focus.displayset".
 */
package com.dalvelia.ui.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.utils.IntHashtable;

/**
 * Listens to events addressed to display sets ("ch.<channel>.ui.ds.<index>...") and
 * announces a change of the focussed display set via an activation event. Some
 * event types are filtered out and do not change the focus.
 */
public class FocusTracker implements IEventHandler {

  protected static final int eventRegisterRenderer = 
    EventManager.getEventId("registerRenderer");
  protected static final int eventDisplaySetActivation = 
    EventManager.getEventId("activateDisplaySet");
  
  /**
   * Ids of events that never move the focus; only the presence of the key is checked.
   */
  protected IntHashtable<Object> filter = new IntHashtable<Object> ();
  /**
   * Starts at 0, so a first event for display set 0 sends no activation.
   */
  protected int currentDs = 0;

  public FocusTracker() {
    filter.put(EventManager.getEventId("renditionSize"), new Object());
    filter.put(EventManager.getEventId("contextMenu"), new Object());
    filter.put(EventManager.getEventId("rendererDirty"), new Object());
    filter.put(EventManager.getEventId("tfParams"), new Object());
  }

  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    if (filter.get(event.getEventId()) != null) return;
    String path = event.getPath();
    if (path == null) return;
    // chIdx is just past the dot that ends the channel name: for "ch.main.ui.ds.3.view" that dot
    // is at 7, so chIdx is 8, fr is 14 and to is 15, giving "3" and the destination
    // "ch.main.focus.displayset".
    int chIdx = path.indexOf(".", "ch.".length()) + 1;
    if (!path.startsWith("ui.ds.", chIdx)) return;
    int fr = "ui.ds.".length() + chIdx;
    int to = path.indexOf('.', fr);
    if (to < 0) {
      to = path.length();
    }
    String strDs = path.substring(fr, to);
    // A '*' index leaves the focus unchanged; an empty or non-numeric segment makes parseInt
    // throw.
    if ((strDs.length() > 0) && ('*' == strDs.charAt(0))) return;
    int newDs = Integer.parseInt(strDs);
    if (newDs != currentDs) {
      currentDs = newDs;
      IEvent e = EventManager.getInstance().createEvent(eventDisplaySetActivation);
      e.setPayload(currentDs);
      e.setDestination(null, "ch." + path.substring("ch.".length(), chIdx - 1) + ".focus.displayset");
      e.setPersistent(true);
      e.sendAsync(); 
    }
  }

  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }

  protected IDiscardControl discard = EventManager.createDiscardControl();
  public IDiscardControl provideAccessControl() { return discard; }
}
