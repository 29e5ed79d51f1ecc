/*
 * Creates a WindowLowerHandler from the downstream's renderer state, represent flag and channel.
 * The type is not checked first, so a downstream without renderer state throws ClassCastException.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

public class WindowLowerHandlerConstr extends InteractionHandlerConstr {

  @Override
  public IInteractionHandler createInteractionHandler(IDownstream ren) {
    return new WindowLowerHandler((IRendererStateProvider) ren, 
                                  ((IRendererStateProvider) ren).getRendererState(), 
                                  ren.isRepresent(), 
                                  ren.getChannel());
  }

}
