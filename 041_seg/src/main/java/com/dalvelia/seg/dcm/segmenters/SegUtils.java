/*
 * Detects masks already on a volume for an instance: it adds to availableMasks every id in the
 * named mask add-on list that starts with the instance's SOP Instance UID, and reports whether any
 * matched.
 */
package com.dalvelia.seg.dcm.segmenters;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IMask;

import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SegUtils {

    public static boolean exists(IVolume vol, String id, IInstance inst, Set<String> availableMasks) {

		DicomObject dcm = inst.getDicomObject();
        List<IMask> masks = (List<IMask>) vol.getAddOn(id);
        if (masks == null)
        	return false;
        
		String insUid = dcm.getString(Tag.SOPInstanceUID); 
        
    	boolean found = false;
    	for (int i=0;i<masks.size();i++) {
            String maskId = masks.get(i).getId();
            // Matching is by prefix, so ids such as uid_3 count as well.
            if (maskId.startsWith(insUid)) {
	    		availableMasks.add(maskId);
	    		found = true;
            }
    	}
    	return found;
	}
}
