/*
 * Rebuilds an InterpolatedMarkup from a DICOM graphic annotation, then lets restoreGraData and
 * restoreStyle from the parent factory read the annotation into it.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.basic.InteractiveMarkupDcmConstr;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import org.dcm4che2.data.DicomObject;

public class InterpolatedMarkupDcmConstr extends InteractiveMarkupDcmConstr {
	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		InterpolatedMarkup markup = new InterpolatedMarkup(uid, scope, pTrafo, layer);
		restoreGraData(markup, graAno);
		restoreStyle(markup, graAno);

		return markup;
	}
}
