/*
 * Splits incoming instances or DICOM objects into key object selections and everything else,
 * returning the rest at once and buffering the key objects. When done is called, each buffered key
 * object's references are turned into load request URLs, skipping instances already in the data
 * root or in the known set. The URLs are grouped by protocol and passed to one data handler per
 * group. Destinations come from the caller or are resolved per reference from its retrieve URL or
 * AE title, with the results cached. A resolver keeps its state across calls, so resolveInst or
 * resolveDcm must come before done.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.reference.IResolveAETSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 *
 * Collect all instance references from received key object and start loading.
 * Goes per studies to load and pass data.
 */
public class KeyObjectSelectionResolver{
    protected IRoot dataRoot;
    protected String hpHandlerDirective;
    protected String chan;
    /**
     * Load parameters kept with each buffered key object until done; null fields mean the
     * destination or the optional query parts are absent.
     */
    protected static class KOLoadInfo{
        public IKosInstance inst;
        public String dest;
        public String repUid;
        public String hocoId;
        public IResolveAETSource aetRes;

        public KOLoadInfo(IKosInstance inst, String dest, String repUid, String hocoId, IResolveAETSource aetRes){
            this.inst = inst;
            this.dest = dest;
            this.repUid = repUid;
            this.hocoId = hocoId;
            this.aetRes = aetRes;
		}
    }
    
	protected DataManager dm = new DataManager();
	/**
	 * Handler reused across groups and across calls to done; getDataHandler also returns it.
	 */
	protected IDataHandler reusedHandler;
	private String reusedProt;
   	/**
   	 * Key objects buffered in call order; null until the first one arrives.
   	 */
   	protected List<KOLoadInfo> collected;
	/**
	 * SOP instance UIDs found in the lists passed to resolveDcm; references with these UIDs are
	 * not requested.
	 */
	protected Set<String> exists;

	/**
	 * Destinations resolved from AE titles, keyed by retrieve location UID when one is present and
	 * by AE title otherwise; the cache lives as long as the resolver.
	 */
	protected Map<String, String> locCache;
	
	public KeyObjectSelectionResolver(IRoot dataRoot, String hpHandlerDirective, String chan){
		this(dataRoot, hpHandlerDirective, chan, null, null);
	}
	/**
	 * The given handler is reused for the requests of its protocol reusedProt.
	 */
	public KeyObjectSelectionResolver(IRoot dataRoot, String hpHandlerDirective, String chan, IDataHandler reusedHandler, String reusedProt){
		this.dataRoot = dataRoot;
		this.hpHandlerDirective = hpHandlerDirective;
		this.reusedHandler = reusedHandler;
		this.reusedProt = reusedProt;
		this.chan = chan;
	}
	
	public List<IInstance> resolveInst(List<IInstance> instances, IResolveAETSource aetRes){
		return resolveInst(instances, null, null, null, aetRes);
	}		

	/**
	 * Nothing is loaded here; dest, repUid and hcuUid are stored with each key object and applied
	 * later by done.
	 */
	public List<IInstance> resolveInst(List<IInstance> instances, String dest, String repUid, String hcuUid, IResolveAETSource aetRes){
		// iterates through instances, keeps all that are no key objects, but buffers all key objects in order to
		// load them at the end of the progression.
		List<IInstance> notKos = new LinkedList<>();
	
		for(int i=0; i<instances.size(); i++){
			IInstance inst = instances.get(i);
			if(inst instanceof IKosInstance){
				if(collected == null) collected = new ArrayList<>();
				collected.add(new KOLoadInfo((IKosInstance)inst, dest, repUid, hcuUid, aetRes));
			}else{
				notKos.add(inst);
			}
		}
		return notKos;	
	}

	public List<DicomObject> resolveDcm(List<DicomObject> dcms, List<List<DicomObject>> lwRes, IResolveAETSource aetRes){
		return resolveDcm(dcms, lwRes, null, null, null, aetRes);
	}

