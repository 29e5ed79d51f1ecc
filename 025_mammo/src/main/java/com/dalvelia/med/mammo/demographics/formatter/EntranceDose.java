/*
 * Formats the Entrance Dose attribute for display. The value is read as an integer, taken to be
 * dGy, and multiplied by 100 to give mGy before it is passed to QRndDouble.rnd2.
 */
package com.dalvelia.med.mammo.demographics.formatter;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.utils.math.QRndDouble;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class EntranceDose implements IFormatter {

    public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {
        //Pre:   entrance dose in dGy
        //result in mGy

        float dGy = dcm.getInt(Tag.EntranceDose, -1);
        // -1 is the default returned when the tag is absent, so nothing is shown then; a stored
        // value of -1 is handled the same way.
        if (dGy == -1) { return null; }

        return QRndDouble.rnd2(dGy *100);
    }
}
