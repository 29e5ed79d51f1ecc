/*
 * Returns the same payload text for every dataset number and renderer id.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.renderer.gui.IButtonDescPayload;

public class WindowPayloadDesc implements IButtonDescPayload {

  @Override
  public String getPayload(int dsNr, String rendererId) {
    return "[var:refHeight]";
  }

}
