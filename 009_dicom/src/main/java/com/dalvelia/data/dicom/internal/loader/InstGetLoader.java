/*
 * Instance loader that retrieves with a CGetAssociation, which gets the offered transfer syntaxes,
 * and adds the received objects to the result list through an InstHandler.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.dicom.internal.association.CGetAssociation;
import com.dalvelia.data.dicom.internal.handata.InstHandler;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public class InstGetLoader extends InstLoader {

	public InstGetLoader(String[] classUidsToLoad,
			List<DicomObject> result, String[] transferSyntax) {
		ass = new CGetAssociation(classUidsToLoad, transferSyntax, new InstHandler(result));
	}

}
