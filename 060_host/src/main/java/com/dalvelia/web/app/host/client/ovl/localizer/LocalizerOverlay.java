/*
 * Makes localizer lines draggable. update parses the descriptor's "vl" array into Line segments
 * and records the distance "di", dataset number "ds" and type "ty". It then sets the navi action's
 * destination and the controller action's payload. Mouse-down maps the position through lo2di,
 * hit-tests it and starts the action chosen by type; moves drag that action and mouse-up ends it.
 * inUse carries the action between those calls. paint copies the line data into the second
 * graphics command and then replays "gcs".
 */
package com.dalvelia.web.app.host.client.ovl.localizer;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.graphics.GcUtils;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.Overlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.vec.Point3;
import com.dalvelia.web.lib.shared.client.action.IAction;

import java.util.ArrayList;
import java.util.List;

public class LocalizerOverlay extends Overlay {

    /**
     * A one-element array holding a zero-size panel, returned by getWidgets.
     */
    protected AbsolutePanel[] panel;
    
    /**
     * The overlay id, sent with the localizer payload.
     */
    protected String ovlId;
    
    /**
     * The visible lines.
     */
    protected List<Line> visLines;
    
    /**
     * Set by update. The three codes below pick which action a hit starts; any other value, or
     * null before the first update, makes hits start nothing.
     */
    protected String type;
    
    /**
     * Read from "di". It is the hit tolerance in Line.isHit, which raises it to at least 10, and
     * the scale NaviAction divides drags by.
     */
    protected double distance;
    
    private static final String Planar = "pla";
    
    private static final String InPlane = "inp";

    private static final String Sectional = "sec";
    
    /**
     * Cast to NaviAction in getAction and to EventAction in update, so the factory must return a
     * NaviAction for type "event.navi" or a ClassCastException follows.
     */
    protected IAction naviAction;
    
    /**
     * Its destination is set from "renId" in updateProperties, and its payload is rebuilt on each
     * update that carries "di".
     */
    protected IAction ctrAction;

