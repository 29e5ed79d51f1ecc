package com.dalvelia.seg.dcm;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.DefaultMaskVisualProperty;

import java.util.Set;

/**
 * Interface for classes creating enhancements ({@link IMask}) for an already existing rendered volume. 
 * These classes probably analyze DICOM information and extract pre-segmented objects.
 * 
 * They do not deal with the display of the segmented objects. This is the duty of a {@link IMaskRenderer}.
 *
 */
public interface IDcmSegmentation {
	/**
	 * Returns true when new masks were stored in vol and the display needs an update. Ids of
	 * loaded or already present masks are added to currActive.
	 */
	public boolean perform(IVolume vol, IInstance dcm, PatientSpaceTrafo pTrafo, Set<String> currActive, DefaultMaskVisualProperty dmvp);
}
