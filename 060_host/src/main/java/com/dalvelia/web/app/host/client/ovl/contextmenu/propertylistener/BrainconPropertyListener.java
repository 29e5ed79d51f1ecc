/*
 * Switches a button between two icon pairs according to whether the info's "ovls" array contains
 * an entry of type "markup.bcon". The constructor keeps the button's current images as the show
 * pair and the supplied images as the hide pair.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class BrainconPropertyListener implements IPropertyListener
{
   protected ResizableButton pbi;
   protected Image enabledHide, hoverHide;
   protected Image enabledShow, hoverShow;

   /**
    * Scans the overlays in order and stops at the first "markup.bcon". It returns false when
    * "ovls" is absent or the array is empty. Every entry it reaches must be an object with a
    * string "type". BrainconReportPropertyListener uses it too.
    */
   public static boolean hasBrainconOverlay(JSONObject info)
   {
      if (!info.containsKey("ovls"))
         return false;

      JSONArray ovls = info.get("ovls").isArray();

      int o=0;
      while (o < ovls.size() && !ovls.get(o).isObject().get("type").isString().stringValue().equals("markup.bcon"))
         o++;

      if (o < ovls.size())
         return true;
      else
         return false;
   }


   public BrainconPropertyListener(ResizableButton pbi, Image enabled, Image hover)
   {
      this.pbi = pbi;

      enabledHide = enabled;
      hoverHide = hover;

      enabledShow = pbi.enabled;
      hoverShow = pbi.hover;
   }

   public boolean updatePropertyListener(JSONObject info)
   {
      boolean hasBcon = hasBrainconOverlay(info);

      // Icons are set on every update, even when the overlay state is unchanged, because no
      // previous state is kept.
      if (hasBcon)
         pbi.setIcons(enabledHide, hoverHide);
      else if (!hasBcon)
         pbi.setIcons(enabledShow, hoverShow);

      return false;
   }

   public void register(IProgressButton pbi)
   {
   }
}
