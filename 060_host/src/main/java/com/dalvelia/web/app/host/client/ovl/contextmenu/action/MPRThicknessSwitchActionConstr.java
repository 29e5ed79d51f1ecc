/*
 * Builds a MPRThicknessSwitchAction from a JSON action descriptor and the button context passed as
 * param. "event.name" and "def.thV" are required, while "close" defaults to false when absent and
 * "event.destination" defaults to null.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.IButtonContext;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IActionConstr;

public class MPRThicknessSwitchActionConstr implements IActionConstr {

    @Override
    public IAction createAction(JSONObject actionDescr, Object param) {

        JSONValue closeVal = actionDescr.get("close");
        boolean closeMenu = (closeVal != null && closeVal.isBoolean().booleanValue());

        JSONObject event = (actionDescr.get("event")).isObject();
        String name = (event.get("name")).isString().stringValue();         // mandatory
        String destination = event.containsKey("destination") ? (event.get("destination")).isString().stringValue() : null; // optional

        // param must be an IButtonContext; its RenditionInfo supplies the current "thV" property.
        RenditionInfo rInfo = ((IButtonContext) param).getRenId();
        
        JSONObject def = (actionDescr.get("def")).isObject();
        // This value is used only when the rendition has no non-zero thickness.
        double thicknessValue  = (def.get("thV")).isNumber().doubleValue();
      
        return new MPRThicknessSwitchAction(destination, name, closeMenu, rInfo, thicknessValue );
    }
}
