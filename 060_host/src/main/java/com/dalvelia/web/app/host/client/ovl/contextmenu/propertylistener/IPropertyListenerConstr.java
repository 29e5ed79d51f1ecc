package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

/**
 * Property listener constructor.
 *
 */
public interface IPropertyListenerConstr {
    /**
     * Creates the property listener for button referenced in description.
     *
     * @param pbi Button instance
     * @param plDescr Property listener description
     * @return Property listener.
     */
    public IPropertyListener create(ResizableButton pbi, JSONObject plDescr);

}
