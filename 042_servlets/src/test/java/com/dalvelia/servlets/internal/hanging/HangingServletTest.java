package com.dalvelia.servlets.internal.hanging;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.common.servlets.Product;
import com.dalvelia.data.DataTestSupport.Handler;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.hp.internal.cfg.HPCfg;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.servlets.TestServer.Reply;
import com.dalvelia.utils.access.APIKey;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hanging servlet over HTTP from the program's start: the protocols of a load as the uploader
 * asks for them, and the HP editor's Activate.
 */
public class HangingServletTest {

	/**
	 * The series of the loaded folder with the protocols that fit it; nothing to load and no
	 * credentials are refused.
	 */
	@Test
	public void loadAnswersTheProtocolsOfItsSeries(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("ct.dcm"), bytes(image("1.2.31", "1.2.31.1", "1.2.31.1.1")));
		Reply reply = get("va/cmd/hanging?sId=hg1&load=folder://" + dir, User);
		assertEquals(200, reply.status);
		JSONArray hps = new JSONObject(reply.body).getJSONArray("1.2.31.1");
		assertTrue(hps.toString().contains("\"name\":\"One up\""), reply.body);
		assertEquals("SER", hps.getJSONObject(0).getString("level"));

		assertEquals(400, get("va/cmd/hanging?sId=hg1&load=", User).status);
		assertEquals(401, get("va/cmd/hanging?sId=hg1&load=folder://" + dir, null).status);
	}

	/**
	 * The protocol posted as DICOM file with the program's key lands in the folder of hp.loc, is
	 * offered first for the data it fits and applied to a load that names it.
	 */
	@Test
	public void storedProtocolIsOfferedAndApplied(@TempDir Path dir) throws Exception {
		DicomObject hp = new BasicDicomObject();
		hp.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.2.31.99");
		hp.putString(Tag.HangingProtocolName, VR.SH, "Stored 31");
		hp.putSequence(Tag.HangingProtocolDefinitionSequence).addDicomObject(new BasicDicomObject()).putString(Tag.Modality, VR.CS, "HD");
		hp.putSequence(Tag.ImageSetsSequence).addDicomObject(new BasicDicomObject());
		DicomObject ds = hp.putSequence(Tag.DisplaySetsSequence).addDicomObject(new BasicDicomObject());
		ds.putInt(Tag.ImageSetNumber, VR.US, 1);
		DicomElement boxes = ds.putSequence(Tag.ImageBoxesSequence);
		boxes.addDicomObject(new BasicDicomObject()).putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0, 0, 1, 1 });
		File stored = new File(HPCfg.getInstance().getFolder(), "1.2.31.99.dcm");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(TestServer.base() + "va/cmd/hanging?cmd=store").openConnection();
			con.setRequestProperty("api.key", APIKey.createAPIKey(Product.getInstance().getLocation()));
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(bytes(hp));
			}
			assertEquals(200, con.getResponseCode());
			assertTrue(stored.exists());

			DicomObject hd = image("1.2.32", "1.2.32.1", "1.2.32.1.1");
			hd.putString(Tag.Modality, VR.CS, "HD");
			Files.write(dir.resolve("hd.dcm"), bytes(hd));
			Reply offered = get("va/cmd/hanging?sId=hg2&load=folder://" + dir, User);
			assertEquals("Stored 31", new JSONObject(offered.body).getJSONArray("1.2.32.1").getJSONObject(0).getString("name"));

			CompletableFuture<String> applied = new CompletableFuture<String>();
			EventManager.getInstance("hg3").register(EventManager.createEventHandlerProvider(new Handler(e -> {
				if (e.getEventId() == EventManager.getEventId("hp.selected"))
					applied.complete(((ImageSetContainer) e.getPayload()).getHangingProtocol().getString(Tag.HangingProtocolName));
			})), "ch.0.hp.notify");
			assertEquals(200, get("va/cmd/control?sId=hg3&hp=Stored%2031&load=folder://" + dir, User).status);
			assertEquals("Stored 31", applied.get(30, TimeUnit.SECONDS));
		} finally {
			stored.delete();
		}
	}
}
