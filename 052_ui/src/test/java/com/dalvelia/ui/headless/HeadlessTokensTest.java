package com.dalvelia.ui.headless;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.servlets.TestServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Headless renderings from the program's start: an instance token (a WADO request without session),
 * the previews of the series tokens and of the image set tokens of a loaded study.
 */
public class HeadlessTokensTest {

	@Test
	public void instanceTokenIsRenderedAndUnknownInstanceRefused(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("ct.dcm"), bytes(image("1.2.3", "1.2.3.4", "1.2.3.4.1")));
		String wado = "va/cmd/wado?requestType=WADO&studyUID=1.2.3&seriesUID=1.2.3.4&contentType=image/jpeg&columns=64&rows=48&load=folder://" + dir;
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.base() + wado + "&objectUID=1.2.3.4.1").openConnection();
		con.setRequestProperty("Authorization", User);
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			assertImage(in.readAllBytes(), 64, 48);
		}

		// without rows and columns: the image at its own size (4x4)
		con = (HttpURLConnection) new URL(TestServer.base() + wado.replace("&columns=64&rows=48", "") + "&objectUID=1.2.3.4.1").openConnection();
		con.setRequestProperty("Authorization", User);
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			assertImage(in.readAllBytes(), 4, 4);
		}

		Reply unknown = get(wado + "&objectUID=9.9.9", User);
		assertEquals(404, unknown.status);
		assertTrue(unknown.body.contains("No instance found"), unknown.body);
	}

	/**
	 * The token handlers started on the channel before the study comes: one preview per series, one
	 * per image set (here one, of both series in a 2x2 box), each with its JPEG.
	 */
	@Test
	public void seriesAndImageSetTokensCarryPreviews(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("a.dcm"), bytes(image("1.2.3", "1.2.3.5", "1.2.3.5.1")));
		Files.write(dir.resolve("b.dcm"), bytes(image("1.2.3", "1.2.3.6", "1.2.3.6.1")));
		TestServer.base();
		EventManager man = EventManager.getInstance("hl1");
		BlockingQueue<JSONObject> previews = new LinkedBlockingQueue<JSONObject>();
		int eventPreview = EventManager.getEventId("headless.tokens.preview");
		man.register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				if (event.getEventId() == eventPreview)
					previews.add((JSONObject) event.getPayload());
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "ch.0.headless.tokens");
		send(man, "headless.tokens.series.start", null, "ch.0.headless.handler");
		send(man, "headless.tokens.start", null, "ch.0.headless.handler");

		assertEquals(200, get("va/cmd/control?sId=hl1&load=folder://" + dir, User).status);
		Map<String, JSONObject> series = new HashMap<String, JSONObject>();
		Map<String, JSONObject> imageSets = new HashMap<String, JSONObject>();
		while (series.size() < 2 || imageSets.isEmpty()) {
			JSONObject preview = previews.poll(60, TimeUnit.SECONDS);
			assertNotNull(preview, series.keySet() + " " + imageSets.keySet());
			if (preview.has("serUid"))
				series.put(preview.getString("serUid"), preview);
			else
				imageSets.put(preview.getString("isKey"), preview);
		}
		assertTrue(series.keySet().containsAll(List.of("1.2.3.5", "1.2.3.6")), series.keySet().toString());
		assertImage(dataUrl(series.get("1.2.3.5")), 92, 92);
		for (JSONObject imageSet : imageSets.values())
			assertImage(dataUrl(imageSet), 200, 200);
	}

	protected static void send(EventManager man, String event, Object payload, String path) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, path);
		e.setPersistent(payload != null);
		e.sendSync();
	}

	protected static byte[] dataUrl(JSONObject preview) {
		String img = preview.getString("img");
		assertTrue(img.startsWith("data:image/jpeg;base64,"), img);
		return Base64.getMimeDecoder().decode(img.substring("data:image/jpeg;base64,".length()));
	}

	/**
	 * A JPEG of the size that shows the 4x4 gradient of the test image, not one flat colour.
	 */
	protected static void assertImage(byte[] jpeg, int width, int height) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(width, img.getWidth());
		assertEquals(height, img.getHeight());
		int min = 255, max = 0;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int g = img.getRGB(x, y) & 0xff;
				min = Math.min(min, g);
				max = Math.max(max, g);
			}
		assertTrue(max - min > 100, min + ".." + max);
	}
}
