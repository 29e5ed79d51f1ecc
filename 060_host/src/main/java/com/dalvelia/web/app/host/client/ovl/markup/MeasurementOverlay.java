package com.dalvelia.web.app.host.client.ovl.markup;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Style.Cursor;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.graphics.GcUtils;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.Overlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.vec.Point3;
import com.dalvelia.web.lib.shared.client.action.IAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for markup measurements. A press picks an action under the cursor, moves drag it, and the
 * release ends it; presses on the create action start a new measurement.
 */
public abstract class MeasurementOverlay extends Overlay {

  /**
   * Not read in this class.
   */
  public static final int Tolerance = 10;
  // attributes
  protected AbsolutePanel[] panel = new AbsolutePanel[1];
  // host access
  protected RenditionInfo renInfo;
  protected String ovlId;
  // send interactions here
  protected String destination;
  // all actions
  protected IAction createAction;
  protected IAction deleteAction;
  /**
   * Index 0 is the start point, with payload ovlId + "_0". Entries may be null, which
   * updateProperties skips.
   */
  protected List<IAction> pointAction;
  /**
   * Kept parallel to customHotSpot: the index of a hit hot spot selects the action at the same
   * index.
   */
  protected List<IAction> customActions = new ArrayList<IAction>(3);
  protected List<HotSpot> customHotSpot = new ArrayList<HotSpot>(3);
  // relevant actions
  protected IAction inUse = null;
  // in what state is the measurement
  protected boolean valid = true, created = true;
  // where did the create click start
  protected int xStart, yStart;

  /**
   * The description must hold a string "id", otherwise this throws. Create and point actions start
   * with the destination "dummy" until updateProperties sets the real one.
   */
  public MeasurementOverlay(JSONObject ovlDescr, RenditionInfo renInfo) {
    panel[0] = new AbsolutePanel();
    this.renInfo = renInfo;
    ovlId = ovlDescr.get("id").isString().stringValue();

    // create the action
    JSONObject createActionJSON = new JSONObject();
    createActionJSON.put("type", new JSONString("event"));
    createActionJSON.put("close", JSONBoolean.getInstance(true));
    createActionJSON.put("drag", JSONBoolean.getInstance(true));
    JSONObject eventCreate = new JSONObject();
    createActionJSON.put("event", eventCreate);
    // The name comes from the subclass, so the subclass must return it without relying on its own
    // fields, which are not yet initialised here.
    eventCreate.put("name", new JSONString(this.getMarkupInteractionName()));
    eventCreate.put("destination", new JSONString("dummy"));
    eventCreate.put("payload", new JSONString(ovlId));
    // create the create action
    createAction = ActionFactory.getInstance().createAction(createActionJSON, renInfo);

    // create the action
    JSONObject deleteActionJSON = new JSONObject();
    deleteActionJSON.put("type", new JSONString("event"));
    deleteActionJSON.put("close", JSONBoolean.getInstance(true));
    deleteActionJSON.put("drag", JSONBoolean.getInstance(true));
    JSONObject deleteActionEvent = new JSONObject();
    deleteActionJSON.put("event", deleteActionEvent);
    // Unlike the create and point actions, delete goes to a fixed handler and is never redirected
    // by updateProperties.
    deleteActionEvent.put("name", new JSONString("deleteMarkup"));
    deleteActionEvent.put("destination", new JSONString("markup.handler"));
    deleteActionEvent.put("payload", new JSONString(ovlId));
    // create the delete action
    deleteAction = ActionFactory.getInstance().createAction(deleteActionJSON, renInfo);

    // create the point action
    JSONObject startPointActionJSON = new JSONObject();
    startPointActionJSON.put("type", new JSONString("event"));
    startPointActionJSON.put("close", JSONBoolean.getInstance(true));
    startPointActionJSON.put("drag", JSONBoolean.getInstance(true));
    JSONObject startPointActionEvent = new JSONObject();
    startPointActionJSON.put("event", startPointActionEvent);
    startPointActionEvent.put("name", new JSONString(this.getMarkupInteractionName()));
    startPointActionEvent.put("destination", new JSONString("dummy"));
    startPointActionEvent.put("payload", new JSONString(ovlId + "_0"));
    pointAction = new ArrayList<IAction>();
    pointAction.add(ActionFactory.getInstance().createAction(startPointActionJSON, renInfo));
  }

  protected abstract String getMarkupInteractionName();

  public Widget[] getWidgets() {
    return panel;
  }

  /**
   * The panel is pinned to the origin at zero size, so it holds no visible area of its own.
   */
  public void resize(AbsolutePanel parent, int width, int height) {
    parent.setWidgetPosition(panel[0], 0, 0);
    panel[0].setWidth("0px");
    panel[0].setHeight("0px");
  }

  public void paint(JSONObject ovlDescr, Context2d gc, int width, int height) {
    if (!ovlDescr.containsKey("gcs"))
      return;
    GcUtils.paint(gc, ovlDescr.get("gcs").isArray(), width, height);
  }

