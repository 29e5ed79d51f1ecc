/*
 * Portal page that shows only a fixed text label under the icon icons/portal-wl-date.svg; it holds
 * no state, so reset does nothing.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.portal.GaitPage;

public class GaitWorklistDate
   extends GaitPage
{
   protected Label todo = new Label("Not available yet.");
   
   public GaitWorklistDate()
   {
      add(todo);
   }
   
   @Override
   public String getIconName()
   {
      return "icons/portal-wl-date.svg";
   }

   @Override
   public void reset()
   {}
}
