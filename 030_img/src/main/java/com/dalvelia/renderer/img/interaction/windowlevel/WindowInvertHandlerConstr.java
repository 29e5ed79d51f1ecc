/*
 * Creates a WindowInvertHandler from the downstream's renderer state, represent flag and channel;
 * the cast throws ClassCastException if the downstream is not an IRendererStateProvider.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

public class WindowInvertHandlerConstr extends InteractionHandlerConstr {

  @Override
  public IInteractionHandler createInteractionHandler(IDownstream ren) {
    return new WindowInvertHandler(((IRendererStateProvider) ren).getRendererState(),
                                   ren.isRepresent(), 
                                   ren.getChannel());
  }

}
