package com.dalvelia.data.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.dicom.internal.CFindHandler;
import com.dalvelia.data.dicom.internal.hanresponse.LWResponse;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.event.EventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The DICOM archive handlers on the net stand-in: the remote AE "ARCHIVE" is a folder of files.
 */
public class DicomArchiveHandlerTest {

	static final String STY = "1.2.3.1", SER = "1.2.3.1.1", INS = "1.2.3.1.1.1";

	static File archive() throws Exception {
		File base = NetTestData.archives("ARCHIVE");
		NetTestData.instance(new File(base, "ARCHIVE"), "Doe^John", "P1", "20200315", STY, SER, INS);
		return base;
	}

	@Test
	public void cfindStudyQueryIsAnsweredByTheArchive() throws Exception {
		archive();
		List<DicomObject> studies = NetTestData.inSession("net-cfind", () -> {
			RequestedAppEntity ae = new RequestedAppEntity("ARCHIVE", "127.0.0.1", 11112, "cmove");
			ae.add(STY, null, null, null);
			List<DicomObject> res = new ArrayList<>();
			new CFindHandler().querySOPClasses(ae, res);
			return res;
		});
		assertEquals(1, studies.size());
		assertEquals("Doe^John", studies.get(0).getString(Tag.PatientName));
		assertArrayEquals(new String[] { NetTestData.CT }, studies.get(0).getStrings(Tag.SOPClassesInStudy));
	}

	static IRoot load(IDataHandler handler, String... requests) throws Exception {
		return NetTestData.inSession("net-load-" + requests[0].substring(0, 5), () -> {
			IRoot root = DataBuilder.createRoot();
			handler.handleLoadRequest(Arrays.asList(requests), root, null, "fulldata", "0", null, null);
			return root;
		});
	}

	static IInstance assertLoaded(IRoot root) {
		ISeries ser = root.getStudy(STY).getSeries(SER);
		assertEquals(1, ser.size());
		IInstance inst = ser.iterator().next();
		assertEquals(INS, inst.getDicomObject().getString(Tag.SOPInstanceUID));
		return inst;
	}

	@Test
	public void cgetLoadsTheStudyAndThenThePixels() throws Exception {
		archive();
		DicomArchiveGetHandler handler = new DicomArchiveGetHandler();
		IInstance inst = assertLoaded(load(handler, "cget://ARCHIVE@127.0.0.1:11112/?sty=" + STY));
		// the pixels kept from the full load are dropped, so they come by a C-GET of the image
		((RequestedAppEntity) inst.getSeries().getSeriesLocation()).consumeLoadedPixelData(INS);
		List<IInstance> rest = NetTestData.inSession("net-pixels",
				() -> handler.handleLoadPixels(EventManager.getInstance(), Collections.singletonList(inst), null));
		assertTrue(rest.isEmpty());
		assertNotNull(inst.getPixelContainer());
	}

	/**
	 * A requested study the archive does not have is left out; the study it has still loads.
	 */
	@Test
	public void cgetLoadsTheStudyTheArchiveHasBesideOneItLacks() throws Exception {
		archive();
		assertLoaded(load(new DicomArchiveGetHandler(), "cget://ARCHIVE@127.0.0.1:11112?sty=1.2.3.9",
				"cget://ARCHIVE@127.0.0.1:11112?sty=" + STY));
	}

	@Test
	public void cmoveLoadsTheStudyThroughTheDicomServer() throws Exception {
		archive();
		assertLoaded(load(new DicomArchiveMoveHandler(), "cmove://ARCHIVE@127.0.0.1:11112/?sty=" + STY));
	}

	static DicomObject source(File base) throws Exception {
		NetTestData.instance(new File(base, "SRC"), "Roe^Jane", "P2", "20210101", "1.2.4", "1.2.4.1", "1.2.4.1.1");
		try (DicomInputStream in = new DicomInputStream(new File(base, "SRC/1.2.4.1.1.dcm"))) {
			return in.readDicomObject();
		}
	}

	@Test
	public void cstoreWritesTheInstanceIntoTheArchive() throws Exception {
		File base = NetTestData.archives("ARCHIVE", "SRC");
		DicomObject dcm = source(base);
		JSONObject inf = new JSONObject().put("aet", "ARCHIVE").put("host", "127.0.0.1").put("port", 11112);
		JSONObject rsp = NetTestData.inSession("net-cstore",
				() -> new DicomArchiveMoveHandler().handleStoreRequest(inf, null, Collections.singletonList(dcm)));
		File stored = new File(base, "ARCHIVE/1.2.4.1.1.dcm");
		assertTrue(stored.isFile(), rsp.toString());
		try (DicomInputStream in = new DicomInputStream(stored)) {
			assertEquals("Roe^Jane", in.readDicomObject().getString(Tag.PatientName));
		}
	}

	/**
	 * Storing into a study loaded from a DICOM node: the node comes from the series location.
	 */
	@Test
	public void cstoreTakesTheNodeFromTheSeriesLocation() throws Exception {
		File base = NetTestData.archives("ARCHIVE", "SRC");
		DicomObject dcm = source(base);
		RequestedAppEntity loc = new RequestedAppEntity("ARCHIVE", "127.0.0.1", 11112, "cmove");
		JSONObject rsp = NetTestData.inSession("net-cstore-loc",
				() -> new DicomArchiveMoveHandler().handleStoreRequest(new JSONObject(), loc, Collections.singletonList(dcm)));
		assertTrue(new File(base, "ARCHIVE/1.2.4.1.1.dcm").isFile(), rsp.toString());
	}

	/**
	 * A move request failing before all requests are sent fails the lightweight result, though
	 * the other request succeeds afterwards.
	 */
	@Test
	public void moveErrorBeforeAllRequestsAreSentFailsTheResult() throws Exception {
		RequestedAppEntity ae = new RequestedAppEntity("ARCHIVE", "127.0.0.1", 11112, "cmove");
		LWResponse rsp = new LWResponse(ae, new HashMap<>());
		rsp.notifyRequest();
		rsp.notifyRequest();
		rsp.notifyCompletion(0, 0, 1, 0, 0xA701, "Out of resources", null);
		rsp.notifyCompletion(1, 0, 0, 0, 0, null, null);
		rsp.notifyRequestsFinished();
		assertThrows(DataLoadingException.class, ae::getLWResult);
	}

	@Test
	public void unknownAETitleIsRejected() throws Exception {
		NetTestData.archives();
		DataLoadingException e = assertThrows(DataLoadingException.class, () -> NetTestData.inSession("net-rj", () -> {
			RequestedAppEntity ae = new RequestedAppEntity("NOWHERE", "127.0.0.1", 11112, "cmove");
			ae.add(STY, null, null, null);
			new CFindHandler().querySOPClasses(ae, new ArrayList<>());
			return null;
		}));
		assertEquals("DICOM Communication failed", e.title);
		assertTrue(e.info.contains("called AET: NOWHERE"), e.info);
	}
}
