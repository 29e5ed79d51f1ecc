package com.dalvelia.renderer.capture;

import static com.dalvelia.renderer.img.RendererTestSupport.gray;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.capture.internal.MovieCaptureFactory;
import com.dalvelia.renderer.capture.internal.content.MovieContent;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Captures of the tile of a CT image (value x*16 + y at column x, row y): a frame into the capture
 * panel of the channel as the capture button takes it, and a movie of captured key frames.
 */
public class CaptureTest {

	static final String Ramp = "{\"params\":{\"TF\":{\"Alpha\":[[0,1],[1,1]],\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]},\"RenderingMode\":\"2D\"}}";

	@TempDir
	Path dir;

	RendererTestSupport t;
	IRenderer ren;

	/**
	 * The tile of the image as the user interface makes it; the screen capture of the channel is the
	 * capture of that tile as the tile widget takes it.
	 */
	void create(String session) throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "image.dcm"), RendererTestSupport.image("1.2.826.0.1.3680043.9.7.3.1", 1, 1));
		t = new RendererTestSupport(session);
		t.load(dir.toFile());
		ren = t.create(128, 96).get(0);
		t.send("tfParams", ren.getRendererId() + ".front", Ramp, null);
		t.paint(ren, 128, 96);
	}

	IResultInfo capture() {
		return t.send("action.capture.frame", ren.getRendererId() + ".front", "{\"payload\":\"pg.ds.1.ibx.1.tile.1\"}", EventDiscardInfo.Single);
	}

	/** Two frames into the panel, the second panned right by a third of the tile. */
	void twoFrames(String session) throws Exception {
		create(session);
		capture();
		t.drag("action.img.trans", ren.getRendererId() + ".front", 64, 48, 40, 0);
		capture();
	}

	byte[] frame(int idx) {
		return (byte[]) t.send("captures.get", "ch.0.capturehandler", "mov.0.cap." + idx, null).get("capture");
	}

	/**
	 * The panel answers with its frames as previews; the frame itself is the JPEG of the tile, also
	 * when it is dropped onto a viewer.
	 */
	@Test
	public void capturesTheTileIntoTheCapturePanel() throws Exception {
		create("capture-frame");
		JSONArray caps = (JSONArray) capture().get("capture");
		assertEquals(1, caps.length());
		assertTrue(caps.getJSONObject(0).getString("im").startsWith("data:image/png;base64,"));

		byte[] jpeg = frame(0);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(128, img.getWidth());
		assertEquals(96, img.getHeight());
		assertTrue(gray(img, 30, 48) + 20 < gray(img, 100, 48), gray(img, 30, 48) + " " + gray(img, 100, 48));

		byte[][] dropped = new byte[1][];
		t.inSession(() -> dropped[0] = new MovieContent().getContent("mov-panel://ch.0.mov.0.cap.0"));
		assertArrayEquals(jpeg, dropped[0]);
	}

	/**
	 * The panel moves a frame before the one at the place it is dropped (behind the last one here)
	 * and removes frames by their ids.
	 */
	@Test
	public void framesOfThePanelAreReorderedAndRemoved() throws Exception {
		create("capture-order");
		JSONArray caps = null;
		for (int i = 0; i < 3; i++) {
			caps = (JSONArray) capture().get("capture");
			t.drag("action.img.trans", ren.getRendererId() + ".front", 64, 48, 10, 0);
		}
		byte[] first = frame(0), last = frame(2);
		t.send("captures.reorder", "ch.0.capturehandler", "{\"movIdx\":0,\"dstIdx\":3,\"fraId\":" + caps.getJSONObject(0).getInt("id") + "}", null);
		t.send("captures.remove", "ch.0.capturehandler", "{\"movIdx\":0,\"fraId\":" + caps.getJSONObject(1).getInt("id") + "}", null);
		assertArrayEquals(last, frame(0));
		assertArrayEquals(first, frame(1));
	}

	/**
	 * Two captured frames as key frames, the second panned: a QuickTime movie whose frames (raw
	 * RGB) go from the first view to the second.
	 */
	@Test
	public void makesMovieOfCapturedKeyFrames() throws Exception {
		twoFrames("capture-movie");
		File keys = dir.resolve("keys").toFile();
		keys.mkdir();
		for (int i = 0; i < 2; i++)
			Files.write(new File(keys, i + ".jpg").toPath(), frame(i));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.inSession(() -> MovieCaptureFactory.getInstance().capture("mov", (IFrameableProvider) ren, keys.getPath(), 64, 48, out, 4, 5));
		byte[] mov = out.toByteArray();
		// 4 steps between the key frames: 5 frames of 64x48 RGB, then the movie header
		int frameLen = 64 * 48 * 3;
		assertEquals("mdat", new String(mov, 4, 4, StandardCharsets.US_ASCII));
		assertEquals(8 + 5 * frameLen, (mov[0] & 0xFF) << 24 | (mov[1] & 0xFF) << 16 | (mov[2] & 0xFF) << 8 | mov[3] & 0xFF);
		assertEquals("moov", new String(mov, 8 + 5 * frameLen + 4, 4, StandardCharsets.US_ASCII));
		int first = 8, last = 8 + 4 * frameLen, at = (24 * 64 + 32) * 3;
		assertTrue((mov[first + (24 * 64 + 16) * 3] & 0xFF) + 100 < (mov[first + (24 * 64 + 48) * 3] & 0xFF));
		// panned right: the middle of the last frame shows what lay left of it in the first
		assertTrue((mov[last + at] & 0xFF) + 50 < (mov[first + at] & 0xFF), (mov[last + at] & 0xFF) + " " + (mov[first + at] & 0xFF));
	}

	/**
	 * The movie of the panel as the viewer downloads it: each frame is shown again in the channel
	 * "MOV", whose view starts from the state of its renderer; the movie (640x360 raw RGB) goes from
	 * the first frame's view to the panned second.
	 */
	@Test
	public void movieOfThePanelPlaysItsFrames() throws Exception {
		twoFrames("capture-panel");
		@SuppressWarnings("unchecked")
		Map<String, Object> res = (Map<String, Object>) t.send("captures.movie.create", "ch.0.capturehandler", "0", null).get("ren0");
		byte[] mov = (byte[]) res.get("movie");
		int frameLen = 640 * 360 * 3, frames = (int) (((mov[0] & 0xFFL) << 24 | (mov[1] & 0xFF) << 16 | (mov[2] & 0xFF) << 8 | mov[3] & 0xFF) - 8) / frameLen;
		assertTrue(frames > 1, "frames " + frames);
		int at = (180 * 640 + 320) * 3, first = 8 + at, last = 8 + (frames - 1) * frameLen + at;
		assertTrue((mov[last] & 0xFF) + 20 < (mov[first] & 0xFF), (mov[last] & 0xFF) + " " + (mov[first] & 0xFF));
	}
}
