/*
 * Switches a button between a start icon pair and a stop icon pair as a "cine" entry appears in
 * and disappears from the info. The start pair is the button's icons at construction and the stop
 * pair is the images passed in. cineRunning records which pair is applied, so icons change only on
 * transitions.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class CinePropertyListener implements IPropertyListener
{
   protected ResizableButton pbi;
   protected Image enabledStop, hoverStop;
   protected Image enabledStart, hoverStart;
   protected boolean cineRunning = false;

   public CinePropertyListener(ResizableButton pbi, Image enabled, Image hover)
   {
      this.pbi = pbi;

      enabledStop = enabled;
      hoverStop = hover;

      enabledStart = pbi.enabled;
      hoverStart = pbi.hover;
   }

   public boolean updatePropertyListener(JSONObject info)
   {
      // Only the presence of "cine" and of its "running" key is tested; the value of "running" is
      // never read.
      boolean cineActive = info.containsKey("cine");

      // Ignore cine info that has no "running" key
      if (cineActive && !info.get("cine").isObject().containsKey("running"))
         return false;

      // Example: the first info with a "cine" object that has "running" applies the stop icons.
      // Later infos of the same kind do nothing, and an info without "cine" restores the start
      // icons.
      if (cineActive && !cineRunning) {
         pbi.setIcons(enabledStop, hoverStop);
         cineRunning = true;
      } else if (!cineActive && cineRunning) {
         pbi.setIcons(enabledStart, hoverStart);
         cineRunning = false;
      }

      return false;
   }

   public void register(IProgressButton pbi)
   {
   }
}
