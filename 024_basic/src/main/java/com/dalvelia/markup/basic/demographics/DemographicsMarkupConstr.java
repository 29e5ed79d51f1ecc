/*
 * Builds a DemographicsMarkup from the renderer parameters given to the layer, and nothing else.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class DemographicsMarkupConstr implements IMarkupConstr {

	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {

		// Expects params[2] to be a map holding "chan", "ds", "ImageSet" and "ImageSetContainer";
		// a wrong type fails at the cast.
		@SuppressWarnings("unchecked")
		Map<String, Object> renParams = (Map<String, Object>) params[2];
		return new DemographicsMarkup(uid, (String) renParams.get("chan"), (DicomObject) renParams.get("ds"), (FilteredImageSet) renParams.get("ImageSet"), (ImageSetContainer) renParams.get("ImageSetContainer"));

	}

}
