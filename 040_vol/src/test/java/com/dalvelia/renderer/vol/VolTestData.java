package com.dalvelia.renderer.vol;

import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.write;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.FrontRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For the tests of the volume parts: a CT series of a bright sphere (2000 HU, radius 10 mm) in
 * water (0 HU) with a rod (500 HU, radius 2 mm) along x through its centre, axial slices of 64x64
 * pixels of 1 mm, 2 mm apart, written by the stand-in writer and loaded by
 * the data manager of a session; and code run in that session as its event handlers run.
 */
public class VolTestData {

	public static final int Size = 64;
	public static final int Slices = 24;
	public static final double SliceSpacing = 2.0;
	public static final double Radius = 10.0;
	/** sphere centre in patient coordinates (mm): pixel 32,32 of slice 12 */
	public static final double[] Center = { 32, 32, 24 };
	public static final String Study = "1.2.826.0.1.3680043.2.1143.77";
	public static final String Series = Study + ".1";
	public static final String FoR = Study + ".9";
	public static final String CT = "1.2.840.10008.5.1.4.1.1.2";

	/**
	 * The sphere series at the slice positions z (mm), loaded in the session.
	 */
	public static List<IInstance> sphere(String session, File dir, double... z) throws Exception {
		writeSphere(dir, z);
		return instances(load(session, "folder://" + dir));
	}

	/**
	 * Writes the slices at the positions z (mm), by default 24 slices 2 mm apart from 0.
	 */
	public static void writeSphere(File dir, double... z) throws Exception {
		if (z.length == 0) {
			z = new double[Slices];
			for (int i = 0; i < Slices; i++)
				z[i] = i * SliceSpacing;
		}
		for (int i = 0; i < z.length; i++)
			write(new File(dir, "ct" + i + ".dcm"), slice(i, z[i]));
	}

	/**
	 * One axial CT slice at z: stored value HU + 1024.
	 */
	public static DicomObject slice(int nr, double z) {
		String ins = Series + "." + (nr + 1);
		DicomObject dcm = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(dcm, CT, ins, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, CT);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, ins);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, Study);
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, Series);
		dcm.putString(Tag.FrameOfReferenceUID, VR.UI, FoR);
		dcm.putString(Tag.PatientID, VR.LO, "SPHERE");
		dcm.putString(Tag.PatientName, VR.PN, "Sphere^Phantom");
		dcm.putString(Tag.Modality, VR.CS, "CT");
		dcm.putStrings(Tag.ImageType, VR.CS, new String[] { "ORIGINAL", "PRIMARY", "AXIAL" });
		dcm.putInt(Tag.SeriesNumber, VR.IS, 1);
		dcm.putInt(Tag.InstanceNumber, VR.IS, nr + 1);
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { 0, 0, z });
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
		dcm.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 1, 1 });
		dcm.putDouble(Tag.SliceThickness, VR.DS, SliceSpacing);
		dcm.putDouble(Tag.SliceLocation, VR.DS, z);
		dcm.putString(Tag.RescaleIntercept, VR.DS, "-1024");
		dcm.putString(Tag.RescaleSlope, VR.DS, "1");
		dcm.putString(Tag.WindowCenter, VR.DS, "1000");
		dcm.putString(Tag.WindowWidth, VR.DS, "2000");
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.Rows, VR.US, Size);
		dcm.putInt(Tag.Columns, VR.US, Size);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 12);
		dcm.putInt(Tag.HighBit, VR.US, 11);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		byte[] px = new byte[Size * Size * 2];
		for (int y = 0; y < Size; y++) {
			for (int x = 0; x < Size; x++) {
				double dx = x - Center[0], dy = y - Center[1], dz = z - Center[2];
				int v = (dx * dx + dy * dy + dz * dz <= Radius * Radius ? 2000 : dy * dy + dz * dz <= 4 ? 500 : 0) + 1024;
				px[2 * (y * Size + x)] = (byte) v;
				px[2 * (y * Size + x) + 1] = (byte) (v >> 8);
			}
		}
		dcm.putBytes(Tag.PixelData, VR.OW, px);
		return dcm;
	}

	/**
	 * Runs the job as a handler of an event of the session (EventManager.getInstance() is the
	 * session's manager in it) and returns its result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T inSession(String session, Callable<T> job) throws Exception {
		Launcher.fillRegistry();
		EventManager man = EventManager.getInstance(session);
		IEvent e = man.createEvent(EventManager.getEventId("volTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				try {
					result.put("res", job.call());
				} catch (Throwable th) {
					result.put("err", th);
				}
			}

			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}

			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		IResultInfo res = e.sendSync();
		if (res.get("err") != null)
			throw new Exception((Throwable) res.get("err"));
		return (T) res.get("res");
	}

	/**
	 * The volume of the instances as the renderers get it (vol.handler), its pixels loaded.
	 */
	public static IVolume volume(List<IInstance> insts) {
		IVolume vol = VolumeChecker.accessVolume(insts);
		vol.fetchVolume(EventManager.getInstance());
		vol.fillVolume(EventManager.getInstance());
		if (!new VolumeChecker(vol).waitForReady())
			throw new IllegalStateException("volume not filled");
		return vol;
	}

	/**
	 * Sends the event of the client to the renderer (its front path) and waits for it.
	 */
	public static void send(FrontRenderer ren, String name, Object payload, EventDiscardInfo di) {
		IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId(name));
		e.setPayload(payload);
		e.setDiscardInfo(di);
		e.setDestination(null, ren.getRendererId() + ".front");
		e.sendSync();
	}

	/**
	 * A transfer function (tfParams): black at the lowest, white at the highest value of the data.
	 */
	public static JSONObject grayRamp() {
		JSONObject tf = new JSONObject();
		tf.put("Alpha", new JSONArray().put(new JSONArray().put(0).put(1)).put(new JSONArray().put(1).put(1)));
		tf.put("Color", new JSONArray().put(new JSONArray().put(0).put(new JSONArray().put(0).put(0).put(0)))
				.put(new JSONArray().put(1).put(new JSONArray().put(255).put(255).put(255))));
		return new JSONObject().put("params", new JSONObject().put("TF", tf));
	}

	/**
	 * A rendering of the renderer into an image of size x size.
	 */
	public static BufferedImage paint(String session, FrontRenderer ren, int size) throws Exception {
		return inSession(session, () -> {
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			RenderingContent rc = new RenderingContent(true, true);
			rc.gc = img.createGraphics();
			rc.needRepaint = true;
			ren.paint(rc);
			rc.gc.dispose();
			return img;
		});
	}

	/**
	 * First and last pixel brighter than min along the row (or column) at pos of a square image.
	 */
	public static int[] run(BufferedImage img, boolean row, int pos, int min) {
		int first = -1, last = -1;
		for (int i = 0; i < img.getWidth(); i++) {
			int v = (row ? img.getRGB(i, pos) : img.getRGB(pos, i)) & 0xFF;
			if (v > min) {
				if (first < 0)
					first = i;
				last = i;
			}
		}
		return new int[] { first, last + 1 };
	}

	/**
	 * Gray pixels (the rod, 500 HU) in the middle row.
	 */
	public static int rod(BufferedImage img) {
		int n = 0;
		for (int i = 0; i < img.getWidth(); i++) {
			int v = img.getRGB(i, img.getWidth() / 2) & 0xFF;
			if (v > 30 && v < 100)
				n++;
		}
		return n;
	}
}
