/*
 * Stacks a title above five DebugInfo rows, one per corrected time-point, and passes each
 * completed run to every row in list order.
 */
package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Clock debug section.
 */
public class DebugInfos extends VerticalPanel
{
  protected List<IUpdateable> updts   = new ArrayList<IUpdateable>();
  protected Label             title   = new Label(PerpedesApp.Msg.ClocksyncDebug());

  /**
   * Constructor.
   */
  public DebugInfos()
  {
    setStylePrimaryName("clock-debug");

    add(title);
    title.setStylePrimaryName("clock-title");

    // The indices follow the order in which Run.computeTiming appends corrections: prepare, send,
    // estimated server receipt, estimated server response, browser receipt.
    updts.add(new DebugInfo("Browser start",   0));
    updts.add(new DebugInfo("Browser send",    1));
    updts.add(new DebugInfo("Server received", 2));
    updts.add(new DebugInfo("Server responds", 3));
    updts.add(new DebugInfo("Browser receives",4));

    for (int i = 0; i < updts.size(); i++)
    {
      // The list is typed as IUpdateable, so each entry is cast back to Widget to be added to the
      // panel.
      add((Widget)updts.get(i));
    }
  }

  /**
   * Update display.
   * @param run completed run
   */
  public void update(Run run)
  {
    for (int i = 0; i < updts.size(); i++)
    {
      updts.get(i).update(run);
    }
  }
}
