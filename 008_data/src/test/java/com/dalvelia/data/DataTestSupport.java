package com.dalvelia.data;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONObject;

/**
 * For the tests of the data parts: requests sent to the load request handler of a session as the
 * servlets send them (registry filled from the parts' plugin.xml as the launcher fills it), and
 * DICOM files written by the stand-in writer.
 */
public class DataTestSupport {

	/**
	 * Sends the event with the payload to "ch.0.data.handler" of the session and waits for it.
	 */
	public static IResultInfo send(String session, String event, Object payload) throws Exception {
		Launcher.fillRegistry();
		IEvent e = EventManager.getInstance(session).createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, "ch.0.data.handler");
		return e.sendSync();
	}

	/**
	 * Loads the request ("folder://...", "wado:...") without display, as the control servlet does
	 * with applyHP=false.
	 */
	public static IResultInfo load(String session, String request) throws Exception {
		return send(session, "loadLightweight", request);
	}

	public static JSONObject response(IResultInfo res) {
		return (JSONObject) res.get("lrqh");
	}

	/**
	 * The instances of the data root of a load result.
	 */
	public static List<IInstance> instances(IResultInfo res) {
		List<IInstance> insts = new ArrayList<IInstance>();
		IRoot root = (IRoot) res.get("dataroot");
		for (Iterator<IStudy> sty = root.getStudies(); sty.hasNext(); )
			for (Iterator<ISeries> ser = sty.next().getSeries(); ser.hasNext(); )
				for (Iterator<IInstance> ins = ser.next().getInstances(); ins.hasNext(); )
					insts.add(ins.next());
		return insts;
	}

	/**
	 * A 4x4 CT image of 16 bit samples 0..15.
	 */
	public static DicomObject image(String sty, String ser, String ins) {
		DicomObject dcm = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(dcm, "1.2.840.10008.5.1.4.1.1.2", ins, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		dcm.putString(Tag.SOPInstanceUID, VR.UI, ins);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, sty);
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, ser);
		dcm.putString(Tag.PatientID, VR.LO, "P1");
		dcm.putString(Tag.PatientName, VR.PN, "Test^Patient");
		dcm.putString(Tag.Modality, VR.CS, "CT");
		dcm.putInt(Tag.InstanceNumber, VR.IS, 1);
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.Rows, VR.US, 4);
		dcm.putInt(Tag.Columns, VR.US, 4);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 16);
		dcm.putInt(Tag.HighBit, VR.US, 15);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		byte[] px = new byte[32];
		for (int i = 0; i < 16; i++)
			px[2 * i] = (byte) i;
		dcm.putBytes(Tag.PixelData, VR.OW, px);
		return dcm;
	}

	public static File write(File f, DicomObject dcm) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			write(out, dcm);
		}
		return f;
	}

	public static byte[] bytes(DicomObject dcm) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, dcm);
		return out.toByteArray();
	}

	protected static void write(OutputStream out, DicomObject dcm) throws IOException {
		DicomOutputStream dOut = new DicomOutputStream(out);
		dOut.writeDicomFile(dcm);
		dOut.flush();
	}

	/** A handler that hands each event it gets to the action. */
	public static class Handler implements IEventHandler {
		final Consumer<IEvent> action;

		public Handler(Consumer<IEvent> action) {
			this.action = action;
		}

		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			action.accept(event);
		}

		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		}

		public IDiscardControl provideAccessControl() {
			return null;
		}
	}
}
