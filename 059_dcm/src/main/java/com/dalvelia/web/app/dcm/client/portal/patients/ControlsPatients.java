/*
 * Control bar for the patient query, with two filter selectors and a query button. The first box
 * offers name and key filters; the second offers a blank choice plus the same two, and
 * checkFilter2 keeps the second box from offering the filter chosen in the first. All filters
 * write into one shared QueryModelStudy. Edits re-evaluate model.isValid to enable the button,
 * while commits, mode changes and clicks ask the target to run the query. applyQueryParams presets
 * filters and selections from a parameter map.
 */
package com.dalvelia.web.app.dcm.client.portal.patients;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.app.dcm.client.Portal;
import com.dalvelia.web.app.dcm.client.portal.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.filter.blank.FilterBlank;
import com.dalvelia.web.lib.portal.client.filter.keys.FilterKeys;
import com.dalvelia.web.lib.portal.client.filter.pat.FilterPatient;
import com.dalvelia.web.lib.portal.client.ui.Controls;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;
import com.dalvelia.web.lib.portal.client.ui.ModeBox;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ControlsPatients extends Controls {

  /**
   * First-box filters, listed in the order applyQueryParams tries them.
   */
  protected List<Filter<QueryModelStudy>> filters1 = new ArrayList<Filter<QueryModelStudy>>();
  protected List<Filter<QueryModelStudy>> filters2 = new ArrayList<Filter<QueryModelStudy>>();
  
  protected ModeBox<QueryModelStudy> modes1 = new ModeBox<QueryModelStudy>();
  protected ModeBox<QueryModelStudy> modes2 = new ModeBox<QueryModelStudy>();

  protected FlexButton refreshPatients;
 
  protected QueryModelStudy model;
    
  public ControlsPatients(IControlHandler target, QueryModelStudy model) {
        super(target);
        this.model = model;

        RefreshStudyQuery1 refresh1 = new RefreshStudyQuery1();

        filters1.add(new FilterPatient(model, refresh1, LocalConfig.Filtering.ByName.toString()));
        filters1.add(new FilterKeys(model, refresh1, LocalConfig.Filtering.ByKeys.toString()));
        for (int i = 0; i < filters1.size(); i++) {
            modes1.addItem((IFilter) filters1.get(i));
        } 
        modes1.setStylePrimaryName("qry-filter");
        modes1.addChangeHandler(refresh1);
        leftPan.add(modes1);
        // The configured mode is selected before checkFilter2 runs, because checkFilter2 reads
        // this selection and calls equals on it.
        modes1.setSelected(LocalConfig.getInstance().getQueryFiltering().toString());


        RefreshStudyQuery2 refresh2 = new RefreshStudyQuery2();

        filters2.add(new FilterBlank(model, refresh2, LocalConfig.Filtering.Blank.toString()));
        filters2.add(new FilterPatient(model, refresh2, LocalConfig.Filtering.ByName.toString()));
        filters2.add(new FilterKeys(model, refresh2, LocalConfig.Filtering.ByKeys.toString()));
        // modes2 gets its items only through checkFilter2, which leaves out the first box's mode
        // and falls back to Blank.
        checkFilter2();
        modes2.setStylePrimaryName("qry-filter");
        modes2.addChangeHandler(refresh2);
        leftPan.add(modes2);

        // The button starts enabled only if the model is already valid; clicks go to refresh1.
        refreshPatients = new FlexButton(FlexButton.Type.Commit, model.isValid(), Portal.Msg.Query(), refresh1);
        refreshPatients.setStylePrimaryName("controls-refresh");
        rightPan.add(refreshPatients);

 }

  
  public void setQueryEnabled(boolean enabled) {
      refreshPatients.setEnabled(enabled);
  }

  /**
   * For each entry, the first filter in filters1 whose setParameter returns true becomes the
   * first-box filter, and later keys are offered only to it. Keys it refuses pick a second-box
   * filter the same way. For example, if the first key is taken by the keys filter, modes1
   * switches to that filter and modes2 is rebuilt without it. A key that no candidate accepts is
   * logged and skipped.
   */
  public void applyQueryParams(Map<String, String> queryParams) {
      
      Filter<?> filter1 = null;
      Filter<?> filter2 = null;
          
      Iterator<Map.Entry<String, String >> iterator = queryParams.entrySet().iterator();
      while(iterator.hasNext()){
          Map.Entry<String, String>  e = iterator.next();
          String key = e.getKey();
          String val = e.getValue();
          if (filter1 == null) {
              for (int i = 0; i < filters1.size() && filter1 == null; i++) {
                  if (filters1.get(i).setParameter(key, val)) {
                      filter1 = filters1.get(i);
                      modes1.setSelected(filter1.getName());
                      checkFilter2();
                  }
              }
          }
          if (filter1 == null) {
              ConsoleLog.log(Level.SEVERE, "Query parameter not supported: "+ e.getKey());
              continue;
          }
          // The key that chose filter1 is set again here. Any later key that filter1 accepts stops
          // here and never reaches the second box.
          if (filter1.setParameter(key, val)) continue;
          if (filter2 == null) {
              for (int i = 0; i < filters2.size() && filter2 == null; i++) {
                  if (filters2.get(i).setParameter(key, val)) {
                      filter2 = filters2.get(i);
                      modes2.setSelected(filter2.getName());
                  }
              }
          }
          if (filter2 == null) {
              ConsoleLog.log(Level.SEVERE, "Query parameter not supported: "+ e.getKey());
              continue;
          }
          if (filter2.setParameter(key, val)) continue;
       }
      
      // The parameters may have made the model valid, so the button state is recomputed once at
      // the end.
      refreshPatients.setEnabled(model.isValid());
  }
  
  
  /**
   * Rebuilds modes2 from filters2, minus the filter named in modes1, then restores the previous
   * second selection. That selection falls back to Blank when there was none or when it now equals
   * the first; for example, modes2 on ByName with modes1 switched to ByName gives Blank.
   */
  protected void checkFilter2() {
      
      String sel1 = modes1.getSelected();
      String sel2 = modes2.getSelected();

      modes2.clearItems();
      for (int i = 0 ; i < filters2.size(); i++) {
          if (!sel1.equals(filters2.get(i).getName())) {
              modes2.addItem((IFilter) filters2.get(i));
          }
      }
      
      if (sel2 == null) {
          sel2 = LocalConfig.Filtering.Blank.toString();
      }
      if (sel2.equals(sel1)) {
          sel2 = LocalConfig.Filtering.Blank.toString();
      }

      modes2.setSelected(sel2);
  }

  
  
  /**
   * Refresh logic shared by both boxes, serving clicks, filter interactions and mode-box changes.
   */
  protected class RefreshStudyQuery implements ClickHandler, IFilterHandler, ChangeHandler {

      @Override
      public void onClick(ClickEvent event) {
          refreshPatients.setEnabled(model.isValid());
          target.triggerRequest();
      }

      
      @Override
      public void onChange(Interaction type) {
          // A Commit interaction runs the query; any other interaction only updates the button
          // from the model's validity.
          if (type == Interaction.Commit) {
              target.triggerRequest();
          } else {
              refreshPatients.setEnabled(model.isValid());
          }
      }


      @Override
      public void onChange(ChangeEvent event) {
          refreshPatients.setEnabled(model.isValid());
          target.triggerRequest();
      }
  }
  
  
  protected class RefreshStudyQuery1 extends RefreshStudyQuery {
      
      @Override
      public void onChange(ChangeEvent event) {        
          // modes2 is rebuilt before the query, so the second box stops offering the newly chosen
          // first filter.
          checkFilter2();
          super.onChange(event);
      }
  }
  
  protected class RefreshStudyQuery2 extends RefreshStudyQuery {
      
      @Override
      public void onChange(ChangeEvent event) {       
          super.onChange(event);
      }
  }

}
