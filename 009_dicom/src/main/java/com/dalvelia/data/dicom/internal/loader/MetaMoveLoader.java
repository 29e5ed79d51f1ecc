/*
 * Meta data loader built on move associations. With fullLoad it uses a HWMoveAssociation whose
 * FullHandler loads into the shared studies map and reports to upd. Otherwise it uses a
 * LWMoveAssociation with an LWHandler.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.dicom.internal.association.CLoadAssociation;
import com.dalvelia.data.dicom.internal.association.HWMoveAssociation;
import com.dalvelia.data.dicom.internal.association.LWMoveAssociation;
import com.dalvelia.data.dicom.internal.handata.FullHandler;
import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.handata.IDataUpdater;
import com.dalvelia.data.dicom.internal.handata.LWHandler;

public class MetaMoveLoader extends MetaLoader {

	public MetaMoveLoader(String[] classUidsToLoad, int instancesToLoad,
			boolean fullLoad, IDataUpdater upd, String chan) {
		super(upd, chan);
		if (fullLoad) {
			this.ass = new HWMoveAssociation(classUidsToLoad, new FullHandler(studies, instancesToLoad, upd));
		} else {
			this.ass = new LWMoveAssociation(classUidsToLoad, new LWHandler(studies, instancesToLoad));
		}
	}

	/**
	 * Supplies the HWMoveAssociation that MetaLoader switches to when the lighter association's
	 * transfer syntaxes are not supported.
	 */
	@Override
	protected CLoadAssociation createHwAssociation(String[] classUidsToLoad, IDataHandler dataHandler) {
		return new HWMoveAssociation(classUidsToLoad, dataHandler);
	}
}
