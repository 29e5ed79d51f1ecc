package com.dalvelia.web.app.perpedes.client.clocksync;

/**
 * Functional handler to access different server times.
 */
public class TimeSourceServer implements ITimeSource
{
  protected String ele;

  /**
   * Constructor.
   * @param ele message element tag
   */
  public TimeSourceServer(String ele)
  {
    this.ele = ele;
  }

  @Override
  public String getTime(Run run)
  {
    // Null until a successful message arrives or if the tag is absent.
    return run.getTime(ele);
  }
}
