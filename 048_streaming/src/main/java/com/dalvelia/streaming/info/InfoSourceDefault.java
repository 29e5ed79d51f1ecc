/*
 * Builds a default attribute set for a streamed waveform object. resolve creates new patient and
 * UID values and sets creation, acquisition and content times from getCreationDate. It sets study
 * and series times from getSeriesDate, and builds the series description from multiplex group
 * labels or, failing that, the channel count. query adds nothing. getCreationDate walks a fixed
 * fallback chain over the object's tags and never returns null.
 */
package com.dalvelia.streaming.info;

import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class InfoSourceDefault extends InfoSource {
    public InfoSourceDefault(String cfg) {
        super(cfg);
    }

    @Override
    public DicomObject resolve(DicomObject dcm) {
        // Computed first because it is also the last fallback for the series date.
        Date creationDate = getCreationDate(dcm);

        DicomObject defs = new BasicDicomObject();
        defs.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.9.1.2");
        // Each call creates new identifiers, so resolving the same object twice gives different
        // patient, study, series and instance values.
        defs.putString(Tag.PatientID, VR.UI, VaUIDUtils.createPatientID());
        defs.putString(Tag.StudyInstanceUID, VR.UI, VaUIDUtils.createUID());
        defs.putString(Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID());
        defs.putString(Tag.SOPInstanceUID, VR.UI, VaUIDUtils.createUID());
        defs.putString(Tag.PatientName, VR.UI, "Unknown");
        defs.putStrings(Tag.ImageType, VR.CS, new String[]{"ORIGINAL", "PRIMARY", "GAIT"});
        defs.putInt(Tag.InstanceNumber, VR.IS, 1);
        defs.putString(Tag.Modality, VR.CS, "EEG");
        defs.putDate(Tag.AcquisitionDate, VR.DA, creationDate);
        // The same Date feeds both the date and the time tags; the VR decides which part is
        // written.
        defs.putDate(Tag.AcquisitionTime, VR.TM, creationDate);
        defs.putDate(Tag.AcquisitionDateTime, VR.DT, creationDate);
        defs.putDate(Tag.CreationDate, VR.DA, creationDate);
        defs.putDate(Tag.CreationTime, VR.TM, creationDate);
        defs.putDate(Tag.ContentDate, VR.DA, creationDate);
        defs.putDate(Tag.ContentTime, VR.TM, creationDate);

        Date seriesDate = getSeriesDate(dcm, creationDate);

        defs.putDate(Tag.StudyDate, VR.DA, seriesDate);
        defs.putDate(Tag.StudyTime, VR.TM, seriesDate);
        defs.putDate(Tag.SeriesDate, VR.DA, seriesDate);
        defs.putDate(Tag.SeriesTime, VR.TM, seriesDate);

        defs.putString(Tag.StudyDescription, VR.LO, "Gait cycle study");

        List<String> muxLabels = new ArrayList<String>();
        int chanCount = 0;
        // Expects dcm to carry a waveform sequence.
        DicomElement muxSeq = dcm.get(Tag.WaveformSequence);
        for (int w = 0; w < muxSeq.countItems(); ++w) {
            DicomObject muxObj = muxSeq.getDicomObject(w);
            String muxLabel = muxObj.getString(Tag.MultiplexGroupLabel);
            // Empty or missing labels are skipped, but their channels still count.
            if ((muxLabel != null) && (!muxLabel.isEmpty())) {
                muxLabels.add(muxLabel);
            }
            DicomElement chanSeq = muxObj.get(Tag.ChannelDefinitionSequence);
            if (chanSeq != null) {
                chanCount += chanSeq.countItems();
            }
        }

        String serDef = null;
        if (!muxLabels.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < muxLabels.size(); ++i) {
                // Labels are joined with ", " and the last one gets a space before the suffix:
                // labels ECG and EMG give "ECG, EMG Signals", and a single ECG gives "ECG Signal".
                buf.append(muxLabels.get(i) + (((i < (muxLabels.size() - 1))) ? ", " : " "));
            }
            if (muxLabels.size() > 1) {
                buf.append("Signals");
            } else {
                buf.append("Signal");
            }
            serDef = buf.toString();
        } else {
            // With no labels the description uses the channel total: two groups of 8 and 4
            // channels give "12 Channels".
            serDef = chanCount + " Channels";
        }
        defs.putString(Tag.SeriesDescription, VR.LO, serDef);

        return defs;
    }

    @Override
    public void query(List<DicomObject> dst, Map<String, String> criteria) {
    }

    /**
     * Tries a combined acquisition date-time first. Next come date plus time pairs from
     * acquisition, instance creation and content, then a date alone in the same order, and finally
     * the current time.
     */
    public static Date getCreationDate(DicomObject dcm) {
        Date acqu = dcm.getDate(Tag.AcquisitionDateTime);
        if (acqu != null) {
            return acqu;
        }

        Date acda = dcm.getDate(Tag.AcquisitionDate);
        Date acti = dcm.getDate(Tag.AcquisitionTime);
        if ((acda != null) && (acti != null)) {
            // Both parts must be present before the two-tag form is used, so a time on its own
            // never counts.
            return dcm.getDate(Tag.AcquisitionDate, Tag.AcquisitionTime);
        }

        Date inda = dcm.getDate(Tag.InstanceCreationDate);
        Date inti = dcm.getDate(Tag.InstanceCreationTime);
        if ((inda != null) && (inti != null)) {
            return dcm.getDate(Tag.InstanceCreationDate, Tag.InstanceCreationTime);
        }

        Date coda = dcm.getDate(Tag.ContentDate);
        Date coti = dcm.getDate(Tag.ContentTime);
        if ((coda != null) && (coti != null)) {
            return dcm.getDate(Tag.ContentDate, Tag.ContentTime);
        }

        // Date-only fallbacks reuse the values read above, so an AcquisitionDate without
        // AcquisitionTime still wins over the creation and content dates.
        if (acda != null) {
            return acda;
        }
        if (inda != null) {
            return inda;
        }
        if (coda != null) {
            return coda;
        }
        return new Date();
    }

    /**
     * Tries series date plus time, then study date plus time, then either date alone. It ends with
     * the given creation date, so study and series times default to the acquisition time.
     */
    public static Date getSeriesDate(DicomObject dcm, Date creationDate) {

        Date seda = dcm.getDate(Tag.SeriesDate);
        Date seti = dcm.getDate(Tag.SeriesTime);
        if ((seda != null) && (seti != null)) {
            return dcm.getDate(Tag.SeriesDate, Tag.SeriesTime);
        }

        Date stda = dcm.getDate(Tag.StudyDate);
        Date stti = dcm.getDate(Tag.StudyTime);
        if ((stda != null) && (stti != null)) {
            return dcm.getDate(Tag.StudyDate, Tag.StudyTime);
        }

        if (seda != null) {
            return seda;
        }
        if (stda != null) {
            return stda;
        }
        return creationDate;
    }
}
