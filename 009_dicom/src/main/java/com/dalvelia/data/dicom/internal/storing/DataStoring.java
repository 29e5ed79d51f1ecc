/*
 * Sends a list of DICOM objects to a remote archive over one C-STORE association and returns a
 * JSON response. The response is a failure when setup, connection or storing throws, a warning
 * with per-instance details when some objects fail, and a success otherwise.
 */
package com.dalvelia.data.dicom.internal.storing;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.dicom.internal.association.CStoreAssociation;
import com.dalvelia.thirdparty.json.Rsp;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataStoring {
	
	public JSONObject storeData(String host, int port, String aet, List<DicomObject> dcms) {
		
		CStoreAssociation assoc = new CStoreAssociation();
		List<DcmInfo> infos = new ArrayList<DcmInfo>(dcms.size());
		
		for (int d = 0; d < dcms.size(); d++) {
			DcmInfo info = new DcmInfo(dcms.get(d));
			infos.add(info);
			// Each object's SOP class and transfer syntax are registered before init() so the
			// association can negotiate them.
			assoc.addTransferCapability(info.clsUid, info.tsuid);
		}
		
		List<String> partial = null;
		try {
			assoc.init();
			assoc.connect(aet, host, port);
			partial = assoc.cstore(infos);
			
			assoc.disconnect();
			
		} catch (DataLoadingException dle) {
			return Rsp.createFailed(dle.title + " -- " + dle.info);	
		}
		
		// A non-null list from cstore() produces the "Some instances failed." warning, with each
		// list entry added as a detail string.
		if (partial != null) {
			JSONObject warning = Rsp.createWarning("Some instances failed.");
			JSONArray details = new JSONArray();
			for (int i = 0; i < partial.size(); i++) {
				details.put(partial.get(i));
			}
			Rsp.setDetails(warning, details);
			return warning;
		} else {
			return Rsp.createSuccess(infos.size() + " Instances archived");
		}
	}

}
