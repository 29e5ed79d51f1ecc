/*
 * Holds the worklist's only filter value, a scheduled date string, and renders it as one query
 * parameter, or null when unset; isValid accepts any state.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.dalvelia.web.app.perpedes.client.filter.FilterModel;

public class FilterModelWorklist 
   extends FilterModel
{
   protected String schedDate;
   
   public void setScheduledDate(String date)
   {
      schedDate = date;
   }
   
   @Override
   public boolean isValid()
   {
      return true;
   }

   @Override
   public String getQueryParams()
   {
      if(schedDate != null)
      {
         return "ScheduledProcedureStepStartDate=" + schedDate;
      }
      return null;
   }
}
