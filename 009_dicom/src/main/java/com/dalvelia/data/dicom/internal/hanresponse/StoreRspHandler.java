/*
 * Forwards each C-STORE response's counts, status and error comment to an IResponse with no
 * extended error text. It logs responses that show success, failure or warnings.
 */
package com.dalvelia.data.dicom.internal.hanresponse;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;

public class StoreRspHandler extends DimseRSPHandler
{
  protected IResponse delegate;

  public StoreRspHandler(IResponse delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onDimseRSP(Association as, DicomObject cmd, DicomObject data)
  {
    int completed = cmd.getInt(Tag.NumberOfCompletedSuboperations);
    int warning = cmd.getInt(Tag.NumberOfWarningSuboperations);
    int failed = cmd.getInt(Tag.NumberOfFailedSuboperations);
    int remain = cmd.getInt(Tag.NumberOfRemainingSuboperations);
    int status = cmd.getInt(Tag.Status);
    String err = cmd.getString(Tag.ErrorComment);

    delegate.notifyCompletion(completed, warning, failed, remain, status, err, null);

    // Example: a response with status 0 is logged, and one with a nonzero status but no failures
    // or warnings is not.
    if (status == 0 || failed > 0 || warning > 0) {
      System.out.println(
        "STORE response: " +
        " c=" + completed +
        " w=" + warning +
        " f=" + failed +
        " status=" + Integer.toHexString(status));
    }
  }
}
