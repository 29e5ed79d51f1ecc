/*
 * Formats Organ Dose for display. The value is read as a double, taken to be dGy, multiplied by
 * 100 and suffixed with " mGy". For example, 0.02 becomes about 2 before rounding with rnd2.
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

public class OrganDose implements IFormatter {

    public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {
        //Pre:  organ dose in dGy
        //Post: organ dose in mGy

        float dGy = (float)dcm.getDouble(Tag.OrganDose,Double.MAX_VALUE);
        // Double.MAX_VALUE marks an absent tag. Both sides go through the same float cast, so the
        // comparison still matches and null is returned.
        if (dGy == (float)Double.MAX_VALUE) { return null; }

        return QRndDouble.rnd2(dGy *100) + " mGy";
    }
}
