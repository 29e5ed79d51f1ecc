package com.dalvelia.web.app.perpedes.client.clocksync;

/**
 * Functional handler to access browser time.
 */
public class TimeSourceLocal implements ITimeSource
{
  @Override
  public String getTime(Run run)
  {
    // Shows the browser's receive time, so failed or pending runs display nothing new.
    if (run.brRec == null) return null;
    return Run.format(run.brRec);
  }
}
