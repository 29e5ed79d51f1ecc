/*
 * Filter mode for a typed date: a DateBox using the localized date pattern supplies text that
 * DateUtils parses and converts into the shared model's scheduled date. apply reads the box on
 * demand, while FilterHandler does the same on every key release and then asks the refresh handler
 * to update, marking Enter as a commit and other keys as progress.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;
import com.dalvelia.web.lib.shared.client.gui.date.DateBox;

import java.util.Date;

public class FilterDate 
   extends Filter<FilterModelWorklist>
{
   protected DateBox db = new DateBox(PerpedesApp.Msg.PatternDate());
   
   public FilterDate(FilterModelWorklist model, IFilterHandler refresh)
   {
      super(model, refresh, LocalConfig.Filtering.ByDate.toString(), PerpedesApp.Msg.FilterDate());
      cont = createFilterField(db, PerpedesApp.Msg.StudyDate(), "filter-date", new FilterHandler());
   }
   
   protected class FilterHandler
      implements KeyUpHandler
   {
      public void onKeyUp(KeyUpEvent event)
      {
         // The model is written before the null check, so text that does not parse still replaces
         // the stored date with toDcmDate's result for null, yet no refresh is requested.
         Date date = DateUtils.parseDate(db.getText());
         model.setScheduledDate(DateUtils.toDcmDate(date));
         if(date == null) return;
         int key = event.getNativeKeyCode();
         if(key == KeyCodes.KEY_ENTER)
         {
            refresh.onChange(IFilterHandler.Interaction.Commit);
         }
         else
         {
            refresh.onChange(IFilterHandler.Interaction.Progress);
         }
      }      
   }

   @Override
   public void clear()
   {
      model.setScheduledDate(null);
   }

   @Override
   public void apply()
   {
      Date date = DateUtils.parseDate(db.getText());
      model.setScheduledDate(DateUtils.toDcmDate(date));
   }
}
