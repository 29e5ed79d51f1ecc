/*
 * Builds a ResetInteractionHandler for a downstream renderer; the cast throws ClassCastException
 * when that renderer does not implement IResetable.
 */
package com.dalvelia.renderer.img.interaction.reset;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.img.IResetable;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class ResetInteractionHandlerConstr extends InteractionHandlerConstr {

  @Override
  public IInteractionHandler createInteractionHandler(IDownstream ren) {
    return new ResetInteractionHandler((IResetable) ren);
  }

}
