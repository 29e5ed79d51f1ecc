/*
 * Implements the worklist backend against a remote DICOM worklist server and an HL7 order receiver
 * on the same host. init must run before any other call; it caches the configuration in a static
 * ConfigCache and builds the remote and local application entities. doQuery runs a C-FIND over a
 * fresh association. doAdd, doModify and doRemove compose HL7 ORM messages with Hl7Composer and
 * send each over its own MLLP socket, checking the reply. doProgress and doComplete find entries
 * with the same C-FIND and send MPPS N-CREATE and N-SET, linked through insUidsMpps.
 */
package com.dalvelia.worklist.dcm;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.hl7.Hl7Message;
import com.dalvelia.worklist.IWorklistQuery;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che3.hl7.MLLPConnection;
import org.json.JSONObject;

public class DCMWorklistQuery implements IWorklistQuery
{
	protected NetworkApplicationEntity remoteAE;
	/**
	 * Same host as remoteAE but with the port from the section's hl7 key; used only as the target
	 * of the MLLP sockets.
	 */
	protected NetworkConnection remoteHL7;

	protected String localAET;
	protected NetworkApplicationEntity localAE;
	protected Device device;

	/**
	 * Static: the first init on any instance fills it, and every later instance reuses that
	 * configuration whatever section it is given.
	 */
	protected static ConfigCache conf;

	// MPPS-specific

	/**
	 * The SOPInstanceUID of the performed step created for each worklist entry, by its study and
	 * scheduled step ID.
	 */
	protected Map<String, String> insUidsMpps = new HashMap<String, String>();

	// Inner class

	protected class ConfigCache
	{
		/**
		 * Taken from the worklist section itself or, when that section names a node, from that
		 * node's entry under dicom.datanodes.
		 */
		public String aet;
		public String host;
		public String port;

		protected String portHl7;

		public ConfigCache(IConfig cfg)
		{
			// Read before cfg can be swapped for the node entry, so the HL7 port always comes from
			// the worklist section.
			portHl7 = cfg.getString("hl7");

			if (cfg.hasKey("node")) {
				// dcm peer node
				String node = cfg.getString("node");
				IConfig nodes = ConfigAccess.getConfig().getConfig("dicom.datanodes");
				// For example node = pacs1 reads aet, host and port from dicom.datanodes.pacs1.
				cfg = nodes.getConfig(node);
			}

			aet = cfg.getString("aet");
			host = cfg.getString("host");
			port = cfg.getString("port");
		}
	}

	@Override
	public void init(IConfig cfg) throws Exception
	{
		// this field is static so the config has to be cached but only once
		if (conf == null) {
			conf = new ConfigCache(cfg);
		}

		NetworkConnection remoteConn = new NetworkConnection();
		remoteConn.setHostname(conf.host);
		// A missing or non-numeric port throws NumberFormatException, which WorklistHandler.init
		// catches, leaving no backend loaded.
		remoteConn.setPort(Integer.parseInt(conf.port));
		remoteAE = new NetworkApplicationEntity();
		remoteAE.setAETitle(conf.aet);
		remoteAE.setNetworkConnection(remoteConn);

		remoteHL7 = new NetworkConnection();
		remoteHL7.setHostname(conf.host);
		remoteHL7.setPort(Integer.parseInt(conf.portHl7));

		// client-side
		localAET = getCallingAET();
		// SOP class (worklist find, MPPS), transfer syntax, role
		TransferCapability[] tfc = new TransferCapability[] {
			new TransferCapability("1.2.840.10008.5.1.4.31", new String[] {
				UID.ImplicitVRLittleEndian
			}, "SCU"),
			new TransferCapability("1.2.840.10008.3.1.2.3.3", new String[] {
				UID.ImplicitVRLittleEndian
			}, "SCU"),
		};
		// This connection gets the timeouts set below and also opens the HL7 sockets in doAdd,
		// doModify and doRemove.
		NetworkConnection localConn = new NetworkConnection();
		localAE = new NetworkApplicationEntity();
		localAE.setAssociationAcceptor(true);
		localAE.setAssociationInitiator(true);
		localAE.setAETitle(localAET);
		localAE.setNetworkConnection(localConn);
		localAE.setTransferCapability(tfc);
		device = new Device(localAET);
		device.setNetworkApplicationEntity(localAE);
		device.setNetworkConnection(localConn);

		// Each of the four timeouts is 30000 ms, that is 30 seconds.
		localConn.setRequestTimeout(30000);
		localConn.setAcceptTimeout(30000);
		localConn.setConnectTimeout(30000);
		localConn.setReleaseTimeout(30000);
	}

