package com.dalvelia.dicom;

import com.dalvelia.config.EmptyConfig;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

/**
 * For the tests of the DICOM parts: the extension registry filled from the parts' plugin.xml as the
 * launcher fills it, DICOM files made by dcmtk (dump2dcm and its compressors) or by the stand-in
 * writer, and files read into the model as the data handlers read them.
 */
public class DicomTestData {

	protected static boolean ready;

	/**
	 * Fills the registry; the SOP class handler factory reads the config, so it is made inside a
	 * session (with an empty config), as a data handler would make it.
	 */
	public static synchronized void init() throws Exception {
		if (ready)
			return;
		Launcher.fillRegistry();
		EventManager man = EventManager.getInstance("dicom-test");
		man.putSessionCachedObject("cfghandler", new EmptyConfig());
		IEvent e = man.createEvent(EventManager.getEventId("dicomTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				SOPClassHandlerFactory.getInstance();
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		e.sendSync();
		ready = true;
	}

	/**
	 * A file from dump2dcm of the attribute lines and the pixel data (value representation vr),
	 * then run through a dcmtk compressor if one is given, e.g. "dcmcjpeg", "+e1".
	 */
	public static File dcm(File dir, String attrs, String vr, byte[] pixels, String... compress) throws Exception {
		File raw = new File(dir, "px.raw");
		Files.write(raw.toPath(), pixels);
		File dump = new File(dir, "dump.txt");
		Files.writeString(dump.toPath(), attrs + "\n(7fe0,0010) " + vr + " =" + raw.getPath() + "\n");
		File f = new File(dir, "plain.dcm");
		run("dump2dcm", "+te", dump.getPath(), f.getPath());
		if (compress.length == 0)
			return f;
		File c = new File(dir, "compressed.dcm");
		String[] cmd = Arrays.copyOf(compress, compress.length + 2);
		cmd[compress.length] = f.getPath();
		cmd[compress.length + 1] = c.getPath();
		run(cmd);
		return c;
	}

	/**
	 * A file of dcm (SOP class and instance UIDs set) written by the stand-in writer, with the
	 * frame as encapsulated pixel data in the transfer syntax tsuid.
	 */
	public static File encapsulated(File dir, DicomObject dcm, String tsuid, byte[] frame) throws IOException {
		DcmConstr.putFileMetaInformation(dcm, dcm.getString(Tag.SOPClassUID), dcm.getString(Tag.SOPInstanceUID), tsuid);
		DicomElement px = dcm.putFragments(Tag.PixelData, VR.OB, false, 2);
		px.addFragment(new byte[0]);
		px.addFragment(frame.length % 2 == 0 ? frame : Arrays.copyOf(frame, frame.length + 1));
		File f = new File(dir, "encapsulated.dcm");
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDicomFile(dcm);
		}
		return f;
	}

	protected static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", cmd) + ": " + out);
	}

	/**
	 * Reads the file as the data handlers do: its header into the model, then its pixel data into
	 * the instances made from it.
	 */
	public static List<IInstance> load(IRoot root, File f) throws IOException {
		try (DicomInputStream di = DcmLoad.createInStream(f)) {
			DicomObject dcm = di.readDicomObject();
			DataBuilder.mergeLWStudyDcm(root, Collections.singletonList(dcm));
			ISeries ser = root.getStudy(dcm.getString(Tag.StudyInstanceUID)).getSeries(dcm.getString(Tag.SeriesInstanceUID));
			DicomStreamData dsd = DcmLoad.createDicomStreamData(dcm, di);
			dsd.read(di);
			return DataBuilder.handlePixelData(ser, dcm, dsd);
		}
	}

	/** Little endian 16 bit samples. */
	public static byte[] le16(int[] v) {
		byte[] b = new byte[v.length * 2];
		for (int i = 0; i < v.length; i++) {
			b[2 * i] = (byte) v[i];
			b[2 * i + 1] = (byte) (v[i] >> 8);
		}
		return b;
	}
}
