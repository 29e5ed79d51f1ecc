package com.dalvelia.worklist.dcm;

import com.dalvelia.hl7.Hl7Message;
import com.dalvelia.hl7.segments.Hl7IPC;
import com.dalvelia.hl7.segments.Hl7MSH;
import com.dalvelia.hl7.segments.Hl7OBR;
import com.dalvelia.hl7.segments.Hl7ORC;
import com.dalvelia.hl7.segments.Hl7PID;
import com.dalvelia.hl7.segments.Hl7PV1;
import com.dalvelia.hl7.segments.Hl7TQ1;
import com.dalvelia.hl7.segments.Hl7ZDS;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Builds a single HL7 message. Create one instance per message, because segments accumulate in
 * msg.
 */
public class Hl7Composer
{
	protected Date now;
	protected Hl7Message msg;

	public Hl7Composer()
	{
		// One timestamp is shared by both MSH time fields of this message.
		now = new Date();
		msg = new Hl7Message();
	}

	/**
	 * Patient Update Msg.
	 * ORM - ORM^O01^ORM_O01
	 *
	 * @param dcm
	 * @precondition dcm!=null
	 */
	public Hl7Message patientUpdate(DicomObject dcm)
	{
		// the patient must always have an id
		if (!dcm.containsValue(Tag.PatientID)) {
			dcm.putString(Tag.PatientID, VR.LO, VaUIDUtils.createPatientID());
		}

		addMSH();
		addPID(dcm);
		return get();
	}

	/**
	 * Order Create Msg.
	 * ORM - ORM^O01^ORM_O01
	 *
	 * @param dcm
	 * @precondition dcm!=null
	 */
	public Hl7Message orderCreate(DicomObject dcm)
	{
		// the patient must always have an id
		if (!dcm.containsValue(Tag.PatientID)) {
			dcm.putString(Tag.PatientID, VR.LO, VaUIDUtils.createPatientID());
		}

		// A new SOP instance UID, accession number, requested procedure id and study UID overwrite
		// any values passed in.
		dcm.putString(Tag.SOPInstanceUID, VR.UI, VaUIDUtils.createUID());
		dcm.putString(Tag.AccessionNumber, VR.SH, VaUIDUtils.createPatientID());
		dcm.putString(Tag.RequestedProcedureID, VR.SH, VaUIDUtils.createPatientID());
		dcm.putString(Tag.StudyInstanceUID, VR.UI, VaUIDUtils.createUID());

		// sps elements
		DicomElement spss = dcm.get(Tag.ScheduledProcedureStepSequence);
		if (spss == null) {
			spss = dcm.putSequence(Tag.ScheduledProcedureStepSequence);
		}
		// Only the first scheduled procedure step item gets a generated step id.
		DicomObject sps = spss.getDicomObject();
		if (sps == null) {
			sps = spss.addDicomObject(new BasicDicomObject());
		}
		sps.putString(Tag.ScheduledProcedureStepID, VR.SH, VaUIDUtils.createPatientID());

		// The segment order here defines the message layout (MSH, PID, PV1, ORC, TQ1, OBR, IPC);
		// keep it.
		addMSH();
		addPID(dcm);
		addPV1();
		// "NW" means new order, and the order status is "SC", scheduled.
		addORC(dcm, "NW", "SC");
		addTQ1(dcm);
		addOBR(dcm);
		addIPC(dcm);
		return get();
	}

	/**
	 * Order Cancel Msg.
	 * ORM - ORM^O01^ORM_O01
	 *
	 * @param dcm
	 * @precondition dcm!=null
	 */
	public Hl7Message orderCancel(DicomObject dcm)
	{
		addMSH();
		addPID(dcm);
		// Cancel uses "CA" for both control and status, and adds no PV1 or TQ1.
		addORC(dcm, "CA", "CA");
		addOBR(dcm);
		addIPC(dcm);
		return get();
	}

	/**
	 * Order Complete Msg.
	 * ORM - ORM^O01^ORM_O01
	 *
	 * @param dcm
	 * @precondition dcm!=null
	 */
	public Hl7Message orderComplete(DicomObject dcm)
	{
		addMSH();
		addPID(dcm);
		addORC(dcm, "SC", "CM");
		addOBR(dcm);
		addIPC(dcm);
		return get();
	}

	/**
	 * Add MSH Segment
	 */
	public void addMSH()
	{
		Hl7MSH msh = new Hl7MSH();
		msh.put(3, "HIS");
		msh.put(4, "PerpedesPlacer");
		msh.put(5, "PACS");
		msh.put(6, "PerpedesWL");
		msh.putTS(7, now);
		// Every message from this composer uses the ORM^O01 type, including patient updates.
		msh.put(9, "ORM^O01^ORM_O01");
		msh.putTS(10, now);
		// "P" marks this as a production message.
		msh.put(11, "P");
		msg.add(msh);
	}

	/**
	 * Add PID Segment
	 */
	public void addPID(DicomObject dcm)
	{
		Hl7PID pid = new Hl7PID();
		pid.fill(dcm);
		msg.add(pid);
	}

	/**
	 * Add PV1 Segment
	 */
	public void addPV1()
	{
		Hl7PV1 pv1 = new Hl7PV1();
		// "O" sets the patient class to outpatient.
		pv1.put(2, "O");
		msg.add(pv1);
	}

	/**
	 * Add ORC Segment
	 */
	public void addORC(DicomObject dcm, String control, String status)
	{
		Hl7ORC orc = new Hl7ORC();
		orc.put(1, control);
		orc.put(5, status);
		orc.fill(dcm);
		msg.add(orc);
	}

	/**
	 * Add TQ1 Segment for individual order
	 *
	 * @param dcm
	 */
	public void addTQ1(DicomObject dcm)
	{
		Hl7TQ1 tq1 = new Hl7TQ1();
		tq1.fill(dcm);
		msg.add(tq1);
	}

	/**
	 * Add OBR Segment
	 *
	 * @param dcm
	 */
	public void addOBR(DicomObject dcm)
	{
		Hl7OBR obr = new Hl7OBR();
		obr.put(4, MWLConfig.getInstance().getProtocolCode());
		obr.put(24, "GRF");
		obr.fill(dcm);
		msg.add(obr);
	}

	/**
	 * Add IPC Segment
	 *
	 * @param dcm
	 */
	public void addIPC(DicomObject dcm)
	{
		Hl7IPC ipc = new Hl7IPC();
		// protocol code, station name and station AET come from the fixed configuration
		ipc.put(6, MWLConfig.getInstance().getProtocolCode());
		ipc.put(7, MWLConfig.getInstance().getStationName());
		ipc.put(9, MWLConfig.getInstance().getStationAET());
		ipc.fill(dcm);
		msg.add(ipc);
	}

	public void addZDS(DicomObject dcm)
	{
		Hl7ZDS zds = new Hl7ZDS();
		zds.fill(dcm);
		msg.add(zds);
	}

	public Hl7Message get()
	{
		return msg;
	}
}
