/*
 * Runs DICOM C-FIND queries over the association that the inherited connect opens. The constructor
 * builds the local application entity at once, offering each find presentation UID as SCU with the
 * find transfer syntaxes. The single-study cfind lets the SOP class the remote side accepted
 * choose between a study-root and a patient-root query. The list cfind turns a level and UIDs into
 * keys through resolveKeys and always queries with the Study Root find model. Both read assoc, so
 * connect must succeed first.
 */
package com.dalvelia.data.dicom.internal.association;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.TransferCapability;

public class CFindAssociation extends DicomAssociation {

    /**
     * These level strings are matched in resolveKeys and sent as QueryRetrieveLevel; any other
     * level value adds no UID keys.
     */
    public static final String Study = "STUDY";
    public static final String Series = "SERIES";
    public static final String Image = "IMAGE";

    public CFindAssociation() {
        // Runs here because localAE must carry the transfer capabilities from
        // getTransferCapabilities before connect can be called.
        initLocaleAE();
    }

    @Override
    public TransferCapability[] getTransferCapabilities() {
        // One SCU capability per find presentation UID, all offering the same transfer syntax
        // list.
        TransferCapability[] transferCapability = new TransferCapability[AssocUtils.FindPresentationUids.length];
        for (int i = 0; i < AssocUtils.FindPresentationUids.length; i++) {
            transferCapability[i] = AssocUtils.createTraCapSCU(
                    AssocUtils.FindPresentationUids[i], AssocUtils.FindPresentationTS);
        }

        return transferCapability;
    }

    /**
     * Queries the study level information of the given study.
     */
    public DicomObject cfind(String styUid) {
        // The order of FindPresentationUids sets the preference: the first class the remote side
        // accepted as SCU wins.
        TransferCapability tc = selectTransferCapability(assoc,
                AssocUtils.FindPresentationUids);

        String cuid = tc.getSopClass();
        String tsuid = selectTransferSyntax(tc);

        // The negotiated class picks the branch: Study Root runs the full study query, and any
        // other accepted class goes to cfindPatientRoot.
        if (UID.StudyRootQueryRetrieveInformationModelFIND.equals(cuid)) {
            return cfindStudyRoot(styUid, 0, tsuid);

        } else {
            return cfindPatientRoot(styUid, 0, tsuid);
        }
    }

    /**
     * create the study query informations
     *
     * @return the {@link DicomObject} body which response this query
     */
    protected DicomObject cfindStudyRoot(String styUid, int priority, String tsuid) {
        // StudyInstanceUID is the only matching key; each attribute put with a null value asks the
        // SCP to return it.
        DicomObject keys = new BasicDicomObject();
        keys.putString(Tag.QueryRetrieveLevel, VR.CS, Study);
        keys.putString(Tag.StudyDate, VR.DA, null);
        keys.putString(Tag.StudyTime, VR.DA, null);
        keys.putString(Tag.PatientName, VR.PN, null);
        keys.putString(Tag.PatientID, VR.LO, null);
        keys.putString(Tag.StudyID, VR.SH, null);
        keys.putString(Tag.StudyInstanceUID, VR.UI, styUid);
        keys.putString(Tag.SOPClassesInStudy, VR.UI, null);
        keys.putString(Tag.NumberOfStudyRelatedInstances, VR.IS, null);
        keys.putString(Tag.StudyDescription, VR.LO, null);
        // Stays null when no pending response arrives or when the request throws.
        DicomObject study = null;

        try {
            DimseRSP resp = assoc.cfind(
                    UID.StudyRootQueryRetrieveInformationModelFIND,
                    priority, keys, tsuid, Integer.MAX_VALUE);
            // Each pending response carries one match and overwrites study, so the last match is
            // returned; the closing final response is skipped by isPending.
            while (resp.next()) {
                DicomObject cmd = resp.getCommand();

                if (CommandUtils.isPending(cmd)) {
                    study = resp.getDataset();
                }
            }

        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller only sees whatever was read
            // before the failure.
            e.printStackTrace();
        }

        return study;
    }