	protected String getCallingAET()
	{
		IConfig cfg = ConfigAccess.getConfig().getConfig("dicom");
		String findCallingAET;
		try {
			IConfig fnd = cfg.getConfig("cfind");
			findCallingAET = fnd.getString("callingAET");
		}
		catch (Throwable th) {
			System.out.println("{" + EventManager.getInstance().getSessionId()
					+ "} WARN No calling AET configured at \"dicom.cfind.callingAET\"! using DALVELIA as calling AET. ");
			// Any failure to read dicom.cfind.callingAET falls back to "DALVELIA".
			findCallingAET = "DALVELIA";
		}
		return findCallingAET;
	}

	@Override
	public List<DicomObject> doQuery(Map<String, String> keys) throws Exception
	{
		// Only these three keys are used; any other entry of the map is ignored.
		String patId = keys.get("PatientID");
		String patName = keys.get("PatientName");
		String schDate = keys.get("ScheduledProcedureStepStartDate");

		try {
			return query(patId, patName, schDate, null);
		}
		catch (IOException io) {
			// Builds "AET@host:port" from the first remote connection and wraps the IOException in
			// a RuntimeException, so WorklistHandler reports exactly this message.
			String srv = remoteAE.getAETitle() +
					"@" + remoteAE.getNetworkConnection()[0].getHostname() +
					":" + remoteAE.getNetworkConnection()[0].getPort();
			throw new RuntimeException("Communication failed with DICOM Server (" + srv + "): " + io.getMessage(), io);
		}
	}

	protected List<DicomObject> query(String patId, String patName, String schDate, String styUid) throws Exception
	{
		// create association from SCU to SCP
		Association ass = localAE.connect(remoteAE, new NewThreadExecutor("a_worklist"));

		// create DICOM object as template for resulting e.g. Patient ID
		DicomObject dcmKeys = new BasicDicomObject();
		// Null attributes are return keys for the server to fill; those given as parameters are
		// overwritten with matching values below.
		dcmKeys.putNull(Tag.PatientName, VR.PN);
		dcmKeys.putNull(Tag.PatientBirthDate, VR.DA);
		dcmKeys.putNull(Tag.PatientSex, VR.CS);
		dcmKeys.putNull(Tag.PatientID, VR.LO);
		dcmKeys.putNull(Tag.AccessionNumber, VR.SH);
		dcmKeys.putNull(Tag.RequestedProcedureID, VR.SH);
		dcmKeys.putNull(Tag.StudyInstanceUID, VR.UI);
		dcmKeys.putNull(Tag.ScheduledProcedureStepSequence, VR.SQ);
		dcmKeys.putNull(Tag.PerformedProcedureStepID, VR.SH);
		dcmKeys.putNull(Tag.PerformedProcedureStepStatus, VR.CS);

		if (patId != null) {
			dcmKeys.putString(Tag.PatientID, VR.LO, patId);
		}
		if (patName != null) {
			dcmKeys.putString(Tag.PatientName, VR.PN, patName);
		}
		// A date replaces the empty sequence added above with one item holding the date and empty
		// return keys for the scheduled step.
		if (schDate != null) {
			DicomObject sch = new BasicDicomObject();
			sch.putString(Tag.ScheduledProcedureStepStartDate, VR.DA, schDate);
			sch.putNull(Tag.ScheduledProcedureStepStartTime, VR.TM);
			sch.putNull(Tag.ScheduledProcedureStepID, VR.SH);
			sch.putNull(Tag.ScheduledProcedureStepStatus, VR.CS);
			sch.putNull(Tag.ScheduledProcedureStepDescription, VR.LO);
			dcmKeys.putSequence(Tag.ScheduledProcedureStepSequence).addDicomObject(sch);
		}

		// query data according to keys
		DimseRSP resp = ass.cfind("1.2.840.10008.5.1.4.31", 0, dcmKeys, UID.ImplicitVRLittleEndian, Integer.MAX_VALUE);

		List<DicomObject> result = new ArrayList<>();
		// Only pending responses carry a matching dataset; the final status response ends the loop
		// without adding anything.
		while (resp.next()) {
			DicomObject cmd = resp.getCommand();
			if (CommandUtils.isPending(cmd)) {
				DicomObject dcm = resp.getDataset();
				// Keeps only exact PatientID matches, whatever the server returned for the key.
				if (patId != null && !patId.equals(dcm.getString(Tag.PatientID))) {
					continue;
				}

				result.add(dcm);
			}
		}

		// close association
		ass.release(true);

		return result;
	}

