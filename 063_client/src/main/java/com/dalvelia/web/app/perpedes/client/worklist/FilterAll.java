/*
 * Filter mode with no date constraint: both clear and apply set the scheduled date to null, so
 * FilterModelWorklist.getQueryParams returns null while this mode is used.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;

public class FilterAll 
   extends Filter<FilterModelWorklist>
{
   public FilterAll(FilterModelWorklist model, IFilterHandler refresh)
   {
      super(model, refresh, LocalConfig.Filtering.All.toString(), PerpedesApp.Msg.FilterAll());
   }

   @Override
   public void clear()
   {
      model.setScheduledDate(null);
   }

   @Override
   public void apply()
   {
      model.setScheduledDate(null);
   }
}
