/*
 * Layer with empty properties and User visibility whose colour is always white, ignoring the
 * parent's tag lookups.
 */
package com.dalvelia.markup.internal;

import com.dalvelia.markup.markups.Anno;

import java.awt.Color;

import org.dcm4che2.data.BasicDicomObject;

public class MarkupLayerDefault extends MarkupLayer {

    public MarkupLayerDefault() {
        super(new BasicDicomObject(), Anno.User);
    }

    @Override
    public Color getColor() {
        return Color.white;
    }
}
