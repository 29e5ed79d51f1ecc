/*
 * Turns a worklist entry into two DICOM attribute sets for a performed procedure step: one that
 * starts it with status "IN PROGRESS" and one that ends it with status "COMPLETED". The time used
 * for both start and end is taken once, when the composer is built. mppsCreate writes any missing
 * step ID and SOP Instance UID back into the entry it is given. mppsCompleted reads the SOP
 * Instance UID from its entry, so it should get the same entry after mppsCreate has run. Both
 * methods expect the entry to hold a Scheduled Procedure Step Sequence item.
 */
package com.dalvelia.worklist.dcm;

import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * MPPS composer
 * 
 */
public class MppsComposer
{
    /**
     * Set once in the constructor and never changed, so the start stamps from mppsCreate and the
     * end stamps from mppsCompleted hold the same instant when one composer serves both calls.
     */
    protected Date now;

    public MppsComposer()
    {
        now = new Date();
    }

    /**
     * Builds the start message; patient, study and request attributes are copied from dcm, and the
     * modality and scheduled step ID come from its first scheduled step item.
     */
    public DicomObject mppsCreate(DicomObject dcm)
    {
        // Missing values are generated and written into the caller's dcm itself, so the SOP
        // Instance UID made here is still there when mppsCompleted reads the same object.
        if (!dcm.containsValue(Tag.PerformedProcedureStepID)) {
            dcm.putString(Tag.PerformedProcedureStepID, VR.SH, VaUIDUtils.createPatientID());
        }
        if (!dcm.containsValue(Tag.SOPInstanceUID)) {
            dcm.putString(Tag.SOPInstanceUID, VR.UI, VaUIDUtils.createUID());
        }

        // If dcm has no Scheduled Procedure Step Sequence item, sps is null and the sps.getString
        // call below throws NullPointerException.
        DicomObject sps = dcm.getNestedDicomObject(Tag.ScheduledProcedureStepSequence);
        DicomObject mpps = new BasicDicomObject();
        mpps.putString(Tag.SOPInstanceUID, VR.UI, dcm.getString(Tag.SOPInstanceUID));
        mpps.putString(Tag.StudyInstanceUID, VR.UI, dcm.getString(Tag.StudyInstanceUID));
        mpps.putString(Tag.AccessionNumber, VR.SH, dcm.getString(Tag.AccessionNumber));
        mpps.putString(Tag.RequestedProcedureID, VR.SH, dcm.getString(Tag.RequestedProcedureID));
        mpps.putString(Tag.PatientID, VR.LO, dcm.getString(Tag.PatientID));
        mpps.putString(Tag.PatientName, VR.PN, dcm.getString(Tag.PatientName));
        mpps.putString(Tag.PatientSex, VR.CS, dcm.getString(Tag.PatientSex));
        mpps.putDate(Tag.PatientBirthDate, VR.DA, dcm.getDate(Tag.PatientBirthDate));
        mpps.putString(Tag.PerformedProcedureStepID, VR.SH, dcm.getString(Tag.PerformedProcedureStepID));
        // The station AE title comes from the MWLConfig singleton, not from the worklist entry.
        mpps.putString(Tag.PerformedStationAETitle, VR.AE, MWLConfig.getInstance().getStationAET());
        // Both the date and the time are set from the same Date, the DA element keeping its date
        // part and the TM element its time part.
        mpps.putDate(Tag.PerformedProcedureStepStartDate, VR.DA, now);
        mpps.putDate(Tag.PerformedProcedureStepStartTime, VR.TM, now);
        mpps.putString(Tag.PerformedProcedureStepStatus, VR.CS, "IN PROGRESS");
        mpps.putString(Tag.Modality, VR.CS, sps.getString(Tag.Modality));

        // A single item ties the performed step back to the scheduled step and marks that
        // scheduled step "STARTED".
        DicomElement sss = mpps.putSequence(Tag.ScheduledStepAttributesSequence);
        DicomObject ss = sss.addDicomObject(new BasicDicomObject());
        ss.putString(Tag.StudyInstanceUID, VR.UI, dcm.getString(Tag.StudyInstanceUID));
        ss.putString(Tag.AccessionNumber, VR.SH, dcm.getString(Tag.AccessionNumber));
        ss.putString(Tag.ScheduledProcedureStepID, VR.SH, sps.getString(Tag.ScheduledProcedureStepID));
        ss.putString(Tag.ScheduledProcedureStepStatus, VR.CS, "STARTED");
        ss.putString(Tag.RequestedProcedureID, VR.SH, dcm.getString(Tag.RequestedProcedureID));
        return mpps;
    }

    /**
     * Builds the end message; it repeats only the identifying keys plus end time and status, not
     * the patient attributes. It needs the same scheduled step item as mppsCreate.
     */
    public DicomObject mppsCompleted(DicomObject dcm)
    {
        DicomObject sps = dcm.getNestedDicomObject(Tag.ScheduledProcedureStepSequence);
        DicomObject mpps = new BasicDicomObject();
        mpps.putString(Tag.SOPInstanceUID, VR.UI, dcm.getString(Tag.SOPInstanceUID));
        mpps.putString(Tag.StudyInstanceUID, VR.UI, dcm.getString(Tag.StudyInstanceUID));
        mpps.putString(Tag.AccessionNumber, VR.SH, dcm.getString(Tag.AccessionNumber));
        mpps.putString(Tag.RequestedProcedureID, VR.SH, dcm.getString(Tag.RequestedProcedureID));
        mpps.putDate(Tag.PerformedProcedureStepEndDate, VR.DA, now);
        mpps.putDate(Tag.PerformedProcedureStepEndTime, VR.TM, now);
        mpps.putString(Tag.PerformedProcedureStepStatus, VR.CS, "COMPLETED");

        DicomElement sss = mpps.putSequence(Tag.ScheduledStepAttributesSequence);
        DicomObject ss = sss.addDicomObject(new BasicDicomObject());
        ss.putString(Tag.StudyInstanceUID, VR.UI, dcm.getString(Tag.StudyInstanceUID));
        // The scheduled start date and time are also stamped with now, not copied from the
        // worklist entry.
        ss.putDate(Tag.ScheduledProcedureStepStartDate, VR.DA, now);
        ss.putDate(Tag.ScheduledProcedureStepStartTime, VR.TM, now);
        ss.putString(Tag.ScheduledProcedureStepID, VR.SH, sps.getString(Tag.ScheduledProcedureStepID));
        ss.putString(Tag.ScheduledProcedureStepStatus, VR.CS, "COMPLETED");

        // The Performed Series Sequence is given one empty item, so the sequence is present but
        // holds no series attributes.
        DicomElement pss = mpps.putSequence(Tag.PerformedSeriesSequence);
        pss.addDicomObject(new BasicDicomObject());

        return mpps;
    }
}
