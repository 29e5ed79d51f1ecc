package com.dalvelia.ui.gwtk.services;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static com.dalvelia.servlets.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.renderer.tail.neuro.NeuroTestData;
import com.dalvelia.servlets.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web viewer from the program's start: a study loaded from a folder by the control servlet is
 * laid out by its hanging protocol, the viewer's long poll (GWT RPC CommonService at
 * /va/renderer/rendering/common, as the compiled client calls it) hands out the widgets and then the
 * rendition, whose image comes from /va/cmd/rendition.
 */
public class CommonServiceImplTest {

	@Test
	public void loadedStudyIsShownAsRendition(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("ct.dcm"), bytes(image("1.2.3", "1.2.3.4", "1.2.3.4.1")));
		assertEquals(200, get("va/cmd/control?sId=gw1&load=folder://" + dir, User).status);

		String wig = poll("gw1", User, -1, -1);
		for (int i = 0; i < 10 && !wig.contains("ImageBoxTile"); i++)
			wig = poll("gw1", User, -1, -1);
		assertTrue(wig.contains("PresentationGroup") && wig.contains("ImageBoxTile"), wig);

		// the client's tile size
		assertEquals(200, request("va/cmd/event?sId=gw1&eId=renditionSize&eDest=ch.0.ui.ds.1.front", User, "{\"w\":64,\"h\":48}").status);
		Matcher ren = Pattern.compile("/va/cmd/rendition\\?sId=gw1&rId=\\d+").matcher("");
		for (int i = 0; i < 10 && !ren.reset(poll("gw1", User, Integer.MAX_VALUE, -2)).find(); i++);
		assertTrue(ren.reset(poll("gw1", User, Integer.MAX_VALUE, -2)).find());

		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.base() + ren.group().substring(1)).openConnection();
		assertEquals(200, con.getResponseCode());
		BufferedImage img;
		try (InputStream in = con.getInputStream()) {
			img = ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
		}
		assertEquals(64, img.getWidth());
		assertEquals(48, img.getHeight());
		// the 4x4 gradient of the CT, not one flat colour
		int min = 255, max = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int g = img.getRGB(x, y) & 0xff;
				min = Math.min(min, g);
				max = Math.max(max, g);
			}
		assertTrue(max - min > 100, min + ".." + max);

		// without credentials the poll gets the code that stops the client
		assertTrue(poll("gw1", null, -1, -1).contains("-100"));
	}

	/** An EEG of 8 channels: the tile of its signal view has the montage and filter lists (entry "neuro"). */
	@Test
	public void eegTileHasMontagesAndFilters(@TempDir Path dir) throws Exception {
		String[] labels = { "Fp1", "Fp2", "F3", "F4", "C3", "C4", "O1", "O2" };
		Files.write(dir.resolve("eeg.dcm"), bytes(NeuroTestData.eeg(labels, 200, new short[8][400])));
		assertEquals(200, get("va/cmd/control?sId=gw2&hp=NEURO&load=folder://" + dir, User).status);

		String wig = poll("gw2", User, -1, -1);
		for (int i = 0; i < 10 && !wig.contains("ImageBoxTile.NeuroSignal"); i++)
			wig = poll("gw2", User, -1, -1);
		assertTrue(wig.contains("\"neuro\",\"{\\\"montages\\\":[{\\\"channelNames\\\":[\\\"Fp1\\\""), wig);
		assertTrue(wig.contains("filtersLo"), wig);
	}

	/**
	 * One call of CommonService.updateCommon(sId, auth, wigTicket, renTicket, "0.pg", naviTicket,
	 * pixTickets, metaTickets, params) in the GWT RPC wire format; the answer as it comes.
	 */
	protected static String poll(String sId, String auth, int wigTicket, int renTicket) throws Exception {
		String base = TestServer.base();
		String module = base + "va/renderer/";
		String strongName = null;
		for (File f : new File(CommonServiceImplTest.class.getResource("/gwt/renderer/").toURI()).listFiles())
			if (f.getName().endsWith(".gwt.rpc"))
				strongName = f.getName().substring(0, f.getName().length() - ".gwt.rpc".length());
		assertNotNull(strongName);
		String[] strings = { module, strongName, "com.dalvelia.web.app.host.client.CommonService", "updateCommon",
				"java.lang.String/2004016611", "I", "[I/2970817851", sId, auth, "0.pg" };
		StringBuilder rpc = new StringBuilder("7|0|" + strings.length + "|");
		for (String s : strings)
			rpc.append(s).append('|');
		// module, policy, service, method, 9 parameters and their types, then the values
		rpc.append("1|2|3|4|9|5|5|6|6|5|6|7|7|5|");
		rpc.append("8|").append(auth != null ? 9 : 0).append('|').append(wigTicket).append('|').append(renTicket).append("|10|-1|7|0|7|0|0|");

		HttpURLConnection con = (HttpURLConnection) new URL(module + "rendering/common").openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		con.setRequestProperty("X-GWT-Permutation", strongName);
		con.setRequestProperty("X-GWT-Module-Base", module);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(rpc.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertFalse(answer.startsWith("//EX"), answer);
			return answer.replace("\\u003D", "=").replace("\\u0026", "&");
		}
	}
}
