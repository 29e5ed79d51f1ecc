/*
 * Counts outstanding move requests. notifyRequest adds one per request, each final response
 * (remain 0) subtracts one, and notifyRequestsFinished marks sending as done. A status other than
 * 0 or 0xFF00 publishes an error at once. Success, meaning the series map, is published once
 * sending is done and the counter has reached zero. Each publication ends by marking the entity's
 * LW work finished.
 */
package com.dalvelia.data.dicom.internal.hanresponse;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class LWResponse implements IResponse
{
  protected RequestedAppEntity requestedAppEnt;
  /**
   * Filled by the data handler while responses arrive, and handed to the entity as the result.
   */
  protected Map<String, List<DicomObject>> series;
  protected int counter = 0;
  protected boolean reqFinished = false;
  protected boolean errorPublished = false;

  public LWResponse(RequestedAppEntity requestedAppEnt, Map<String, List<DicomObject>> series)
  {
    this.requestedAppEnt = requestedAppEnt;
    this.series = series;
  }

  public synchronized void notifyRequest() {
    counter += 1;
  }

  /**
   * With no outstanding request and no error already published, the result is published at once
   * with no error.
   */
  public synchronized void notifyRequestsFinished()
  {
    if (counter <= 0 && !errorPublished) {
      notifyAppEntity(null, null);
    }
    else {
      reqFinished = true;
    }
  }

  @Override
  public synchronized void notifyCompletion(int completed,
                                            int warning,
                                            int failed,
                                            int remain,
                                            int status,
                                            String err,
                                            String errExt)
  {
    // Only the final response of a request (remain 0) closes it; example: two requests start the
    // counter at 2, and both final responses bring it to 0.
    if (remain == 0) {
      counter -= 1;
    }

    // Both flags are set, so a later notifyRequestsFinished or completion does not publish success
    // after the error.
    if ((status != 0) && (status != 0xFF00)) {
      notifyAppEntity(Integer.toHexString(status) + " - " + err, errExt);
      reqFinished = true;
      errorPublished = true;
      return;
    }

    // Until all requests are sent, only the counter is updated and success is not published.
    if (!reqFinished) {
      return;
    }

    if (counter <= 0 && !errorPublished) {
      if (status != 0xFF00) { // 0xFF00 is a pending status
        // A nonzero failed count turns success into an error, for example "3 failed instances".
        notifyAppEntity((failed != 0) ? failed + " failed instances" : null, errExt);
      }
    }
  }

  protected void notifyAppEntity(String error, String errExt)
  {
    // errExt is used only on the error path.
    if (error != null) {
      requestedAppEnt.setLWError(error, errExt);
    }
    else {
      requestedAppEnt.setLWResult(series);
    }

    requestedAppEnt.setLWFinished();
  }
}
