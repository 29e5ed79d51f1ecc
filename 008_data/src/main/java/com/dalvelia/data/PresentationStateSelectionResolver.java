/*
 * Collects presentation states (modality PR) during a load and, on done, requests the images they
 * reference. resolveInst and resolveDcm add entries to prStates only while every object seen is
 * PR. The first non-PR object sets prStates to null, which stops collecting and turns done into a
 * no-op. resolve builds one request per referenced image, groups the requests by the protocol
 * prefix of the destination, and hands each group to a data handler.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.reference.IResolveAETSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class PresentationStateSelectionResolver {

	/**
	 * Holds, for one PR, its instance, a fixed destination that may be null, and the AET source
	 * used when that destination is null.
	 */
	protected static class PRLoadInfo {
		
		public IInstance inst;
		public String dest;
		public IResolveAETSource aetRes;
		
		public PRLoadInfo(IInstance inst, String dest, IResolveAETSource aetRes) {
			super();
			this.inst = inst;
			this.dest = dest;
			this.aetRes = aetRes;
		}
	}
	
	protected IRoot dataRoot;
	protected String hpHandlerDirective;
	protected String chan;

	protected DataManager dm = new DataManager();
	/**
	 * When set, this handler serves every protocol group in place of a DataManager lookup.
	 */
	protected IDataHandler reusedHandler;
	protected List<PRLoadInfo> prStates = new LinkedList<PRLoadInfo>();
	/**
	 * Created lazily in resolveAET and shared across all PRs of this resolver.
	 */
	protected Map<String, String> locCache;

	
	public PresentationStateSelectionResolver(IRoot dataRoot, String hpHandlerDirective, String chan) { this(dataRoot, hpHandlerDirective, chan, null); }
	public PresentationStateSelectionResolver(IRoot dataRoot, String hpHandlerDirective, String chan, IDataHandler reusedHandler) {
		super();

		this.dataRoot = dataRoot;
		this.hpHandlerDirective = hpHandlerDirective;
		this.reusedHandler = reusedHandler;
		this.chan = chan;
	}

	
	/**
	 * Collects data about presentation states.
	 */
	public List<IInstance> resolveInst(List<IInstance> instances, String dest, IResolveAETSource aetRes) {
		if(prStates == null) return instances;

		// The loop condition re-checks prStates because a non-PR object nulls it partway through
		// the list. Entries collected before that point are then never processed.
		for(int i = 0; prStates != null && i < instances.size(); i++) {
			IInstance inst = instances.get(i);

            if(!"PR".equals(inst.getDicomObject().getString(Tag.Modality))) {
				prStates = null;
				continue;
			}

			prStates.add(new PRLoadInfo(inst, dest, aetRes));
		}

		return instances;
	}

	/**
	 * Collects data about presentation states; any non-PR object disables the collecting.
	 */
	public List<DicomObject> resolveDcm(List<DicomObject> dcms, List<List<DicomObject>> lwRes, IResolveAETSource aetRes) { return resolveDcm(dcms, lwRes, null, aetRes); }
	/**
	 * Collects data about presentation states; any non-PR object disables the collecting.
	 */
	public List<DicomObject> resolveDcm(List<DicomObject> dcms, List<List<DicomObject>> lwRes, String dest, IResolveAETSource aetRes) {
        for(int d = 0; prStates != null && d < dcms.size(); d++) {
			DicomObject dcm = dcms.get(d);

			if(!"PR".equals(dcm.getString(Tag.Modality))) {
				prStates = null;
				continue;
			}

			// One DicomObject can yield several instances, and each one is recorded with the same
			// dest and aetRes.
			List<IInstance> instances = DataBuilder.createIInstance(dcm);

			for(int i = 0; i < instances.size(); i++) {
				IInstance inst = instances.get(i);
				prStates.add(new PRLoadInfo(inst, dest, aetRes));
			}
		}

		return dcms;
	}

	/**
	 * Executes the resolving, requesting the data for the referenced images.
	 */
	public void done(DumpHandler dumpHandler, SubOperationResult sub) {
  		// Null here means a non-PR object was seen, so no referenced images are requested.
  		if(prStates == null) return;

		for(int i = 0; i < prStates.size(); i++) {
			PRLoadInfo li = prStates.get(i);
			resolve(li.inst, li.dest, li.aetRes, chan, dumpHandler, sub);
		}
	}

	protected void resolve(IInstance pr, String dest, IResolveAETSource aetRes, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		// requests are grouped by protocol, the order is not important
		Map<String, List<String>> groupedRequests = new HashMap<String, List<String>>();

		String styUid = pr.getDicomObject().getString(Tag.StudyInstanceUID);
		DicomElement refSerSeq = pr.getDicomObject().get(Tag.ReferencedSeriesSequence);

		for(int se = 0; se < refSerSeq.countItems(); se++) {
			DicomObject refSer = refSerSeq.getDicomObject(se);
			String serUid = refSer.getString(Tag.SeriesInstanceUID);
			DicomElement refImgSeq = refSer.get(Tag.ReferencedImageSequence);

			for(int im = 0; im < refImgSeq.countItems(); im++) {
				DicomObject refImg = refImgSeq.getDicomObject(im);
				String insUid = refImg.getString(Tag.ReferencedSOPInstanceUID);

				String insDest = dest;
				// Without a fixed destination, each image's retrieve AE title or location is
				// resolved on its own.
				if(insDest == null) insDest = resolveAET(refImg, aetRes);
				// The destination must contain ':', and the protocol is the text before the first
				// one, e.g. "abc:host/x" gives "abc".
				String prot = insDest.substring(0, insDest.indexOf(':'));

				List<String> requests = groupedRequests.get(prot);
				if(requests == null) groupedRequests.put(prot, requests = new LinkedList<String>());

				// Produces strings such as "abc:host/x&sty=1.2&ser=3.4&ins=5.6", one per
				// referenced image.
				StringBuilder b = new StringBuilder();
				b.append(insDest);
				b.append("&sty=" + styUid);
				b.append("&ser=" + serUid);
				b.append("&ins=" + insUid);
				requests.add(b.toString());
			}
		}

		// A PR that references no images causes no handler calls.
		if(groupedRequests.isEmpty()) return;

		Iterator<Entry<String, List<String>>> reqItr = groupedRequests.entrySet().iterator();
		while(reqItr.hasNext()) {
			Entry<String, List<String>> entry = reqItr.next();

			String prot = entry.getKey();
			List<String> requests = entry.getValue();

			IDataHandler dh = reusedHandler != null ? reusedHandler : dm.getDataHandler(prot);
			dh.handleLoadRequest(requests, dataRoot, null, hpHandlerDirective, chan, dumpHandler, sub);
		}
	}

	protected String resolveAET(DicomObject ins, IResolveAETSource aetRes) {
		if(locCache == null) locCache = new HashMap<String, String>();

		String aet = ins.getString(Tag.RetrieveAETitle);
		String rep = ins.getString(Tag.RetrieveLocationUID);

		// The cache key is the RetrieveLocationUID when present, otherwise the AE title. An AE
		// title seen once therefore resolves to the same location afterwards.
		if(rep != null) {
			String loc = locCache.get(rep);
			if(loc != null) return loc;

			loc = aetRes.resolveAETitle(aet, rep);
			locCache.put(rep, loc);
			return loc;
		} else {
			String loc = locCache.get(aet);
			if(loc != null) return loc;

			loc = aetRes.resolveAETitle(aet, rep);
			locCache.put(aet, loc);
			return loc;
		}
	}
}