	@Override
	public boolean doAdd(JSONObject content) throws Exception
	{
		// Hl7Composer.orderCreate writes generated IDs and UIDs into this object before composing,
		// so the order carries new identifiers.
		DicomObject dcm = DcmUtils.toDcm(content);

		Hl7Message msg = new Hl7Composer().orderCreate(dcm);

		// Each message gets a new socket from the local connection to the HL7 port, closed after
		// the reply is read.
		Socket sock = localAE.getNetworkConnection()[0].connect(remoteHL7);
		MLLPConnection mllp = new MLLPConnection(sock);
		mllp.writeMessage(msg.compose().getBytes());

		// check for ACK
		boolean ok = checkHl7Response(new String(mllp.readMessage()));

		mllp.close();
		return ok;
	}

	@Override
	public boolean doModify(JSONObject content) throws Exception
	{
		DicomObject dcm = DcmUtils.toDcm(content);

		Hl7Message msg = new Hl7Composer().patientUpdate(dcm);

		Socket sock = localAE.getNetworkConnection()[0].connect(remoteHL7);
		MLLPConnection mllp = new MLLPConnection(sock);
		mllp.writeMessage(msg.compose().getBytes());

		// check for ACK
		boolean ok = checkHl7Response(new String(mllp.readMessage()));

		mllp.close();
		return ok;
	}

	/// MPPS

	@Override
	public boolean doProgress(DicomObject dcm) throws Exception
	{
		// Without a PatientID nothing is sent and false is returned, which WorklistHandler still
		// reports as success with c false.
		String patId = dcm.getString(Tag.PatientID);
		if (patId == null) {
			return false;
		}
		String patName = dcm.getString(Tag.PatientName);
		String styUid = dcm.getString(Tag.StudyInstanceUID);
		// Each worklist entry found for this patient gets its own MPPS instance.
		List<DicomObject> wlEntries = query(patId, patName, null, styUid);

		// create association from SCU to SCP
		Association ass = localAE.connect(remoteAE, new NewThreadExecutor("a_worklist"));

		for (int i = 0; i < wlEntries.size(); i++) {
			DicomObject mpps = new MppsComposer().mppsCreate(wlEntries.get(i));
			// Each entry keeps its own step's UID, so doComplete sets every entry's own step.
			String insUidMpps = mpps.getString(Tag.SOPInstanceUID);
			// The key is <StudyInstanceUID>/<ScheduledProcedureStepID of the first step item>.
			// Entries are never removed, so the map grows with every step started.
			insUidsMpps.put(wlEntries.get(i).getString(Tag.StudyInstanceUID) + "/"
					+ wlEntries.get(i).getString(new int[] {Tag.ScheduledProcedureStepSequence, 0, Tag.ScheduledProcedureStepID}), insUidMpps);
			DimseRSP rsp = ass.ncreate("1.2.840.10008.3.1.2.3.3", insUidMpps, mpps, UID.ImplicitVRLittleEndian);
			while (rsp.next()) {
				// A non-success status is only printed; the loop goes on and the method still
				// returns true.
				if (rsp.getCommand().getInt(Tag.Status) != Status.Success) {
					System.out.println("ERROR MPPS-CREATE:\n" + rsp.getCommand());
				}
			}
		}

		// close association
		ass.release(true);

		return true;
	}

