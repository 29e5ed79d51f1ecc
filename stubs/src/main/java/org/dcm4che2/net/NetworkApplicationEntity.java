// Stand-in for the dcm4che2 class org.dcm4che2.net.NetworkApplicationEntity, written for this project.
//
// A plain stand-in, not a network stack. Connecting to a remote application entity opens no socket:
// the remote AE is the folder <base>/<AE title>, where <base> is the folder named by the system
// property "dcm4che2.net.folder"; host and port are not used. The folder's DICOM Part 10 files
// (those right in it, not in subfolders; other files are passed over) are the remote's instances
// and worklist entries: C-FIND matches them, C-MOVE and C-GET send them, C-STORE writes
// <SOP instance UID>.dcm into it, N-CREATE and N-SET keep their instance in
// <folder>/<SOP class UID>/<SOP instance UID>.dcm. An AE title without a folder
// (or no property set) is rejected with A-ASSOCIATE-RJ (called AE title not recognized).
// An application entity of this process whose device listens (Device.startListening,
// NetworkConnection.bind) is reachable by its AE title too: it is the destination of C-MOVE, and
// C-STORE and N-CREATE sent to it reach the services registered with it.
package org.dcm4che2.net;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.dcm4che2.net.pdu.AAssociateRJ;
import org.dcm4che2.net.service.NCreateService;
import org.dcm4che2.net.service.StorageService;

public class NetworkApplicationEntity {

	/** The system property naming the folder whose subfolders are the remote AEs. */
	public static final String FOLDER_PROPERTY = "dcm4che2.net.folder";

	/** The listening application entities of this process by AE title. */
	static final Map<String, NetworkApplicationEntity> listening =
			new ConcurrentHashMap<String, NetworkApplicationEntity>();

	private String aet;
	private NetworkConnection[] conns = {};
	private TransferCapability[] tcs = {};
	private final List<Object> services = new ArrayList<Object>();

	public String getAETitle() {
		return aet;
	}

	public void setAETitle(String aet) {
		this.aet = aet;
	}

	/** Kept for the callers: any entity here may accept and initiate. */
	public void setAssociationAcceptor(boolean acceptor) {
	}

	/** Kept for the callers: any entity here may accept and initiate. */
	public void setAssociationInitiator(boolean initiator) {
	}

	/** Kept for the callers: every entity is installed. */
	public void setInstalled(boolean installed) {
	}

	/** Kept for the callers: responses are given at once. */
	public void setDimseRspTimeout(int timeout) {
	}

	public NetworkConnection[] getNetworkConnection() {
		return conns;
	}

	public void setNetworkConnection(NetworkConnection conn) {
		this.conns = new NetworkConnection[] { conn };
	}

	boolean uses(NetworkConnection conn) {
		return Arrays.asList(conns).contains(conn);
	}

	public void setTransferCapability(TransferCapability[] tcs) {
		this.tcs = tcs;
	}

	/** This entity's transfer capability for cuid in the role SCP or SCU, or null. */
	TransferCapability getTransferCapability(String cuid, boolean scp) {
		for (TransferCapability tc : tcs)
			if (tc.getSopClass().equals(cuid) && tc.isSCP() == scp)
				return tc;
		return null;
	}

	public void register(StorageService service) {
		services.add(service);
	}

	public void register(NCreateService service) {
		services.add(service);
	}

	/** The registered storage service for cuid, or null. */
	StorageService getStorageService(String cuid) {
		for (Object s : services)
			if (s instanceof StorageService
					&& Arrays.asList(((StorageService) s).getSopClasses()).contains(cuid))
				return (StorageService) s;
		return null;
	}

	/** The registered N-CREATE service for cuid, or null. */
	NCreateService getNCreateService(String cuid) {
		for (Object s : services)
			if (s instanceof NCreateService
					&& Arrays.asList(((NCreateService) s).getSopClasses()).contains(cuid))
				return (NCreateService) s;
		return null;
	}

	/**
	 * An association with the remote AE: an entity of this process listening under its AE title, or
	 * else its folder. The executor runs C-MOVE and C-GET, whose responses come asynchronously.
	 */
	public Association connect(NetworkApplicationEntity remoteAE, Executor executor)
			throws IOException {
		String called = remoteAE.getAETitle();
		NetworkApplicationEntity peer = called != null ? listening.get(called) : null;
		if (peer != null)
			return new Association(this, called, null, peer, executor);
		String base = System.getProperty(FOLDER_PROPERTY);
		File folder = base != null && called != null ? new File(base, called) : null;
		if (folder == null || !folder.isDirectory())
			throw new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT,
					AAssociateRJ.SOURCE_SERVICE_USER, AAssociateRJ.REASON_CALLED_AET_NOT_RECOGNIZED);
		return new Association(this, called, folder, null, executor);
	}
}
