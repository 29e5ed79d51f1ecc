/*
 * Shows one row of the corrected sync timings. The row holds a label, the formatted time, the step
 * from the previous time-point and the total since the request was prepared. It reads the row from
 * the correction list of each completed run.
 */
package com.dalvelia.web.app.perpedes.client.clocksync;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

/**
 * Clock debug section.
 */
public class DebugInfo extends HorizontalPanel implements IUpdateable
{
  protected Label name = new Label();
  protected Label time = new Label();
  protected Label trel = new Label();
  protected Label tabs = new Label();

  protected int idx;

  //========================================
  //
  // CONSTRUCTION

  /**
   * Constructor.
   * @param hrName human readable time source label
   * @param idx    correction record index
   */
  public DebugInfo(String hrName, int idx)
  {
    this.idx = idx;

    setStylePrimaryName("clock-dbg");

    name.setText(hrName);
    name.setStylePrimaryName("dbg-lbl");
    add(name);

    time.setStylePrimaryName("dbg-val");
    add(time);

    trel.setStylePrimaryName("dbg-rel");
    add(trel);

    tabs.setStylePrimaryName("dbg-abs");
    add(tabs);
  }

  @Override
  public void update(Run run)
  {
    // Only a successful reply fills the corrections, so error and stalled runs return null and the
    // row keeps the values of the last good run.
    Run.CorrTimings corr = run.getCorr(idx);
    if (corr == null) return;

    time.setText(corr.time);
    // diff and acc are milliseconds; a 40 ms round trip with 10 ms server time gives row 2 a diff
    // of (40 - 10) / 2 = 15.
    trel.setText("" + corr.diff);
    tabs.setText("" + corr.acc + "ms");
  }
}
