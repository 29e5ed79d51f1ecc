/*
 * Reads the Code Meaning of the first channel's source from a waveform object. It walks Waveform
 * Sequence, then Channel Definition Sequence, then Channel Source Sequence, taking the first item
 * of each, and returns null as soon as one is absent or empty.
 */
package com.dalvelia.renderer.tail.waveform.demographics.formatter;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ECGContentFormatter implements IFormatter {
    /**
     * Only dcm is read; the tag, renderer, instance, image set and container arguments play no
     * part in the result.
     */
    public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet,
        ImageSetContainer cont) {
        //Waveform Sequence	5400	0100
        DicomElement wavSeq = dcm.get(Tag.WaveformSequence);
        if ((wavSeq == null) || wavSeq.isEmpty()) {
            return null;
        }
        DicomObject wavObj = wavSeq.getDicomObject();

        //Channel Definition Sequence	003A	0200	
        DicomElement defSeq = wavObj.get(Tag.ChannelDefinitionSequence);
        if ((defSeq == null) || defSeq.isEmpty()) {
            return null;
        }
        DicomObject defObj = defSeq.getDicomObject();

        //Channel Source Sequence	003A	0208
        DicomElement srcSeq = defObj.get(Tag.ChannelSourceSequence);
        if ((srcSeq == null) || srcSeq.isEmpty()) {
            return null;
        }
        DicomObject srcObj = srcSeq.getDicomObject();

        //Code Meaning	0008	0104
        return srcObj.getString(Tag.CodeMeaning);
    }
}