	/**
	 * Only objects with modality KO are expanded through DataBuilder; their key object instances
	 * are buffered, and any other instance built from them adds the DICOM object to the result,
	 * once per such instance.
	 */
	public List<DicomObject> resolveDcm(List<DicomObject> dcms, List<List<DicomObject>> lwRes, String dest, String repUid, String hocoId, IResolveAETSource aetRes){
		// iterates through instances, keeps all that are no key objects, but buffers all key objects in order to
		// load them at the end of the progression
		List<DicomObject> notKos = new LinkedList<>();
		for(int d=0; d<dcms.size(); d++){
			DicomObject dcm = dcms.get(d);
			String modality = dcm.getString(Tag.Modality);
			if("KO".equals(modality)){
				create(lwRes);
				
				List<IInstance> instances = DataBuilder.createIInstance(dcm);
				for(int i=0; i<instances.size(); i++){
					IInstance inst = instances.get(i);
					if(inst instanceof IKosInstance){
						if(collected == null) collected = new ArrayList<>();
						collected.add(new KOLoadInfo((IKosInstance)inst, dest, repUid, hocoId, aetRes));
					}else{
						notKos.add(dcm);
					}
				}
				
			}else{
				notKos.add(dcm);
			}
		}
		return notKos;	
	}
	
	/**
	 * Adds every SOP instance UID of the already-loaded lists to exists; the set is created even
	 * when lwRes is null or empty, so it is non-null after the first KO.
	 */
	private void create(List<List<DicomObject>> lwRes){
	 	if(exists==null) exists = new HashSet<>();	
	 	
	 	if(lwRes==null || lwRes.isEmpty()){
	 		return;
	 	}
	 	for(int i=0; i<lwRes.size(); i++){
			List<DicomObject> inss = lwRes.get(i);
			for(int j=0;j<inss.size(); j++){
				DicomObject ins = inss.get(j);
				exists.add(ins.getString(Tag.SOPInstanceUID));
			}
		}	
	}
	
	/**
	 * Call, when no further instances are come. KO instances are then processed: load instance relations to load further instances 
	 */
	public void done(DumpHandler dumpHandler, SubOperationResult sub){
		if(collected==null) return;
		
		// Key objects are resolved in buffered order; a DataLoadingException from one stops the
		// rest.
		for(int i=0;i<collected.size(); i++){
			KOLoadInfo li = collected.get(i);
			resolve(li.inst, li.dest, li.repUid, li.hocoId, li.aetRes, exists, dumpHandler, sub);
		}
	}
	
	/**
	 * Request list for one protocol that keeps the first referenced instance seen for it, used
	 * only to describe the group in error messages.
	 */
	protected class Group extends LinkedList<String>{
		public DicomObject kos;
		
		public Group(DicomObject kos) {
			this.kos = kos;
		}
		
		/**
		 * Prints the whole stored object to standard output and returns five of its identifying
		 * attributes in a tag/VR/value dump layout.
		 */
		public String dump(){
			System.out.println("Kos content:\n"+kos.toString());
			StringBuilder buf = new StringBuilder();
			
			buf.append("(0020,000D) UI   "+kos.getString(Tag.StudyInstanceUID)+"   Study Instance UID\n");
			
			buf.append("(0020,000E) UI   "+kos.getString(Tag.SeriesInstanceUID)+"   Series Instance UID\n");
			
			buf.append("(0008,0018) UI   "+kos.getString(Tag.SOPInstanceUID)+"   SOP Instance UID\n");
			
			buf.append("(0008,0054) AE   "+kos.getString(Tag.RetrieveAETitle)+"   Retrieve AE Title\n");
			
			buf.append("(0040,E011) UI   "+kos.getString(Tag.RetrieveLocationUID)+"   Retrieve Location UID\n");
			
			return buf.toString();
		}
		
	}
	
