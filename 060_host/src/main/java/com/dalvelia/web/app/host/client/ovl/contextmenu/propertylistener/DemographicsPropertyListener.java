/*
 * Chooses a button's icons from a state map keyed by the "next" field of the first "markup.demogr"
 * entry in the info's "ovls" array. When the array has no such entry, the "pat" state is used.
 * State holds an enabled/hover image pair, built either directly or from JSON icon URLs, and the
 * annotations listener reuses it. curr records the key last applied, so repeated updates with the
 * same key change nothing.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

import java.util.Map;

public class DemographicsPropertyListener implements IPropertyListener
{
   public static class State
   {
      public Image enabled, hover;

      public State(Image enabled, Image hover)
      {
         this.enabled = enabled;
         this.hover = hover;
      }

      /**
       * Loads the two images from the "icon.enabled" and "icon.hover" string fields of one state
       * description.
       */
      public static State create(JSONObject sta)
      {
         Image enabled = new Image(sta.get("icon.enabled").isString().stringValue());
         Image hover = new Image(sta.get("icon.hover").isString().stringValue());

         return new State(enabled, hover);
      }
   }

   protected Map<String, State> states;

   protected ResizableButton pbi;

   public DemographicsPropertyListener(ResizableButton pbi, Map<String, State> states)
   {
      this.states = states;
      this.pbi = pbi;
   }

   protected String curr = null;

   public boolean updatePropertyListener(JSONObject info)
   {
      // Info without "ovls" leaves the icons untouched. This differs from an "ovls" array that
      // lacks the demographics overlay, which falls back to "pat".
      if (!info.containsKey("ovls"))
         return false;

      JSONArray ovls = info.get("ovls").isArray();

      int o=0;
      while (o < ovls.size() && !ovls.get(o).isObject().get("type").isString().stringValue().equals("markup.demogr"))
         o++;

      if (o >= ovls.size()) {
         if ("pat".equals(curr))
            return false;

         // "pat" is put into the map by DemographicsPropertyListenerConstr and holds the button's
         // original icons.
         State state = states.get("pat");
         pbi.setIcons(state.enabled, state.hover);
         curr = "pat";
         return false;
      }

      JSONObject dmgr = ovls.get(o).isObject();
      // The overlay's "next" string is used directly as the map key. For example, "all" applies
      // states.get("all").
      String next = dmgr.get("next").isString().stringValue();

      if (next.equals(curr))
         return false;

      State state = states.get(next);
      // An unknown key leaves both the icons and curr unchanged.
      if (state == null)
         return false;

      pbi.setIcons(state.enabled, state.hover);
      curr = next;

      return false;
   }

   public void register(IProgressButton pbi)
   {
   }
}
