/*
 * Presents pixel spacing as HexTag followed by "x/y mm". When the dataset itself is calibrated,
 * the stored spacing is formatted right away. Otherwise a renderer with a transformation stack
 * gets a SpacingDyn, which derives spacing from the patient-space transformation each time it is
 * shown. In any other case the result is null.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.math.MathUtils;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Presents the pixel spacing in mm, prefixed with {@link #HexTag}
 */
public class SpacingFormatter implements IFormatter{
	/**
	 * The prefix is an at-sign, the PixelSpacing tag number in lowercase hex without leading
	 * zeros, and a space.
	 */
	public static final String HexTag = "@"
		+ Integer.toHexString(Tag.PixelSpacing)
		+ " ";
	
	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		if (DcmValue.isCalibrated(dcm)){
			double ps[] = DcmValue.getPixelSpacing(dcm);
			// The stored pair is row spacing then column spacing, so index 1 is shown first as x:
			// {0.5, 0.25} gives "0.25/0.5 mm" after the prefix.
			double pX = MathUtils.round2(ps[1]);
			double pY = MathUtils.round2(ps[0]);
			return HexTag + pX + "/" + pY  + " mm";
		}
		else if (ren instanceof ITrafoStackProvider){
			TrafoStack tStack =  ((ITrafoStackProvider)ren).getTrafoStack();
			return new SpacingDyn(tStack.getPatientSpaceTrafo());
		}
		return null;
	}	
	
}
