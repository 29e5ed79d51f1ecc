package com.dalvelia.renderer.tail.neuro;

import static com.dalvelia.renderer.tail.neuro.NeuroTestData.eeg;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.inSession;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.listen;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.load;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.paint;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.params;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.renderer;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.tail.neuro.internal.marker.MarkerSRUtils;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Root;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Markers of an EEG: the session's processing (neuro.processing) makes them, the marker servlet's
 * handler (marker.handler) sets seizures, the store writes them as the neuro trend report (an SR)
 * and an EEG loaded with its report shows them again.
 */
public class NeuroMarkersTest {

	@TempDir
	Path dir;

	/**
	 * After the processing of the EEG a seizure stored through the marker servlet's handler (in
	 * absolute time) shows in the EEG display (relative to the acquisition) and in its queries.
	 */
	@Test
	public void seizureSetByHandShowsInTheEegDisplay() throws Exception {
		IRenderer ren = processedEeg("mk1");
		long acq = paint("mk1", ren).json.getJSONObject("renInf").getLong("dataAcqTimeMillis");

		JSONObject stored = storeSeizure("mk1", acq);
		assertEquals(acq + 1000, stored.getLong("b"));

		JSONObject shown = find(paint("mk1", ren).json.getJSONObject("renInf").getJSONObject("markers").getJSONArray("seizures"), stored.getString("id"));
		assertEquals(1000, shown.getLong("b"));
		assertEquals("by hand", shown.getString("c"));
		assertEquals(8, shown.getJSONArray("t").getInt(0));
		JSONArray queried = (JSONArray) send("mk1", "marker.handler", "marker.handler.query", -1).get("markerList");
		assertEquals(acq + 2000, find(queried, stored.getString("id")).getLong("e"));
	}

	/**
	 * Saving the changed markers writes the neuro trend report into the export location: a
	 * Comprehensive SR (VA 100000) whose seizures hold the one set by hand.
	 */
	@Test
	public void savedMarkersAreWrittenAsNeuroSr() throws Exception {
		File export = Files.createDirectories(dir.resolve("export")).toFile();
		inSession("sr1", () -> {
			IConfig encevis = (IConfig) ConfigAccess.getConfig().node("renderer/encevis");
			encevis.get("export").clear(); // in place of the archive of cfg.xml
			encevis.putString("export", "folder://" + export);
			return null;
		});
		IRenderer ren = processedEeg("sr1");
		storeSeizure("sr1", paint("sr1", ren).json.getJSONObject("renInf").getLong("dataAcqTimeMillis"));
		CountDownLatch stored = latch("sr1", "markers.stored", null);
		send("sr1", "neuro.processing", "markers.store", null);
		assertTrue(stored.await(30, TimeUnit.SECONDS));

		// (the end of the processing may have stored a report too)
		boolean written = false;
		for (IInstance sr : DataTestSupport.instances(DataTestSupport.load("sr1-read", "folder://" + export))) {
			DicomObject dcm = sr.getDicomObject();
			assertEquals("1.2.840.10008.5.1.4.1.1.88.33", dcm.getString(Tag.SOPClassUID));
			assertEquals("100000", dcm.getNestedDicomObject(Tag.ConceptNameCodeSequence).getString(Tag.CodeValue));
			Container seizures = ((Container) new Root(dcm).getChild("111017")).getChild("100003");
			written |= seizures != null && seizures.getChildrenSize() == 1;
		}
		assertTrue(written);
	}

