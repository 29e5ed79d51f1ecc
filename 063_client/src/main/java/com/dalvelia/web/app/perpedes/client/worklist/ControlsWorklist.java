/*
 * Builds the worklist toolbar: a filter-mode selector, two sort buttons and a refresh button, with
 * the chosen mode and sort read from and written back to LocalConfig. All four filter modes share
 * one FilterModelWorklist and one RefreshWorklist, so whichever mode is active, a refresh sends
 * that model's query parameters through the TriggerWorklistRefresh singleton. Sorting never sends
 * a query; it stores the choice and calls the control handler's refresh.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRefresh;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.ui.Controls;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;
import com.dalvelia.web.lib.portal.client.ui.ModeBox;

public class ControlsWorklist
   extends Controls
   implements ChangeHandler
{
   /**
    * Each mode passes a LocalConfig.Filtering name to its constructor, and the selection is saved
    * and restored as that text.
    */
   protected ModeBox<FilterModelWorklist> modes = new ModeBox<FilterModelWorklist>();
   protected FlexButton sortDate, sortName;
   protected FlexButton refreshWorklist;

   protected FilterModelWorklist model = new FilterModelWorklist();

   public ControlsWorklist(IControlHandler target)
   {
      super(target);
      
      RefreshWorklist refresh = new RefreshWorklist();
      modes.addItem(new FilterAll(model, refresh));
      modes.addItem(new FilterToday(model, refresh));
      modes.addItem(new FilterRecent(model, refresh));
      modes.addItem(new FilterDate(model, refresh));
      modes.setStylePrimaryName("rep-filter");
      modes.addChangeHandler(this);
      leftPan.add(modes);
      modes.setSelected(LocalConfig.getInstance().getWorklistFiltering().toString());
      
      sortDate = new FlexButton(FlexButton.Type.Commit, true, PerpedesApp.Msg.SortWorklistDate(), new SortDate());
      sortDate.setStylePrimaryName("controls-sort");
      cntrPan.add(sortDate);
      sortName = new FlexButton(FlexButton.Type.Commit, true, PerpedesApp.Msg.SortWorklistName(), new SortName());
      sortName.setStylePrimaryName("controls-sort");
      cntrPan.add(sortName);
      
      refreshWorklist = new FlexButton(FlexButton.Type.Commit, false, PerpedesApp.Msg.RefreshWorklist(), refresh);
      refreshWorklist.setStylePrimaryName("controls-refresh");
      rightPan.add(refreshWorklist);
      
      // The refresh button is disabled while a query runs and re-enabled here once the response
      // or an error arrives.
      TriggerWorklistRefresh.getInstance().addHandler(new RefreshWorklistResponse());
      
      // Applies the stored sort by running the matching click handler with a null event, which
      // marks the button, stores the same choice again and calls target.refresh(); in
      // GaitWorklistSorted that call returns at once because no response is cached yet.
      if(LocalConfig.getInstance().getWorklistSorting() == LocalConfig.Sorting.ByName)
      {
         new SortName().onClick(null);
      }
      else
      {
         new SortDate().onClick(null);
      }
   }

   @Override
   public void onChange(ChangeEvent event)
   {
      // Stores the new mode first, then queries through a fresh RefreshWorklist, which keeps no
      // state of its own and so behaves like the shared instance.
      LocalConfig.getInstance().setWorklistFiltering(LocalConfig.Filtering.parse(modes.getSelected()));
      new RefreshWorklist().onClick(null);
   }
   
   protected class RefreshWorklist
      implements ClickHandler, IFilterHandler
   {
      @Override
      public void onClick(ClickEvent event)
      {
         // Stays disabled until RefreshWorklistResponse sees a reply or an error, so the button
         // cannot be clicked again meanwhile.
         refreshWorklist.setEnabled(false);
         TriggerWorklistRefresh.getInstance().triggerRequest(model.getQueryParams());
      }

      @Override
      public void onChange(IFilterHandler.Interaction type)
      {
         // The interaction kind is ignored, so Progress and Commit both start a query, and
         // FilterDate queries on every key release that leaves a parseable date.
         onClick(null);
      }
   }
   
   protected class RefreshWorklistResponse
      implements IResponseHandler
   {
      @Override
      public void handleResponse(JSONObject resp)
      {
         // The reply must carry a string field s; any value other than success counts as a
         // failure.
         String status = resp.get("s").isString().stringValue();
         if("success".equals(status))
         {
            refreshWorklist.setEnabled(true);
         }
         else
         {
            // After a failed query the button is enabled again, so a manual retry is possible.
            refreshWorklist.setEnabled(true);
            ErrorHandling.getInstance().handleFailed("Worklist query", resp);
         }
      }
      
      @Override
      public void handleError(int status, String reason, RequestInfo reqInfo)
      {
         // Only re-enables the button; GaitWorklistSorted, registered on the same trigger, reports
         // the network error.
         refreshWorklist.setEnabled(true);
      }   
   }
   
   protected class SortDate 
      implements ClickHandler
   {
      @Override
      public void onClick(ClickEvent event)
      {
         sortDate.setSelected(true);
         sortName.setSelected(false);
         LocalConfig.getInstance().setWorklistSorting(LocalConfig.Sorting.ByDate);
         target.refresh();
      }
   }

   protected class SortName 
   implements ClickHandler
   {
      @Override
      public void onClick(ClickEvent event)
      {
         sortDate.setSelected(false);
         sortName.setSelected(true);
         LocalConfig.getInstance().setWorklistSorting(LocalConfig.Sorting.ByName);
         target.refresh();
      }
   }
}