    /**
     * create the patient query informations
     *
     * @return the {@link DicomObject} body which response this query
     */
    protected DicomObject cfindPatientRoot(String styUid, int priority, String tsuid) {
        System.out.println("Warning: Patient root query not implemented.");
        return null;
    }

    /**
     * make a c-find based on the given parameters.
     * See {@link #resolveKeys(String, String, String, DicomObject)} for details
     */
    public List<DicomObject> cfind(String level, String styUid, String serUid, String insUid) {
        return cfind(level, styUid, serUid, insUid, new BasicDicomObject());
    }

    /**
     * make a c-find based on the given parameters.
     * See {@link #resolveKeys(String, String, String, DicomObject)} for details
     */
    public List<DicomObject> cfind(String level, String styUid, String serUid, String insUid,
            DicomObject keys) {

        TransferCapability tc = selectTransferCapability(assoc,
                AssocUtils.FindPresentationUids);
        // The selected capability supplies only the transfer syntax; the SOP class below is fixed
        // to Study Root find.
        String tsuid = selectTransferSyntax(tc);

        // resolveKeys writes into the DicomObject it is given, so keys passed by the caller are
        // changed in place and returned.
        keys = resolveKeys(level, styUid, serUid, keys);
        List<DicomObject> result = new ArrayList<DicomObject>();

        try {
            DimseRSP resp = assoc.cfind(
                    UID.StudyRootQueryRetrieveInformationModelFIND,
                    0, keys, tsuid, Integer.MAX_VALUE);

            while (resp.next()) {
                DicomObject cmd = resp.getCommand();
                // Every pending response adds its dataset; the list is empty, never null, when
                // nothing matches or the request fails.
                if (CommandUtils.isPending(cmd)) {
                    DicomObject dataset = resp.getDataset();

                    result.add(dataset);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Example: level SERIES with styUid 1.2.3 gives StudyInstanceUID=1.2.3, an empty
     * SeriesInstanceUID and QueryRetrieveLevel=SERIES; serUid is read only at IMAGE level.
     */
    private static DicomObject resolveKeys(String level, String styUid, String serUid, DicomObject keys) {
        if (Study.equals(level)) {
            applyStyLvl(keys, styUid);

        } else if (Series.equals(level)) {
            applySerLvl(keys, styUid);

        } else if (Image.equals(level)) {
            applyInsLvl(keys, styUid, serUid);
        }
        // Written after the branches, so it replaces any QueryRetrieveLevel already present in the
        // caller's keys.
        keys.putString(Tag.QueryRetrieveLevel, VR.CS, level);

        return keys;
    }

    /**
     * Add necessary stuff to request all related instances of the given
     * StudyInstanceUID
     *
     */
    private static void applyStyLvl(DicomObject keys, String styUid) {
        keys.putString(Tag.StudyInstanceUID, VR.UI, styUid);
    }

    /**
     * Add necessary stuff to request all related instances of the given
     * SeriesInstanceUID
     *
     */
    private static void applySerLvl(DicomObject keys, String styUid) {
        keys.putString(Tag.StudyInstanceUID, VR.UI, styUid);
        // An empty SeriesInstanceUID asks the SCP to return the UID of each series in the study.
        keys.putNull(Tag.SeriesInstanceUID, VR.UI);
    }

    /**
     * Add necessary stuff to request all related instances of the given
     * SOPInstanceUID
     *
     */
    private static void applyInsLvl(DicomObject keys, String styUid, String serUid) {
        keys.putString(Tag.StudyInstanceUID, VR.UI, styUid);
        keys.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
        // Empty SOPInstanceUID and SOPClassUID ask for both values for each instance of the given
        // series.
        keys.putNull(Tag.SOPInstanceUID, VR.UI);
        keys.putNull(Tag.SOPClassUID, VR.UI);
    }
}
