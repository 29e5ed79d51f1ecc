package com.dalvelia.renderer.tail.vol.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport.Wi;
import static com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport.paint;
import static com.dalvelia.renderer.vol.VolTestData.rod;
import static com.dalvelia.renderer.vol.VolTestData.run;
import static com.dalvelia.renderer.vol.VolTestData.send;
import static com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport.views;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.BlendingFactory;
import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.capture.internal.MovieCaptureFactory;
import com.dalvelia.renderer.vol.VolTestData;
import com.dalvelia.ui.LinkedDSMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Axial, coronal and sagittal planes of the sphere series as the renderer factory builds them for
 * an MPR display set (method "mpr", input pin "vol", the three trafo stacks linked as a
 * presentation group links them), drawn into images of 128x128 pixels.
 */
public class MPRRendererTest {

	@TempDir
	Path dir;

	@Test
	void planesAreRenderedAndRotated() throws Exception {
		String session = "mpr-planes";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer[] rens = VolTestData.inSession(session,
				() -> views(insts, new String[] { "L", "P" }, new String[] { "L", "F" }, new String[] { "P", "F" }));
		BufferedImage axial = paint(session, rens[0]);
		BufferedImage coronal = paint(session, rens[1]);
		BufferedImage sagittal = paint(session, rens[2]);
		// the sphere (20 mm) is a centred disc of the same size in the three planes, the rod along x
		// crosses the axial and the coronal plane
		for (BufferedImage img : new BufferedImage[] { axial, coronal, sagittal }) {
			int[] row = run(img, true, Wi / 2, 128), col = run(img, false, Wi / 2, 128);
			assertEquals(42, row[1] - row[0], 4);
			assertEquals(42, col[1] - col[0], 4);
			assertEquals(Wi / 2, (row[0] + row[1]) / 2, 2);
			assertEquals(Wi / 2, (col[0] + col[1]) / 2, 2);
		}
		assertTrue(rod(axial) > 60, "rod in the axial plane");
		assertTrue(rod(coronal) > 60, "rod in the coronal plane");
		assertTrue(rod(sagittal) < 10, "rod across the sagittal plane: " + rod(sagittal));

		// three wheel steps move the axial plane 6 mm along its normal: a smaller disc
		VolTestData.inSession(session, () -> {
			for (int i = 0; i < 3; i++)
				send(rens[0], "action.vol.mpr.navi", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("yTicks", 1), EventDiscardInfo.Single);
			return null;
		});
		BufferedImage moved = paint(session, rens[0]);
		int[] axialRow = run(axial, true, Wi / 2, 128), movedRow = run(moved, true, Wi / 2, 128);
		assertTrue(movedRow[1] - movedRow[0] < axialRow[1] - axialRow[0] - 2, "disc of " + (movedRow[1] - movedRow[0]));

		// a drag from the centre to the right border turns the axial plane about the vertical
		// axis: the rod leaves the plane
		VolTestData.inSession(session, () -> {
			send(rens[0], "action.vol.mpr.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2), EventDiscardInfo.Start);
			send(rens[0], "action.vol.mpr.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("xDrag", Wi / 2), EventDiscardInfo.Progress);
			send(rens[0], "action.vol.mpr.rot", new JSONObject(), EventDiscardInfo.End);
			return null;
		});
		BufferedImage rotated = paint(session, rens[0]);
		assertTrue(rod(rotated) < 10, "rod after rotation: " + rod(rotated));
	}

	/**
	 * A protocol without navigation groups (no planes of the other views shown) still gets its view.
	 */
	@Test
	void viewOfAProtocolWithoutNavigationGroupIsRendered() throws Exception {
		String session = "mpr-nonavi";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		ImageSetContainer cont = MPRTestSupport.container(new String[] { "L", "P" });
		cont.getHangingProtocol().remove(Tag.NavigationIndicatorSequence);
		FrontRenderer[] rens = VolTestData.inSession(session,
				() -> views(cont, new FilteredImageSet(new ImageStack(insts), null, null), new String[] { "L", "P" }));
		int[] row = run(paint(session, rens[0]), true, Wi / 2, 128);
		assertEquals(42, row[1] - row[0], 4);
	}

	/**
	 * A view renders only once all the views linked to it (scale to fit) have a size; the user
	 * interface takes the pixel ticket of a view when it asks for an update (-1: not ready), so each
	 * view has to ask again once the last one is sized.
	 */
	@Test
	void viewsUpdateOnceAllLinkedHaveASize() throws Exception {
		String session = "mpr-sizes";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		Map<FrontRenderer, Integer> tickets = new ConcurrentHashMap<FrontRenderer, Integer>();
		FrontRenderer[] rens = VolTestData.inSession(session, () -> {
			EventManager man = EventManager.getInstance();
			man.register(EventManager.createEventHandlerProvider(new IEventHandler() {
				public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
					FrontRenderer ren = (FrontRenderer) event.getPayload();
					synchronized (tickets) {
						tickets.put(ren, ren.getStatePixTicket());
					}
				}
				public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				}
				public IDiscardControl provideAccessControl() {
					return null;
				}
			}), "ui.update");
			// the presentation group hands the updates of a view on to the views linked to it
			for (int ds = 1; ds <= 3; ds++)
				man.register(LinkedDSMapper.createMapper(ds, null, new int[] { EventManager.getEventId("rendererDirty") },
						new int[] { 1, 2, 3 }, ".back", "0"), "ch.0.ui.ds." + ds + ".back");
			VolTestData.volume(insts);
			FrontRenderer[] r = MPRTestSupport.unsized(MPRTestSupport.container(new String[] { "L", "P" }, new String[] { "L", "F" },
					new String[] { "P", "F" }), new FilteredImageSet(new ImageStack(insts), null, null), new String[] { "L", "P" },
					new String[] { "L", "F" }, new String[] { "P", "F" });
			for (FrontRenderer ren : r) {
				ren.setUpdatePath("ui.update");
				send(ren, "tfParams", VolTestData.grayRamp(), EventDiscardInfo.Single);
			}
			return r;
		});
		Thread.sleep(500);
		// the views get their sizes one after the other, each asks for its update
		for (FrontRenderer ren : rens) {
			tickets.remove(ren);
			VolTestData.inSession(session, () -> {
				ren.setSize(Wi, Wi, null);
				return null;
			});
			for (int i = 0; i < 50 && !tickets.containsKey(ren); i++)
				Thread.sleep(100);
		}
		for (int i = 0; i < 50 && Arrays.stream(rens).anyMatch(r -> tickets.getOrDefault(r, -1) < 0); i++)
			Thread.sleep(100);
		for (FrontRenderer ren : rens)
			assertTrue(tickets.getOrDefault(ren, -1) >= 0, ren + " asked for an update with pixel ticket " + tickets.get(ren));
	}

