/*
 * Decides whether a mouse gesture on a display stays local, as a click that opens the context
 * menu, or becomes a remote drag. onMouseDown sets state to Undecided once the controller and the
 * overlays have let the press through. onMouseMove counts drag moves and switches to Remote at the
 * tolerance. onMouseUp turns a still-Undecided gesture into Local, positions the context-menu
 * descriptor at the pointer and passes the container an overlay list that keeps the existing
 * overlay UI, side UI and context menus. Each handler returns true when the controller check, an
 * overlay or a local gesture takes the event, and false otherwise.
 */
package com.dalvelia.web.app.host.client.ui;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.IInteractionHandler;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.OverlayFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.overlayui.OverlayUiOverlay;
import com.dalvelia.web.app.host.client.ovl.sideui.SideUiOverlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalUserInteraction {

    /**
     * Gesture states: None before any press, Undecided after a press no overlay took, Local after
     * a release within tolerance, and Remote once there were too many moves.
     */
    protected final static int None = 0;
    protected final static int Undecided = 1;
    protected final static int Local = 2;
    protected final static int Remote = 3;

    protected int state = None;

    /**
     * Counts drag move events, not pixels. With 3, the third move of an Undecided press switches
     * state to Remote.
     */
    protected final static int tolerance = 3;
    protected int pos = 0;

    protected IInteractionHandler ovlCont;

    protected JSONObject contextMenu;
    protected JSONObject overlayUi;
    protected JSONObject sideUi;

    protected GlobalInteractionController controller;

    public LocalUserInteraction(IInteractionHandler ovlCont, GlobalInteractionController controller) {
        this.ovlCont = ovlCont;
        this.controller = controller;
    }

    /**
     * A null menu is ignored and the previous one stays. The descriptor must hold a string "id".
     * An id without a dot gets "." plus the display-set number, so "menu" becomes "menu.2" when
     * getDsNr returns 2. The caller's object is changed in place.
     */
    public void setContextMenu(JSONObject contextMenu) {
        if (contextMenu == null) {
            return;
        }

        String id = contextMenu.get("id").isString().stringValue();
        if (!id.contains(".")) {
            id = id + "." + ovlCont.getDsNr();
            contextMenu.put("id", new JSONString(id));
        }

        this.contextMenu = contextMenu;
    }

    public void setOverlayUi(JSONObject overlayUi) {
        this.overlayUi = overlayUi;
    }

    public void setSideUi(JSONObject sideUi) {
        this.sideUi = sideUi;
    }

    public boolean onMouseDown(DomEvent<? extends EventHandler> e, int xPos, int yPos, int button) {
        if (!controller.checkStart(e)) {
            return true;
        }

        if (ovlCont.checkOverlayMouseDown(xPos, yPos, button)) {
            return true;
        }

        // Every new press restarts the move count.
        state = Undecided;
        pos = 0;

        return false;
    }

    public boolean onMouseMove(DomEvent<? extends EventHandler> e, int xPos, int yPos) {
        // Hover is reported on every move before the drag check, so overlays follow the pointer
        // even when no drag is active.
        ovlCont.checkOverlayMouseHover(xPos, yPos);

        if (!controller.checkDrag(e)) {
            return true;
        }

        if (ovlCont.checkOverlayMouseMove(xPos, yPos)) {
            return true;
        } else {

            // Only moves that no overlay took count toward the tolerance.
            if (state == Undecided) {
                pos++;

                if (pos >= tolerance) {
                    state = Remote;
                }
            }

        }

        // Local and Undecided return true, which holds moves back until the gesture is decided.
        // Remote and None return false.
        if (state == Local || state == Undecided) {
            return true;
        } else {
            return false;
        }
    }

    public boolean onMouseUp(DomEvent<? extends EventHandler> e, int xPos, int yPos, int xScaled, int yScaled, int button,
            boolean mobile) {

        if (!controller.checkEnd(e)) {
            return true;
        }

        if (ovlCont.checkOverlayMouseUp(xPos, yPos, button)) {
            return true;
        } else if (state == Undecided) {
            // within tolerance => local

            state = Local;

            // The overlay UI and side UI descriptors are sent again only when an overlay of that
            // exact class is already shown on layer 0.
            Map<String, IOverlay> ovls = ovlCont.getOverlays(0);
            final JSONArray overlays = new JSONArray();

            if (overlayUi != null && findType(ovls, OverlayUiOverlay.class) != null) {
                // Setting index 0, and then index size(), appends entries to the JSON array in
                // order.
                overlays.set(0, overlayUi);
            }

            if (sideUi != null && findType(ovls, SideUiOverlay.class) != null) {
                overlays.set(overlays.size(), sideUi);
            }

            // send new overlays, adapt position

            if (contextMenu == null) {
                // state was just set to Local, so this branch always returns true.
                if (state == Local) {
                    return true;
                } else {
                    return false;
                }
            }

            // The menu position is the scaled click point plus this display's offset on the top
            // overlay plane. For example, xScaled 40 with relX 100 gives xPos 140.
            int relX = ovlCont.getTopOverlayPlane().computeLeft((Widget) ovlCont);
            int relY = ovlCont.getTopOverlayPlane().computeTop((Widget) ovlCont);

            contextMenu.put("xPos", new JSONNumber(xScaled + relX));
            contextMenu.put("yPos", new JSONNumber(yScaled + relY));

            boolean found = false;

            // Every existing context menu stays in the list. The one whose overlay id matches this
            // menu is unsuppressed, and all others are hidden and suppressed. The new descriptor
            // is appended only when nothing matches, so one menu is never listed twice.
            String myId = OverlayFactory.getInstance().getOverlayId(contextMenu);
            List<IOverlay> cms = findTypes(ovls, ContextMenuOverlay.class);

            for (int i = 0; i < cms.size(); i++) {

                ContextMenuOverlay cm = (ContextMenuOverlay) cms.get(i);

                JSONObject cmDescr = cm.getOvlDescr();
                String cmId = OverlayFactory.getInstance().getOverlayId(cmDescr);

                if (myId.equals(cmId)) {
                    found = true;

                    cm.setSuppress(false);
                } else {
                    cm.hideOverlay();
                    cm.setSuppress(true);
                }

                overlays.set(overlays.size(), cmDescr);
            }

            if (!found) {
                overlays.set(overlays.size(), contextMenu);
            }

            // On mobile the menu is a square no larger than the smaller window side and at most
            // 500. A 400x800 window gives 400x400.
            if (mobile) {

                // MOBILE ARRANGEMENT

                int maxWidth = Math.min(Math.min(Window.getClientWidth(), Window.getClientHeight()), 500);
                contextMenu.put("width", new JSONNumber(maxWidth));
                contextMenu.put("height", new JSONNumber(maxWidth));
                contextMenu.put("updates", new JSONNumber(5));
                contextMenu.put("duration", new JSONNumber(150));

                // Mobile requests the overlay update twice: once from this zero-delay timer, and
                // once directly just below.
                new Timer() {

                    @Override
                    public void run() {
                        ovlCont.updateOverlays(overlays, 0, new DelayedPainter(null));
                    }
                }.schedule(0); // also detach immediate from current executions
                ovlCont.updateOverlays(overlays, 0, new DelayedPainter(null));

            } else {

                // DESKTOP ARRANGEMENT

                contextMenu.put("width", new JSONNumber(300));
                contextMenu.put("height", new JSONNumber(300));
                contextMenu.put("updates", new JSONNumber(20));
                contextMenu.put("duration", new JSONNumber(250));

                // On desktop only a right-button release schedules the update. Other buttons still
                // leave the descriptor changed but request no update here.
                int btn = e.getNativeEvent().getButton();
                if (btn == NativeEvent.BUTTON_RIGHT) {
                    new Timer() {

                        @Override
                        public void run() {
                            ovlCont.updateOverlays(overlays, 0, new DelayedPainter(null));
                        }
                    }.schedule(0); // also detach immediate from current executions
                }

            }

            // Runs right after the update requests, before the timer callbacks fire.
            ovlCont.updateProperties();

            if (state == Local) {
                return true;
            } else {
                return false;
            }
        }

        // State is not reset here, so a Remote gesture keeps returning false until the next press.
        if (state == Local) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The class must match exactly, so subclasses are not found. A null map gives null. When
     * several overlays match, the first in the map's iteration order wins.
     */
    private static IOverlay findType(Map<String, IOverlay> ovls, Class<? extends IOverlay> clazz) {
        if (ovls == null) {
            return null;
        }

        for (Iterator<IOverlay> i = ovls.values().iterator(); i.hasNext();) {
            IOverlay ovl = i.next();
            if (ovl.getClass() == clazz) {
                return ovl;
            }
        }

        return null;
    }

    /**
     * Uses the same exact-class rule as findType. A null map gives an empty list, and the order
     * follows the map's value iteration.
     */
    private static List<IOverlay> findTypes(Map<String, IOverlay> ovls, Class<? extends IOverlay> clazz) {
        if (ovls == null) {
            return new ArrayList<IOverlay>();
        }

        List<IOverlay> found = new ArrayList<IOverlay>();

        for (Iterator<IOverlay> i = ovls.values().iterator(); i.hasNext();) {
            IOverlay ovl = i.next();
            if (ovl.getClass() == clazz) {
                found.add(ovl);
            }
        }

        return found;
    }

}
