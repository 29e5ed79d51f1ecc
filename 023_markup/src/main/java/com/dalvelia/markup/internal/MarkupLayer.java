/*
 * Wraps a DICOM properties object as a markup layer. The id and colour are derived from props on
 * every call, while the visibility level is fixed at construction; update leaves the layer
 * unchanged.
 */
package com.dalvelia.markup.internal;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.Anno;

import java.awt.Color;

import org.dcm4che2.data.DicomObject;

public class MarkupLayer implements IMarkupLayer {
    // ---------------------------------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------------------------------

    private DicomObject props;

    protected Anno visi;

    public static String getLayerId(DicomObject dcm) {
        if (dcm.contains(0x181600)) {
            return "shutter";
        } else {
            return dcm.getString(0x700002);
        }
    }

    public MarkupLayer(DicomObject props, Anno visi) {
        this.props = props;
        this.visi = visi;
    }

    @Override
    public String getId() {
        return getLayerId(props);
    }

    @Override
    public void update(DicomObject dcm) {
    }

    @Override
    public Color getColor() {
        // Colour sources are tried in order: a CIELab triple converted by ColorUtils, then a
        // three-value RGB array scaled by a constant and truncated, then a single grey value, then
        // a fixed fallback colour.
        int[] cCol = props.getInts(0x700401);
        if (cCol != null) {
            return ColorUtils.getRGBfromCIELab(cCol);
        }
        cCol = props.getInts(0x700067);
        if (cCol != null) {
            return new Color((int) (cCol[0] * 0.0038910505836575876), (int) (cCol[1] * 0.0038910505836575876), (int) (cCol[2] * 0.0038910505836575876));
        }
        int gCol = props.getInt(0x700066, -1);
        if (gCol >= 0) {
            // Keeps the upper byte of a 16-bit grey, e.g. 0x8000 >> 8 = 128 gives (128,128,128);
            // the default -1 for a missing tag skips this branch.
            int g = gCol >> 8;
            return new Color(g, g, g);
        }
        return new Color(0xFF951E);
    }

    @Override
    public Anno getVisibility() {
        return visi;
    }
}
