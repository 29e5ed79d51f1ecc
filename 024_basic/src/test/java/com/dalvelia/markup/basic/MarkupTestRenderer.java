package com.dalvelia.markup.basic;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.EmptyRenderer;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.img.patientspace.ImagePatientSpaceInfo;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.vecmath.Point3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the image renderer (033_image) in the markup tests: the tail of a front renderer
 * showing one image with the program's default image trafo stack and the image set handlers of the
 * registry (the markup displays). Its secondary capture paints the handlers over the image with
 * the capture's trafo map and lets them write into the capture header, as the image renderer's
 * capture does.
 */
public class MarkupTestRenderer extends EmptyRenderer implements IInstanceProvider, ITrafoStackProvider {

	public static final int Size = 256;

	protected IInstance inst;
	protected TrafoStack tStack;
	protected FilteredImageSet imgSet;

	public MarkupTestRenderer(Map<String, Object> params, IInstance inst) {
		super(params);
		this.inst = inst;
		imgSet = new FilteredImageSet(new ImageStack(Collections.singletonList(inst)), null, null);
		tStack = TrafoFactory.getInstance().createDefaultImageTrafo(
				PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new ImagePatientSpaceInfo(inst)),
				new LocalSpaceTrafo(), null, inst.getDicomObject().getString(Tag.Modality));
	}

	public void set(IUpstream before) {
		super.set(before);
		createImageSetHandlers(imgSet, tStack, this, chan);
	}

	public void setSize(int width, int height, JSONObject info) {
		tStack.resizeDisplay(width, height);
		super.setSize(width, height, info);
	}

	/**
	 * Pixels change with the trafo stack too.
	 */
	public int getStatePixTicket() {
		return super.getStatePixTicket() + tStack.getPixelTicket();
	}

	public IInstance getInstance() {
		return inst;
	}

	public List<IInstance> getInstances() {
		return imgSet.getInstances();
	}

	public TrafoStack getTrafoStack() {
		return tStack;
	}

	public void tStackUpdated() {
	}

	public FilteredImageSet getImageSet() {
		return imgSet;
	}

	public String getRendererType() {
		return "img";
	}

	protected Map<String, Object> doSecondaryCapture(Map<String, Object> params) {
		BufferedImage img = new BufferedImage(wi, hi, BufferedImage.TYPE_INT_RGB);
		Graphics2D gc = img.createGraphics();
		hans.paint(gc, new JSONObject(), Collections.singletonMap(tStack, tStack), params, 0, 0);
		gc.dispose();
		DicomObject sc = new BasicDicomObject();
		hans.secondaryCapture(sc, params);
		Map<String, Object> capture = new HashMap<String, Object>();
		capture.put("img", img);
		capture.put("dcm", sc);
		return capture;
	}

	// ------------------------------------------------------------------------------------------
	// the session of a test
	// ------------------------------------------------------------------------------------------

	/**
	 * Points the config at a copy of the program's config with the entries added (before the
	 * registry is filled, which keeps a config already set).
	 */
	public static void config(String entries) throws IOException {
		Path dir = Files.createTempDirectory("markup-cfg");
		Path cfg = dir.resolve("dalvelia/config/cfg.xml");
		Files.createDirectories(cfg.getParent());
		String xml = new String(Files.readAllBytes(Paths.get("dalvelia/config/cfg.xml")), StandardCharsets.UTF_8);
		Files.write(cfg, xml.replace("</cfg>", entries + "</cfg>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("dalvelia.config", dir.toString());
	}

	/**
	 * Runs the task as the handler of an event of the session, as the program's code runs.
	 */
	public static <T> T call(EventManager man, Callable<T> task) {
		Object[] ret = new Object[1];
		IEvent e = man.createEvent(EventManager.getEventId("test.call"));
		e.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				try {
					ret[0] = task.call();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}

			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}

			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		e.sendSync();
		@SuppressWarnings("unchecked")
		T t = (T) ret[0];
		return t;
	}

	/**
	 * The image written as a file (its pixels all 100) and read as the data handlers read it: its
	 * header into a data tree, its pixels into the instance made from it.
	 */
	public static IInstance instance(EventManager man, DicomObject dcm) throws IOException {
		Path f = Files.createTempFile("markup", ".dcm");
		byte[] px = new byte[dcm.getInt(Tag.Rows) * dcm.getInt(Tag.Columns) * 2];
		for (int i = 0; i < px.length; i += 2) {
			px[i] = 100;
		}
		dcm.putBytes(Tag.PixelData, VR.OW, px);
		DcmConstr.putFileMetaInformation(dcm, dcm.getString(Tag.SOPClassUID), dcm.getString(Tag.SOPInstanceUID),
				UID.ExplicitVRLittleEndian);
		try (DicomOutputStream out = new DicomOutputStream(f.toFile())) {
			out.writeDicomFile(dcm);
		}
		return call(man, () -> {
			try (DicomInputStream in = DcmLoad.createInStream(f.toFile())) {
				DicomObject hdr = in.readDicomObject();
				IRoot root = DataBuilder.createRoot();
				DataBuilder.mergeLWStudyDcm(root, Collections.singletonList(hdr));
				ISeries ser = root.getStudy(hdr.getString(Tag.StudyInstanceUID)).getSeries(hdr.getString(Tag.SeriesInstanceUID));
				DicomStreamData data = DcmLoad.createDicomStreamData(hdr, in);
				data.read(in);
				return DataBuilder.handlePixelData(ser, hdr, data).get(0);
			}
		});
	}

	/**
	 * A CT image of Size x Size pixels; spacing null for an image without Image Plane module
	 * (position, orientation, Pixel Spacing).
	 */
	public static DicomObject image(String uid, double[] spacing) {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		dcm.putString(Tag.SOPInstanceUID, VR.UI, uid + ".1.1");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, uid + ".1");
		dcm.putString(Tag.StudyInstanceUID, VR.UI, uid);
		dcm.putString(Tag.FrameOfReferenceUID, VR.UI, uid + ".9");
		dcm.putString(Tag.PatientID, VR.LO, "P" + uid);
		dcm.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		dcm.putString(Tag.Modality, VR.CS, "CT");
		dcm.putInt(Tag.Rows, VR.US, Size);
		dcm.putInt(Tag.Columns, VR.US, Size);
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 12);
		dcm.putInt(Tag.HighBit, VR.US, 11);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		if (spacing != null) {
			dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { -64, -64, 0 });
			dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
			dcm.putDoubles(Tag.PixelSpacing, VR.DS, spacing);
		}
		return dcm;
	}

	/**
	 * The renderer of display set 1 of the channel as the program chains it: front and tail, its
	 * tile Size x Size.
	 */
	public static FrontRenderer open(EventManager man, String chan, IInstance inst) {
		return call(man, () -> {
			DicomObject ds = new BasicDicomObject();
			ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("chan", chan);
			params.put("ds", ds);
			params.put("represent", true);
			FrontRenderer front = new FrontRenderer(params);
			MarkupTestRenderer tail = new MarkupTestRenderer(params, inst);
			front.add(tail);
			tail.set(front);
			front.setSize(Size, Size, null);
			return front;
		});
	}

	/** Opens the image in a view of channel chan and creates its demographics markup. */
	public static FrontRenderer openWithDemographics(EventManager man, DicomObject dcm, String chan) throws Exception {
		IInstance inst = instance(man, dcm);

		DicomObject ds = new BasicDicomObject();
		ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
		DicomObject hp = new BasicDicomObject();
		hp.putSequence(Tag.DisplaySetsSequence).addDicomObject(ds);
		ImageSetContainer cont = new ImageSetContainer();
		cont.setHangingProtocol(hp);
		FrontRenderer front = open(man, chan, inst);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chan", chan);
		params.put("ds", ds);
		params.put("ImageSet", tail(front).getImageSet());
		params.put("ImageSetContainer", cont);
		IEvent create = man.createEvent(EventManager.getEventId("createMarkup"));
		create.setPayload(new Object[] { "Markup.Demographics", "1", params });
		create.setDestination(null, "markup.handler");
		create.sendSync();
		return front;
	}

	public static MarkupTestRenderer tail(FrontRenderer front) {
		return (MarkupTestRenderer) front.getTrafoStackProvider();
	}

	/**
	 * Sends an event of the client to the renderer: drag steps (Start, Progress, End) or a click
	 * (Single), at a data point of the image.
	 */
	public static void send(EventManager man, FrontRenderer front, String name, EventDiscardInfo di, Point3d data,
			String payload) {
		JSONObject pl = new JSONObject();
		if (data != null) {
			Point3d di2 = new Point3d(data);
			tail(front).getTrafoStack().getDataToDisplay().transform(di2);
			pl.put("xPos", (int) Math.round(di2.x));
			pl.put("yPos", (int) Math.round(di2.y));
		}
		if (payload != null) {
			pl.put("payload", payload);
		}
		IEvent e = man.createEvent(EventManager.getEventId(name));
		e.setPayload(pl);
		e.setDiscardInfo(di);
		e.setDestination(null, front.getRendererId() + ".front");
		e.sendSync();
	}

	/**
	 * A line drawn by the client: the click on the tool, then the drag of its end point.
	 */
	public static void drag(EventManager man, FrontRenderer front, String name, String id, Point3d from, Point3d to) {
		send(man, front, name, EventDiscardInfo.Start, from, id);
		send(man, front, name, EventDiscardInfo.Progress, to, id);
		send(man, front, name, EventDiscardInfo.End, null, id);
	}

	/**
	 * The overlays in the meta data of the next rendition.
	 */
	public static JSONArray overlays(EventManager man, FrontRenderer front) {
		return call(man, () -> {
			RenderingContent ren = new RenderingContent(false, true);
			front.paint(ren);
			JSONArray ovls = ren.json.optJSONArray("ovls");
			return ovls != null ? ovls : new JSONArray();
		});
	}

	/**
	 * The first overlay of the type that has the key (markups reach the renderer's displays
	 * asynchronously); null after 5 s.
	 */
	public static JSONObject overlay(EventManager man, FrontRenderer front, String type, String key)
			throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			JSONArray ovls = overlays(man, front);
			for (int j = 0; j < ovls.length(); j++) {
				JSONObject o = ovls.getJSONObject(j);
				if (type.equals(o.optString("type")) && o.has(key)) {
					return o;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * The texts of an overlay's drawing commands ("gcs").
	 */
	public static List<String> texts(JSONObject ovl) {
		List<String> texts = new ArrayList<String>();
		JSONArray cmds = ovl.getJSONArray("gcs");
		for (int i = 0; i < cmds.length(); i++) {
			JSONObject cmd = cmds.getJSONObject(i);
			if ("t".equals(cmd.optString("p"))) {
				Object d = cmd.get("d");
				JSONArray ds = d instanceof JSONArray ? (JSONArray) d : new JSONArray().put(d);
				for (int j = 0; j < ds.length(); j++) {
					texts.add(ds.getJSONObject(j).getString("t"));
				}
			}
		}
		return texts;
	}
}
