/*
 * Builds a PopupCineSpeedAction from a JSON action descriptor and the IButtonContext passed as
 * param. "event.name" and the "def" object are required, while "close" defaults to false and
 * "event.destination" defaults to null.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.IButtonContext;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IActionConstr;

public class PopupCineSpeedActionConstr implements IActionConstr {

    @Override
    public IAction createAction(JSONObject actionDescr, Object param) {

        JSONValue closeVal = actionDescr.get("close");
        boolean closeMenu = (closeVal != null && closeVal.isBoolean().booleanValue());

        JSONObject event = (actionDescr.get("event")).isObject();
        String name = (event.get("name")).isString().stringValue();         // mandatory
        String destination = event.containsKey("destination") ? (event.get("destination")).isString().stringValue() : null; // optional

        // The popup is centred on the context's widget, and the context's RenditionInfo supplies
        // the current "fps" and "mode".
        Widget parent = ((IButtonContext) param).getWidget();
        RenditionInfo rInfo = ((IButtonContext) param).getRenId();
        // Passed whole; the action reads "fps" and "mode" from it only when the rendition
        // properties lack them.
        JSONObject defaults = (actionDescr.get("def")).isObject();

        return new PopupCineSpeedAction(destination, name, parent, closeMenu, rInfo, defaults);
    }
}
