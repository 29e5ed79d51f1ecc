package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.thirdparty.json.Msg;

import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does a move task: one C-MOVE (study root) per UID from the task's source AE to its destination.
 */
public class WadoMoveHandler
{
	protected static final Logger Log = LoggerFactory.getLogger(WadoMoveHandler.class);

	protected static final String StudyRootMove = "1.2.840.10008.5.1.4.1.2.2.2";

	protected final String aet;

	/**
	 * @param aet the calling AE title when the task names none
	 */
	public WadoMoveHandler(String aet)
	{
		this.aet = aet;
	}

	/**
	 * The transfer status: success with the counts of sub-operations, else failed with the DICOM
	 * status of the last failure ("ecd", hex) and the failed UIDs with their error ("ext").
	 */
	public JSONObject move(MoveTask tsk) throws WadoMoveException
	{
		MoveFeedback fb = tsk.getFeedback();
		if (fb != null) fb.running();

		NetworkApplicationEntity remoteAE = new NetworkApplicationEntity();
		remoteAE.setAETitle(tsk.calledAET);
		remoteAE.setNetworkConnection(new NetworkConnection());

		NetworkConnection localConn = new NetworkConnection();
		NetworkApplicationEntity localAE = new NetworkApplicationEntity();
		localAE.setAETitle(tsk.callingAET != null ? tsk.callingAET : aet);
		localAE.setNetworkConnection(localConn);
		localAE.setTransferCapability(new TransferCapability[] {
			new TransferCapability(StudyRootMove, new String[] {UID.ImplicitVRLittleEndian}, "SCU")
		});
		Device device = new Device(localAE.getAETitle());
		device.setNetworkApplicationEntity(localAE);
		device.setNetworkConnection(localConn);

		int uidTag = "SERIES".equals(tsk.qrLevel) ? Tag.SeriesInstanceUID
				: "IMAGE".equals(tsk.qrLevel) ? Tag.SOPInstanceUID : Tag.StudyInstanceUID;
		final JSONObject ext = new JSONObject();
		final int[] counts = new int[4]; // completed, failed, warning, last failed status
		try
		{
			Association ass = localAE.connect(remoteAE, new NewThreadExecutor("wadomove"));
			for (final String uid : tsk.uids)
			{
				DicomObject keys = new BasicDicomObject();
				keys.putString(Tag.QueryRetrieveLevel, VR.CS, tsk.qrLevel);
				keys.putString(uidTag, VR.UI, uid);
				ass.cmove(StudyRootMove, 0, keys, UID.ImplicitVRLittleEndian, tsk.moveAET, new DimseRSPHandler() {
					@Override
					public void onDimseRSP(Association as, DicomObject cmd, DicomObject data)
					{
						int status = cmd.getInt(Tag.Status);
						if (status == 0xFF00 || status == 0xFF01) return;
						int com = cmd.getInt(Tag.NumberOfCompletedSuboperations);
						int fai = cmd.getInt(Tag.NumberOfFailedSuboperations);
						int war = cmd.getInt(Tag.NumberOfWarningSuboperations);
						synchronized (counts)
						{
							counts[0] += com;
							counts[1] += fai;
							counts[2] += war;
							if (status != Status.Success)
							{
								counts[3] = status;
								ext.put(uid, cmd.getString(Tag.ErrorComment, "Status " + Integer.toHexString(status)));
							}
						}
						if (fb != null) fb.moved(com, fai, war);
					}
				});
			}
			ass.waitForDimseRSP();
			ass.release(true);
		}
		catch (IOException | InterruptedException e)
		{
			Log.error("WADOMOVE: move from {} to {} failed: {}", tsk.calledAET, tsk.moveAET, e.toString());
			if (fb != null) fb.finished(false, e.toString());
			throw new WadoMoveException("Move from " + tsk.calledAET + " failed: " + e);
		}

		JSONObject res;
		if (ext.isEmpty())
		{
			JSONObject c = new JSONObject();
			c.put("completed", counts[0]);
			c.put("warning", counts[2]);
			res = Msg.createSuccess(c);
		}
		else
		{
			res = Msg.createFailed(ext.length() + " of " + tsk.uids.size() + " moves failed");
			res.put("ecd", Integer.toHexString(counts[3]).toUpperCase());
			res.put("ext", ext);
		}
		if (fb != null) fb.finished(ext.isEmpty(), ext.isEmpty() ? null : res.getString("r"));
		return res;
	}
}
