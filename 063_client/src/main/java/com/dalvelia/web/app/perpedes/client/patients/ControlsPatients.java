/*
 * Filter bar for the patient list: a mode selector holding a name filter bound to the shared
 * patient filter model, plus a refresh button. Filter edits, refresh clicks and mode changes all
 * lead to triggerRequest. It sets the button's enabled state from the model's validity and asks
 * the owning handler to run the query. The owner disables and re-enables the button around the
 * query through setQueryEnabled.
 */
package com.dalvelia.web.app.perpedes.client.patients;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.app.perpedes.client.filter.FilterModelPatient;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.filter.pat.FilterPatient;
import com.dalvelia.web.lib.portal.client.ui.Controls;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;
import com.dalvelia.web.lib.portal.client.ui.ModeBox;

public class ControlsPatients extends Controls implements ChangeHandler
{
  protected ModeBox<FilterModelPatient> modes = new ModeBox<FilterModelPatient>();
  
  protected FlexButton refreshPatients;
  protected FilterModelPatient model;

  protected class RefreshPatients implements ClickHandler, IFilterHandler
  {
    @Override
    public void onClick(ClickEvent event)
    {
      triggerRequest();
    }
    
    @Override
    public void onChange(Interaction type)
    {
      // Any filter interaction counts as a click on refresh, so editing the filter queries at
      // once.
      onClick(null);
    }
  }
  
  public void triggerRequest()
  {
    // The button state is set before the target runs, and the target may disable it again while
    // its query is running.
    refreshPatients.setEnabled(model.isValid());
    target.triggerRequest();
  }
  
  public void setQueryEnabled(boolean enabled)
  {
    refreshPatients.setEnabled(enabled);
  }
  
  public ControlsPatients(IControlHandler target, FilterModelPatient model)
  {
    super(target);
    this.model = model;
    
    RefreshPatients refresh = new RefreshPatients();
    modes.addItem(new FilterPatient(model, refresh, LocalConfig.Filtering.ByName.toString()));
    modes.setStylePrimaryName("rep-filter");
    modes.addChangeHandler(this);
    leftPan.add(modes);
    
    modes.setSelected(LocalConfig.getInstance().getPatientFiltering().toString());
    
    refreshPatients = new FlexButton(FlexButton.Type.Commit, model.isValid(), PerpedesApp.Msg.RefreshWorklist(), refresh);
    refreshPatients.setStylePrimaryName("controls-refresh");
    rightPan.add(refreshPatients);
  }
  
  @Override
  public void onChange(ChangeEvent event)
  {
    // Saves the chosen mode in local configuration so that later construction restores it, then
    // reruns the query.
    LocalConfig.getInstance().setPatientFiltering(LocalConfig.Filtering.parse(modes.getSelected()));
    triggerRequest();
  }
}
