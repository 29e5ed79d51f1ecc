package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.dicom.internal.association.HWMoveAssociation;
import com.dalvelia.data.dicom.internal.handata.InstHandler;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Instance loader backed by a HWMoveAssociation, with received objects added to the result list
 * through an InstHandler.
 */
public class InstMoveLoader extends InstLoader {

	public InstMoveLoader(String[] classUidsToLoad,
			List<DicomObject> result, String[] transferSyntax) {
		ass = new HWMoveAssociation(classUidsToLoad, new InstHandler(result));
	}

}
