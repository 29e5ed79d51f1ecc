package com.dalvelia.web.app.perpedes.client.clocksync;

/**
 * Time source handler.
 */
public interface ITimeSource
{
  /**
   * Retrieve time.
   * @param run completed run
   * @return time value, null if not available
   */
  String getTime(Run run);
}
