/*
 * Sends a thickness event that alternates between the current thickness and zero each time the
 * menu entry is clicked. The constructor reads the starting thickness from the rendition's "thV"
 * property. single flips the mode and builds the payload. The property listener keeps
 * thicknessValue in step with later "thV" updates, and all three share thicknessValue,
 * thicknessValueDefault and regularMode.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class MPRThicknessSwitchAction implements IAction {

    protected String dest;
    protected String eventName;
    protected boolean closeMenu;
    protected double thicknessValue;
    /**
     * Default thickness not yet applied, or -1 when none is pending.
     */
    protected double thicknessValueDefault;
    /**
     * True when the next event carries thicknessValue, false when it carries zero.
     */
    protected boolean regularMode;

    /**
     * The action starts in regular mode; a zero or absent "thV" in the rendition properties leaves
     * the supplied default held back until the first click or an update brings a non-zero thickness.
     */
    public MPRThicknessSwitchAction(String dest, String eventName, boolean closeMenu, RenditionInfo info, double defaultThickness) {
        this.dest = dest;
        this.closeMenu = closeMenu;
        this.eventName = eventName;
        JSONObject container = info.getProperties();
        JSONValue thicknessValueJSON = container.containsKey("thV") ? container.get("thV") : null;
        this.thicknessValue = thicknessValueJSON != null ? thicknessValueJSON.isNumber().doubleValue() : 0;
        this.regularMode = true;
        this.thicknessValueDefault = thicknessValue == 0 ? defaultThickness : -1;
    }

    @Override
    public boolean single(int x, int y, int ibxNr, int button) {

        // Toggling only with a positive thickness keeps the first click on an unset thickness in
        // regular mode. Example: built with "thV" 3, the first click sends 0 and the second sends
        // 3; built with no "thV" and default 5, the first click sends 5 and the second sends 0.
        if (thicknessValue > 0) {
            regularMode = !regularMode;
        }

        // The pending default is applied once and reset to -1, so later clicks only toggle.
        if (thicknessValueDefault != -1) {
            thicknessValue = thicknessValueDefault;
            thicknessValueDefault = -1;
        }

        JSONObject payload = new JSONObject();
        if (regularMode) {
            payload.put("thickness", new JSONNumber(thicknessValue));
        } else {
            payload.put("thickness", new JSONNumber(0.0));
        }

        IEvent e = EventManager.getInstance().createEvent(eventName);
        e.setDestination(dest);
        e.setDiscardInfo(EventDiscardInfo.Single);
        e.setPayload(payload);
        e.sendAsync();

        // Returns the "close" flag from the action descriptor.
        return closeMenu;
    }

    @Override
    public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
    }

    @Override
    public void drag(int x, int y) {
    }

    @Override
    public void end() {
    }

    @Override
    public boolean hideMenu() {
        return false;
    }
    
    public boolean getBorders() {
        return true; 
    }

    @Override
    public void scroll(int sx, int sy, int sz, int x, int y) {
    }

    @Override
    public IPropertyListener getPropertyListener() {

        IPropertyListener pl = new IPropertyListener() {

            @Override
            public boolean updatePropertyListener(JSONObject info) {
                // A non-zero update drops any pending default and restores regular mode. A zero
                // update is taken only in regular mode; after a click has sent zero it is ignored,
                // so the next click can send the earlier thickness again. For example, value 5
                // with regularMode false stays 5.
                JSONValue thicknessValueJSON = info.containsKey("thV") ? info.get("thV") : null;
                double newValue = thicknessValueJSON != null ? thicknessValueJSON.isNumber().doubleValue() : 0;
                if (newValue != 0) {
                    thicknessValueDefault = -1;
                }
                if (newValue != 0 || regularMode) {
                    thicknessValue = newValue;    
                    regularMode = true;                        
                }
                return false;
            }

            @Override
            public void register(IProgressButton btn) {
            }
        };

        return pl;
    }
}