	protected void resolve(IKosInstance ko, String dest, String repUid, String hocoId, IResolveAETSource aetRes, Set<String> exists, DumpHandler dumpHandler, SubOperationResult sub){	
		
		Map<String,List<String>> groupedRequests = new HashMap<String, List<String>>();
		
		Iterable<Collection<DicomObject>> studies = ko.getReferences();
		for(Iterator<Collection<DicomObject>> styItr = studies.iterator(); styItr.hasNext();){
			Collection<DicomObject> instances = styItr.next();
			for(Iterator<DicomObject> insItr = instances.iterator(); insItr.hasNext();){
				DicomObject ins = insItr.next();
				String styUid = ins.getString(Tag.StudyInstanceUID);
				String insUid = ins.getString(Tag.SOPInstanceUID);
				String serUid = ins.getString(Tag.SeriesInstanceUID);
				String clsUid = ins.getString(Tag.SOPClassUID);
			
				// Instances already loaded or already listed are skipped, so repeated key objects
				// do not cause duplicate loads.
				if(dataRoot.contains(styUid, serUid, insUid)
					|| (exists!= null && exists.contains(insUid))){
					continue;
				}
				
				// A caller-given destination applies to every reference; only when it is null is
				// each reference resolved on its own.
				String insDest = dest;
				if(insDest == null){
					insDest = resolveAET(ins, aetRes);
				}
				// A reference without a destination containing ':' cannot be loaded and is skipped.
				if(insDest == null || insDest.indexOf(':') < 0){
					continue;
				}
				String prot = insDest.substring(0, insDest.indexOf(':'));
				StringBuilder b = new StringBuilder();
				b.append(insDest);
				b.append("?sty="+styUid);
				b.append("&ser="+serUid);
				b.append("&ins="+insUid);
				if(clsUid != null) b.append("&cls="+clsUid);
				if(repUid != null) b.append("&rep="+repUid);
				if(hocoId != null) b.append("&hcu="+hocoId);
				
				List<String> requests = groupedRequests.get(prot);
				// The first instance of a protocol becomes the group's descriptive object.
				if(requests == null) groupedRequests.put(prot, (requests = new Group(ins))); 
				requests.add(b.toString());		
			}
		}
	
		if(groupedRequests.isEmpty()){
			return;
		}
		
		// iterate per container type to minimize amount of data readers and perform blocks of requests
		for(Iterator<Map.Entry<String, List<String>>> reqItr = groupedRequests.entrySet().iterator(); reqItr.hasNext();){
			Map.Entry<String, List<String>> entry = reqItr.next();
			String prot = entry.getKey();
			List<String> requests = entry.getValue();
			
			// Groups come in HashMap order, which is unspecified, and the first failing group
			// aborts the remaining ones.
			try{
				// Once a handler succeeded it is reused for later requests of the same protocol.
				IDataHandler dh = reusedHandler!=null && (reusedProt==null || reusedProt.equals(prot)) ? reusedHandler : dm.getDataHandler(prot);
				if(dh==null) throw new DataLoadingException(null, "Unknown loading protocol", prot+" does not exist", ((Group) requests).dump());
				
				dh.handleLoadRequest(requests, dataRoot, null, hpHandlerDirective, chan, dumpHandler, sub);
				// Only the first successful protocol is recorded. A handler passed in with no
				// protocol serves every group until then; after that, other protocols get their
				// handler from the DataManager.
				if(reusedProt==null){
					reusedHandler = dh;
					reusedProt = prot;
				}
				
			}catch(DataLoadingException dle){
				throw dle;
				
			}catch(Throwable th){
				// A DataLoadingException passes through unchanged, while any other error is
				// wrapped with the protocol, the first request URL and the group description.
				th.printStackTrace();
				
				throw new DataLoadingException(null, "KOS resolving failed", "Protocol: "+prot+"\nFirst request: " + requests.get(0), ((Group) requests).dump());
			}
		}
	}
	
	/**
	 * Prefers the object's Retrieve URL, mapped to a loader protocol. Otherwise it asks aetRes and
	 * caches the answer by retrieve location UID, or by AE title when there is no location UID.
	 */
	protected String resolveAET(DicomObject ins, IResolveAETSource aetRes){
		
		if(locCache==null) locCache = new HashMap<String, String>();
		
		String url = ins.getString(Tag.RetrieveURL);
		if(url!=null) return mapProtocol(url);
		
		String aet = ins.getString(Tag.RetrieveAETitle);
		String rep = ins.getString(Tag.RetrieveLocationUID);
		
		if(rep!=null){
			String loc = locCache.get(rep);
			if(loc!=null) return loc;
			else{
				loc = aetRes.resolveAETitle(aet, rep);
				locCache.put(rep, loc);
			}
			return loc;
		}
		
		String loc = locCache.get(aet);
		if(loc!=null) return loc;
		
		loc = aetRes.resolveAETitle(aet, rep);
		locCache.put(aet, loc);
		return loc;
	}

	protected String mapProtocol(String url) {
		if(url.startsWith("http://"))
		{
			return "wado:" + url;
		}
		else if(url.startsWith("https://"))
		{
			return "wado:" + url;
		}
		else if(url.startsWith("file://") && !url.endsWith(".zip"))
		{
			return "folder://" + url.substring("file://".length());
		}
		else if(url.startsWith("file://") && url.endsWith(".zip"))
		{
			return "zip://" + url.substring("file://".length());
		}
		
		return url;
	}
	
	/**
	 * Handler last reused or recorded by resolve; null if none was passed in and no group has been
	 * handled.
	 */
	public IDataHandler getDataHandler(){
		return reusedHandler;
	}
}
