// Stand-in for the dcm4che2 class org.dcm4che2.media.ApplicationProfile, written for this project:
// makes the directory records of a DICOMDIR (PS3.3 F.5) from the data sets of its files.
package org.dcm4che2.media;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public abstract class ApplicationProfile {

	private static final int DirectoryRecordType = 0x00041430;
	private static final int ReferencedFileID = 0x00041500;
	private static final int ReferencedSOPClassUIDInFile = 0x00041510;
	private static final int ReferencedSOPInstanceUIDInFile = 0x00041511;
	private static final int ReferencedTransferSyntaxUIDInFile = 0x00041512;

	/** The attributes a profile copies into the records of each level. */
	private final int[] patientKeys, studyKeys, seriesKeys, imageKeys;

	protected ApplicationProfile(int[] patientKeys, int[] studyKeys, int[] seriesKeys,
			int[] imageKeys) {
		this.patientKeys = patientKeys;
		this.studyKeys = studyKeys;
		this.seriesKeys = seriesKeys;
		this.imageKeys = imageKeys;
	}

	public DicomObject makePatientDirectoryRecord(DicomObject dcm) {
		return record("PATIENT", dcm, patientKeys);
	}

	public DicomObject makeStudyDirectoryRecord(DicomObject dcm) {
		return record("STUDY", dcm, studyKeys);
	}

	public DicomObject makeSeriesDirectoryRecord(DicomObject dcm) {
		return record("SERIES", dcm, seriesKeys);
	}

	/** An IMAGE record referencing the file with the path components fileIDs. */
	public DicomObject makeInstanceDirectoryRecord(DicomObject dcm, String[] fileIDs) {
		DicomObject rec = record("IMAGE", dcm, imageKeys);
		rec.putStrings(ReferencedFileID, VR.CS, fileIDs);
		rec.putString(ReferencedSOPClassUIDInFile, VR.UI, dcm.getString(Tag.SOPClassUID));
		rec.putString(ReferencedSOPInstanceUIDInFile, VR.UI, dcm.getString(Tag.SOPInstanceUID));
		rec.putString(ReferencedTransferSyntaxUIDInFile, VR.UI, dcm.getString(Tag.TransferSyntaxUID));
		return rec;
	}

	/** Record type, the character set and the keys of dcm (an absent key is put empty). */
	private DicomObject record(String type, DicomObject dcm, int[] keys) {
		DicomObject rec = new BasicDicomObject();
		rec.putString(DirectoryRecordType, VR.CS, type);
		if (dcm.contains(Tag.SpecificCharacterSet))
			rec.add(dcm.get(Tag.SpecificCharacterSet));
		for (int key : keys) {
			if (dcm.contains(key))
				rec.add(dcm.get(key));
			else
				rec.putNull(key, null);
		}
		return rec;
	}
}