	/**
	 * A movie of two captures of the axial plane as the capture button takes them (the view and its
	 * DICOM header), the second turned and moved 4 mm on: its first frame (raw RGB) shows the first
	 * capture, its last the second.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void movieOfCapturesGoesFromTheFirstToTheLast() throws Exception {
		String session = "mpr-movie";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer[] rens = VolTestData.inSession(session, () -> views(insts, new String[] { "L", "P" }));
		paint(session, rens[0]);
		Map<String, Object>[] caps = new Map[2];
		byte[] mov = VolTestData.inSession(session, () -> {
			// the session's mask handler tells the view it has no masks; a capture waits for that
			send(rens[0], "masks.available", Set.of(), EventDiscardInfo.Single);
			for (int c = 0; c < 2; c++) {
				if (c == 1) {
					send(rens[0], "action.vol.mpr.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2), EventDiscardInfo.Start);
					send(rens[0], "action.vol.mpr.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("xDrag", Wi / 4).put("yDrag", Wi / 8), EventDiscardInfo.Progress);
					send(rens[0], "action.vol.mpr.rot", new JSONObject(), EventDiscardInfo.End);
				}
				for (int i = 0; i < 2; i++)
					send(rens[0], "action.vol.mpr.navi", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("yTicks", 1), EventDiscardInfo.Single);
				caps[c] = capture(rens[0], new HashMap<String, Object>());
			}
			List<DicomObject> keys = Arrays.asList((DicomObject) caps[0].get("dcm-setlive"), (DicomObject) caps[1].get("dcm-setlive"));
			// no blending of other data: the movie of the viewer asks the view's frameable for each frame
			assertNull(BlendingFactory.getInstance().findBlender(keys.get(0), keys.get(1)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MovieCaptureFactory.getInstance().capture("mov", (IFrameableProvider) rens[0], keys, Wi, Wi, out, 2, 5);
			return out.toByteArray();
		});
		// 3 frames of Wi x Wi after the 8 bytes of the mdat header; resampled anew, a frame differs
		// from its capture at the edges only
		int len = Wi * Wi * 3;
		byte[] first = Arrays.copyOfRange(mov, 8, 8 + len), last = Arrays.copyOfRange(mov, 8 + 2 * len, 8 + 3 * len);
		byte[] capA = (byte[]) caps[0].get("rendition"), capB = (byte[]) caps[1].get("rendition");
		assertTrue(diff(capA, capB) > 3, "captures differ by " + diff(capA, capB));
		assertTrue(diff(first, capA) < 1.5 && diff(last, capB) < 1.5, diff(first, capA) + " " + diff(last, capB));
	}

	/**
	 * A small capture of the axial plane (as thumbnails are made: supersampled 3 times) has the
	 * header of its stored size: rows, columns and pixel spacing as a capture of that size without
	 * supersampling.
	 */
	@Test
	void supersampledCaptureHeaderHasTheSizeOfTheImage() throws Exception {
		String session = "mpr-sc3";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer[] rens = VolTestData.inSession(session, () -> views(insts, new String[] { "L", "P" }));
		paint(session, rens[0]);
		DicomObject[] hdrs = VolTestData.inSession(session, () -> {
			send(rens[0], "masks.available", Set.of(), EventDiscardInfo.Single);
			DicomObject[] h = new DicomObject[2];
			for (int c = 0; c < 2; c++) {
				Map<String, Object> p = new HashMap<String, Object>();
				p.put("size", new int[] { 50, 40 });
				if (c == 1)
					p.put("supersampling", 3);
				h[c] = (DicomObject) capture(rens[0], p).get("dcm-setlive");
			}
			return h;
		});
		assertEquals(40, hdrs[1].getInt(Tag.Rows));
		assertEquals(50, hdrs[1].getInt(Tag.Columns));
		assertEquals(hdrs[0].getDoubles(Tag.PixelSpacing)[0], hdrs[1].getDoubles(Tag.PixelSpacing)[0], 1e-6);
	}

	/** The capture of the view as the capture button takes it (raw, with its DICOM header), with the parameters given. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> capture(FrontRenderer ren, Map<String, Object> p) {
		p.put("compression", "raw");
		p.put("dcm-setlive", null);
		IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("secondaryCapture"));
		e.setPayload(p);
		e.setDestination(null, ren.getRendererId() + ".back");
		return (Map<String, Object>) e.sendSync().get("ren0");
	}

	static double diff(byte[] a, byte[] b) {
		double d = 0;
		for (int i = 0; i < a.length; i++)
			d += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
		return d / a.length;
	}
}
