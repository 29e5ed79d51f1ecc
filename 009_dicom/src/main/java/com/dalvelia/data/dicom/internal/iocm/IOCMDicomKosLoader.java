/*
 * Collects objects of modality KO from each requested application entity. For every requested
 * study it queries instances with Modality KO and skips those whose SOP instance UID is in
 * processedKos. It then retrieves the rest with an InstGetLoader when doCGet is set, otherwise
 * with an InstMoveLoader, and every loaded object lands in the one returned list.
 */
package com.dalvelia.data.dicom.internal.iocm;

import com.dalvelia.data.dicom.internal.CFindHandler;
import com.dalvelia.data.dicom.internal.loader.InstGetLoader;
import com.dalvelia.data.dicom.internal.loader.InstLoader;
import com.dalvelia.data.dicom.internal.loader.InstMoveLoader;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedSet;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;
import com.dalvelia.data.iocm.IOCMKosLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

public class IOCMDicomKosLoader implements IOCMKosLoader {

	protected RequestedSet reqSet;
	protected boolean doCGet;

	public IOCMDicomKosLoader(RequestedSet reqSet, boolean doCGet) {
		this.reqSet = reqSet;
		this.doCGet = doCGet;
	}

	@Override
	public List<DicomObject> loadKosObjects(Set<String> processedKos) {
		List<DicomObject> kosObjs = new ArrayList<DicomObject>();
		CFindHandler cFind = new CFindHandler();

		BasicDicomObject keys = new BasicDicomObject();
		keys.putString(Tag.Modality, VR.CS, "KO");
		RequestedAppEntity appEnt;
		List<DicomObject> queryObjs;
		RequestedStudy styObj;
		List<DicomObject> findResults;
		DicomObject findResult;
		String[] sopC;
		String[] traS;
		InstLoader cget;
		Iterator<RequestedAppEntity> appItr = reqSet.appEntitiesToLoad();
		while (appItr.hasNext()) {
			appEnt = appItr.next();
			queryObjs = new ArrayList<DicomObject>();
			Iterator<RequestedStudy> styItr = appEnt.studiesToLoad();
			while(styItr.hasNext()) {
				styObj = styItr.next();
				findResults = cFind.queryInstances(appEnt, styObj.getStudyInstanceUid(), keys);
				for (int i = 0; i < findResults.size(); i++) {
					findResult = findResults.get(i);
					// processedKos is only read here; the caller keeps it up to date.
					if (!processedKos.contains(findResult.getString(Tag.SOPInstanceUID))) {
						queryObjs.add(findResult);
					}
				}
			}
			if (!queryObjs.isEmpty()) {
				// Only the first result's SOP class is offered, together with implicit VR little
				// endian, for all objects of this application entity.
				sopC = new String[] {queryObjs.get(0).getString(Tag.SOPClassUID)};
				traS = new String[] {UID.ImplicitVRLittleEndian};
				// A new loader and association are made per application entity, but all of them
				// add into the same kosObjs list. An entity with no new results makes no
				// connection.
				cget = doCGet ? new InstGetLoader(sopC, kosObjs, traS)
				: new InstMoveLoader(sopC, kosObjs, traS);
				cget.loadData(appEnt, queryObjs);
			}
		}
		return kosObjs;
	}

}
