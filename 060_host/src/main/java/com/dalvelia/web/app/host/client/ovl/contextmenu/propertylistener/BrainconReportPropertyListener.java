/*
 * Shows or hides a button by setting its visible field to whether the info holds a markup.bcon
 * overlay, using BrainconPropertyListener.hasBrainconOverlay.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class BrainconReportPropertyListener implements IPropertyListener
{
   protected ResizableButton pbi;

   public BrainconReportPropertyListener(ResizableButton pbi)
   {
      this.pbi = pbi;
   }

   public boolean updatePropertyListener(JSONObject info)
   {
      // change is true only when visibility flips. For example, visible false plus an overlay
      // returns true, and the same info a second time returns false.
      boolean hasBcon = BrainconPropertyListener.hasBrainconOverlay(info), change = false;

      if (hasBcon) {
         change = !pbi.visible;
         pbi.visible = true;
      } else {
         change = pbi.visible;
         pbi.visible = false;
      }

      return change;
   }

   public void register(IProgressButton pbi)
   {
   }
}
