package com.dalvelia.web.app.perpedes.client.clocksync;

/**
 * Updated component.
 */
public interface IUpdateable
{
  /**
   * Update for completed run.
   * @param run completed run
   */
  void update(Run run);
}
