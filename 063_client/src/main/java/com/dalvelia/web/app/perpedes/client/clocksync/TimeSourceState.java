package com.dalvelia.web.app.perpedes.client.clocksync;

/**
 * Functional handler to transmit run status.
 */
public class TimeSourceState implements ITimeSource
{
  @Override
  public String getTime(Run run)
  {
    // An error takes precedence over the stalled indicator; an empty string clears the row.
    if (run.error != null) return run.error;
    if (run.clogged) return "Stalled";
    return "";
  }
}
