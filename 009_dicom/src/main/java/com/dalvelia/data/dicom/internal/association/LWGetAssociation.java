/*
 * C-GET retrieval whose classes to load are offered with AssocUtils.LwSOPClassTS.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;

public class LWGetAssociation extends CGetAssociation {

    public LWGetAssociation(String[] classUidsToLoad,
            IDataHandler dataDelegate) {
        super(classUidsToLoad, AssocUtils.LwSOPClassTS, dataDelegate);

    }

}
