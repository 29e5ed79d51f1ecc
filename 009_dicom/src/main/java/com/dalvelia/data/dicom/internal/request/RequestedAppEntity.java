/*
 * Describes one remote application entity by AET, host, port and mode. It also holds the requested
 * studies, keyed by study UID, and the SOP classes asked for. It is a hand-off point between
 * threads: setLWResult feeds lightweight series results, setLWFinished or setLWError signals the
 * end, and getLWResult blocks until that signal. Pixel data already received for single instances
 * waits here until PixelLoader consumes it. asDicomObject writes the connection fields into
 * private tags that RequestedSet's DicomObject constructor reads back.
 */
package com.dalvelia.data.dicom.internal.request;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.event.EventManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class RequestedAppEntity implements IDicomConvertible {

	protected String aet;
	protected String hst;
	protected int port;
	protected String mode;
	/**
	 * Union of every SOP class UID passed to add, across all studies.
	 */
	protected Set<String> cls = new HashSet<String>();
	protected Map<String, RequestedStudy> reqStudies = new HashMap<String, RequestedStudy>();

	// result chain - composite queries per prorty
	protected Map<String, List<DicomObject>> seriesLoading;
	/**
	 * seriesLoading collects partial results per series UID. series is set only in setLWFinished,
	 * and getLWResult waits until either it or error is set.
	 */
	protected Map<String, List<DicomObject>> series;

	// as a side result of a large query, the first handled instances are already provided
	protected Map<String, DicomStreamData> alreadyLoadedPixels;

	/**
	 * Set by setLWError; once it is non-null, getLWResult throws instead of returning results.
	 */
	protected String error = null;
	protected String errExt = null;

	public RequestedAppEntity(String aet, String hst, int port, String mode) {
		this.aet = aet;
		this.hst = hst;
		this.port = port;
		this.mode = mode;
	}

	public String getAET() {
		return aet;
	}

	public String getHost() {
		return hst;
	}

	public int getPort() {
		return port;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Returns null, not an empty array, when no class was given.
	 */
	public String[] getRequestSOPClass() {

		if (cls.isEmpty())
			return null;

		return cls.toArray(new String[cls.size()]);
	}

	/**
	 * Class UIDs go into the entity-wide set even when the study already exists. The study entry
	 * is created on first use, and the returned leaf comes from RequestedStudy.add.
	 */
	public RequestedLeaf add(String sty, String ser, String ins, String[] cls) {

		if (cls != null) {
			for (int i = 0; i < cls.length; i++) {
				this.cls.add(cls[i]);
			}
		}

		RequestedStudy reqStudy = reqStudies.get(sty);
		if (reqStudy == null) {
			reqStudies.put(sty, reqStudy = new RequestedStudy(sty));
		}

		return reqStudy.add(ser, ins, cls);
	}

	/**
	 * Resets only the request and class sets; LW results, error state and cached pixel data are
	 * kept.
	 */
	public void clear() {
		cls.clear();
		reqStudies.clear();
	}

	public boolean containsRequest(String styUid, String serUid, String instUid) {

		RequestedStudy sty = studyToLoad(styUid);
		if (sty == null)
			return false;

		return sty.containsRequest(serUid, instUid);
	}

	public Iterator<RequestedStudy> studiesToLoad() {
		return reqStudies.values().iterator();
	}

	public RequestedStudy studyToLoad(String uid) {
		return reqStudies.get(uid);
	}

	/**
	 * Union of SOPClassesInStudy from each study's query result. A study without that attribute
	 * only prints a message and adds nothing.
	 */
	public String[] getClassIdsToLoad() {

		Set<String> classIds = new HashSet<String>();

		Iterator<RequestedStudy> styItr = studiesToLoad();
		while (styItr.hasNext()) {

			RequestedStudy sty = styItr.next();
			DicomObject query = sty.getStyQueryResult();

			String[] classes = query.getStrings(Tag.SOPClassesInStudy);
			if (classes != null) {
				for (int i = 0; i < classes.length; i++)
					classIds.add(classes[i]);
			} else
				System.out.println("ERROR! not SOPClassesInStudy!!");
		}

		String[] classIdsRet = new String[classIds.size()];
		classIds.toArray(classIdsRet);
		return classIdsRet;
	}

	/**
	 * -1 means the count is unknown: if any study reports -1, the sum is abandoned and -1
	 * returned.
	 */
	public int getInstancesToLoad() {

		int toLoad = 0;

		Iterator<RequestedStudy> styItr = studiesToLoad();
		while (styItr.hasNext()) {

			int tL = styItr.next().getInstancesToLoad();
			if (tL == -1)
				return -1;

			toLoad += tL;
		}

		return toLoad;
	}

	/**
	 * Blocks while neither a finished result nor an error is present, and setLWFinished wakes it
	 * through notify. An interrupt is printed, and the method falls through to the checks below.
	 */
	public synchronized Iterator<List<DicomObject>> getLWResult() {

		if ((series == null) && (error == null)) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// An error takes precedence over any result.
		if (error != null) {

			EventManager man = EventManager.getInstance();
			System.out.println("{" + (man != null ? man.getSessionId() : "") + "} Lightweight query error: " + error
					+ " (" + (errExt != null ? errExt : "") + ")");
			throw new DataLoadingException(
					null,
					"DICOM Communication Error",
					"Lightweight Data can not be retrieved.\n\nReason: " + error + "\n" + "Host: " + hst + "\n"
							+ "Port: " + port + "\n" + "Called AET: " + aet + "\n"
							+ (errExt != null ? errExt : ""),
							"If your DICOM archive does not support NoPixelDataTransferSyntax turn off LW retrieval in the config.\nOn Dcm4chee archives configure QueryRetrieveScp->OfferNoPixelDataTransferSyntaxToAETitles=ANY");
		}

		return series.values().iterator();
	}

	public void setLWError(String description, String errExt) {

		error = description;
		this.errExt = errExt;
	}

	/**
	 * Merges by series UID. The first map is adopted as it is, so its lists receive later
	 * additions. For example, {A:[x]} followed by {A:[y],B:[z]} gives {A:[x,y],B:[z]}.
	 */
	public synchronized void setLWResult(Map<String, List<DicomObject>> sers) {

		if (seriesLoading != null) {

			Iterator<Entry<String, List<DicomObject>>> serItr = sers.entrySet().iterator();

			while (serItr.hasNext()) {

				Entry<String, List<DicomObject>> serEnt = serItr.next();

				String serUid = serEnt.getKey();
				List<DicomObject> serIns = serEnt.getValue();

				List<DicomObject> exists = seriesLoading.get(serUid);
				if (exists == null)
					seriesLoading.put(serUid, serIns);
				else
					exists.addAll(serIns);
			}

		} else {

			seriesLoading = sers;
		}
	}

	/**
	 * Publishes the merged map to readers and wakes one waiting getLWResult.
	 */
	public synchronized void setLWFinished() {
		series = seriesLoading;
		notify();
	}

	public synchronized void setAlreadyLoadedPixelData(String instUid, DicomStreamData data) {

		if (alreadyLoadedPixels == null)
			alreadyLoadedPixels = new HashMap<String, DicomStreamData>();

		alreadyLoadedPixels.put(instUid, data);
	}

	/**
	 * Removes the entry so each cached pixel set is handed out at most once. Returns null when
	 * nothing was cached for the UID.
	 */
	public synchronized DicomStreamData consumeLoadedPixelData(String instUid) {

		if (alreadyLoadedPixels == null)
			return null;

		return alreadyLoadedPixels.remove(instUid);
	}

	public String getProtocol() {
		return mode;
	}

	@Override
	public DicomObject asDicomObject() {

		DicomObject content = new BasicDicomObject();

		// Resolves the private tag for the creator string, reserving it if needed, and clears the
		// low 8 bits to get the block base. Elements 0x22 to 0x25 then hold protocol, host, port
		// and AET, the same layout RequestedSet reads.
		int pGroup = (~0xff & content.resolveTag(0x00930022, "DALVELIA", true));

		content.putString(pGroup | 0x22, VR.LO, getProtocol());
		content.putString(pGroup | 0x23, VR.ST, hst);
		content.putInt(pGroup | 0x24, VR.US, port);
		content.putString(pGroup | 0x25, VR.LO, aet);

		return content;
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();

		Iterator<Entry<String, RequestedStudy>> itr = reqStudies.entrySet().iterator();

		while (itr.hasNext()) {

			Entry<String, RequestedStudy> e = itr.next();

			buf.append("  " + e.getKey());
			buf.append("\n");
			buf.append(e.getValue());
		}

		return buf.toString();
	}
}
