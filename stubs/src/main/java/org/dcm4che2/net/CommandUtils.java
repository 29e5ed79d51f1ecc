// Stand-in for the dcm4che2 class org.dcm4che2.net.CommandUtils, written for this project: DIMSE
// command objects (PS3.7 Section 9 and 10, command elements of group 0000).
package org.dcm4che2.net;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class CommandUtils {

	public static final int SUCCESS = 0x0000;

	static final int AFFECTED_SOP_CLASS_UID = 0x00000002;
	static final int COMMAND_FIELD = 0x00000100;
	static final int MESSAGE_ID = 0x00000110;
	static final int MOVE_DESTINATION = 0x00000600;
	static final int PRIORITY = 0x00000700;
	static final int DATA_SET_TYPE = 0x00000800;
	static final int AFFECTED_SOP_INSTANCE_UID = 0x00001000;
	static final int REQUESTED_SOP_INSTANCE_UID = 0x00001001;
	static final int MOVE_ORIGINATOR_AET = 0x00001030;

	/** Data Set Type: no data set follows the command. */
	static final int NO_DATASET = 0x0101;

	/** Pending (FF00) or pending with optional keys not supported (FF01). */
	public static boolean isPending(DicomObject cmd) {
		int status = cmd.getInt(Tag.Status);
		return status == 0xFF00 || status == 0xFF01;
	}

	/** The response to rq with the given status, no data set. */
	public static DicomObject mkRSP(DicomObject rq, int status) {
		DicomObject rsp = new BasicDicomObject();
		rsp.putString(AFFECTED_SOP_CLASS_UID, VR.UI, rq.getString(AFFECTED_SOP_CLASS_UID));
		rsp.putInt(COMMAND_FIELD, VR.US, rq.getInt(COMMAND_FIELD) | 0x8000);
		rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(MESSAGE_ID));
		rsp.putInt(DATA_SET_TYPE, VR.US, NO_DATASET);
		rsp.putInt(Tag.Status, VR.US, status);
		String iuid = rq.getString(AFFECTED_SOP_INSTANCE_UID, rq.getString(REQUESTED_SOP_INSTANCE_UID));
		if (iuid != null)
			rsp.putString(AFFECTED_SOP_INSTANCE_UID, VR.UI, iuid);
		return rsp;
	}

	/** A request: command field, message id, SOP class and, where given, SOP instance. */
	static DicomObject mkRQ(int commandField, int msgId, String cuid, String iuid, boolean withData) {
		DicomObject rq = new BasicDicomObject();
		rq.putString(AFFECTED_SOP_CLASS_UID, VR.UI, cuid);
		rq.putInt(COMMAND_FIELD, VR.US, commandField);
		rq.putInt(MESSAGE_ID, VR.US, msgId);
		rq.putInt(DATA_SET_TYPE, VR.US, withData ? 0x0000 : NO_DATASET);
		if (iuid != null)
			rq.putString(AFFECTED_SOP_INSTANCE_UID, VR.UI, iuid);
		return rq;
	}
}
