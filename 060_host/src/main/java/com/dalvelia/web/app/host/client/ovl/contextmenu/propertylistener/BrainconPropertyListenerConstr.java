/*
 * Creates a BrainconPropertyListener. The "icon.enabled" and "icon.hover" URLs from the
 * description become the images shown while a markup.bcon overlay is present.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

public class BrainconPropertyListenerConstr implements IPropertyListenerConstr
{
   public IPropertyListener create(ResizableButton pbi, JSONObject plDescr)
   {
      Image enabled = new Image(plDescr.get("icon.enabled").isString().stringValue());
      Image hover = new Image(plDescr.get("icon.hover").isString().stringValue());

      return new BrainconPropertyListener(pbi, enabled, hover);
   }
}
