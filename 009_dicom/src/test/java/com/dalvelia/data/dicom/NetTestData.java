package com.dalvelia.data.dicom;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.media.FileMetaInformation;
import org.dcm4che2.net.NetworkApplicationEntity;

/**
 * For the tests of the DICOM network parts: the registry and the config as the launcher makes
 * them, remote AEs of the net stand-in (folders below a fresh temporary folder that
 * "dcm4che2.net.folder" names), CT instances written into them by the stand-in writer, and code
 * run inside an event of a session, where the config is read.
 */
public class NetTestData {

	public static final String CT = "1.2.840.10008.5.1.4.1.1.2";

	/** A fresh base folder of the remote AEs, each AE title given a folder. */
	public static File archives(String... aets) throws Exception {
		Launcher.fillRegistry();
		File base = Files.createTempDirectory("aes").toFile();
		System.setProperty(NetworkApplicationEntity.FOLDER_PROPERTY, base.getPath());
		for (String aet : aets)
			new File(base, aet).mkdir();
		return base;
	}

	/** A CT instance of 2 x 2 pixels as the Part 10 file <ins>.dcm in dir. */
	public static DicomObject instance(File dir, String patName, String patId, String date,
			String sty, String ser, String ins) throws Exception {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, CT);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, ins);
		dcm.putString(Tag.StudyDate, VR.DA, date);
		dcm.putString(Tag.Modality, VR.CS, "CT");
		dcm.putString(Tag.PatientName, VR.PN, patName);
		dcm.putString(Tag.PatientID, VR.LO, patId);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, sty);
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, ser);
		dcm.putString(Tag.SeriesNumber, VR.IS, "1");
		dcm.putString(Tag.InstanceNumber, VR.IS, "1");
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.Rows, VR.US, 2);
		dcm.putInt(Tag.Columns, VR.US, 2);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 12);
		dcm.putInt(Tag.HighBit, VR.US, 11);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		dcm.putBytes(Tag.PixelData, VR.OW, new byte[] { 1, 0, 2, 0, 3, 0, 4, 0 });
		try (DicomOutputStream out = new DicomOutputStream(new File(dir, ins + ".dcm"))) {
			out.writeFileMetaInformation(new FileMetaInformation(dcm).getDicomObject());
			out.writeDataset(dcm, UID.ExplicitVRLittleEndian);
		}
		return dcm;
	}

	/** Runs job inside an event of the session and hands back what it returns or throws. */
	public static <T> T inSession(String session, Callable<T> job) throws Exception {
		Object[] ret = new Object[2];
		EventManager man = EventManager.getInstance(session);
		IEvent e = man.createEvent(EventManager.getEventId("netTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				try {
					ret[0] = job.call();
				} catch (Throwable th) {
					ret[1] = th;
				}
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		e.sendSync();
		if (ret[1] instanceof Exception)
			throw (Exception) ret[1];
		if (ret[1] != null)
			throw new RuntimeException((Throwable) ret[1]);
		@SuppressWarnings("unchecked")
		T t = (T) ret[0];
		return t;
	}
}
