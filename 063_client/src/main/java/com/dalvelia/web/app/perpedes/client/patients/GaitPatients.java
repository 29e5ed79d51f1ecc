/*
 * Patient list page: owns the patient filter model and its controls, sends the model's query
 * through the shared demographics trigger and shows the response as entries sorted by patient
 * name. Only one query is in flight at a time. A request made meanwhile only sets queryPending,
 * and when the response arrives it is dropped and a new query is sent with the current filter. A
 * delayed busy image appears only if a query takes longer than 250 ms, and errors reset all query
 * state.
 */
package com.dalvelia.web.app.perpedes.client.patients;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.perpedes.client.cfg.ServerConfig;
import com.dalvelia.web.app.perpedes.client.common.OrderUtils;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.filter.FilterModelPatient;
import com.dalvelia.web.app.perpedes.client.portal.GaitPage;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerDemographicsQuery;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

public class GaitPatients extends GaitPage implements IControlHandler, IResponseHandler
{
  protected FilterModelPatient model = new FilterModelPatient();
  
  protected ControlsPatients filter;
  
  protected FlowPanel patients = new FlowPanel();
  
  protected BusyDisplay queryInProgress = null;
  /**
   * Set when a request arrives while a query is in flight; cleared when the next response or error
   * is handled.
   */
  protected boolean queryPending = false;
  
  
  public GaitPatients()
  {
    this.setStylePrimaryName("pat-main");
    
    filter = new ControlsPatients(this, model);
    add(filter);
    
    patients.setStylePrimaryName("pat-entries");
    add(patients);
    
    TriggerDemographicsQuery.getInstance().addHandler(this);
  }
  
  public String getIconName()
  {
    return "icons/portal-patients.svg";
  }
  
  public void show()
  {
    // The zero-delay timer runs the query after the current event has finished, and the server
    // configuration is read before the request is sent.
    Timer t = new Timer()
    {
      @Override public void run()
      {
        ServerConfig.getInstance(); //Force reading cfg.
        triggerRequest();
      }  
    };
    t.schedule(0);
  }
  
  public void refresh()
  {
    triggerRequest();
  }
  
  @Override
  public void triggerRequest()
  {
    if(queryInProgress != null)
    {
      queryPending = true;
      return;
    }
    
    patients.clear();
    // An invalid filter leaves the list empty and sends nothing, and queryInProgress stays null.
    if(!model.isValid()) return;
    
    filter.setQueryEnabled(false);
    
    queryInProgress = new BusyDisplay();
    // The busy image is added only if the response takes more than 250 ms; a faster response
    // cancels the timer first.
    queryInProgress.schedule(250);

    TriggerDemographicsQuery.getInstance().triggerRequest(model.getQueryParams());
  }
  
  @Override
  public void handleResponse(JSONObject resp)
  {
    // A stale response is discarded and queryInProgress stays set, so requests made meanwhile keep
    // being queued until a response arrives with nothing pending.
    if(queryPending)
    {
      queryPending = false;
      if(!model.isValid())
      {
        if(queryInProgress != null) queryInProgress.cancel();
        queryInProgress = null;
        filter.setQueryEnabled(true);
        return;
      }
      TriggerDemographicsQuery.getInstance().triggerRequest(model.getQueryParams());
      return;
    }
  
    if(queryInProgress != null) queryInProgress.cancel();
    queryInProgress = null;
    
    JSONValue statVal = resp.get("s");
    String statStr = statVal.isString().stringValue();
    // For any status other than success, the list is cleared before the whole response is passed
    // to the error handler.
    if("success".equals(statStr))
    {
      update(resp.get("c").isArray());
    }
    else update(new JSONArray());
    if(!"success".equals(statStr)) ErrorHandling.getInstance().handleFailed("Query reports", resp);

    filter.setQueryEnabled(true);
  }
  
  @Override
  public void handleError(int status, String reason, RequestInfo reqInfo)
  {
    if(queryInProgress != null) queryInProgress.cancel();
    queryInProgress = null;
    queryPending = false;
    patients.clear();
    filter.setQueryEnabled(true);
    ErrorHandling.getInstance().handleNetworkError("Query patients", status, reason, reqInfo);
  }
  
  protected class BusyDisplay extends Timer
  {
    @Override
    public void run()
    {
      Image busy = new Image("icons/busyGrey.gif");
      busy.setStylePrimaryName("wl-edit-busy");
      patients.add(busy);
    }
  }
  
  public void update(JSONArray unordered)
  {
    JSONArray ordered = sort(unordered);
    patients.clear();
    for(int i = 0; i < ordered.size(); i++)
    {
      JSONObject o = ordered.get(i).isObject();
      PatientEntry entry = new PatientEntry(this);
      entry.update(o);
      patients.add(entry);
    }
  }
  
  protected static JSONArray sort(JSONArray list)
  {
    return OrderUtils.sortByPatName(list);
  }
  
  public void reset()
  {
    patients.clear();
  }
  
}
