package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.dicom.internal.association.CLoadAssociation;
import com.dalvelia.data.dicom.internal.association.HWGetAssociation;
import com.dalvelia.data.dicom.internal.association.LWGetAssociation;
import com.dalvelia.data.dicom.internal.handata.FullHandler;
import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.handata.IDataUpdater;
import com.dalvelia.data.dicom.internal.handata.LWHandler;

/**
 * Meta data loader using C-GET associations.
 */
public class MetaGetLoader extends MetaLoader {

	/**
	 *
	 * @param classUidsToLoad - Array of SOP class UIDs to load
	 * @param instancesToLoad - Number of Instances which are to be loaded
	 * @param fullLoad - true loads complete data, false loads meta data only
	 * @param upd - IDataUpdater passed to the full data handler
	 * @param chan - channel used for image set updates
	 */
	public MetaGetLoader(String[] classUidsToLoad, int instancesToLoad,
			boolean fullLoad, IDataUpdater upd, String chan)
	{
		// studies is set by the superclass field initializer before this runs, so the handlers
		// share the same map.
		super(upd, chan);
		if (fullLoad) {
			// A full load retrieves the complete data and feeds updates through upd.
			ass = new HWGetAssociation(classUidsToLoad, new FullHandler(studies, instancesToLoad, upd));
		} else {
			// Otherwise only metadata is retrieved, via the light-weight association and handler.
			ass = new LWGetAssociation(classUidsToLoad, new LWHandler(studies, instancesToLoad));
		}
	}

	/**
	 * @param classUidsToLoad - Array of SOP class UIDs to load
	 * @param dataHandler  - handler receiving the full data
	 */
	@Override
	protected CLoadAssociation createHwAssociation(String[] classUidsToLoad, IDataHandler dataHandler) {
		// Used by MetaLoader when the metadata-only transfer syntaxes are refused.
		return new HWGetAssociation(classUidsToLoad, dataHandler);
	}
}
