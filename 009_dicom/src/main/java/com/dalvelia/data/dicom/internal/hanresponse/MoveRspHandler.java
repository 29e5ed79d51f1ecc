/*
 * Bridges dcm4che C-MOVE responses to an IResponse. When dcm4che assigns the message id, the id is
 * added to the caller's list and the data handler is registered with DicomServer under that id.
 * Each response's sub-operation counts, status and error comment are forwarded to the delegate,
 * with text naming the calling and move AE titles, and selected responses are logged.
 */
package com.dalvelia.data.dicom.internal.hanresponse;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.server.DicomServer;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;

public class MoveRspHandler extends DimseRSPHandler
{
  protected IResponse delegate;
  protected String moveAET;
  protected List<Integer> msgIds;
  protected IDataHandler dataDelegate;

  public MoveRspHandler(IResponse delegate, String moveAET, List<Integer> msgIds, IDataHandler dataDelegate)
  {
    this.delegate = delegate;
    this.moveAET = moveAET;
    this.msgIds = msgIds;
    this.dataDelegate = dataDelegate;
  }

  @Override
  protected void setMsgId(int msgId)
  {
    super.setMsgId(msgId);

    // The list is supplied by the caller and may be shared with other handlers, so additions are
    // synchronized on it.
    synchronized (msgIds) {
      msgIds.add(msgId);
      DicomServer.getInstance().registerDataHandler(msgId, dataDelegate);

      // Both references serve only this one registration and are dropped afterwards.
      msgIds = null;
      dataDelegate = null;
    }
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
    String errExt = "Calling AET: " + as.getCallingAET() + "\n" +
                    "Move AET: " + moveAET + "\n";

    delegate.notifyCompletion(completed, warning, failed, remain, status, err, errExt);

    // Logs the first completion, any failure, the final success, and every response whose
    // remaining count is a multiple of 100; for example remain 200 or remain 0 is logged, remain
    // 199 is not.
    if (completed == 1 || failed > 0 || remain % 100 == 0 || status == 0) {
      System.out.println("MOVE response: " +
        "id=" + cmd.getInt(Tag.MessageIDBeingRespondedTo) +
        " c=" + completed +
        " w=" + warning +
        " f=" + failed +
        " r=" + remain +
        " status=" + Integer.toHexString(status));
    }
  }
}
