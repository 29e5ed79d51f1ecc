/*
 * Stacks a title, five ClockDisplay rows and a sync button. It hands each run to all of them in
 * list order. Each row takes its text from its own time source.
 */
package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Clock synchronization section.
 */
public class DeviceClocks extends VerticalPanel
{
  protected List<IUpdateable> updts = new ArrayList<IUpdateable>();
  protected Label title = new Label(PerpedesApp.Msg.ClocksyncDevices());

  /**
   * Constructor.
   */
  public DeviceClocks()
  {
    setStylePrimaryName("clock-devices");

    add(title);
    title.setStylePrimaryName("clock-title");

    updts.add(new ClockDisplay("Browser",        new TimeSourceLocal()));
    // These tags name elements of the server reply, read from Run.msg; until a successful reply
    // arrives the source returns null and the row keeps its previous text.
    updts.add(new ClockDisplay("Server (JAVA)",  new TimeSourceServer("va-res")));
    updts.add(new ClockDisplay("Server (OS)",    new TimeSourceServer("os-tim")));
    updts.add(new ClockDisplay("Perpedes",       new TimeSourceServer("pp-tim")));
    // The unlabeled row shows the run state: the error text, "Stalled" when a request was still
    // pending at the last tick, or an empty string.
    updts.add(new ClockDisplay("",               new TimeSourceState()));

    // SyncButton ignores update but shares the list, so it is added with the rows.
    updts.add(new SyncButton());

    for (int i = 0; i < updts.size(); i++)
    {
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
