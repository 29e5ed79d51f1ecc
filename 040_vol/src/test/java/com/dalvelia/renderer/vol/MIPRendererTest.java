package com.dalvelia.renderer.vol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.FrontRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The volume rendering of a 3D display set (method "dvr", input pin "vol") of the sphere series
 * seen from the front (coronal): a maximum intensity projection, cropped and rotated by the
 * interactions the client sends.
 */
public class MIPRendererTest {

	static final int Wi = 128;

	@TempDir
	Path dir;

	@Test
	void projectionIsCroppedAndRotated() throws Exception {
		String session = "vol-mip";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer ren = VolTestData.inSession(session, () -> mip(insts));
		// the sphere (20 mm) and the rod along x through it
		BufferedImage front = VolTestData.paint(session, ren, Wi);
		int[] disc = VolTestData.run(front, true, Wi / 2, 128);
		assertEquals(42, disc[1] - disc[0], 4);
		assertEquals(Wi / 2, (disc[0] + disc[1]) / 2, 2);
		assertTrue(VolTestData.rod(front) > 60, "rod: " + VolTestData.rod(front));

		// a capture of the view, as an export asks the tile for it: the projection as JPEG
		int[] captured = VolTestData.run(capture(session, ren), true, Wi / 2, 128);
		assertEquals(disc[1] - disc[0], captured[1] - captured[0], 2);

		// the client asks for a new rendition only when the pixel ticket changes
		int ticket = ren.getStatePixTicket();
		// the right cropping plane (x from 0) dragged 300 pixels inwards: 60 % of x cut away
		VolTestData.inSession(session, () -> {
			JSONObject start = new JSONObject().put("xPos", 0).put("yPos", Wi / 2).put("xStart", 0).put("yStart", Wi / 2)
					.put("xCtr", Wi / 2).put("yCtr", Wi / 2);
			VolTestData.send(ren, "action.crop.right", start, EventDiscardInfo.Start);
			VolTestData.send(ren, "action.crop.right", new JSONObject(start.toString()).put("xDrag", 300).put("yDrag", 0), EventDiscardInfo.Progress);
			VolTestData.send(ren, "action.crop.right", new JSONObject(), EventDiscardInfo.End);
			return null;
		});
		assertNotEquals(ticket, ticket = ren.getStatePixTicket(), "ticket after cropping");
		BufferedImage cropped = VolTestData.paint(session, ren, Wi);
		int[] cut = VolTestData.run(cropped, true, Wi / 2, 128);
		assertTrue(cut[0] > disc[0] + 20 && cut[1] - cut[0] < 15, "cropped disc " + cut[0] + ".." + cut[1]);

		// twelve wheel ticks of the rotation turn the view by 90 degrees about the vertical: the
		// rod points at the viewer, the cut sphere shows its cut face (radius 8 mm)
		VolTestData.inSession(session, () -> {
			VolTestData.send(ren, "action.vol.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("xTicks", 12), EventDiscardInfo.Single);
			return null;
		});
		assertNotEquals(ticket, ren.getStatePixTicket(), "ticket after rotating");
		BufferedImage side = VolTestData.paint(session, ren, Wi);
		int[] face = VolTestData.run(side, true, Wi / 2, 128);
		assertEquals(34, face[1] - face[0], 5);
		assertTrue(VolTestData.rod(side) < 10, "rod: " + VolTestData.rod(side));
	}

	/**
	 * A capture asked for before the view is painted (a WADO capture of the view) gets the preset
	 * that came before the pixels of the volume, as a paint does.
	 */
	@Test
	void captureBeforeTheFirstPaint() throws Exception {
		String session = "vol-mip-sc";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer ren = VolTestData.inSession(session, () -> mip(insts));
		int[] disc = VolTestData.run(capture(session, ren), true, Wi / 2, 128);
		assertEquals(42, disc[1] - disc[0], 4);
	}

	/**
	 * The markups of the image set are drawn over the volume view: the profiling markup a slave asks
	 * for comes back with the rendition, with the time stamp of the interaction before it.
	 */
	@Test
	void profilingMarkupComesWithTheRendition() throws Exception {
		String session = "vol-mip-perf";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer ren = VolTestData.inSession(session, () -> mip(insts));
		EventManager man = EventManager.getInstance(session);
		IEvent create = man.createEvent(EventManager.getEventId("createMarkup"));
		create.setPayload(new JSONArray().put("perftrace"));
		create.setDestination(null, "markup.handler");
		create.sendSync();
		assertNotNull(MarkupTestRenderer.overlay(man, ren, "markup.perf", "cont"));

		IEvent zoom = man.createEvent(EventManager.getEventId("action.img.zoom"));
		zoom.setPayload(new JSONObject().put("timestamp", 1234567L));
		zoom.setDiscardInfo(EventDiscardInfo.Progress);
		zoom.setDestination(null, "ch.0.ui.ds.1.front");
		zoom.sendSync();
		JSONObject ovl = MarkupTestRenderer.call(man, () -> {
			RenderingContent rc = new RenderingContent(true, true);
			rc.gc = new BufferedImage(Wi, Wi, BufferedImage.TYPE_INT_RGB).createGraphics();
			rc.needRepaint = true;
			ren.paint(rc);
			JSONArray ovls = rc.json.getJSONArray("ovls");
			for (int i = 0; i < ovls.length(); i++)
				if ("markup.perf".equals(ovls.getJSONObject(i).getString("type")))
					return ovls.getJSONObject(i);
			return null;
		});
		assertEquals(1234567L, ovl.getJSONObject("cont").getLong("sJ"));
	}

	/**
	 * A movie of two captured views, the front and the side (rotated by 90 degrees), made after the
	 * view was turned back: its frames at the key frames are the captures, not the view.
	 */
	@Test
	void movieFramesFollowTheCaptures() throws Exception {
		String session = "vol-mip-mov";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer ren = VolTestData.inSession(session, () -> mip(insts));
		List<Map<String, Object>> caps = new ArrayList<Map<String, Object>>();
		for (int ticks : new int[] { 12, -12 }) {
			caps.add(header(session, ren));
			VolTestData.inSession(session, () -> {
				VolTestData.send(ren, "action.vol.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("xTicks", ticks), EventDiscardInfo.Single);
				return null;
			});
		}
		BufferedImage[] frames = VolTestData.inSession(session, () -> {
			IFrameable movie = ren.createFrameable(Wi, Wi);
			caps.forEach(sc -> movie.addKeyFrame((DicomObject) sc.get("dcm-setlive")));
			return new BufferedImage[] { (BufferedImage) movie.captureFrame(0).get("bufferedImage"),
					(BufferedImage) movie.captureFrame(1).get("bufferedImage") };
		});
		assertTrue(VolTestData.rod(frames[0]) > 60 && VolTestData.rod(frames[1]) < 10, "front, then side");
		for (int i = 0; i < frames.length; i++) {
			BufferedImage sc = ImageIO.read(new ByteArrayInputStream((byte[]) caps.get(i).get("rendition")));
			double diff = 0;
			for (int p = 0; p < Wi * Wi; p++)
				diff += Math.abs((sc.getRGB(p % Wi, p / Wi) & 0xFF) - (frames[i].getRGB(p % Wi, p / Wi) & 0xFF));
			assertEquals(0, diff / Wi / Wi, 1.5, "frame " + i);
		}
	}

	/**
	 * A new background colour (as the colour dialog of the display page sends it) makes the client
	 * ask for a new rendition, which shows it.
	 */
	@Test
	void backgroundColourShowsInTheNextRendition() throws Exception {
		String session = "vol-mip-bgnd";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer ren = VolTestData.inSession(session, () -> mip(insts));
		VolTestData.paint(session, ren, Wi);
		int ticket = ren.getStatePixTicket();
		VolTestData.inSession(session, () -> {
			VolTestData.send(ren, "action.backgroundcolor", new JSONObject().put("color", 0x3366cc).put("updt", true), EventDiscardInfo.Single);
			return null;
		});
		assertNotEquals(ticket, ren.getStatePixTicket(), "ticket after the background");
		assertEquals(0x3366cc, VolTestData.paint(session, ren, Wi).getRGB(0, 0) & 0xffffff);
	}

	/**
	 * The capture of the view (secondaryCapture to its back path) as JPEG of Wi x Wi pixels.
	 */
	static BufferedImage capture(String session, FrontRenderer ren) throws Exception {
		return ImageIO.read(new ByteArrayInputStream((byte[]) header(session, ren).get("rendition")));
	}

	/**
	 * The capture with the header that brings its view back ("dcm-setlive").
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> header(String session, FrontRenderer ren) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>(Map.of("compression", "jpeg", "size", new int[] { Wi, Wi }));
		params.put("dcm-setlive", null);
		Map<String, Object> sc = VolTestData.inSession(session, () -> {
			IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("secondaryCapture"));
			e.setPayload(params);
			e.setDestination(null, ren.getRendererId() + ".back");
			return (Map<String, Object>) e.sendSync().get("ren0");
		});
		assertNotNull(sc, "capture");
		return sc;
	}

	/**
	 * The volume rendering ("progress[dvr]", input pin "vol") of the instances, seen from the front,
	 * of Wi x Wi pixels with a gray ramp.
	 */
	static FrontRenderer mip(List<IInstance> insts) {
		DicomObject ds = new BasicDicomObject();
		ds.putInt(0x00720202, VR.US, 1);
		ds.putStrings(0x00720700, VR.CS, new String[] { "L", "F" });
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ds", ds);
		params.put("chan", "0");
		params.put("ImageSetContainer", new ImageSetContainer());
		params.put("ImageSet", new FilteredImageSet(new ImageStack(insts), null, null));
		params.put("idx", 0);
		FrontRenderer r = (FrontRenderer) RendererFactory.getInstance().createDescription("gwtk", "progress[dvr]", "vol")
				.createRenderer(null, params, new Object[] { Collections.singletonList(insts) });
		r.setSize(Wi, Wi, null);
		VolTestData.send(r, "tfParams", VolTestData.grayRamp(), EventDiscardInfo.Single);
		return r;
	}
}