	@Override
	public boolean doComplete(DicomObject dcm) throws Exception
	{
		String patId = dcm.getString(Tag.PatientID);
		if (patId == null) {
			return false;
		}
		String patName = dcm.getString(Tag.PatientName);
		String styUid = dcm.getString(Tag.StudyInstanceUID);
		// The entries are looked up again, so the keys built from them must equal those stored by
		// doProgress.
		List<DicomObject> wlEntries = query(patId, patName, null, styUid);

		// create association from SCU to SCP
		Association ass = localAE.connect(remoteAE, new NewThreadExecutor("a_worklist"));

		for (int i = 0; i < wlEntries.size(); i++) {
			// This relies on a prior doProgress for the entry on this same instance; otherwise its
			// UID is null.
			wlEntries.get(i).putString(Tag.SOPInstanceUID, VR.UI, insUidsMpps.get(wlEntries.get(i).getString(Tag.StudyInstanceUID) + "/"
					+ wlEntries.get(i).getString(new int[] {Tag.ScheduledProcedureStepSequence, 0, Tag.ScheduledProcedureStepID})));
			DicomObject mpps = new MppsComposer().mppsCompleted(wlEntries.get(i));
			// The N-SET targets the UID just copied in from insUidsMpps.
			DimseRSP rsp = ass.nset("1.2.840.10008.3.1.2.3.3", mpps.getString(Tag.SOPInstanceUID), mpps, UID.ImplicitVRLittleEndian);
			while (rsp.next()) {
				if (rsp.getCommand().getInt(Tag.Status) != Status.Success) {
					System.out.println("ERROR MPPS-SET:\n" + rsp.getCommand());
				}
			}
		}

		// close association
		ass.release(true);

		return true;
	}

	// Removal

	@Override
	public boolean doRemove(JSONObject content) throws Exception
	{
		DicomObject dcm = DcmUtils.toDcm(content);
		String patId = dcm.getString(Tag.PatientID);
		if (patId == null) {
			return false;
		}
		String patName = dcm.getString(Tag.PatientName);
		String styUid = dcm.getString(Tag.StudyInstanceUID);
		// With a RequestedProcedureID, the given object itself is cancelled as one order;
		// otherwise every worklist entry found for the patient is cancelled.
		List<DicomObject> wlEntries = dcm.containsValue(Tag.RequestedProcedureID) ?
				Collections.singletonList(dcm) :
				query(patId, patName, null, styUid);

		// Starts true, so an empty entry list returns true; &= still sends every remaining cancel
		// after a rejected reply, and the result ends false.
		boolean ok = true;
		for (int i = 0; i < wlEntries.size(); i++) {
			DicomObject wlEntry = wlEntries.get(i);
			Hl7Message msg = new Hl7Composer().orderCancel(wlEntry);

			Socket sock = localAE.getNetworkConnection()[0].connect(remoteHL7);
			MLLPConnection mllp = new MLLPConnection(sock);
			mllp.writeMessage(msg.compose().getBytes());

			// check for ACK
			ok &= checkHl7Response(new String(mllp.readMessage()));

			mllp.close();
		}
		return ok;
	}

	// Helper

	protected boolean checkHl7Response(String resp)
	{
		// Accepts only replies containing an MSA segment with acknowledgement code AA; any other
		// reply is printed with the session id and yields false.
		if (!resp.contains("MSA|AA|")) {
			System.out.println("{" + EventManager.getInstance().getSessionId() + "} Error: Hl7 response is: " + resp);
			return false;
		}
		return true;
	}
}
