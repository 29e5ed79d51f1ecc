/*
 * Contract for a markup layer: an id, an update from DICOM properties, a display colour and a
 * visibility level.
 */
package com.dalvelia.markup.layer;

import com.dalvelia.markup.markups.Anno;

import java.awt.Color;

import org.dcm4che2.data.DicomObject;

public interface IMarkupLayer {
    String getId();

    void update(DicomObject props);

    Color getColor();

    Anno getVisibility();
}
