/*
 * Builds a QuadrantMarkup from the parameter array sent by QuadrantUtils.addMarkups. It scopes the
 * markup to the channel and display set key and passes on the shared CommonQuadrant.
 */
package com.dalvelia.med.mammo.markup.quadrant;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.med.mammo.markup.quadrant.internal.CommonQuadrant;

public class QuadrantMarkupConstr implements IMarkupConstr {

    public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {

        // The casts require index 1 to be an Integer, 2 a String and 3 a CommonQuadrant; another
        // order throws a ClassCastException.
        int dsNr = (Integer) params[1];
        String chan = (String) params[2];
        CommonQuadrant common = (CommonQuadrant) params[3];

        return new QuadrantMarkup(uid, MarkupUtils.toDsKey(chan, dsNr), layer, common);
    }
}
