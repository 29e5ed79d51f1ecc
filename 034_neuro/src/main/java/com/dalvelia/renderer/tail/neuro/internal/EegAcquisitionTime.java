package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmValue;

import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * This class provides methods to align the acquisition times of several EEG instances.
 */
public class EegAcquisitionTime {

    /**
     * Sets the acquisition time offset of each instance relative to the earliest acquisition time.
     */
    public static final void updateMultiplexGroupsTimeOffsets(List<IInstance> instances) {
        // Instances whose acquisition time is -1 are skipped here, so they are never used as the
        // reference point and never receive an offset. The earliest instance gets offset 0.
        long minAcquisitionTime = getMinAcquisitionTimeMillis(instances);
        for (int i = 0; i < instances.size(); i++) {
            DicomObject dcm = instances.get(i).getDicomObject();
            long acquisitionTime = getAcquisitionTimeMillis(dcm);
            if (acquisitionTime != -1) {
                // This cast assumes every instance with a known acquisition time is an
                // IEegInstance. Any other IInstance throws ClassCastException.
                IEegInstance eegInstance = (IEegInstance) instances.get(i);
                eegInstance.setAcquisitionTimeOffsetMillis(acquisitionTime - minAcquisitionTime);
            }
        }
    }

    /**
     * Adds the acquisition time offset of each instance to the multiplex group time offsets of its waveforms.
     */
    public static final void updateMultiplexGroupsTimeOffsetsInDicomObjects(List<IInstance> instances) {
        long minAcquisitionTime = getMinAcquisitionTimeMillis(instances);
        for (int i = 0; i < instances.size(); i++) {
            DicomObject dcm = instances.get(i).getDicomObject();
            long acquisitionTime = getAcquisitionTimeMillis(dcm);
            if (acquisitionTime != -1) {
                // The result is in milliseconds and is added unconverted to each waveform's
                // MultiplexGroupTimeOffset. For example, acquisition at 12000 with a minimum of
                // 10000 adds 2000 to an offset of 5.0, giving 2005.0.
                long acquisitionTimeOffset = acquisitionTime - minAcquisitionTime;
                // This assumes that every instance with a known acquisition time has a
                // WaveformSequence. Without one, waveforms is null and countItems throws.
                DicomElement waveforms = dcm.get(Tag.WaveformSequence);
                for (int j = 0; j < waveforms.countItems(); j++) {
                    // access the items manually
                    DicomObject waveform = waveforms.getDicomObject(j);
                    // Calling this method twice adds the offset twice. The stored offsets are
                    // changed in place, not recomputed from an original value.
                    double muxTimeOffset = waveform.getDouble(Tag.MultiplexGroupTimeOffset);
                    // update offset
                    waveform.putDouble(Tag.MultiplexGroupTimeOffset, waveform.vrOf(Tag.MultiplexGroupTimeOffset),
                                       muxTimeOffset + acquisitionTimeOffset);
                }
            }
        }
    }

    /**
     * Returns the earliest acquisition time of the given instances.
     */
    public static final long getMinAcquisitionTimeMillis(List<IInstance> instances) {
        // If the list is empty or every time is -1, Long.MAX_VALUE is returned. A caller
        // subtracting from it would then get a large negative offset.
        long acquisitionTimeMin = Long.MAX_VALUE;
        for (int i = 0; i < instances.size(); i++) {
            DicomObject dcm = instances.get(i).getDicomObject();
            long acquisitionTime = getAcquisitionTimeMillis(dcm);
            if (acquisitionTime != -1) {
                if (acquisitionTime < acquisitionTimeMin) {
                    acquisitionTimeMin = acquisitionTime;
                }
            }
        }

        return acquisitionTimeMin;
    }

    /**
     * Returns the acquisition time of the given DICOM object.
     */
    public static final long getAcquisitionTimeMillis(DicomObject dcm) {
        // acquisition date / time
        return DcmValue.getAcquisitionDate(dcm).getTime();
    }

}
