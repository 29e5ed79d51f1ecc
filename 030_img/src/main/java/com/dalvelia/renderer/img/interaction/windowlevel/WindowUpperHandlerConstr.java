/*
 * Factory that builds a WindowUpperHandler from the renderer's state, its represent flag and its
 * channel.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

public class WindowUpperHandlerConstr extends InteractionHandlerConstr {

    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        // ren must implement IRendererStateProvider, or the cast throws ClassCastException.
        return new WindowUpperHandler((IRendererStateProvider) ren,
                ((IRendererStateProvider) ren).getRendererState(),
                ren.isRepresent(), ren.getChannel());
    }

}
