package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

/**
 * Clock display.
 * Displays the time on server or client, plus optional labeling.
 */
public class ClockDisplay extends HorizontalPanel implements IUpdateable
{
  /**
   * Caption label, shown first.
   */
  protected Label name = new Label();
  /**
   * Value label; keeps its previous text when the source has nothing.
   */
  protected Label time = new Label();

  protected ITimeSource src;

  //========================================
  //
  // CONSTRUCTION

  /**
   * Constructor.
   * @param hrName human readable time source label
   * @param src    time source for automatic updates
   */
  public ClockDisplay(String hrName, ITimeSource src)
  {
    this.src = src;

    setStylePrimaryName("clock-disp");

    name.setText(hrName);
    name.setStylePrimaryName("disp-lbl");
    add(name);

    time.setStylePrimaryName("disp-val");
    add(time);
  }

  @Override
  public void update(Run run)
  {
    // A null result leaves the last shown value untouched rather than blanking it.
    String text = src.getTime(run);
    if (text != null) time.setText(text);
  }
}
