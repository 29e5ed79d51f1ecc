/*
 * Rewrites every DICOM file in one fixed folder so that all of them belong to one patient and one
 * study. Each file is read, its instance, series and study UIDs and its patient ID and name are
 * replaced, and the result is written to a sibling file whose name ends in "_conv". Any throwable
 * ends the whole run and is printed.
 */
package com.dalvelia.data.file;

import java.io.File;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

public class CombineInstancesInPatientHack {

	public void doit(){
		try {
			File folder = new File("D:\\tmp\\Freakshow3");
			File[] files = folder.listFiles();
			for(int i=0;i<files.length;i++){
				File file = files[i];
				DicomInputStream dIn = null;
				DicomOutputStream dOut = null;
				try {
					dIn = new DicomInputStream(file);
					DicomObject dcm = dIn.readDicomObject();
					int idx = i;
					// With file index 3 the instance UID becomes the fixed prefix plus ".3.1" and
					// the series UID the prefix plus ".3", so each file forms its own series
					// within the shared study.
					dcm.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, "1.2.40.0.13.1.1.1.0.666.1."+idx+".1");
					dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.40.0.13.1.1.1.0.666.1."+idx+".1");
					dcm.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.40.0.13.1.1.1.0.666.1."+idx);
					dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.40.0.13.1.1.1.0.666.1");
					dcm.putString(Tag.PatientID, VR.LO, "FREAK00");
					dcm.putString(Tag.PatientName, VR.PN, "Freak^Show");
					File out = new File(file.getAbsolutePath()+"_conv");
					dOut = new DicomOutputStream(out);
					dOut.writeDicomFile(dcm);
					dOut.flush();
				} finally {
					try{ dIn.close(); } catch(Exception ex){}
					try{ dOut.close(); } catch(Exception ex){}
				}
			}
		} catch(Throwable th){
			th.printStackTrace();
		}
	}

}
