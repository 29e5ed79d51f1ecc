// Stand-in for the dcm4che2 class org.dcm4che2.net.Association, written for this project: an
// association with a remote AE that is a folder of DICOM files, or an AE of this process (see
// NetworkApplicationEntity for the rule). The remote accepts what this side offers.
// C-FIND matches the folder's files against the keys (PS3.4 C.2.2.2: an empty key matches all,
// * and ? are wildcards, a list of values matches any of them, a-b is a range of dates or times,
// a sequence key with an item matches the items of the file's sequence) and answers one pending
// response per match (one per patient, study, series or image at that query level) and then the
// final status. C-MOVE and C-GET send each matching file with a C-STORE request to the storage
// service of the move destination (an AE of this process) or of this side, or store it into the
// folder of a move destination that is a folder, and then call the response handler with the counts
// of sub-operations, on the executor's thread. The associations this process opened and has not
// released are listed by getOpenAssociations (not in dcm4che2: the IHE monitor shows them).
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.media.FileMetaInformation;
import org.dcm4che2.net.service.NCreateService;
import org.dcm4che2.net.service.StorageService;
import org.dcm4che2.util.UIDUtils;

public class Association {

	// Command fields (PS3.7 E.1)
	private static final int C_STORE_RQ = 0x0001;
	private static final int C_GET_RQ = 0x0010;
	private static final int C_FIND_RQ = 0x0020;
	private static final int C_MOVE_RQ = 0x0021;
	private static final int N_SET_RQ = 0x0120;
	private static final int N_CREATE_RQ = 0x0140;

	// Status codes (PS3.7 Annex C, PS3.4 C.4)
	private static final int PENDING = 0xFF00;
	private static final int CANCEL = 0xFE00;
	private static final int SUBOPERATIONS_FAILED = 0xB000;
	private static final int MOVE_DESTINATION_UNKNOWN = 0xA801;
	private static final int UNABLE_TO_PROCESS = 0xC000;
	private static final int SOP_CLASS_NOT_SUPPORTED = 0x0122;
	private static final int NO_SUCH_SOP_INSTANCE = 0x0112;
	private static final int PROCESSING_FAILURE = 0x0110;

	/** (0020,1206) Number of Study Related Series */
	private static final int NUMBER_OF_STUDY_RELATED_SERIES = 0x00201206;

	private static final String NO_PIXEL_DATA = "1.2.840.10008.1.2.4.96";
	private static final List<String> UNCOMPRESSED = Arrays.asList(UID.ImplicitVRLittleEndian,
			UID.ExplicitVRLittleEndian, UID.ExplicitVRBigEndian);

	/** The AE of this process on this side. */
	private final NetworkApplicationEntity ae;
	private final String callingAET;
	private final String calledAET;
	/** The remote: a folder, or else an AE of this process. */
	private final File folder;
	private final NetworkApplicationEntity peer;
	private final Executor executor;

	private static final Set<Association> open = ConcurrentHashMap.newKeySet();

	private int msgId;
	/** Requests whose responses are still to come. */
	private int outstanding;
	/** On the side that takes a request: the response written to it. */
	private DicomObject rspCmd;
	private DicomObject rspData;

	Association(NetworkApplicationEntity ae, String calledAET, File folder,
			NetworkApplicationEntity peer, Executor executor) {
		this.ae = ae;
		this.callingAET = ae.getAETitle();
		this.calledAET = calledAET;
		this.folder = folder;
		this.peer = peer;
		this.executor = executor;
		open.add(this);
	}

	/** The associations opened by connect and not released yet. */
	public static List<Association> getOpenAssociations() {
		return new ArrayList<Association>(open);
	}

	/** The side of an AE of this process that takes a request from callingAET. */
	private Association(NetworkApplicationEntity ae, String callingAET) {
		this.ae = ae;
		this.callingAET = callingAET;
		this.calledAET = ae.getAETitle();
		this.folder = null;
		this.peer = null;
		this.executor = null;
	}

	public String getCallingAET() {
		return callingAET;
	}

	public String getCalledAET() {
		return calledAET;
	}

	public TransferCapability getTransferCapabilityAsSCU(String cuid) {
		return ae.getTransferCapability(cuid, false);
	}

	public TransferCapability getTransferCapabilityAsSCP(String cuid) {
		return ae.getTransferCapability(cuid, true);
	}

