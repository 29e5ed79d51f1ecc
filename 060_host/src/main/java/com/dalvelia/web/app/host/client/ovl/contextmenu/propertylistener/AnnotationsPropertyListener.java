/*
 * Sets a button's icons from whether the property info contains an "ovls-vis" key. Presence
 * selects state "all" and absence selects "non". The matching image pair from the map given at
 * construction is applied only when the selected state differs from the last one applied.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

import java.util.Map;

public class AnnotationsPropertyListener implements IPropertyListener
{
   protected Map<String, DemographicsPropertyListener.State> states;

   protected ResizableButton pbi;

   public AnnotationsPropertyListener(ResizableButton pbi, Map<String, DemographicsPropertyListener.State> states)
   {
      this.states = states;
      this.pbi = pbi;
   }

   /**
    * curr starts as null, so the first update applies the icons for whichever state is selected,
    * provided the map has that state.
    */
   protected String curr = null;

   public boolean updatePropertyListener(JSONObject info)
   {
      String next;
      if (info.containsKey("ovls-vis")) {
         next = "all";
      } else {
         next = "non";
      }

      if (next.equals(curr))
         return false;

      DemographicsPropertyListener.State state = states.get(next);
      // A missing state leaves both the icons and curr unchanged, so the next update tries it
      // again.
      if (state == null)
         return false;

      pbi.setIcons(state.enabled, state.hover);
      curr = next;

      // Returns false on every path.
      return false;
   }

   public void register(IProgressButton pbi)
   {
   }
}
