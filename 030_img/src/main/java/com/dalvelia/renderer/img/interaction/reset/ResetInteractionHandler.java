/*
 * Resets the downstream renderer on each single interaction by calling reset on the IResetable it
 * was built with, and reports a linked update.
 */
package com.dalvelia.renderer.img.interaction.reset;

import com.dalvelia.renderer.img.IResetable;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;

import org.json.JSONObject;

public class ResetInteractionHandler extends InteractionHandler {
  protected IResetable resetable;

  public ResetInteractionHandler(IResetable resetable) {
    this.resetable = resetable;
  }

  @Override
  protected Update handleSingle(JSONObject payload) {
    resetable.reset();
    return Update.Linked;
  }

  
}
