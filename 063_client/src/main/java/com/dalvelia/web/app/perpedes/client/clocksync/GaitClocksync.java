/*
 * Page that polls clock sync data while it is visible. show starts a repeating timer that calls
 * ClockUpdater.update every 100 ms, and hide or reset cancels it.
 */
package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.user.client.Timer;
import com.dalvelia.web.app.perpedes.client.portal.GaitPage;

/**
 * Gait page: Clock sync page.
 */
public class GaitClocksync extends GaitPage
{
  protected ClockSyncPage pg = new ClockSyncPage();
  protected ClockUpdater  upt;

  protected Timer timer;

  /**
   * Constructor.
   */
  public GaitClocksync()
  {
    setStylePrimaryName("clk-main");

    add(pg);
    upt = new ClockUpdater(pg);
  }

  @Override
  public String getIconName()
  {
    return "icons/portal-clocksync.svg";
  }

  @Override
  public void show()
  {
    // This guard keeps repeated show calls from stacking timers.
    if (timer != null) return;
    timer = new Timer()
      {
        public void run()
        {
          upt.update();
        }
      };
    // A tick during a slow reply marks the run as stalled instead of sending again.
    timer.scheduleRepeating(100);
  }

  @Override
  public void hide()
  {
    if (timer == null) return;
    timer.cancel();
    // Clearing the field lets a later show create a new timer.
    timer = null;
  }

  @Override
  public void reset()
  {
    hide();
  }
}
