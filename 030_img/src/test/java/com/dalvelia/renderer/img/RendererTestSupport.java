package com.dalvelia.renderer.img;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.data.DataTestSupport.Handler;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.RenderingContent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

/**
 * For the tests of the image renderer: a folder of DICOM files loaded by the data handler of a
 * session and hung by the hanging protocol handler (as "loadData" of the control servlet), the
 * renderers of display set 1 as the user interface made them with the presets of the protocol,
 * events sent to their paths and their renderings read back.
 */
public class RendererTestSupport {

	public final EventManager man;
	public ImageSetContainer cont;
	public DicomObject ds;
	public FilteredImageSet imgSet;
	public List<IRenderer> renderers = new ArrayList<IRenderer>();

	public RendererTestSupport(String session) throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance(session);
	}

	/**
	 * Loads and hangs the folder; the display set 1 of the protocol and its image set are kept. Returns
	 * when the user interface has made the renderers of the display set and the presets of the
	 * protocol have reached them.
	 */
	public void load(File dir) throws Exception {
		ImageSetContainer[] selected = new ImageSetContainer[1];
		man.register(EventManager.createEventHandlerProvider(new Handler(e -> {
			if (e.getEventId() == EventManager.getEventId("hp.selected"))
				selected[0] = (ImageSetContainer) e.getPayload();
		})), "ch.0.hp.notify");
		DataTestSupport.send(man.getSessionId(), "loadData", "folder://" + dir);
		for (int i = 0; i < 100 && selected[0] == null; i++)
			Thread.sleep(100);
		cont = selected[0];
		ds = cont.getHangingProtocol().get(Tag.DisplaySetsSequence).getDicomObject(0);
		imgSet = cont.getImageSet(ds.getInt(Tag.ImageSetNumber) - 1).getFilteredImageSet(ds);
		for (int i = 0; i < 100 && !shown(); i++)
			Thread.sleep(100);
	}

	/** @return true when the renderers of display set 1 exist and each has a transfer function */
	protected boolean shown() {
		renderers.clear();
		@SuppressWarnings("unchecked")
		Iterator<IEventHandler> itr = ((IEventHandlerProvider<IEventHandler>) man.getRegistry().get()).iterator(null,
				"ch.0.ds." + ds.getInt(Tag.DisplaySetNumber) + ".front");
		while (itr.hasNext()) {
			IEventHandler h = itr.next();
			if (!(h instanceof IRenderer))
				continue;
			IRenderer ren = (IRenderer) h;
			if (ren.getRendererStateProvider() == null || ren.getRendererStateProvider().getRendererState().getTf() == null)
				return false;
			renderers.add(ren);
		}
		return !renderers.isEmpty();
	}

	/**
	 * The renderers of display set 1 as the user interface made them (one per image, the middle one
	 * representing it; its display set mapping ".ui.ds.N.front" hands events on to them), visible at
	 * the size.
	 */
	public List<IRenderer> create(int width, int height) {
		for (IRenderer ren : renderers) {
			ren.setVisible(true);
			inSession(() -> ren.setSize(width, height, null));
		}
		return renderers;
	}

	/**
	 * The renderer of the method "image" for the input, of display set 1 holding the instances as
	 * one image set, as the user interface makes it, visible at the size.
	 */
	public IRenderer createImageRenderer(String input, List<IInstance> insts, int width, int height) {
		ds = new BasicDicomObject();
		ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
		ds.putInt(Tag.ImageSetNumber, VR.US, 1);
		imgSet = new ImageSet(input, Map.of(input, insts), 1).getFilteredImageSet(ds);
		IRenderer[] ren = new IRenderer[1];
		inSession(() -> {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ds", ds);
			params.put("ImageSet", imgSet);
			params.put("chan", "0");
			params.put("idx", 0);
			params.put("represent", true);
			ren[0] = RendererFactory.getInstance().createDescription("gwtk", "image", input).createRenderer(null, params, new Object[] { insts });
			((IUpstream) ren[0]).setUpdatePath("ch.0.gui.handler");
		});
		ren[0].setVisible(true);
		ren[0].setSize(width, height, null);
		return ren[0];
	}

	/**
	 * Sends the event with the payload (JSON text or object) to the path and waits for it.
	 */
	public IResultInfo send(String name, String path, Object payload, EventDiscardInfo di) {
		IEvent e = man.createEvent(EventManager.getEventId(name));
		e.setPayload(payload instanceof String && ((String) payload).startsWith("{") ? new JSONObject((String) payload) : payload);
		e.setDestination(null, path);
		if (di != null)
			e.setDiscardInfo(di);
		return e.sendSync();
	}

	/**
	 * A drag of the interaction from the point by the distance, sent to the path.
	 */
	public void drag(String name, String path, int x, int y, int dx, int dy) throws Exception {
		String at = "{\"xPos\":" + x + ",\"yPos\":" + y;
		send(name, path, at + "}", EventDiscardInfo.Start);
		send(name, path, at + ",\"xDrag\":" + dx + ",\"yDrag\":" + dy + "}", EventDiscardInfo.Progress);
		send(name, path, null, EventDiscardInfo.End);
		// mapped changes go on asynchronously
		Thread.sleep(300);
	}

	/**
	 * Renders the renderer into an image of its size, as the tile of the user interface asks it.
	 */
	public BufferedImage paint(IRenderer ren, int width, int height) throws Exception {
		Thread.sleep(100);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		RenderingContent rc = new RenderingContent(true, true);
		rc.gc = img.createGraphics();
		rc.json = new JSONObject();
		inSession(() -> ren.paint(rc));
		return img;
	}

	/** Gray value (0..255) of a pixel */
	public static int gray(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xFF;
	}

	/** Runs the job inside the session, as the handlers of its events run. */
	public void inSession(Runnable job) {
		IEvent e = man.createEvent(EventManager.getEventId("rendererTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new Handler(ev -> job.run())), null);
		e.sendSync();
	}

	/**
	 * A CT image of 16 bit samples, value(x, y) = x*16 + y (0..1071 for 64x64), calibrated 0.5 mm
	 * pixels, with the given instance number; with frames &gt; 1 an X-ray angiography image whose
	 * frame f adds f*2000.
	 */
	public static DicomObject image(String ins, int number, int frames) {
		int w = 64, h = 64;
		DicomObject dcm = DataTestSupport.image("1.2.826.0.1.3680043.9.7.1", "1.2.826.0.1.3680043.9.7.1.1", ins);
		dcm.putInt(Tag.InstanceNumber, VR.IS, number);
		dcm.putInt(Tag.Rows, VR.US, h);
		dcm.putInt(Tag.Columns, VR.US, w);
		dcm.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 0.5, 0.5 });
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { 0, 0, number });
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
		dcm.putString(Tag.FrameOfReferenceUID, VR.UI, "1.2.826.0.1.3680043.9.7.1.2");
		if (frames > 1) {
			DcmConstr.putFileMetaInformation(dcm, XA, ins, UID.ExplicitVRLittleEndian);
			dcm.putString(Tag.SOPClassUID, VR.UI, XA);
			dcm.putString(Tag.Modality, VR.CS, "XA");
			dcm.putInt(Tag.NumberOfFrames, VR.IS, frames);
		}
		byte[] px = new byte[w * h * 2 * frames];
		for (int f = 0, i = 0; f < frames; f++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++, i++) {
					int v = x * 16 + y + f * 2000;
					px[2 * i] = (byte) v;
					px[2 * i + 1] = (byte) (v >> 8);
				}
		dcm.putBytes(Tag.PixelData, VR.OW, px);
		return dcm;
	}

	static final String XA = "1.2.840.10008.5.1.4.1.1.12.1";
}
