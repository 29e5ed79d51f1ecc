/*
 * Builds an AnnotationsPropertyListener from a description whose "st" array lists states. Each
 * state has an "id" and two icon URLs, which are loaded as images. A "non" state holding the
 * button's current images is added last and overrides any "non" entry from the array. As a result,
 * info without "ovls-vis" returns the button to the icons it had when the listener was created.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

import java.util.HashMap;
import java.util.Map;

public class AnnotationsPropertyListenerConstr implements IPropertyListenerConstr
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

      states.put("non", new DemographicsPropertyListener.State(pbi.enabled, pbi.hover));

      return new AnnotationsPropertyListener(pbi, states);
   }
}
