/*
 * Configures a C-MOVE association subtype that hands the AssocUtils.LwSOPClassTS set to its parent
 * and names the server's StoreLw AE title as move destination.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.server.DicomServer;

public class LWMoveAssociation extends CMoveAssociation
{
  public LWMoveAssociation(String[] classUidsToLoad, IDataHandler dataDelegate) {
    super(classUidsToLoad, AssocUtils.LwSOPClassTS, dataDelegate);
  }

  @Override
  protected String getDestAET() {
    return DicomServer.getInstance().getStoreLwAET();
  }
}
