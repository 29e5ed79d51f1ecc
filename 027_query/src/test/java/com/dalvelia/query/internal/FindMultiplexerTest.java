package com.dalvelia.query.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvelia.data.dicom.NetTestData;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

/**
 * A C-FIND sent to two nodes at once: the results are merged, a study both hold comes once and
 * names both in its retrieve location, and a node that refuses fails the whole query.
 */
public class FindMultiplexerTest {

	static final DataNode A = new DataNode("A", "AE_A", "127.0.0.1", 11112, null, "cmove://AE_A@127.0.0.1:11112", null, null);
	static final DataNode B = new DataNode("B", "AE_B", "127.0.0.1", 11113, null, "cmove://AE_B@127.0.0.1:11113", null, null);

	static List<DicomObject> find() throws Exception {
		DicomObject keys = new BasicDicomObject();
		keys.putString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
		keys.putNull(Tag.PatientID, VR.LO);
		keys.putNull(Tag.StudyInstanceUID, VR.UI);
		return NetTestData.inSession("net-mux", () -> new FindMultiplexer().doFind(keys, Arrays.asList(A, B), Integer.MAX_VALUE));
	}

	@Test
	public void resultsOfTwoNodesAreMerged() throws Exception {
		File base = NetTestData.archives("AE_A", "AE_B");
		NetTestData.instance(new File(base, "AE_A"), "Doe^John", "P1", "20200315", "1.2.5", "1.2.5.1", "1.2.5.1.1");
		NetTestData.instance(new File(base, "AE_A"), "Roe^Jane", "P2", "20210101", "1.2.6", "1.2.6.1", "1.2.6.1.1");
		NetTestData.instance(new File(base, "AE_B"), "Doe^John", "P1", "20200315", "1.2.5", "1.2.5.1", "1.2.5.1.1");
		List<DicomObject> res = find();
		assertEquals(2, res.size());
		assertEquals("1.2.5", res.get(0).getString(Tag.StudyInstanceUID));
		assertEquals("A,B", res.get(0).getString(Tag.RetrieveLocationUID));
		assertEquals("A", res.get(1).getString(Tag.RetrieveLocationUID));
		assertEquals("cmove://AE_A@127.0.0.1:11112", res.get(1).getString(Tag.RetrieveURL));
	}

	@Test
	public void oneRefusingNodeFailsTheQuery() throws Exception {
		NetTestData.archives("AE_A");
		assertThrows(CFindException.class, FindMultiplexerTest::find);
	}
}