	/**
	 * An EEG loaded with a neuro trend report on it shows the report's markers; a report on another
	 * EEG of the study is left out.
	 */
	@Test
	public void eegLoadedWithItsReportShowsItsMarkers() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "eeg.dcm"), eeg(new String[] { "C3" }, 100, new short[1][500]));
		List<IInstance> insts = load("rd0", dir.toFile());
		DicomObject sr = report("rd0", insts, 1);
		DataTestSupport.write(new File(dir.toFile(), "sr.dcm"), sr);
		// a newer report with two seizures on an EEG not loaded
		DicomObject other = report("rd0", insts, 2);
		other.get(Tag.ContentSequence).getDicomObject(1).get(Tag.ContentSequence).getDicomObject(0)
				.getNestedDicomObject(Tag.ReferencedSOPSequence).putString(Tag.ReferencedSOPInstanceUID, VR.UI, "1.2.3.999");
		other.putString(Tag.AcquisitionDate, VR.DA, "20300101");
		other.putString(Tag.AcquisitionTime, VR.TM, "120000");
		DataTestSupport.write(new File(dir.toFile(), "other.dcm"), other);

		CountDownLatch fromSr = latch("rd1", "markers.createdFromSr", null);
		List<IInstance> all = load("rd1", dir.toFile());
		IRenderer ren = inSession("rd1", () -> renderer("single", params(all)));
		assertTrue(fromSr.await(30, TimeUnit.SECONDS));
		send("rd1", ren.getRendererId() + ".front", "renditionSize", new JSONObject().put("w", 400).put("h", 300));
		JSONObject markers = paint("rd1", ren).json.getJSONObject("renInf").getJSONObject("markers");
		assertTrue(markers.getJSONObject("meta").getBoolean("createdFromSR"));
		JSONArray seizures = markers.getJSONArray("seizures");
		assertEquals(1, seizures.length());
		assertEquals(1500, seizures.getJSONObject(0).getLong("b"));
		assertEquals("from the report", seizures.getJSONObject(0).getString("c"));
	}

	/**
	 * A user marker moved after the next one: the EEG display (markers only, no seizure list) still
	 * shows the next one in its range.
	 */
	@Test
	public void userMarkerMovedAfterTheNextStillShowsTheNext() throws Exception {
		JSONArray[] shown = inSession("um0", () -> {
			Markers markers = new Markers();
			markers.appendResults(new JSONObject().put("markers", new JSONArray()
					.put(new JSONObject().put("MarkerID", 1).put("Begin", 1000).put("End", 2000))
					.put(new JSONObject().put("MarkerID", 2).put("Begin", 3000).put("End", 4000))));
			JSONArray all = markers.getEntriesForNeuroRenderer(0, Long.MAX_VALUE).getJSONArray("markers");
			markers.modifyEntry(new JSONObject().put("id", all.getJSONObject(0).getString("id")).put("b", 5000).put("e", 6000));
			return new JSONArray[] { all, markers.getEntriesForNeuroRenderer(2500, 4500).getJSONArray("markers") };
		});
		assertEquals(1, shown[1].length());
		assertEquals(shown[0].getJSONObject(1).getString("id"), shown[1].getJSONObject(0).getString("id"));
	}

	/**
	 * A sleep stage read back from the neuro trend report keeps its stage label.
	 */
	@Test
	public void sleepStageReadFromTheReportKeepsItsLabel() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "eeg.dcm"), eeg(new String[] { "C3" }, 100, new short[1][500]));
		IEegInstance eeg = (IEegInstance) load("sl0", dir.toFile()).get(0);
		Markers read = inSession("sl0", () -> {
			Markers markers = new Markers();
			markers.appendResults(new JSONObject().put("sleepstages", new JSONArray()
					.put(new JSONObject().put("MarkerID", 1).put("Begin", 0).put("End", 3000).put("Type", "N2"))));
			return MarkerSRUtils.convert(eeg, MarkerSRUtils.convert(Collections.singletonList(eeg), markers));
		});
		assertEquals("N2", read.getEntriesForNeuroTrendRenderer(0, Long.MAX_VALUE).getJSONArray("sleeps").getJSONObject(0).getString("t"));
	}

	/**
	 * The neuro trend report on the EEG with the seizures (from 1.5 s to 2.5 s, 1 s apart) as the
	 * store writes it.
	 */
	static DicomObject report(String session, List<IInstance> eeg, int seizures) throws Exception {
		return inSession(session, () -> {
			Markers markers = new Markers();
			for (int i = 0; i < seizures; i++)
				markers.addSeizure(new JSONObject().put("b", 1500 + i * 1000).put("e", 2500 + i * 1000).put("t", 3).put("c", "from the report"));
			return MarkerSRUtils.convert(Collections.singletonList((IEegInstance) eeg.get(0)), markers);
		});
	}

	/**
	 * The EEG of 5 s shown in the session's display and processed as the client's "Start" asks.
	 */
	public static IRenderer processedEeg(String session) throws Exception {
		File eegDir = Files.createTempDirectory("eeg").toFile();
		DataTestSupport.write(new File(eegDir, "eeg.dcm"), eeg(new String[] { "C3", "C4" }, 100, new short[2][500]));
		List<IInstance> insts = load(session, eegDir);
		CountDownLatch ended = latch(session, "processing.progr", EventDiscardInfo.End);
		IRenderer ren = inSession(session, () -> renderer("single", params(insts)));
		send(session, ren.getRendererId() + ".front", "renditionSize", new JSONObject().put("w", 400).put("h", 300));
		send(session, "neuro.processing", "processing.trigger", null);
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		return ren;
	}

	/**
	 * Stores a new seizure (types: focal) from 1 s to 2 s after the acquisition as the marker
	 * servlet does; the handler answers once it has the session's markers.
	 */
	static JSONObject storeSeizure(String session, long acq) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject seizure = new JSONObject().put("id", -1).put("b", acq + 1000).put("e", acq + 2000).put("t", new JSONArray().put(8)).put("c", "by hand");
			Object stored = send(session, "marker.handler", "marker.handler.store", seizure).get("stored");
			if (stored != null)
				return (JSONObject) stored;
			Thread.sleep(100);
		}
		throw new AssertionError("marker handler without markers");
	}

	static CountDownLatch latch(String session, String event, EventDiscardInfo disc) {
		CountDownLatch latch = new CountDownLatch(1);
		listen(session, "neuro.processing", e -> {
			if (e.getEventId() == EventManager.getEventId(event) && (disc == null || disc == e.getDiscardInfo()))
				latch.countDown();
		});
		return latch;
	}

	static JSONObject find(JSONArray markers, String id) {
		for (int i = 0; i < markers.length(); i++)
			if (id.equals(markers.getJSONObject(i).getString("id")))
				return markers.getJSONObject(i);
		throw new AssertionError("no marker " + id + " in " + markers);
	}
}
