package com.dalvelia.data.dicom.internal.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.data.dicom.NetTestData;
import com.dalvelia.data.dicom.internal.handata.FullHandler;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.junit.jupiter.api.Test;

/**
 * The DICOM server's store AE (DALVELIA_HW in cfg.xml) taking C-STORE requests of another AE.
 */
public class DicomServerTest {

	static int store(DicomObject dcm) throws Exception {
		NetworkApplicationEntity scu = new NetworkApplicationEntity();
		scu.setAETitle("MODALITY");
		scu.setTransferCapability(new TransferCapability[] {
				new TransferCapability(NetTestData.CT, new String[] { UID.ExplicitVRLittleEndian }, "SCU") });
		NetworkApplicationEntity server = new NetworkApplicationEntity();
		server.setAETitle("DALVELIA_HW");
		DimseRSP rsp = scu.connect(server, new NewThreadExecutor("scu")).cstore(NetTestData.CT,
				dcm.getString(Tag.SOPInstanceUID), 0,
				(out, ts) -> new DicomOutputStream(out).writeDataset(dcm, ts), UID.ExplicitVRLittleEndian);
		rsp.next();
		return rsp.getCommand().getInt(Tag.Status);
	}

	@Test
	public void storeIsHandedToTheLoadWaitingForItsSeries() throws Exception {
		File base = NetTestData.archives("ARCHIVE");
		DicomObject dcm = NetTestData.instance(new File(base, "ARCHIVE"), "Doe^John", "P1", "20200315", "1.2.7", "1.2.7.1", "1.2.7.1.1");
		Map<String, List<DicomObject>> series = new HashMap<>();
		FullHandler load = NetTestData.inSession("net-server", () -> {
			RequestedAppEntity ae = new RequestedAppEntity("ARCHIVE", "127.0.0.1", 11112, "cmove");
			ae.add("1.2.7", null, null, null);
			FullHandler h = new FullHandler(series, 1, null);
			h.setRequestedAppEntity(ae);
			DicomServer.getInstance().registerDataHandler(4711, h);
			return h;
		});
		assertEquals(0, store(dcm));
		assertEquals(1, series.get("1.2.7.1").size());
		assertEquals(1, load.getNumberOfInstancesLoaded());
	}

	@Test
	public void storeThatNoLoadWaitsForIsRefused() throws Exception {
		File base = NetTestData.archives("ARCHIVE");
		DicomObject dcm = NetTestData.instance(new File(base, "ARCHIVE"), "Roe^Jane", "P2", "20200316", "1.2.8", "1.2.8.1", "1.2.8.1.1");
		NetTestData.inSession("net-server", DicomServer::getInstance);
		assertEquals(0xC099, store(dcm));
	}
}
