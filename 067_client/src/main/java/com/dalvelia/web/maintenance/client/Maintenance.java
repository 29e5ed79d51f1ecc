/*
 * Entry point that picks the first screen from the page's query string. With both "usr" and "pwd"
 * present it stores them in EventComm and shows the maintenance tabs. Otherwise it shows the login
 * panel, which receives this object.
 */
package com.dalvelia.web.maintenance.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.maintenance.client.internal.MaintenancePanel;
import com.dalvelia.web.maintenance.client.internal.login.MaintenanceLogin;

public class Maintenance implements EntryPoint {

  public final static MaintenanceMsgWrapper Msg = new MaintenanceMsgWrapper();

  @Override public void onModuleLoad() {
     String queryString = Window.Location.getQueryString();
     
     String usr = parseParameter( queryString, "usr=" );
     String pwd = parseParameter( queryString, "pwd=" );
     
     Window.enableScrolling(false);

     if ( usr == null || pwd == null ) {
        addLoginPanel();
     } else {
        EventComm.setCredidentials( usr, pwd );
        addMaintenancePanel();
     }
  }
  
  
  /**
   * Replaces any content of "maintenanceContainer" and makes the new panel the receiver of all
   * poll results. It then starts polling "overview", the tab the panel selects when built.
   */
  public void addMaintenancePanel( ) {
     MaintenancePanel mp = new MaintenancePanel();
     
     RootPanel.get("maintenanceContainer").clear();
     RootPanel.get("maintenanceContainer").add(mp);

     EventComm.register( mp );
     EventComm.triggerUpdate( "overview" );
  }
  

  protected void addLoginPanel() {
     RootPanel.get("maintenanceContainer").add( new MaintenanceLogin( this ) );
  }


  /**
   * Returns the text after param up to the next '&' or the end, or null if param is absent. For
   * example, "?usr=abc&pwd=xy" with "usr=" finds index 1, starts at 5, stops at the '&' at 8 and
   * gives "abc".
   */
  protected String parseParameter( String queryString, String param ) {
     int startIdx = queryString.indexOf( param );
     if ( startIdx < 0 ) {
        return null;
     } else {
        startIdx += param.length();
        int endIdx = queryString.indexOf( '&', startIdx );
        if ( endIdx < 0 ) {
           endIdx = queryString.length();
        }
        return queryString.substring( startIdx, endIdx );
     }
  }
}
