/*
 * Builds the state map for a DemographicsPropertyListener from the description's "st" array, one
 * State per entry keyed by its "id". Two keys are then added: "pat" with the button's current
 * icons, and "tec" sharing the state of "all".
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

import java.util.HashMap;
import java.util.Map;

public class DemographicsPropertyListenerConstr implements IPropertyListenerConstr
{
   public IPropertyListener create(ResizableButton pbi, JSONObject plDescr)
   {
      Map<String, DemographicsPropertyListener.State> states = new HashMap<String, DemographicsPropertyListener.State>();
      JSONArray st = plDescr.get("st").isArray();

      JSONObject sta;
      for (int s = 0;s < st.size();s++) {
         sta = st.get(s).isObject();
         states.put(sta.get("id").isString().stringValue(), DemographicsPropertyListener.State.create(sta));
      }

      // Put after the loop, so it replaces any "pat" entry that came from the array.
      states.put("pat", new DemographicsPropertyListener.State(pbi.enabled, pbi.hover));
      // If "st" has no "all" entry, "tec" maps to null and the listener ignores it as an unknown
      // state.
      states.put("tec", states.get("all"));

      return new DemographicsPropertyListener(pbi, states);
   }
}
