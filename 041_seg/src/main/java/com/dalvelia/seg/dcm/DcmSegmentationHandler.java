package com.dalvelia.seg.dcm;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.DefaultMaskVisualProperty;

import java.util.List;
import java.util.Set;

/**
 * Creates all Masks requested by the {@link DcmSegmentationProcessor} and supplies them with the
 * right colors and opacities.
 * 
 *
 */
public class DcmSegmentationHandler {

    /**
     * @param payload            if payload[0] is an IVolume it holds already existing masks
     *                           if payload[1] is a List of IInstance contains raster type masks
     */
	public boolean handleDicomSegmentation(Object[] payload, Set<String> availableMasks, DefaultMaskVisualProperty dmvp) {
		// payload[0] may be null, and then no patient space transform is passed on; payload[1]
		// must hold a non-null list.
		IVolume vol = (IVolume)payload[0];
		@SuppressWarnings("unchecked")
		List<IInstance> instances = (List<IInstance>)payload[1];
		PatientSpaceTrafo pTrafo = vol != null ? vol.getPatientSpaceTrafo() : null;
		
		boolean updateNeeded = false;
		for(int i = 0; i < instances.size(); ++i) {
			IInstance inst = instances.get(i);
			IDcmSegmentation seg = DcmSegmentationFactory.getInstance().getSegmentation(inst);
			if (seg != null) {
				// Using |= still runs every later segmenter after one reports a change; the result
				// is true if any of them did.
				updateNeeded |= seg.perform(vol, inst, pTrafo, availableMasks, dmvp);
			}
		}
		return updateNeeded;
	}
}
