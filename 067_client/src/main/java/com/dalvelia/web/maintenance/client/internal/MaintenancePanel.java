/*
 * Top-level tab panel with six views. Selecting a tab starts polling the matching scope through
 * EventComm. Each poll result is split by member name and handed to the view of that name, so a
 * scope string and its reply key must match. The first tab is drawn at the right end of the bar
 * with its own style, which the selection watcher swaps as it is selected or left.
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.app.AppPanel;
import com.dalvelia.web.maintenance.client.internal.deployments.DeploymentsPanel;
import com.dalvelia.web.maintenance.client.internal.overview.OverviewPanel;
import com.dalvelia.web.maintenance.client.internal.statistics.StatisticsPanel;
import com.dalvelia.web.maintenance.client.internal.system.SystemPanel;
import com.dalvelia.web.maintenance.client.internal.tools.ToolsPanel;

public class MaintenancePanel extends TabLayoutPanel implements IManagementHandler {

   protected OverviewPanel      oPan;
   protected SystemPanel        sPan;
   protected AppPanel           aPan;
   protected StatisticsPanel    iPan;
   protected ToolsPanel         tPan;
   protected DeploymentsPanel   dPan;

   
   public MaintenancePanel() {
      // Gives the panel a 40-pixel tab bar.
      super( 40.0, Style.Unit.PX );
      getElement().getStyle().clearPosition();
      setStylePrimaryName( "m-panel" );

      // Deployments is added first so it is index 0, the tab moved to the right below;
      // SelectionWatcher maps indexes in this add order.
      add( dPan = new DeploymentsPanel(),  "Deployments" );
      add( oPan = new OverviewPanel(),  "Overview" );
      add( sPan = new SystemPanel(),    "System" );
      add( aPan = new AppPanel(),       "Application" );
      add( iPan = new StatisticsPanel(),     "Statistics" );
      add( tPan = new ToolsPanel(),     "Tools" );
      
      // The parent of the first tab widget is floated right and given the special style, and its
      // own parent is set to auto width.
      Widget rightTab = getTabWidget( 0 ).getParent();
      rightTab.getElement().getStyle().setProperty( "float", "right" );
      rightTab.getParent().setWidth( "auto" );
      rightTab.addStyleName("gwt-TabLayoutPanelTab-special");

      // Selecting Overview before adding the watcher means this selection starts no request. The
      // panel is built before EventComm.register creates the Poller that triggerUpdate needs, and
      // Maintenance starts the "overview" poll itself.
      selectTab( 1 );
      addSelectionHandler( new SelectionWatcher( rightTab ) );
   }


   /**
    * Only members present in the reply are forwarded; views whose member is absent keep their last
    * content.
    */
   @Override public void update( JSONValue val ) {
      JSONObject obj = val.isObject();
      if ( obj.containsKey( "deploys" ) ) {
         dPan.update( obj.get( "deploys" ) );
      }
      if ( obj.containsKey( "overview" ) ) {
         oPan.update( obj.get( "overview" ) );
      }
      if ( obj.containsKey( "system" ) ) {
         sPan.update( obj.get( "system" ) );
      }
      if ( obj.containsKey( "app" ) ) {
         aPan.update( obj.get( "app" ) );
      }
      if ( obj.containsKey( "stats" ) ) {
         iPan.update( obj.get( "stats" ) );
      }
      if ( obj.containsKey( "tools" ) ) {
         tPan.update( obj.get( "tools" ) );
      }
   }


   /**
    * Keeps the right-aligned tab's style in step with the selection and switches polling to the
    * chosen tab's scope.
    */
   protected static class SelectionWatcher implements SelectionHandler<Integer> {

      protected Widget     special;
      
      
      public SelectionWatcher( Widget special ) {
         this.special = special;
      }

      
      @Override public void onSelection( SelectionEvent<Integer> event ) {
         int idx = event.getSelectedItem();
         if ( idx == 0 ) {
            special.addStyleName("gwt-TabLayoutPanelTab-special-selected");
            special.removeStyleName("gwt-TabLayoutPanelTab-special");
         } else {
            special.addStyleName("gwt-TabLayoutPanelTab-special");
            special.removeStyleName("gwt-TabLayoutPanelTab-special-selected");
         }
         
         // Indexes follow the add order in the constructor, and an index past 5 starts no request.
         if ( idx == 0 ) {
            EventComm.triggerUpdate( "deploys" );
         } else if ( idx == 1 ) {
            EventComm.triggerUpdate( "overview" );
         } else if ( idx == 2 ) {
            EventComm.triggerUpdate( "system" );
         } else if ( idx == 3 ) {
            EventComm.triggerUpdate( "app" );
         } else if ( idx == 4 ) {
            EventComm.triggerUpdate( "stats" );
         } else if ( idx == 5 ) {
            EventComm.triggerUpdate( "tools" );
         }
      }
   }
}
