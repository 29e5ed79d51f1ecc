/*
 * Creates an OrientationMarkup from the third params entry, a map whose "chan" and "ds" values
 * give the channel and the DICOM dataset; the layer argument is not used.
 */
package com.dalvelia.markup.basic.orientation;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class OrientationMarkupConstr implements IMarkupConstr {

	public OrientationMarkupConstr() {
	}

	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		@SuppressWarnings("unchecked")
		Map<String, Object> renParams = (Map<String, Object>) params[2];
		return new OrientationMarkup(uid, (String) renParams.get("chan"), (DicomObject) renParams.get("ds"));
	}

}
