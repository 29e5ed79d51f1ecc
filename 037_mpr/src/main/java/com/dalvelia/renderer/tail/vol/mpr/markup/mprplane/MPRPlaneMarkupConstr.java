/*
 * Builds an MPRPlaneMarkup from a positional parameter array.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprplane;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.renderer.tail.vol.mpr.state.RendererStateMPR;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;

public class MPRPlaneMarkupConstr implements IMarkupConstr {

    @Override
    public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
        // params[0] and the layer are not read; indices 1 to 5 are cast directly, so a wrong type
        // throws ClassCastException.
        return new MPRPlaneMarkup(uid, (TrafoStack) params[1], (RendererStateMPR) params[2], (String) params[3], (int[]) params[4], (Color) params[5]);
    }

}
