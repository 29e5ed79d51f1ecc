/*
 * Creates a WindowLevelHandler from a downstream renderer's state, represent flag and channel. A
 * downstream that does not provide renderer state gets null instead of a handler.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

public class WindowLevelHandlerConstr extends InteractionHandlerConstr {

  @Override
  public IInteractionHandler createInteractionHandler(IDownstream ren) {
    if (!(ren instanceof IRendererStateProvider))
      return null;
    return new WindowLevelHandler((IRendererStateProvider) ren, 
                                  ((IRendererStateProvider) ren).getRendererState(), 
                                  ren.isRepresent(), 
                                  ren.getChannel());
  }

}
