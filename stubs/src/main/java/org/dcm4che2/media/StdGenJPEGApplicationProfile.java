// Stand-in for the dcm4che2 class org.dcm4che2.media.StdGenJPEGApplicationProfile, written for this
// project: the keys of the General Purpose JPEG profiles (STD-GEN-*-JPEG, PS3.11 Annex D).
package org.dcm4che2.media;

import org.dcm4che2.data.Tag;

public class StdGenJPEGApplicationProfile extends ApplicationProfile {

	public StdGenJPEGApplicationProfile() {
		super(new int[] { Tag.PatientName, Tag.PatientID },
				new int[] { Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber, Tag.StudyDescription,
						Tag.StudyInstanceUID, Tag.StudyID },
				new int[] { Tag.Modality, Tag.SeriesInstanceUID, Tag.SeriesNumber },
				new int[] { Tag.InstanceNumber });
	}
}