    public LocalizerOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo, Matrix da2di) {
        panel = new AbsolutePanel[1];
        panel[0] = new AbsolutePanel();
        // The "id" key must hold a string; it is read once and reused in every payload.
        ovlId = ovlDescr.get("id").isString().stringValue();
        
        // TODO: review, move action-construction to update-method?
        JSONObject n = new JSONObject();
        // The "destination" and "payload" values written here are overwritten later: the navi
        // destination in update, and the controller destination and payload in updateProperties
        // and update.
        n.put("type", new JSONString("event.navi"));
        n.put("close", JSONBoolean.getInstance(false));
        n.put("drag", JSONBoolean.getInstance(true));
        JSONObject ne = new JSONObject();
        n.put("event", ne);
        ne.put("name", new JSONString("action.img.navi"));
        ne.put("destination", new JSONString("invalid"));
        naviAction = ActionFactory.getInstance().createAction(n, renInfo);
        
        JSONObject c = new JSONObject();
        c.put("type", new JSONString("event"));
        c.put("close", JSONBoolean.getInstance(true));
        c.put("drag", JSONBoolean.getInstance(true));
        JSONObject ce = new JSONObject();
        c.put("event", ce);
        ce.put("name", new JSONString("action.img.localizer"));
        ce.put("destination", new JSONString("invalid"));
        ce.put("payload", new JSONString("invalid"));
        ctrAction = ActionFactory.getInstance().createAction(c, renInfo);
    }

    @Override
    public void update(JSONObject ovlDescr, DelayedPainter dp) {
        // Without "di" the lines are cleared, which turns off hit and hover tests until a later
        // update brings "di". type and distance keep their old values.
        if (!ovlDescr.containsKey("di")) {
            visLines = null;
            return;
        }
        // Once "di" is present, "vl", "ds" and "ty" are required; a missing key ends in a
        // NullPointerException.
        distance =  ovlDescr.get("di").isNumber().doubleValue();
        
        JSONArray vl = ovlDescr.get("vl").isArray();
        // The dataset number is truncated to int (3.0 becomes 3). The destination then reads
        // "ch.<channel>.naviui.ds3", and dstDsNr in the payload is 3.
        int dsNr = (int) ovlDescr.get("ds").isNumber().doubleValue();

        type = ovlDescr.get("ty").isString().stringValue();
        
        // Compute visible lines:
        List<Line> lines = new ArrayList<Line>(vl.size());
        // Each "vl" entry must be an array of four numbers, as Line's constructor expects.
        for (int i=0;i<vl.size();i++) {
            lines.add(new Line(vl.get(i).isArray()));
        }
        // The list is filled completely before it replaces the old one, so hit tests never see a
        // half-built list.
        visLines = lines;
        
        // Actions
        ((EventAction)naviAction).updateDestination("ch." + EventComm.getChannel() + ".naviui.ds" + dsNr);
        // For example, the payload becomes {"dstDsNr":3,"id":<ovlId>,"ty":"sec"} and is stored as
        // a string on the controller action.
        JSONObject pl = new JSONObject();
        pl.put("dstDsNr", new JSONNumber(dsNr));
        pl.put("id", new JSONString(ovlId));
        pl.put("ty", new JSONString(type));
        ((EventAction)ctrAction).setPayload(pl.toString());
        
        // The line data is copied into the commands before prefetch, so the prefetched command
        // data already holds vl, vc and ic.
        if (ovlDescr.containsKey("gcs")) {
            passOnDescr(ovlDescr);
            GcUtils.prefetch(dp, ovlDescr.get("gcs").isArray());
        }
    }

    @Override
    public void paint(JSONObject ovlDescr, Context2d gc, int width, int height) { 
        // Without "gcs" nothing is drawn and the descriptor is left untouched.
        if (!ovlDescr.containsKey("gcs")) return;
        // The copy is made again here, so the commands drawn carry this descriptor's vl, vc and
        // ic.
        passOnDescr(ovlDescr);
        GcUtils.paint(gc, ovlDescr.get("gcs").isArray(), width, height);
    }
    
    /**
     * Each overlay stores some data in its descriptor.
     * The second paint-command holds the descriptor.
     * 
     * @param ovlDescr the overlay-descriptor.
     */
    private void passOnDescr(JSONObject ovlDescr) {
        // This needs "gcs" to have at least two entries, the second an object with a "d" object,
        // plus "vl", "vc" and "ic" in the descriptor. It changes the descriptor in place,
        // overwriting any earlier values in "d".
        JSONArray gcs = ovlDescr.get("gcs").isArray();
        JSONObject gc = gcs.get(1).isObject();
        JSONObject dt = gc.get("d").isObject();
        dt.put("vl", ovlDescr.get("vl").isArray());
        dt.put("vc", ovlDescr.get("vc").isNumber());
        dt.put("ic", ovlDescr.get("ic").isNumber());
    }

    @Override
    public Widget[] getWidgets() {
        return panel;
    }
    
    @Override
    public void resize(AbsolutePanel parent, int width, int height) {
        // The width and height arguments are unused; the panel stays at zero size in the corner.
        parent.setWidgetPosition(panel[0], 0, 0);
        panel[0].setWidth("0px");
        panel[0].setHeight("0px");
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#updateProperties(com.google.gwt.json.client.JSONObject)
     */
    @Override
    public void updateProperties(JSONObject info) {
        // A renId of "r7" sets the controller destination to "r7.front". Info without "renId"
        // leaves the destination as it was.
        if (info.containsKey("renId")) {
            String renId = info.get("renId").isString().stringValue();
            String dest = renId + ".front";
            ((EventAction)ctrAction).updateDestination(dest);
        }
    }
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseDown(int, int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseDown(int xPos, int yPos, int button, Matrix lo2di) {
        // Only the hit test uses the lo2di-mapped position. start gets the raw xPos and yPos, so
        // drag offsets are measured in the same raw space that moves report.
        Point3 localPos = new Point3(xPos, yPos, 0);
        lo2di.transform(localPos);
        
        // This is assigned even on a miss, so a press that hits nothing clears any earlier action
        // reference.
        inUse = getAction(localPos.x, localPos.y);
        
        if(inUse != null) {
            inUse.start(xPos, yPos, 0, 0, 0, 0);
            return true;
        } else {
            return false;
        }
    }



    /**
     * Non-null from a hitting mouse-down until mouse-up. Move forwarding and the hover cursor
     * during a drag depend on it.
     */
    protected IAction inUse = null;
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseMove(int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseMove(int xPos, int yPos, Matrix lo2di) {
      // Moves do no hit test and no lo2di mapping; they go straight to the active action.
      if(inUse != null) {
        inUse.drag(xPos, yPos);
        return true;
        } else {
        return false;
      }
    }
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseUp(int, int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseUp(int xPos, int yPos, int button, Matrix lo2di) {
      if(inUse != null) {
        // The action is ended before the reference is cleared, so later moves are no longer
        // forwarded.
        inUse.end();
        inUse = null;
        return true;
        } else {
        return false;
      }
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseHover(int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public String checkOverlayMouseHover(int xPos, int yPos, Matrix lo2di) {
        Point3 localPos = new Point3(xPos, yPos, 0);
        lo2di.transform(localPos);
      
        // With no lines there is no cursor, even while an action is active.
        if (visLines == null) return null;
        if(inUse != null) {
            // During a drag the move cursor stays even after the pointer leaves the line.
            return Style.Cursor.MOVE.getCssName();
        } else {
            Line hitLine = getHitLine(localPos.x, localPos.y);
            if (hitLine != null) {
                return Style.Cursor.MOVE.getCssName();
            } else {
                return null;
            }
        }
    }

    /**
     * For a planar type, the navi action gets the normal of the line actually hit and the current
     * distance before it is returned. Each press therefore drags along the direction of that line.
     */
    protected IAction getAction(double xPos, double yPos) {
        Line hitLine = getHitLine(xPos, yPos);
        if (hitLine == null) return null;
        
        // TODO: create and change with jsp
        if (Planar.equals(type)) {
            ((NaviAction)naviAction).setNaviValues(hitLine.getNormalVec(), distance);
            return naviAction;
        } else if (Sectional.equals(type)) {
            // The sectional and in-plane types share the controller action and the payload that
            // update built for it.
            return ctrAction;
        } else if (InPlane.equals(type)) {
            return ctrAction;
        } else {
            // An unknown type gives no action, so mouse-down returns false.
            return null;
        }
    }
    
    protected Line getHitLine(double xPos, double yPos) {
        // no lines before the first update or after an update without lines
        if (visLines == null) return null;
        
        // For in-plane, the centre is the mean of the line start points, and a hit is any point
        // within 10 px of it (squared distance below 100). With starts (0,0), (20,0) and (10,30)
        // the centre is (10,10): (15,17) gives 74 and hits, while (16,18) gives exactly 100 and
        // misses. An empty list divides by zero, giving NaN, so the test fails and null is
        // returned.
        if (InPlane.equals(type)) {
            // inPlane has just a ceterpoint, no lines...
            double xCtr = 0;
            double yCtr = 0;
            for (int i=0;i<visLines.size();i++) {
                Line l = visLines.get(i);
                xCtr += l.fX;
                yCtr += l.fY;
            }
            xCtr /= visLines.size();
            yCtr /= visLines.size();
            double distSq = (xCtr-xPos)*(xCtr-xPos) + (yCtr-yPos)*(yCtr-yPos);
            if (distSq < 100) {
                // The first line is returned only so callers get a non-null hit; its geometry is
                // not used for in-plane.
                return visLines.get(0);
            }
            return null;
        }

        // check all lines
        for (int i=0;i<visLines.size();i++) {
            Line line = visLines.get(i);
            if (line.isHit(xPos,  yPos, this.distance)) return line;
        }
        return null;
    }    
}
