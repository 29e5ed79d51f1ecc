package com.dalvelia.renderer.tail.img.image;

import static com.dalvelia.renderer.img.RendererTestSupport.gray;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.extractor.DicomExtractor;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.RendererTestSupport;
import com.dalvelia.renderer.tail.img.image.internal.Resampler16Palette;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image renderer of a CT image loaded from a folder (value x*16 + y at column x, row y) as the
 * user interface creates it, with the DICOM default preset (a gray ramp over the pixels' values) as
 * its transfer function.
 */
public class ImageRendererTest {

	static final String Ins = "1.2.826.0.1.3680043.9.7.1.1.1";
	static final String Rep = "ch.0.represent.ds.1.front";
	static final String Gsps = "1.2.840.10008.5.1.4.1.1.11.1";

	@TempDir
	Path dir;

	RendererTestSupport t;
	IRenderer ren;

	IRenderer create(String session, int width, int height, DicomObject... more) throws Exception {
		if (!new File(dir.toFile(), "image.dcm").exists())
			DataTestSupport.write(new File(dir.toFile(), "image.dcm"), RendererTestSupport.image(Ins, 1, 1));
		for (int i = 0; i < more.length; i++)
			DataTestSupport.write(new File(dir.toFile(), i + ".dcm"), more[i]);
		t = new RendererTestSupport(session);
		t.load(dir.toFile());
		ren = t.create(width, height).get(0);
		return ren;
	}

	/**
	 * The rendering is published as a JPEG of the tile's size, the image scaled to fit in its
	 * middle; one image in a one-tile box offers no cine.
	 */
	@Test
	public void rendersJpegOfTheViewport() throws Exception {
		create("image-jpeg", 128, 96);
		RenderingContent rc = new RenderingContent(true, true);
		t.inSession(() -> ren.paint(rc));
		assertTrue(rc.jsonImg.startsWith("/va/cmd/rendition?sId=image-jpeg&rId="), rc.jsonImg);
		int rId = Integer.parseInt(rc.jsonImg.substring(rc.jsonImg.indexOf("rId=") + 4));
		byte[] jpeg = (byte[]) t.send("accessRendition", "servlet.rendition", rId, null).get("rendition");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(128, img.getWidth());
		assertEquals(96, img.getHeight());
		assertTrue(gray(img, 4, 48) < 5, "left of the image: " + gray(img, 4, 48));
		assertTrue(gray(img, 24, 48) < gray(img, 64, 48) && gray(img, 64, 48) < gray(img, 104, 48));
		assertEquals(ren.getRendererId(), rc.json.getString("renId"));

		IResultInfo menu = t.send("contextMenu", ren.getRendererId() + ".front",
				new ContextMenuInfo(t.renderers, t.cont, List.of(t.imgSet.getRenderableInstances().getAllImg()), t.ds), null);
		String basic = menu.get("Basic").toString(), special = menu.get("Special").toString();
		assertTrue(basic.contains("action.windowlevel") && !basic.contains("action.img.cine"), basic);
		// the exports are links to the WADO servlet of the session
		assertTrue(special.contains("/cmd/wado?requestType=WADO&contentType=image/jpeg-exif") && special.contains("contentType=application/pdf")
				&& special.contains("sId=image-jpeg"), special);
	}

	/**
	 * The value under the pointer: the pixel's value inside the image, none in the margin beside it.
	 */
	@Test
	public void valueUnderThePointerOnlyInsideTheImage() throws Exception {
		create("image-val", 128, 96);
		t.paint(ren, 128, 96);
		// the image fills columns 16 to 111 at 1.5 times: display (64, 48) is image pixel (31, 31)
		Object inside = t.send("accessValue", ren.getRendererId() + ".front", new JSONObject().put("x", 64).put("y", 48), null).get("val");
		assertEquals(31 * 16 + 31, ((Number) inside).intValue());
		assertNull(t.send("accessValue", ren.getRendererId() + ".front", new JSONObject().put("x", 4).put("y", 48), null).get("val"));
	}

	@Test
	public void windowLevelAndInvertChangeTheGray() throws Exception {
		create("image-wl", 128, 128);
		BufferedImage b = t.paint(ren, 128, 128);
		// dragging up narrows the window: darker left, brighter right, the middle stays
		t.drag("action.windowlevel", Rep, 64, 64, 0, -100);
		BufferedImage a = t.paint(ren, 128, 128);
		assertTrue(gray(a, 20, 64) < gray(b, 20, 64) - 20 && gray(a, 108, 64) > gray(b, 108, 64) + 5);
		assertEquals(gray(b, 64, 64), gray(a, 64, 64), 10);

		t.send("action.window.invert", Rep, "{}", EventDiscardInfo.Single);
		BufferedImage inv = t.paint(ren, 128, 128);
		for (int x : new int[] { 20, 64, 108 })
			assertEquals(255 - gray(a, x, 64), gray(inv, x, 64), 3);
	}

	/**
	 * The window of the file (rescaled values: stored 428..628 less 1024) is the modality preset's:
	 * black below it, white above, its center mid gray.
	 */
	@Test
	public void windowOfTheFileApplies() throws Exception {
		DicomObject img = RendererTestSupport.image(Ins, 1, 1);
		img.putDouble(Tag.RescaleIntercept, VR.DS, -1024);
		img.putDouble(Tag.WindowCenter, VR.DS, -496);
		img.putDouble(Tag.WindowWidth, VR.DS, 200);
		DataTestSupport.write(new File(dir.toFile(), "image.dcm"), img);
		create("image-window", 128, 128);
		BufferedImage a = t.paint(ren, 128, 128);
		// image row 32 (value 16c+32 at column c) at display row 64, column c at display column 2c
		assertTrue(gray(a, 44, 64) < 3 && gray(a, 80, 64) > 252, gray(a, 44, 64) + " " + gray(a, 80, 64));
		assertEquals(128, gray(a, 62, 64), 12);
	}

	/**
	 * Each interaction as the mouse sends it; reset brings the first view back.
	 */
	@Test
	public void panZoomRotateAndCenterMoveTheImage() throws Exception {
		create("image-move", 128, 128);
		BufferedImage b = t.paint(ren, 128, 128);

		t.drag("action.img.trans", Rep, 64, 64, 30, 0);
		BufferedImage a = reset();
		assertEquals(gray(b, 40, 64), gray(a, 70, 64), 3);
		assertTrue(gray(a, 10, 64) < 3);

		// a quarter of the height up doubles the size around the start point
		t.drag("action.img.zoom", Rep, 64, 64, 0, -32);
		a = reset();
		assertEquals(gray(b, 84, 64), gray(a, 104, 64), 3);

		// a quarter turn around the middle: the rows show what the columns showed
		t.drag("action.img.rot", Rep, 128, 64, -64, 64);
		a = reset();
		assertEquals(gray(b, 104, 64), gray(a, 64, 104), 4);

		t.send("action.img.center", Rep, "{\"xPos\":96,\"yPos\":64}", EventDiscardInfo.Single);
		a = reset();
		assertEquals(gray(b, 96, 64), gray(a, 64, 64), 3);

		a = t.paint(ren, 128, 128);
		for (int x = 8; x < 128; x += 40)
			assertEquals(gray(b, x, 64), gray(a, x, 64), 1);
	}

	/**
	 * A double-click centres the slice the user looks at, also where it does not represent the
	 * display set (the representative works the move out for all).
	 */
	@Test
	public void centerMovesEverySliceOfTheDisplaySet() throws Exception {
		// three slices (OT, so not a volume): one renderer each, the middle one representing them
		for (int i = 1; i <= 3; i++) {
			DicomObject img = RendererTestSupport.image(Ins + "." + (i + 4), i, 1);
			img.putString(Tag.Modality, VR.CS, "OT");
			DataTestSupport.write(new File(dir.toFile(), (i == 1 ? "image" : i) + ".dcm"), img);
		}
		create("image-center", 128, 128);
		IRenderer slice = t.renderers.stream().filter(r -> !r.isRepresent()).findFirst().get();
		BufferedImage b = t.paint(slice, 128, 128);
		t.send("action.img.center", Rep, "{\"xPos\":96,\"yPos\":64}", EventDiscardInfo.Single);
		Thread.sleep(300);
		BufferedImage a = t.paint(slice, 128, 128);
		assertEquals(gray(b, 96, 64), gray(a, 64, 64), 3);
	}

	/** @return the view before the reset */
	BufferedImage reset() throws Exception {
		BufferedImage a = t.paint(ren, 128, 128);
		t.send("action.reset", ren.getRendererId() + ".front", "{}", EventDiscardInfo.Single);
		return a;
	}

	/**
	 * With the shipped config the view carries the demographics and the orientation (letters of
	 * the patient's directions), each overlay once.
	 */
	@Test
	public void demographicsAndOrientationOnceEach() throws Exception {
		create("image-ovls", 128, 128);
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < 50 && !types.contains("markup.ori"); i++) {
			RenderingContent rc = new RenderingContent(true, true);
			rc.json = new JSONObject();
			t.inSession(() -> ren.paint(rc));
			types.clear();
			JSONArray ovls = rc.json.optJSONArray("ovls");
			for (int o = 0; ovls != null && o < ovls.length(); o++)
				types.add(ovls.getJSONObject(o).getString("type"));
			Thread.sleep(100);
		}
		assertEquals(1, Collections.frequency(types, "markup.demogr"), types.toString());
		assertEquals(1, Collections.frequency(types, "markup.ori"), types.toString());
	}

	/**
	 * A grayscale presentation state of the image sets its window and turns it by 90 degrees; the
	 * overlay plane of the image is drawn over it.
	 */
	@Test
	public void presentationStateAndOverlayShow() throws Exception {
		DicomObject img = RendererTestSupport.image(Ins, 1, 1);
		// overlay: the top 8 rows
		img.putInt(Tag.OverlayRows, VR.US, 64);
		img.putInt(Tag.OverlayColumns, VR.US, 64);
		img.putString(0x60000040, VR.CS, "G");
		img.putInts(0x60000050, VR.SS, new int[] { 1, 1 });
		img.putInt(0x60000100, VR.US, 1);
		img.putInt(Tag.OverlayBitPosition, VR.US, 0);
		byte[] ovl = new byte[64 * 64 / 8];
		for (int i = 0; i < 64; i++)
			ovl[i] = (byte) 0xFF;
		img.putBytes(Tag.OverlayData, VR.OW, ovl);
		DataTestSupport.write(new File(dir.toFile(), "image.dcm"), img);

		DicomObject ps = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(ps, Gsps, Ins + ".2", UID.ExplicitVRLittleEndian);
		ps.putString(Tag.SOPClassUID, VR.UI, Gsps);
		ps.putString(Tag.SOPInstanceUID, VR.UI, Ins + ".2");
		ps.putString(Tag.StudyInstanceUID, VR.UI, img.getString(Tag.StudyInstanceUID));
		ps.putString(Tag.SeriesInstanceUID, VR.UI, Ins + ".3");
		ps.putString(Tag.PatientID, VR.LO, "P1");
		ps.putString(Tag.Modality, VR.CS, "PR");
		ps.putInt(Tag.InstanceNumber, VR.IS, 1);
		DicomObject ref = new BasicDicomObject();
		ref.putString(Tag.ReferencedSOPClassUID, VR.UI, img.getString(Tag.SOPClassUID));
		ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, Ins);
		DicomObject refSer = new BasicDicomObject();
		refSer.putString(Tag.SeriesInstanceUID, VR.UI, img.getString(Tag.SeriesInstanceUID));
		refSer.putSequence(Tag.ReferencedImageSequence).addDicomObject(ref);
		ps.putSequence(Tag.ReferencedSeriesSequence).addDicomObject(refSer);
		// window 428..628: columns 26 to 39 of the image
		DicomObject voi = new BasicDicomObject();
		voi.putDouble(Tag.WindowCenter, VR.DS, 528);
		voi.putDouble(Tag.WindowWidth, VR.DS, 200);
		ps.putSequence(Tag.SoftcopyVOILUTSequence).addDicomObject(voi);
		ps.putInt(Tag.ImageRotation, VR.US, 90);
		// shutter: all but image rows 61 to 64
		ps.putString(Tag.ShutterShape, VR.CS, "RECTANGULAR");
		ps.putInt(0x00181602, VR.IS, 1);
		ps.putInt(0x00181604, VR.IS, 64);
		ps.putInt(0x00181606, VR.IS, 1);
		ps.putInt(0x00181608, VR.IS, 60);

		create("image-ps", 128, 128, ps);
		BufferedImage a = t.paint(ren, 128, 128);
		// turned clockwise: image column x at display row 2x, image row y at display column 126-2y
		assertTrue(gray(a, 64, 40) < 3 && gray(a, 64, 90) > 252, gray(a, 64, 40) + " " + gray(a, 64, 90));
		assertTrue(gray(a, 64, 60) < gray(a, 64, 66) && gray(a, 64, 66) < gray(a, 64, 72));
		// under the shutter the image's bright end, at display columns 0 to 7
		assertTrue(gray(a, 3, 90) < 3 && gray(a, 20, 90) > 252, gray(a, 3, 90) + " " + gray(a, 20, 90));
		int ovlRgb = a.getRGB(122, 20), plain = a.getRGB(100, 20);
		assertTrue((ovlRgb >> 16 & 0xFF) > 150 && (ovlRgb >> 16 & 0xFF) > (ovlRgb & 0xFF) + 50, Integer.toHexString(ovlRgb));
		assertEquals(plain >> 16 & 0xFF, plain & 0xFF, 3);
	}

	/** gray between the lowest and the highest value of the pixels */
	static final String Ramp = "{\"params\":{\"TF\":{\"Alpha\":[[0,1],[1,1]],\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]},\"RenderingMode\":\"2D\"}}";

	/**
	 * Views of the image of the folder whose pixels are not loaded yet (a headless capture, a slice
	 * not shown), given their preset at once.
	 */
	List<IRenderer> early(String session, int views) throws Exception {
		t = new RendererTestSupport(session);
		List<IInstance> insts = DataTestSupport.instances(DataTestSupport.load(session, "folder://" + dir));
		List<IRenderer> rens = new ArrayList<IRenderer>();
		for (int i = 0; i < views; i++) {
			rens.add(t.createImageRenderer("img", insts, 128, 128));
			// the masks of the image set, as the mask handler announces them (none)
			t.send("masks.available", rens.get(i).getRendererId() + ".front", Set.of(), null);
			t.send("tfParams", rens.get(i).getRendererId() + ".front", Ramp, null);
		}
		return rens;
	}

	/** @return a capture of the view, never painted, as a headless preview asks for it */
	BufferedImage capture(IRenderer view) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("size", new int[] { 128, 128 });
		params.put("compression", "jpeg");
		@SuppressWarnings("unchecked")
		Map<String, Object> sc = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> (Map<String, Object>) t.send("secondaryCapture", view.getRendererId() + ".front", params, null).get("ren0"));
		return ImageIO.read(new ByteArrayInputStream((byte[]) sc.get("rendition")));
	}

	/**
	 * The preset that came before the pixels is fitted to them once they are loaded: the capture
	 * shows the image instead of waiting for a paint.
	 */
	@Test
	public void presetBeforeThePixelsReachesTheCapture() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "image.dcm"), RendererTestSupport.image(Ins, 1, 1));
		BufferedImage img = capture(early("image-early", 1).get(0));
		assertTrue(gray(img, 20, 64) + 100 < gray(img, 108, 64), gray(img, 20, 64) + " " + gray(img, 108, 64));
	}

	/**
	 * Palette colour pixels between the samples (interpolated) are as opaque as the samples.
	 */
	@Test
	public void paletteImageIsOpaqueBetweenItsSamples() {
		int[] lut = new int[65536];
		for (int i = 0; i < lut.length; i++)
			lut[i] = 0xFF000000 | (i & 0xFF) * 0x010101;
		int[] dst = new int[4 * 4];
		new Resampler16Palette().resample(dst, 0, 4, 4, new short[] { 0, 80, 160, 240 }, 2, 2, new Point3d(0, 0, 0),
				new Vector3d(0.25, 0, 0), new Vector3d(0, 0.25, 0), lut, 0xFF000000);
		// display (2, 2) is half way between the four samples
		assertEquals(0xFF000000 | 120 * 0x010101, dst[2 + 2 * 4]);
		assertEquals(0xFF, dst[1] >>> 24);
	}

	/**
	 * The preset and the first paint of a fresh view both wait for its pixels: whichever goes on
	 * first applies the preset, so the first paint shows the image.
	 */
	@Test
	public void firstPaintShowsThePresetThatWaitsForThePixels() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "image.dcm"), RendererTestSupport.image(Ins, 1, 1));
		t = new RendererTestSupport("image-first");
		IRenderer view = t.createImageRenderer("img", DataTestSupport.instances(DataTestSupport.load("image-first", "folder://" + dir)), 128, 128);
		t.send("masks.available", view.getRendererId() + ".front", Set.of(), null);
		new Thread(() -> t.send("tfParams", view.getRendererId() + ".front", Ramp, null)).start();
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		RenderingContent rc = new RenderingContent(true, true);
		rc.gc = img.createGraphics();
		t.inSession(() -> view.paint(rc));
		assertTrue(gray(img, 20, 64) + 100 < gray(img, 108, 64), gray(img, 20, 64) + " " + gray(img, 108, 64));
	}

	/**
	 * A MetaImage pair (one 8 bit grey sample per voxel, values 4x): the preset spans their values,
	 * in grey.
	 */
	@Test
	public void rawPairIsGreyInTheCapture() throws Exception {
		Files.writeString(dir.resolve("vol.mhd"), "NDims = 3\nDimSize = 64 64 2\nElementType = MET_UCHAR\n");
		byte[] raw = new byte[64 * 64 * 2];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) (4 * (i % 64));
		Files.write(dir.resolve("vol.raw"), raw);
		BufferedImage img = capture(early("image-raw", 1).get(0));
		assertEquals(4 * 10, gray(img, 20, 64), 6);
		assertEquals(4 * 54, gray(img, 108, 64), 6);
		int rgb = img.getRGB(108, 64);
		assertEquals(rgb & 0xFF, rgb >> 16 & 0xFF, 3);
		assertEquals(rgb & 0xFF, rgb >> 8 & 0xFF, 3);
	}

	/**
	 * A whole-slide image (a little-endian tiled TIFF of two levels; the half level holds half the gray
	 * of the full one, which tells them apart): a capture at half its size shows the half level.
	 */
	@Test
	public void slideCaptureShowsTheLevelOfItsScale() throws Exception {
		Files.write(dir.resolve("slide.svs"), tiledTiff(256, 128, (x, y) -> x, (x, y) -> x));
		BufferedImage img = capture(early("image-svs", 1).get(0));
		assertEquals(20, gray(img, 20, 64), 6);
		assertEquals(108, gray(img, 108, 64), 6);
	}

	/**
	 * A little-endian tiled TIFF as libtiff writes it (16 x 16 tiles of 8 bit RGB, uncompressed, tile
	 * byte counts as SHORT), one image per level of gray(x, y), each of half the size of the one before.
	 */
	static byte[] tiledTiff(int w, int h, IntBinaryOperator... levels) {
		ByteBuffer b = ByteBuffer.allocate(1 << 18).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(0);
		int link = 4;
		for (IntBinaryOperator gray : levels) {
			int cols = w / 16, n = cols * (h / 16), tiles = b.position();
			for (int t = 0; t < n; t++)
				for (int i = 0; i < 16 * 16 * 3; i++)
					b.put((byte) gray.applyAsInt(t % cols * 16 + i / 3 % 16, t / cols * 16 + i / 48));
			int offs = b.position();
			for (int t = 0; t < n; t++)
				b.putInt(tiles + t * 768);
			int cnts = b.position();
			for (int t = 0; t < n; t++)
				b.putShort((short) 768);
			b.putInt(link, b.position());
			// width, height, no compression, RGB, 3 samples, tile width and height, tile offsets and byte counts
			int[][] tags = { { 256, 3, 1, w }, { 257, 3, 1, h }, { 259, 3, 1, 1 }, { 262, 3, 1, 2 }, { 277, 3, 1, 3 },
					{ 322, 3, 1, 16 }, { 323, 3, 1, 16 }, { 324, 4, n, offs }, { 325, 3, n, cnts } };
			b.putShort((short) tags.length);
			for (int[] e : tags)
				b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]).putInt(e[3]);
			link = b.position();
			b.putInt(0);
			w /= 2;
			h /= 2;
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * A window level of the display set reaches a view not painted yet, which then shows it.
	 */
	@Test
	public void windowLevelReachesAViewNotPaintedYet() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "image.dcm"), RendererTestSupport.image(Ins, 1, 1));
		List<IRenderer> rens = early("image-wl-early", 2);
		t.drag("action.windowlevel", rens.get(1).getRendererId() + ".front", 64, 64, 0, -100);
		BufferedImage plain = t.paint(rens.get(0), 128, 128), leveled = t.paint(rens.get(1), 128, 128);
		assertTrue(gray(leveled, 20, 64) < gray(plain, 20, 64) - 20 && gray(leveled, 108, 64) > gray(plain, 108, 64) + 5,
				gray(plain, 20, 64) + " " + gray(plain, 108, 64) + " -> " + gray(leveled, 20, 64) + " " + gray(leveled, 108, 64));
	}

	/**
	 * A capture of the view as the secondary capture and JPEG export ask for it: a JPEG with the
	 * view's header in an APP1 segment and a DICOM secondary capture with the image as JPEG.
	 */
	@Test
	public void secondaryCaptureAsDicomAndJpeg() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>(Map.of("size", new int[] { 100, 80 }, "compression", "jpeg-exif"));
		params.put("dcm-standard", null);
		Map<String, Object> sc = paintedCapture("image-sc", params);

		byte[] jpeg = (byte[]) sc.get("rendition");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(100, img.getWidth());
		assertEquals(80, img.getHeight());
		assertTrue(gray(img, 20, 40) < gray(img, 80, 40));
		// the header that brings the view back, as the project's extractor reads it from the JPEG
		DicomObject live = DicomExtractor.extractFromBytes(jpeg);
		assertEquals(80, live.getInt(Tag.Rows));
		assertEquals(100, live.getInt(Tag.Columns));
		assertEquals(Ins, live.get(Tag.ReferencedImageSequence) != null ? live.get(Tag.ReferencedImageSequence).getDicomObject().getString(Tag.ReferencedSOPInstanceUID) : live.toString());

		DicomInputStream in = new DicomInputStream(new ByteArrayInputStream((byte[]) sc.get("dcm-standard")));
		DicomObject dcm = in.readDicomObject();
		in.close();
		assertEquals(UID.SecondaryCaptureImageStorage, dcm.getString(Tag.SOPClassUID));
		assertEquals(UID.JPEGBaseline1, dcm.getString(Tag.TransferSyntaxUID));
		// an image of the study, of the size of its JPEG
		assertEquals("1.2.826.0.1.3680043.9.7.1", dcm.getString(Tag.StudyInstanceUID));
		assertEquals(80, dcm.getInt(Tag.Rows));
		assertEquals(100, dcm.getInt(Tag.Columns));
		DicomElement px = dcm.get(Tag.PixelData);
		assertNotNull(px);
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream(px.getFragment(1)));
		assertEquals(100, frame.getWidth());
	}

	/** The secondary capture of a fresh view of 128 x 128 pixels, once painted, with the parameters given. */
	@SuppressWarnings("unchecked")
	Map<String, Object> paintedCapture(String session, Map<String, Object> params) throws Exception {
		create(session, 128, 128);
		t.paint(ren, 128, 128);
		return (Map<String, Object>) t.send("secondaryCapture", ren.getRendererId() + ".front", new HashMap<String, Object>(params), null).get("ren0");
	}

	/**
	 * A small capture (as thumbnails are made: supersampled 3 times) has a header of its stored size.
	 */
	@Test
	public void supersampledCaptureHeaderHasTheSizeOfTheImage() throws Exception {
		Map<String, Object> sc = paintedCapture("image-sc3", Map.of("size", new int[] { 50, 40 }, "supersampling", 3, "compression", "jpeg-exif"));

		byte[] jpeg = (byte[]) sc.get("rendition");
		assertEquals(50, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
		DicomObject live = DicomExtractor.extractFromBytes(jpeg);
		assertEquals(40, live.getInt(Tag.Rows));
		assertEquals(50, live.getInt(Tag.Columns));
		// the 32 mm of the image over the 40 rows
		assertEquals(0.8, live.getDoubles(Tag.PixelSpacing)[0], 0.01);
	}

	/**
	 * The PDF export of the view (the viewer's export button asks the WADO servlet, which asks the
	 * user interface for a capture of the tile): a page that shows the view.
	 */
	@Test
	public void pdfExportOfTheTile() throws Exception {
		create("image-pdf", 128, 128);
		t.paint(ren, 128, 128);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("size", new int[] { 100, 80 });
		params.put("compression", "pdf");
		params.put("scope", "pg.ds.1.ibx.1.tile.1");
		params.put("rendition-pdf", null);
		@SuppressWarnings("unchecked")
		Map<String, Object> sc = (Map<String, Object>) t.send("screenCapture", "ch.0.gui.handler", params, null).get("ren0");

		try (PDDocument pdf = PDDocument.load((byte[]) sc.get("rendition-pdf"))) {
			PDResources res = pdf.getPage(0).getResources();
			BufferedImage img = ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getImage();
			assertEquals(100, img.getWidth());
			assertTrue(gray(img, 20, 40) + 20 < gray(img, 80, 40), gray(img, 20, 40) + " " + gray(img, 80, 40));
		}
	}
}
