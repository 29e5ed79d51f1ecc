package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.user.client.ui.HorizontalPanel;

/**
 * Clock synchronization page.
 */
public class ClockSyncPage extends HorizontalPanel
{
  protected DeviceClocks clocks;
  protected DebugInfos   dbg;

  /**
   * Constructor.
   */
  public ClockSyncPage()
  {
    // Both sections receive every run update in this order.
    add(clocks = new DeviceClocks());
    add(dbg    = new DebugInfos());
  }

  /**
   * Update for completed run.
   * @param run run data
   */
  public void update(Run run)
  {
    clocks.update(run);
    dbg.update(run);
  }
}
