/*
 * Wraps the button in a BrainconReportPropertyListener; the description object is not read.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

public class BrainconReportPropertyListenerConstr implements IPropertyListenerConstr
{
   public IPropertyListener create(ResizableButton pbi, JSONObject plDescr)
   {
      return new BrainconReportPropertyListener(pbi);
   }
}
