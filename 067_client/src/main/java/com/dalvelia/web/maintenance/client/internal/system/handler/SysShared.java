/*
 * Holds what system handlers share, a SystemClient and a FlowPanel, and forwards expand state, so
 * every handler built on one instance drives the same SystemClient.
 */
package com.dalvelia.web.maintenance.client.internal.system.handler;

import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.maintenance.client.internal.system.SystemClient;

public class SysShared
{
  protected SystemClient sysClient;
  protected FlowPanel main;
  
  
  public SysShared(SystemClient sysClient, FlowPanel main)
  {
    this.sysClient = sysClient;
    this.main = main;
  }

  
  public void setExpanded(boolean expanded)
  {
    sysClient.setExpanded(expanded);
  }
}
