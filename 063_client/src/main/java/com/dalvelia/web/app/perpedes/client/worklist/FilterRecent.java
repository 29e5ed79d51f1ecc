/*
 * Filter mode for entries scheduled from three days ago onward; clear removes the date constraint
 * again.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;

import java.util.Date;

public class FilterRecent 
   extends Filter<FilterModelWorklist>
{

   public FilterRecent(FilterModelWorklist model, IFilterHandler refresh)
   {
      super(model, refresh, LocalConfig.Filtering.Recent.toString(), PerpedesApp.Msg.FilterRecent());
   }

   @Override
   public void clear()
   {
      model.setScheduledDate(null);
   }

   @Override
   public void apply()
   {
      Date d = DateUtils.parseDate(DateUtils.createCurrentDate());
      long time = d.getTime();
      // open range starting three days back
      time -= 3 * 24 * 60 * 60 * 1000;
      model.setScheduledDate(DateUtils.toDcmDate(new Date(time)) + "-");
   }
}
