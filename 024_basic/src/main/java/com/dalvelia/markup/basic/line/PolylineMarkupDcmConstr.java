/*
 * Rebuilds a polyline markup from a DICOM object, filling its points and then its style with the
 * restore methods inherited from InteractiveMarkupDcmConstr.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.basic.InteractiveMarkupDcmConstr;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import org.dcm4che2.data.DicomObject;

public class PolylineMarkupDcmConstr extends InteractiveMarkupDcmConstr {

	@Override
	public IMarkup restoreMarkup(int uid, String scope,
			PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		LineMarkup markup = new PolylineMarkup(uid, scope, pTrafo, layer);
		restoreGraData(markup, graAno);
		restoreStyle(markup, graAno);
		return markup;
	}
}