  /**
   * Builds a point action for control point cp, e.g. cp 2 gives payload ovlId + "_2". Its
   * destination stays "dummy" unless it is added to pointAction before updateProperties runs.
   */
  protected IAction getControlPointAction(int cp) {
    JSONObject spa = new JSONObject();
    spa.put("type", new JSONString("event"));
    spa.put("close", JSONBoolean.getInstance(true));
    spa.put("drag", JSONBoolean.getInstance(true));
    JSONObject startPointActionEvent = new JSONObject();
    spa.put("event", startPointActionEvent);
    startPointActionEvent.put("name", new JSONString(this.getMarkupInteractionName()));
    startPointActionEvent.put("destination", new JSONString("dummy"));
    startPointActionEvent.put("payload", new JSONString(ovlId + "_" + cp));
    return ActionFactory.getInstance().createAction(spa, renInfo);
  }

  /**
   * Without "renId" nothing changes. With renId "r1", the destination becomes "r1.front".
   */
  public void updateProperties(JSONObject info) {
    if (!info.containsKey("renId"))
      return;
    String renId = info.get("renId").isString().stringValue();
    destination = renId + ".front";
    ((EventAction) createAction).updateDestination(destination);
    for (Iterator<IAction> it = pointAction.iterator(); it.hasNext();) {
      EventAction ea = (EventAction) it.next();
      if (ea != null)
        ea.updateDestination(destination);
    }
  }

  /**
   * Positions are passed raw to the actions, but hit tests and the start position use the
   * coordinates transformed by lo2di.
   */
  public boolean checkOverlayMouseDown(int xPos, int yPos, int button, Matrix lo2di) {
    Point3 localPos = new Point3(xPos, yPos, 0);
    lo2di.transform(localPos);
    // while the measurement is still being created, a press finishes it like a mouse up
    if (!created)
      return this.checkOverlayMouseUp(xPos, yPos, button, lo2di);

    // if it is the left mouse button (1) or no button (-1) => do a direct action
    if (button == 1 || button == -1) {
      // what action do we have at the cursor position, we need a tolerance here
      inUse = getAction(localPos.x, localPos.y);
    }

    // Called on createAction, so a null inUse is fine here.
    if (createAction.equals(inUse)) {
      // we mark the start position
      xStart = (int) localPos.x;
      yStart = (int) localPos.y;
      // Until the release moves away from this start, the measurement counts as not created.
      created = false;
    }

    if (inUse != null) {
      // we are consuming the event and do it immediately
      inUse.start(xPos, yPos, 0, 0, 0, 0);
      return true;
    }

    // not moving any control point or creating it, so we are done
    return false;
  }

  public boolean checkOverlayMouseMove(int xPos, int yPos, Matrix lo2di) {
    if (inUse != null) {
      inUse.drag(xPos, yPos);
      return true;
    }
    // not moving any control point or creating it
    return false;
  }

  /**
   * A release counts as a drag only if the transformed position differs from the press position. A
   * release at the same spot leaves created false, so the next press or hover keeps driving the
   * action.
   */
  public boolean checkOverlayMouseUp(int xPos, int yPos, int button, Matrix lo2di) {
    Point3 localPos = new Point3(xPos, yPos, 0);
    lo2di.transform(localPos);

    // check if we have a drag/move event
    if (xStart != (int) localPos.x || yStart != (int) localPos.y) {
      created = true;
      if (inUse != null) {
        // we are consuming the event and do it immediately
        inUse.end();
        inUse = null;
        valid = true;
        return true;
      }
    }

    // check if mouse hits an extra display component
    int idx = HotSpot.isInside(customHotSpot, (int) localPos.x, (int) localPos.y);
    if (idx >= 0) {
      customActions.get(idx).single(xPos, yPos, -1, button);
      return true;
    }

    // not moving any control point or creating it
    return false;
  }

  /**
   * Returns a CSS cursor name, or null when nothing under the cursor is interactive.
   */
  public String checkOverlayMouseHover(int xPos, int yPos, Matrix lo2di) {
    Point3 localPos = new Point3(xPos, yPos, 0);
    lo2di.transform(localPos);

    // set the cursor
    // if we are hovering and nothing is in use => get the current hot action
    IAction a = inUse;
    if (a == null)
      a = getAction(localPos.x, localPos.y);
    // if an action is in use and the measurement is not yet created => keep dragging
    else if (!created) {
      inUse.drag(xPos, yPos);
      return Cursor.POINTER.getCssName();
    }

    // hover above the control point or the line 2D
    if (pointAction.contains(a))
      return this.getCursor(a, localPos.x, localPos.y).getCssName();
    if (a == createAction)
      return Cursor.POINTER.getCssName();
    if (a == deleteAction)
      return Cursor.POINTER.getCssName();

    // check if mouse hits an extra display component
    int idx = HotSpot.isInside(customHotSpot, (int) localPos.x, (int) localPos.y);
    if (idx >= 0) {
      return Cursor.POINTER.getCssName();
    }

    // else show it as not focussable
    return null;
  }

  protected abstract IAction getAction(double x, double y);

  protected abstract Cursor getCursor(IAction action, double x, double y);

}
