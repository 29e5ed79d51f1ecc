/*
 * Builds an MPRPlaneBorderMarkup from a positional parameter array.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprborder;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

import java.awt.Color;

public class MPRPlaneBorderMarkupConstr implements IMarkupConstr {

    @Override
    public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
        // params[0] and the layer are not read; the display set number is unboxed from an Integer,
        // so a null there throws.
        return new MPRPlaneBorderMarkup(uid, (String) params[1], (Integer) params[2], (Color) params[3]);
    }

}
