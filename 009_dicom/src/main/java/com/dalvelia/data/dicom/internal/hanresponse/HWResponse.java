/*
 * Response sink that does nothing with any completion notification.
 */
package com.dalvelia.data.dicom.internal.hanresponse;

public class HWResponse implements IResponse
{
  @Override
  public synchronized void notifyCompletion(int completed, int warning, int failed, int remain, int status, String err, String errExt) {}
}
