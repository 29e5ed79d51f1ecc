/*
 * Portal page that renders worklist query results as a list of entry widgets, sorted by patient
 * name or scheduled date as set in LocalConfig. It receives replies from the
 * TriggerWorklistRefresh singleton, caches the last successful array and reconciles the widgets
 * against it, reusing entries by key instead of rebuilding the list. ControlsWorklist sends the
 * queries and asks for re-sorts through refresh, which replays the cache.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.app.perpedes.client.cfg.ServerConfig;
import com.dalvelia.web.app.perpedes.client.common.OrderUtils;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.portal.GaitPage;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRefresh;
import com.dalvelia.web.lib.portal.client.ui.Entry;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GaitWorklistSorted
   extends GaitPage
   implements IResponseHandler, IControlHandler
{
   /**
    * Last successful result array; a failed reply leaves it unchanged, so a later refresh redraws
    * the earlier data.
    */
   protected JSONArray lastResponse;
   /**
    * Mirrors the children of worklist in the same order; the last element is always the
    * WlEntryNew, which the update loops skip via size()-1.
    */
   protected List<Entry<?>> entries = new ArrayList<>();
   protected ControlsWorklist controls;
   protected FlowPanel worklist = new FlowPanel();
   
   public GaitWorklistSorted()
   {
      setStylePrimaryName("wl-main");
      controls = new ControlsWorklist(this);
      add(controls);
      worklist.setStylePrimaryName("wl-entries");
      add(worklist);
      WlEntryNew n = new WlEntryNew();
      worklist.add(n);
      entries.add(n);

      TriggerWorklistRefresh.getInstance().addHandler(this);
   }
   
   @Override
   public String getIconName()
   {
      return "icons/portal-wl-sorted.svg";
   }
   
   @Override
   public void show()
   {
      // A zero-delay timer defers the query until the current event has been handled.
      Timer t = new Timer()
      {
         public void run()
         {
            ServerConfig.getInstance();
            // Uses the no-argument request, unlike RefreshWorklist, which passes the filter
            // model's query parameters.
            TriggerWorklistRefresh.getInstance().triggerRequest();
         }
      };
      t.schedule(0);
   }

   @Override
   public void handleResponse(JSONObject resp)
   {
      JSONValue statVal = resp.get("s");
      String statStr = statVal.isString().stringValue();
      if("success".equals(statStr))
      {
         lastResponse = resp.get("c").isArray();
         update(lastResponse);
      }
      else
      {
         // An empty array removes every existing entry, leaving only the WlEntryNew.
         update(new JSONArray());
         ErrorHandling.getInstance().handleFailed("Worklist query", resp);
      }
   }
   
   @Override
   public void handleError(int status, String reason, RequestInfo reqInfo)
   {
      ErrorHandling.getInstance().handleNetworkError("Worklist query", status, reason, reqInfo);
   }
   
   @Override
   public void triggerRequest()
   {}

   @Override
   public void refresh()
   {
      if(lastResponse == null) return;
      update(lastResponse);
   }

   public void update(JSONArray unordered)
   {
      JSONArray ordered = sort(unordered);
      Set<String> newKeys = new HashSet<>();
      for(int i=0; i<ordered.size(); i++)
      {
         newKeys.add(WlEntryExists.createKey(ordered.get(i).isObject()));
      }
      
      //remove removed
      for(int e=0; e<entries.size()-1; e++)
      {
         Entry<?> entry = entries.get(e);
         if( ! newKeys.contains(entry.getKey()))
         {
            worklist.remove(entry);
            entries.remove(e);
            // Steps back so the element that shifted into this index is checked as well.
            e--;
         }
      }
      
      //update / insert
      Map<String,Entry<?>> existing = new HashMap<>();
      for(int e=0; e<entries.size()-1; e++)
      {
         existing.put(entries.get(e).getKey(), entries.get(e));
      }
      // After step i the first i+1 entries match the sorted rows; e.g. entries [B, new] and rows
      // [C, B]: index 0 holds B and C is not in existing, so a new entry goes in at 0, giving [C,
      // B, new], then B matches at index 1 and is updated.
      for(int i=0; i<ordered.size(); i++)
      {
         JSONObject l = ordered.get(i).isObject();
         Entry<?> e = entries.get(i);
         String nKey = WlEntryExists.createKey(l);
         if(e.getKey().equals(nKey))
         {
            //update
            e.update(l);
         }
         else
         {
            //insert
            Entry<?> move = existing.get(nKey);
            // An entry found further down is moved rather than recreated, so the same widget
            // object is reused.
            if(move != null)
            {
               worklist.remove(move);
               entries.remove(move);
            }
            else
            {
               move = new WlEntryExists();
            }
            worklist.insert(move, i);
            entries.add(i, move);
            move.update(l);
         }
      }
   }
   
   protected static JSONArray sort(JSONArray list)
   {
      if(LocalConfig.getInstance().getWorklistSorting() == LocalConfig.Sorting.ByName)
      {
         return OrderUtils.sortByPatName(list);
      }
      else
      {
         return OrderUtils.sortBySchDate(list);
      }
   }

   @Override
   public void reset()
   {
      lastResponse = null;
      worklist.clear();
      entries.clear();
      WlEntryNew n = new WlEntryNew();
      worklist.add(n);
      entries.add(n);
   }
}
