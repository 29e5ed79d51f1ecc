/*
 * Fetches pixel data for a list of instances from one remote application entity, series by series.
 * It uses a fixed pool of associations sized by DicomCfg.parallelRequests. loadData groups the
 * instances by series. loadSeries first takes any pixel data the entity already holds from an
 * earlier query, then opens the associations once, spreads chunks of SOP instance UIDs across them
 * and waits for each round. loadData closes the associations after every series is done, and the
 * connected flag tracks that state between the steps.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.dicom.internal.DicomCfg;
import com.dalvelia.data.dicom.internal.association.CLoadAssociation;
import com.dalvelia.data.dicom.internal.handata.HWHandler;
import com.dalvelia.data.dicom.internal.hanresponse.HWResponse;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class PixelLoader {

	/**
	 * One slot per parallel request. The constructor only sizes the array, so each slot must be
	 * filled, as PixelMoveLoader does, before assureConnection or cload touches it.
	 */
	protected CLoadAssociation[] ass;
	/**
	 * Upper bound on the number of SOP instance UIDs sent in one cload call.
	 */
	protected int maxInstPerOperation = 16;
	/**
	 * True between assureConnection and releaseConnection, so connect and disconnect run once per
	 * loadData.
	 */
	protected boolean connected = false;	
	/**
	 * When true, loadSeries skips reuse of pixel data cached on the RequestedAppEntity.
	 */
	protected boolean ignorePixelAlreadyLoaded = false;	
	
	/**
	 * classUidsToLoad and study are not read here; PixelMoveLoader passes them on to the
	 * associations it creates.
	 */
	public PixelLoader(String[] classUidsToLoad, IStudy study) {
		// prepare associations for cload
		int parallelRequests = DicomCfg.getInstance().parallelRequests; 		
		ass = new CLoadAssociation[parallelRequests];		
	}
	
	/**
	 * Each series is loaded separately because cload takes one study UID and one series UID per
	 * call. The connection is released only after all series, so it is reused across them.
	 */
	public void loadData(EventManager man, RequestedAppEntity requestedAppEnt, List<IInstance> insts) {
		
		// first group instances by series				
		Map<ISeries, List<IInstance>> seriesGrouping = new HashMap<ISeries, List<IInstance>>(); 		
					
		for (int i=0;i<insts.size();i++) {
			
			IInstance instance = insts.get(i);
			List<IInstance> seriesInstances = seriesGrouping.get(instance.getSeries());
			if (seriesInstances == null) {
				seriesGrouping.put(instance.getSeries(), seriesInstances = new ArrayList<IInstance>());
			}
			seriesInstances.add(instance);					
		}
		
		Iterator<List<IInstance>> seriesItr = seriesGrouping.values().iterator();
		while(seriesItr.hasNext())
			loadSeries(man, requestedAppEnt, seriesItr.next());		
			
		releaseConnection();
	}
	
	/**
	 * All instances in insts must belong to one series, because the study and series UIDs are read
	 * from the first element only. checkForPixelAlreadyLoaded changes the list in place.
	 */
	protected void loadSeries(EventManager man, RequestedAppEntity requestedAppEnt, List<IInstance> insts) {
		
		// check if pixel data is already loaded (optimization for lw cloading)
		if (!ignorePixelAlreadyLoaded)
			checkForPixelAlreadyLoaded(requestedAppEnt, man, insts);
		
		// Checked after the cache lookup, so a series served entirely from cached pixel data opens
		// no connection.
		if (insts.isEmpty())
			return;
				
		// Try to get connection		
		assureConnection(requestedAppEnt);
			
		// prepare responses		
		HWResponse dimseDelegate = new HWResponse();
		
		DicomObject series = insts.get(0).getDicomObject();
		
		// load series
		String styUid = series.getString(Tag.StudyInstanceUID);
		String serUid = series.getString(Tag.SeriesInstanceUID);
				
		// divide series into chunks of maxInstPerOperation
		
		int totalCount = 0;		
		
		// Each outer round gives at most one chunk to each association, then waits for all the
		// ones it used. Example with 2 associations, 16 per chunk and 40 instances: round one
		// sends 16 and 16, and round two sends the last 8 on the first association only.
		while (totalCount < insts.size()) {
			
			int usedAss = 0;			
			
			for(;totalCount < insts.size() && usedAss < ass.length;usedAss++) {				
			
				int loadChunk = insts.size() - totalCount;
				if (loadChunk > maxInstPerOperation)
					loadChunk = maxInstPerOperation;
			
				// collect array of ids
				String[] insUids = new String[loadChunk];			
				for (int i=0;i<loadChunk;i++) {
					DicomObject inst = insts.get(totalCount+i).getDicomObject();
					insUids[i] = inst.getString(Tag.SOPInstanceUID);
				}
		
				// now do cload
				ass[usedAss].cload(styUid, serUid, insUids, 0, dimseDelegate);
				
				// next to check
				totalCount += loadChunk;
			}
			
			// wait for completion
			for (int i=0;i<usedAss;i++)
				ass[i].waitForCompletion();		
		}
	}
	
	protected void assureConnection(RequestedAppEntity requestedAppEnt) {
		
		// Connects only once, so later series in the same loadData reuse the open associations.
		if (connected)
			return;
				
		// Try to get connection
		String aet = requestedAppEnt.getAET();
		String hst = requestedAppEnt.getHost();
		int port = requestedAppEnt.getPort();			
		
		for (int i=0;i<ass.length;i++)
			ass[i].connect(aet, hst, port);				
		
		connected = true;
	}
	
	protected void releaseConnection() {
		
		if (!connected)
			return;		

		for (int i=0;i<ass.length;i++)
			ass[i].disconnect();			
		
		connected = false;
	}
	
	/**
	 * For each instance, looks up cached pixel data by its UID and removes it from the cache so it
	 * is used once. DataBuilder handles that data, every instance it reports as affected is
	 * dropped from insts, and a notification is sent for each affected instance.
	 */
	protected void checkForPixelAlreadyLoaded(RequestedAppEntity requestedAppEnt, EventManager man, List<IInstance> insts) {
		
		for (int i=0;i<insts.size();i++) {
			
			IInstance inst = insts.get(i);
			String instUid = inst.getDicomObject().getString(Tag.SOPInstanceUID);
			
			DicomStreamData dsd = requestedAppEnt.consumeLoadedPixelData(instUid);
			if (dsd != null) {
				
				List<IInstance> affectedInstances = DataBuilder.handlePixelData(inst.getSeries(), inst.getDicomObject(), dsd);
				insts.removeAll(affectedInstances);
				// removeAll shifts later elements down, so stepping i back makes the loop check
				// the element that now sits at this index.
				i--;
				
				// long query series can be loaded stepwise, ensure that also generic notify is created for these instances
				for (int j=0;j<affectedInstances.size();j++) {
					HWHandler.sendNotification(man, affectedInstances.get(j));
				}
			}
		}
	}
}
