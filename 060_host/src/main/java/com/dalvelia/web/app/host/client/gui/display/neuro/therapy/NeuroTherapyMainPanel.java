/*
 * Base for therapy main panels: an absolute panel that keeps the last metadata it was given. Its
 * lifecycle methods do nothing by default, it returns a null controls panel and a zero offset, and
 * it ignores offset changes, so subclasses override only what they need.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Panel;
import com.dalvelia.web.app.host.client.gui.display.NeuroTherapyDisplay;

public abstract class NeuroTherapyMainPanel extends AbsolutePanel implements
    INeuroTherapyPanel {

  protected NeuroTherapyDisplay.Metadata meta;

  public NeuroTherapyMainPanel() {
    super();
  }

  public void updateMetadata(NeuroTherapyDisplay.Metadata meta) {
    this.meta = meta;
  }

  public Panel getControlsPanel() {
    return null;
  }

  public void activate() {
    //Nop
  }

  public void deactivate() {
    //Nop
  }


  public double getOffsetMillis() {
    return 0;
  }

  public void setOffsetMillis(double offsetMillis) {
    //Nop
  }

}
