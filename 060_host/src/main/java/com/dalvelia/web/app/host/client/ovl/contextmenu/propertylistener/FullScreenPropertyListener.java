/*
 * Switches a button between fullscreen and regular icon pairs and tooltips according to the
 * boolean "fscr" in the info. isFullScreen remembers the applied look, so the icons and tooltip
 * change only on transitions.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.host.client.WebApp;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class FullScreenPropertyListener implements IPropertyListener
{
   protected ResizableButton pbi;
   protected Image enabledStop, hoverStop;
   protected Image enabledStart, hoverStart;
   protected boolean isFullScreen = false;

   public FullScreenPropertyListener(ResizableButton pbi, Image enabled, Image hover)
   {
      this.pbi = pbi;

      enabledStop = enabled;
      hoverStop = hover;

      enabledStart = pbi.enabled;
      hoverStart = pbi.hover;
   }

   public boolean updatePropertyListener(JSONObject info)
   {
      JSONValue val = info.get("fscr");
      // A missing "fscr" counts as not fullscreen. For example, {"fscr":true} after a regular
      // state applies the stop icons, and a later info without the key restores the start icons.
      boolean fullScreenActive = val != null && val.isBoolean().booleanValue();

      if (fullScreenActive && !isFullScreen) {
         pbi.setIcons(enabledStop, hoverStop);

         // The tooltip text is looked up through WebApp.Msg, using the English label as the key.
         pbi.setTooltip(WebApp.Msg.getString("Regular View"));

         isFullScreen = true;

      } else if (!fullScreenActive && isFullScreen) {
         pbi.setIcons(enabledStart, hoverStart);

         pbi.setTooltip(WebApp.Msg.getString("Fullscreen View"));

         isFullScreen = false;
      }

      return false;
   }

   public void register(IProgressButton pbi)
   {
   }
}
