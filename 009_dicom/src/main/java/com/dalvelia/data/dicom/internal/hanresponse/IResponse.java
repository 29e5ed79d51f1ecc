/*
 * Callback that receives the sub-operation counts, status and error texts of each DIMSE response.
 */
package com.dalvelia.data.dicom.internal.hanresponse;

public interface IResponse
{
  public void notifyCompletion(int completed,
                               int warning,
                               int failed,
                               int remain,
                               int status,
                               String err,
                               String errExt);
}