	public DimseRSP cfind(String cuid, int priority, DicomObject keys, String tsuid, int autoCancel)
			throws IOException, InterruptedException {
		DicomObject rq = request(C_FIND_RQ, cuid, null, false);
		FutureDimseRSP rsp = new FutureDimseRSP();
		int n = 0;
		for (DicomObject match : find(keys)) {
			if (autoCancel > 0 && n++ == autoCancel) {
				rsp.onDimseRSP(this, CommandUtils.mkRSP(rq, CANCEL), null);
				return rsp;
			}
			DicomObject pending = CommandUtils.mkRSP(rq, PENDING);
			pending.putInt(CommandUtils.DATA_SET_TYPE, VR.US, 0);
			rsp.onDimseRSP(this, pending, match);
		}
		rsp.onDimseRSP(this, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS), null);
		return rsp;
	}

	public void cmove(String cuid, int priority, DicomObject keys, String tsuid, String destination,
			DimseRSPHandler rspHandler) throws IOException, InterruptedException {
		DicomObject rq = request(C_MOVE_RQ, cuid, null, false);
		rq.putString(CommandUtils.MOVE_DESTINATION, VR.AE, destination);
		retrieve(rq, keys, destination != null ? NetworkApplicationEntity.listening.get(destination)
				: null, rspHandler);
	}

	public void cget(String cuid, int priority, DicomObject keys, String tsuid,
			DimseRSPHandler rspHandler) throws IOException, InterruptedException {
		retrieve(request(C_GET_RQ, cuid, null, false), keys, ae, rspHandler);
	}

	public DimseRSP cget(String cuid, int priority, DicomObject keys, String tsuid)
			throws IOException, InterruptedException {
		FutureDimseRSP rsp = new FutureDimseRSP();
		cget(cuid, priority, keys, tsuid, rsp);
		return rsp;
	}

	public DimseRSP cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid)
			throws IOException, InterruptedException {
		DicomObject rq = request(C_STORE_RQ, cuid, iuid, true);
		PDVOutputStream out = new PDVOutputStream();
		data.writeTo(out, tsuid);
		FutureDimseRSP rsp = new FutureDimseRSP();
		if (peer != null) {
			rsp.onDimseRSP(this, deliver(peer, callingAET, rq, out.toByteArray(), tsuid), null);
		} else {
			writeFile(new File(folder, iuid + ".dcm"), cuid, iuid, out.toByteArray(), tsuid);
			rsp.onDimseRSP(this, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS), null);
		}
		return rsp;
	}

	public DimseRSP ncreate(String cuid, String iuid, DicomObject attrs, String tsuid)
			throws IOException, InterruptedException {
		if (iuid == null)
			iuid = UIDUtils.createUID();
		DicomObject rq = request(N_CREATE_RQ, cuid, iuid, true);
		FutureDimseRSP rsp = new FutureDimseRSP();
		if (peer != null) {
			NCreateService service = peer.getNCreateService(cuid);
			Association rcv = new Association(peer, callingAET);
			if (service == null) {
				rsp.onDimseRSP(this, status(rq, SOP_CLASS_NOT_SUPPORTED, null), null);
			} else {
				try {
					service.ncreate(rcv, 1, rq, attrs);
					rsp.onDimseRSP(this, rcv.waitRsp(), rcv.rspData);
				} catch (DicomServiceException e) {
					rsp.onDimseRSP(this, status(rq, e.getStatus(), e.getMessage()), null);
				}
			}
		} else {
			DicomObject dcm = new BasicDicomObject();
			attrs.copyTo(dcm);
			writeNormalized(cuid, iuid, dcm, tsuid);
			rsp.onDimseRSP(this, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS), null);
		}
		return rsp;
	}

	public DimseRSP nset(String cuid, String iuid, DicomObject attrs, String tsuid)
			throws IOException, InterruptedException {
		DicomObject rq = request(N_SET_RQ, cuid, null, true);
		rq.putString(CommandUtils.REQUESTED_SOP_INSTANCE_UID, VR.UI, iuid);
		requireFolder("N-SET");
		File f = new File(new File(folder, cuid), iuid + ".dcm");
		FutureDimseRSP rsp = new FutureDimseRSP();
		if (!f.isFile()) {
			rsp.onDimseRSP(this, status(rq, NO_SUCH_SOP_INSTANCE, null), null);
			return rsp;
		}
		DicomObject dcm;
		try (DicomInputStream in = new DicomInputStream(f)) {
			dcm = in.readDicomObject();
		}
		attrs.copyTo(dcm);
		writeNormalized(cuid, iuid, dcm, tsuid);
		rsp.onDimseRSP(this, CommandUtils.mkRSP(rq, CommandUtils.SUCCESS), null);
		return rsp;
	}

	public void writeDimseRSP(int pcid, DicomObject cmd) throws IOException {
		writeDimseRSP(pcid, cmd, null);
	}

	public synchronized void writeDimseRSP(int pcid, DicomObject cmd, DicomObject data)
			throws IOException {
		rspCmd = cmd;
		rspData = data;
		notifyAll();
	}

	/** Waits until the responses to all C-MOVE and C-GET requests have come. */
	public synchronized void waitForDimseRSP() throws InterruptedException {
		while (outstanding > 0)
			wait();
	}

	public void release(boolean waitForRSP) throws InterruptedException {
		if (waitForRSP)
			waitForDimseRSP();
		open.remove(this);
	}

	private synchronized int nextMsgId() {
		return ++msgId;
	}

	private DicomObject request(int commandField, String cuid, String iuid, boolean withData)
			throws IOException {
		if (getTransferCapabilityAsSCU(cuid) == null)
			throw new IOException("No presentation context for " + cuid + " with " + calledAET);
		return CommandUtils.mkRQ(commandField, nextMsgId(), cuid, iuid, withData);
	}

	private static DicomObject status(DicomObject rq, int status, String comment) {
		DicomObject rsp = CommandUtils.mkRSP(rq, status);
		if (comment != null)
			rsp.putString(Tag.ErrorComment, VR.LO, comment);
		return rsp;
	}

	private void requireFolder(String op) throws IOException {
		if (folder == null)
			throw new IOException(calledAET + " offers no " + op);
	}

	/** The Part 10 files right in the folder, each read whole, with its transfer syntax. */
	private List<Object[]> instances() throws IOException {
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		List<Object[]> list = new ArrayList<Object[]>();
		for (File f : files) {
			try (DicomInputStream in = new DicomInputStream(f)) {
				if (in.getPreamble() != null)
					list.add(new Object[] { in.readDicomObject(), in.getTransferSyntax().uid() });
			} catch (IOException | RuntimeException e) {
				System.out.println("WARN " + f + " skipped: " + e);
			}
		}
		return list;
	}

	/**
	 * One response per match: the keys with the values of the first matching file of each patient,
	 * study, series or image (by the query level), or of each file without a level (worklist).
	 */
	private List<DicomObject> find(DicomObject keys) throws IOException {
		requireFolder("C-FIND");
		String level = keys.getString(Tag.QueryRetrieveLevel);
		int unique = "PATIENT".equals(level) ? Tag.PatientID
				: "STUDY".equals(level) ? Tag.StudyInstanceUID
				: "SERIES".equals(level) ? Tag.SeriesInstanceUID
				: "IMAGE".equals(level) ? Tag.SOPInstanceUID : 0;
		Map<String, List<DicomObject>> groups = new LinkedHashMap<String, List<DicomObject>>();
		List<Object[]> all = instances();
		for (int i = 0; i < all.size(); i++) {
			DicomObject dcm = (DicomObject) all.get(i)[0];
			String key = unique != 0 ? dcm.getString(unique) : null;
			groups.computeIfAbsent(key != null ? key : "#" + i, k -> new ArrayList<DicomObject>())
					.add(dcm);
		}
		List<DicomObject> result = new ArrayList<DicomObject>();
		for (List<DicomObject> group : groups.values()) {
			for (DicomObject dcm : group) {
				DicomObject attrs = new BasicDicomObject();
				dcm.copyTo(attrs);
				putGroupAttributes(keys, group, attrs);
				if (matches(keys, attrs)) {
					result.add(fill(keys, attrs));
					break;
				}
			}
		}
		return result;
	}

	/** The attributes asked for that tell of the whole patient, study or series. */
	private static void putGroupAttributes(DicomObject keys, List<DicomObject> group,
			DicomObject attrs) {
		if (keys.contains(Tag.ModalitiesInStudy))
			attrs.putStrings(Tag.ModalitiesInStudy, VR.CS, distinct(group, Tag.Modality));
		if (keys.contains(Tag.SOPClassesInStudy))
			attrs.putStrings(Tag.SOPClassesInStudy, VR.UI, distinct(group, Tag.SOPClassUID));
		if (keys.contains(NUMBER_OF_STUDY_RELATED_SERIES))
			attrs.putString(NUMBER_OF_STUDY_RELATED_SERIES, VR.IS,
					Integer.toString(distinct(group, Tag.SeriesInstanceUID).length));
		if (keys.contains(Tag.NumberOfStudyRelatedInstances))
			attrs.putString(Tag.NumberOfStudyRelatedInstances, VR.IS, Integer.toString(group.size()));
		if (keys.contains(Tag.NumberOfSeriesRelatedInstances))
			attrs.putString(Tag.NumberOfSeriesRelatedInstances, VR.IS, Integer.toString(group.size()));
	}

	private static String[] distinct(List<DicomObject> group, int tag) {
		Set<String> values = new LinkedHashSet<String>();
		for (DicomObject dcm : group) {
			String v = dcm.getString(tag);
			if (v != null)
				values.add(v);
		}
		return values.toArray(new String[values.size()]);
	}

	/** Whether attrs matches every key (PS3.4 C.2.2.2); private keys are not matched. */
	private static boolean matches(DicomObject keys, DicomObject attrs) {
		for (Iterator<DicomElement> it = keys.iterator(); it.hasNext();) {
			DicomElement k = it.next();
			int tag = k.tag();
			if (tag == Tag.SpecificCharacterSet || tag == Tag.QueryRetrieveLevel
					|| (tag >>> 16 & 1) == 1)
				continue;
			if (k.vr() == VR.SQ) {
				DicomObject item = k.getDicomObject();
				if (item == null || item.isEmpty())
					continue;
				DicomElement sq = attrs.get(tag);
				if (sq == null || !sq.hasItems() || !anyItemMatches(item, sq))
					return false;
				continue;
			}
			String[] want = keys.getStrings(tag);
			if (want == null || want.length == 1 && want[0].equals("*"))
				continue;
			String[] have = attrs.getStrings(tag);
			if (!anyValueMatches(k.vr(), want, have))
				return false;
		}
		return true;
	}

	private static boolean anyItemMatches(DicomObject keyItem, DicomElement sq) {
		for (int i = 0; i < sq.countItems(); i++)
			if (matches(keyItem, sq.getDicomObject(i)))
				return true;
		return false;
	}

	private static boolean anyValueMatches(VR vr, String[] want, String[] have) {
		if (have != null)
			for (String w : want)
				for (String h : have)
					if (valueMatches(vr, w, h))
						return true;
		return false;
	}

	/**
	 * Range matching for DA, TM and DT ("a-b", "a-", "-b"; a value is cut to the length of the
	 * upper bound, so "-12" takes 12:59), wildcards for the others but UI, else the same value (for
	 * PN in any case).
	 */
	private static boolean valueMatches(VR vr, String w, String h) {
		boolean dateTime = vr == VR.DA || vr == VR.TM || vr == VR.DT;
		int dash = w.indexOf('-');
		if (dateTime && dash >= 0) {
			String lo = w.substring(0, dash);
			String hi = w.substring(dash + 1);
			return (lo.isEmpty() || h.compareTo(lo) >= 0) && (hi.isEmpty()
					|| h.substring(0, Math.min(h.length(), hi.length())).compareTo(hi) <= 0);
		}
		if (!dateTime && vr != VR.UI && (w.indexOf('*') >= 0 || w.indexOf('?') >= 0)) {
			StringBuilder re = new StringBuilder();
			for (char c : w.toCharArray())
				re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			return Pattern.compile(re.toString(), vr == VR.PN ? Pattern.CASE_INSENSITIVE : 0)
					.matcher(h).matches();
		}
		return vr == VR.PN ? w.equalsIgnoreCase(h) : w.equals(h);
	}

	/**
	 * The response: each key with the value of attrs (empty where attrs has none), the matching
	 * items of a sequence key with an item, and the character set of attrs.
	 */
	private static DicomObject fill(DicomObject keys, DicomObject attrs) {
		DicomObject rsp = new BasicDicomObject();
		for (Iterator<DicomElement> it = keys.iterator(); it.hasNext();) {
			DicomElement k = it.next();
			DicomElement a = attrs.get(k.tag());
			DicomObject item = k.vr() == VR.SQ ? k.getDicomObject() : null;
			if (k.tag() == Tag.QueryRetrieveLevel) {
				rsp.add(k);
			} else if (item != null && !item.isEmpty() && a != null && a.hasItems()) {
				DicomElement sq = rsp.putSequence(k.tag());
				for (int i = 0; i < a.countItems(); i++)
					if (matches(item, a.getDicomObject(i)))
						sq.addDicomObject(fill(item, a.getDicomObject(i)));
			} else if (a != null) {
				rsp.add(a);
			} else {
				rsp.putNull(k.tag(), k.vr());
			}
		}
		DicomElement cs = attrs.get(Tag.SpecificCharacterSet);
		if (cs != null)
			rsp.add(cs);
		return rsp;
	}

	/**
	 * On the executor: sends each file that matches the keys to dest (C-STORE sub-operations) and
	 * then gives the handler the final response with the counts.
	 */
	private void retrieve(final DicomObject rq, final DicomObject keys,
			final NetworkApplicationEntity dest, final DimseRSPHandler rspHandler) throws IOException {
		requireFolder(rq.getInt(CommandUtils.COMMAND_FIELD) == C_GET_RQ ? "C-GET" : "C-MOVE");
		rspHandler.setMsgId(rq.getInt(CommandUtils.MESSAGE_ID));
		synchronized (this) {
			outstanding++;
		}
		executor.execute(() -> {
			try {
				rspHandler.onDimseRSP(this, sendMatches(rq, keys, dest), null);
			} finally {
				synchronized (this) {
					outstanding--;
					notifyAll();
				}
			}
		});
	}

	private DicomObject sendMatches(DicomObject rq, DicomObject keys, NetworkApplicationEntity dest) {
		String destination = rq.getString(CommandUtils.MOVE_DESTINATION);
		String net = System.getProperty(NetworkApplicationEntity.FOLDER_PROPERTY);
		File destFolder = dest == null && destination != null && net != null ? new File(net, destination) : null;
		if (dest == null && (destFolder == null || !destFolder.isDirectory()))
			return status(rq, MOVE_DESTINATION_UNKNOWN, "Move destination unknown: " + destination);
		int completed = 0, warning = 0, failed = 0;
		try {
			for (Object[] inst : instances()) {
				DicomObject dcm = (DicomObject) inst[0];
				if (!matches(keys, dcm))
					continue;
				int status = dest != null ? send(dest, rq, dcm, (String) inst[1]).getInt(Tag.Status)
						: store(destFolder, dcm, (String) inst[1]);
				if (status == CommandUtils.SUCCESS)
					completed++;
				else if ((status & 0xF000) == 0xB000)
					warning++;
				else
					failed++;
			}
		} catch (IOException | InterruptedException e) {
			return status(rq, UNABLE_TO_PROCESS, e.getMessage());
		}
		DicomObject rsp = CommandUtils.mkRSP(rq, failed > 0 ? SUBOPERATIONS_FAILED : CommandUtils.SUCCESS);
		rsp.putInt(Tag.NumberOfCompletedSuboperations, VR.US, completed);
		rsp.putInt(Tag.NumberOfWarningSuboperations, VR.US, warning);
		rsp.putInt(Tag.NumberOfFailedSuboperations, VR.US, failed);
		return rsp;
	}

	/**
	 * One C-STORE sub-operation from the folder's AE: the file's data set in its transfer syntax, in
	 * the "no pixel data" one where dest takes that instead, or in another uncompressed one where
	 * dest takes only that.
	 */
	/** A move to a remote AE that is a folder: it stores the file. */
	private static int store(File destFolder, DicomObject dcm, String tsuid) throws IOException {
		String cuid = dcm.getString(Tag.SOPClassUID, dcm.getString(Tag.MediaStorageSOPClassUID));
		String iuid = dcm.getString(Tag.SOPInstanceUID, dcm.getString(Tag.MediaStorageSOPInstanceUID));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		new DicomOutputStream(data).writeDataset(dcm, tsuid);
		writeFile(new File(destFolder, iuid + ".dcm"), cuid, iuid, data.toByteArray(), tsuid);
		return CommandUtils.SUCCESS;
	}

	private DicomObject send(NetworkApplicationEntity dest, DicomObject retrieveRq, DicomObject dcm,
			String tsuid) throws IOException, InterruptedException {
		String cuid = dcm.getString(Tag.SOPClassUID, dcm.getString(Tag.MediaStorageSOPClassUID));
		String iuid = dcm.getString(Tag.SOPInstanceUID, dcm.getString(Tag.MediaStorageSOPInstanceUID));
		DicomObject rq = CommandUtils.mkRQ(C_STORE_RQ, nextMsgId(), cuid, iuid, true);
		if (retrieveRq.getInt(CommandUtils.COMMAND_FIELD) == C_MOVE_RQ) {
			rq.putString(CommandUtils.MOVE_ORIGINATOR_AET, VR.AE, callingAET);
			rq.putInt(Tag.MoveOriginatorMessageID, VR.US, retrieveRq.getInt(CommandUtils.MESSAGE_ID));
		}
		TransferCapability tc = dest.getTransferCapability(cuid, true);
		if (tc != null && !Arrays.asList(tc.getTransferSyntax()).contains(tsuid)
				&& Arrays.asList(tc.getTransferSyntax()).contains(NO_PIXEL_DATA)) {
			// the data set without its pixels, encoded as explicit VR little endian
			dcm = dcm.exclude(new int[] { Tag.PixelData });
			tsuid = NO_PIXEL_DATA;
		} else if (tc != null && !Arrays.asList(tc.getTransferSyntax()).contains(tsuid)
				&& UNCOMPRESSED.contains(tsuid))
			for (String ts : tc.getTransferSyntax())
				if (UNCOMPRESSED.contains(ts)) {
					tsuid = ts;
					break;
				}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		new DicomOutputStream(data).writeDataset(dcm, tsuid);
		return deliver(dest, calledAET, rq, data.toByteArray(), tsuid);
	}

	/** A C-STORE request to the storage service of an AE of this process, and its response. */
	private static DicomObject deliver(NetworkApplicationEntity dest, String callingAET,
			DicomObject rq, byte[] data, String tsuid) throws InterruptedException {
		String cuid = rq.getString(CommandUtils.AFFECTED_SOP_CLASS_UID);
		StorageService service = dest.getStorageService(cuid);
		TransferCapability tc = dest.getTransferCapability(cuid, true);
		if (service == null || tc == null || !Arrays.asList(tc.getTransferSyntax()).contains(tsuid))
			return status(rq, SOP_CLASS_NOT_SUPPORTED, dest.getAETitle() + " does not take " + cuid
					+ " in " + tsuid);
		Association rcv = new Association(dest, callingAET);
		try {
			service.cstore(rcv, 1, rq, new PDVInputStream(data), tsuid);
		} catch (DicomServiceException e) {
			return status(rq, e.getStatus(), e.getMessage());
		} catch (IOException | RuntimeException e) {
			return status(rq, PROCESSING_FAILURE, e.toString());
		}
		return rcv.waitRsp();
	}

	private synchronized DicomObject waitRsp() throws InterruptedException {
		while (rspCmd == null)
			wait();
		return rspCmd;
	}

	/** N-CREATE and N-SET keep their instance as <folder>/<SOP class UID>/<SOP instance UID>.dcm. */
	private void writeNormalized(String cuid, String iuid, DicomObject dcm, String tsuid)
			throws IOException {
		requireFolder("N-CREATE");
		dcm.putString(Tag.SOPClassUID, VR.UI, cuid);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, iuid);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		new DicomOutputStream(data).writeDataset(dcm, tsuid);
		File dir = new File(folder, cuid);
		dir.mkdirs();
		writeFile(new File(dir, iuid + ".dcm"), cuid, iuid, data.toByteArray(), tsuid);
	}

	/** A Part 10 file: file meta information, then the data set as encoded in tsuid. */
	private static void writeFile(File f, String cuid, String iuid, byte[] data, String tsuid)
			throws IOException {
		DicomObject ids = new BasicDicomObject();
		ids.putString(Tag.SOPClassUID, VR.UI, cuid);
		ids.putString(Tag.SOPInstanceUID, VR.UI, iuid);
		ids.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeFileMetaInformation(new FileMetaInformation(ids).getDicomObject());
			out.write(data);
		}
	}
}
