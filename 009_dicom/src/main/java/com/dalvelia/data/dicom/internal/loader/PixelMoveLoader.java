/*
 * Pixel loader whose associations are HWMoveAssociations, one per parallel request, each with its
 * own HWHandler for the given study and dump handler. When a dump handler is present, cached pixel
 * data from earlier queries is not reused.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.dicom.internal.association.HWMoveAssociation;
import com.dalvelia.data.dicom.internal.handata.HWHandler;
import com.dalvelia.dicom.IStudy;

public class PixelMoveLoader extends PixelLoader {
	
	public PixelMoveLoader(String[] classUidsToLoad, IStudy study, DumpHandler dumpHandler) {
		super(classUidsToLoad, study);
		
		ignorePixelAlreadyLoaded = dumpHandler != null;
		
		// remove other connections, use association-aware dimse handling for move
		for (int i=0;i<ass.length;i++) {		
			ass[i] = new HWMoveAssociation(classUidsToLoad, new HWHandler(study, dumpHandler));
		}				
	}
}
