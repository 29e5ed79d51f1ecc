/*
 * C-GET retrieval whose classes to load are offered with AssocUtils.HwSOPClassTS.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;

public class HWGetAssociation extends CGetAssociation {

    public HWGetAssociation(String[] classUidsToLoad, IDataHandler dataHandler) {
        super(classUidsToLoad, AssocUtils.HwSOPClassTS, dataHandler);
    }

}
