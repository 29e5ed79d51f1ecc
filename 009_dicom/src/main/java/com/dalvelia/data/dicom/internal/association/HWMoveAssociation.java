/*
 * C-MOVE retrieval whose classes use AssocUtils.HwSOPClassTS and whose instances go to the
 * DicomServer's store Hw AET.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.server.DicomServer;

public class HWMoveAssociation extends CMoveAssociation {

    public HWMoveAssociation(String[] classUidsToLoad, IDataHandler dataDelegate) {
        super(classUidsToLoad, AssocUtils.HwSOPClassTS, dataDelegate);
    }

    @Override
    protected String getDestAET() {
        return DicomServer.getInstance().getStoreHwAET();
    }

}
