/*
 * Pixel loader that fills every slot of the ass array from PixelLoader with its own
 * HWGetAssociation and HWHandler for the study. A non-null dumpHandler sets
 * ignorePixelAlreadyLoaded.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.dicom.internal.association.HWGetAssociation;
import com.dalvelia.data.dicom.internal.handata.HWHandler;
import com.dalvelia.dicom.IStudy;

/**
 * Loads pixel data of a study via C-GET associations.
 */
public class PixelGetLoader extends PixelLoader {

	public PixelGetLoader(String[] classUidsToLoad, IStudy study, DumpHandler dumpHandler) {
		super(classUidsToLoad, study);
		ignorePixelAlreadyLoaded = (dumpHandler != null);
		for (int i = 0; i < ass.length; i++) {
			ass[i] = new HWGetAssociation(classUidsToLoad, new HWHandler(study, dumpHandler));
		}
	}
}
