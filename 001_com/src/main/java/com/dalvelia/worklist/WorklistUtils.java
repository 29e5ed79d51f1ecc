/*
 * Narrows worklist entries by the PatientID parameter: without it the list is returned unchanged,
 * otherwise only the first exact match or an empty list.
 */
package com.dalvelia.worklist;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class WorklistUtils
{
	public static List<DicomObject> filter(List<DicomObject> dcms, Map<String, String> params)
	{
		String patId = params.get("PatientID");
		if (patId == null) {
			return dcms;
		}

		for (int i = 0; i < dcms.size(); i++) {
			DicomObject r = dcms.get(i);
			if (patId.equals(r.getString(Tag.PatientID))) {
				return Collections.singletonList(r);
			}
		}
		return Collections.emptyList();
	}
}
