/*
 * Stands in for the desktop control panel behind the ITFControlPanel interface, but as an empty
 * shell: unlike TFControlPanel, its constructor adds no composite or handles panels, registers no
 * preset handler with EventComm and sinks no browser events, so it holds no preset state.
 */
package com.dalvelia.web.app.tfeditor.client.composite;

import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.tfeditor.client.DisplaySetPresets;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;

import java.util.List;

/** Mobile variant of the control panel; all mouse and notification
 *  functions do nothing.
 */
public class TFControlPanelMobile extends AbsolutePanel
  implements ITFControlPanel {

  public TFControlPanelMobile() {
    super();
    
    // Uses the same primary style name as TFControlPanel, so both variants pick up the same
    // control-panel CSS rules.
    setStylePrimaryName("control-panel");
  }

  /**
   * No child panels exist here, so there is nothing to resize.
   */
  @Override
  public void onResize() {
    // NOOP
  }

  @Override
  public void onMouseMove(int x, int y, MouseMoveEvent e) {
    // NOOP
  }

  @Override
  public void onMouseUp(int x, int y, MouseUpEvent e) {
    // NOOP
  }

  @Override
  public void onMouseOut(int x, int y, MouseOutEvent e) {
    // NOOP
  }

  @Override
  public void notifyPresetAvailable(DisplaySetPresets dsPre) {
  // NOOP
  }

  @Override
  public void notifyPresetPreview(String preset, Image preview) {
    // NOOP
  }
  
  @Override
  public void notifyPresetSelected(String preset) {
    // NOOP
  }
  
  @Override
  public void notifyHandlesUpdated(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles, int volIdx) {
    // NOOP
  }
  
  @Override
  public boolean isMobile() {
    // Only this variant answers true; TFControlPanel returns false.
    return true;
  }

}
