/*
 * Filter mode limited to the current date: apply turns DateUtils' current date string into a Date
 * and back into the model's date form as a single value rather than a range, while clear removes
 * the constraint.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;

public class FilterToday 
   extends Filter<FilterModelWorklist>
{

   public FilterToday(FilterModelWorklist model, IFilterHandler refresh)
   {
      super(model, refresh, LocalConfig.Filtering.Today.toString(), PerpedesApp.Msg.FilterToday());
   }

   @Override
   public void clear()
   {
      model.setScheduledDate(null);
   }

   @Override
   public void apply()
   {
      model.setScheduledDate(DateUtils.toDcmDate(DateUtils.parseDate(DateUtils.createCurrentDate())));
   }
}
