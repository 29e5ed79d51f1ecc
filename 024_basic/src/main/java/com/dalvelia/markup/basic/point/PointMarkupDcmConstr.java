/*
 * Rebuilds a PointMarkup from a DICOM graphic annotation item: restoreMarkup creates the markup
 * with the given uid, frame of reference, patient space trafo and layer, then lets the inherited
 * helpers fill in its graphic data and its style.
 */
package com.dalvelia.markup.basic.point;

import com.dalvelia.markup.basic.InteractiveMarkupDcmConstr;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import org.dcm4che2.data.DicomObject;

/**
 * Default markup builder for the point markup.
 * This class supports reading of the markup objects.
 */
public class PointMarkupDcmConstr extends InteractiveMarkupDcmConstr {

    @Override
    public IMarkup restoreMarkup(int uid, String foR, PatientSpaceTrafo info, DicomObject imgAno, IMarkupLayer layer) {

        PointMarkup point = new PointMarkup(uid, foR, info, layer);
        restoreGraData(point, imgAno);
        restoreStyle(point, imgAno);
        
        return point;
    }

    public static void storeMarkup(DicomObject sc, PointMarkupVisual markup) {

    }
}
