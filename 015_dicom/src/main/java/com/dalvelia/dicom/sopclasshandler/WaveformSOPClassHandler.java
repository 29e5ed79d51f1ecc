/*
 * Splits a waveform object into one instance per channel of each multiplex group.
 * handleLightWeight walks WaveformSequence and ChannelDefinitionSequence, numbering channels 1, 2
 * and on across all groups and keying each under "<SOP Instance UID>#n"; handlePixel walks the
 * same sequences to count channels and attaches a waveform pixel container to each of those keys,
 * so both calls must see the same sequences and series.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.DicomStreamDataWaveform;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.internal.MultiFrameBasicDicomObject;
import com.dalvelia.dicom.internal.MultiFrameInstance;
import com.dalvelia.dicom.internal.Series;
import com.dalvelia.dicom.internal.WavInstance;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class WaveformSOPClassHandler implements ISOPClassHandler
{

	@Override
	public void handleLightWeight(DicomObject dcm, Series series, List<IInstance> generatedInstances)
	{
		int idx = -1;
		String loadedInstanceUid = dcm.getString(Tag.SOPInstanceUID);
		DicomElement wavMuxs = dcm.get(Tag.WaveformSequence); 
		for(int m = 0; m < wavMuxs.countItems(); m++)
		{
			DicomObject wavMux = wavMuxs.getDicomObject(m);
			DicomElement wavChans = wavMux.get(Tag.ChannelDefinitionSequence);
			for(int c = 0; c < wavChans.countItems(); c++)
			{
				idx++;
				IInstance inst;
				// idx advances before the skip, so numbering stays fixed. Example: groups of 2 and
				// 3 channels give keys #1 to #5; the first channel of group 2 has idx 2, key #3,
				// muxNr 2, chanNr 1.
				if(series != null && (inst = series.getInstance(loadedInstanceUid + "#" + (idx+1))) != null) continue;
				
				DicomObject wavChan = wavChans.getDicomObject(c);
				MultiFrameInstance created = createInstance(dcm, wavMux, m+1, wavChan, c+1, idx);
				if(series != null) series.addInstance(created);
				if(generatedInstances != null) generatedInstances.add(created);
			}
		}
	}

	protected MultiFrameInstance createInstance(DicomObject frame, DicomObject mux, int muxNr, DicomObject chan, int chanNr, int frameIdx)
	{
		MultiFrameBasicDicomObject dcm = new MultiFrameBasicDicomObject(frame, frameIdx);

		//copy only this multiplex group and channel into the new object
		DicomObject muxC = new BasicDicomObject();
		// The group is copied whole first, and its channel list is then replaced with a one-item
		// sequence holding the copied channel, so each instance sees only its own channel.
		mux.copyTo(muxC);

		DicomObject chanC = new BasicDicomObject();
		chan.copyTo(chanC);

		DicomElement muxSeq = dcm.putSequence(Tag.WaveformSequence);
		muxSeq.addDicomObject(muxC);

		DicomElement chanSeq = muxC.putSequence(Tag.ChannelDefinitionSequence);
		chanSeq.addDicomObject(chanC);

		// The 1-based group and channel numbers are stored in private tags under the private
		// creator string given here.
		dcm.putInt(dcm.resolveTag(0x00910050, "DALVELIA-CONVERTING", true), VR.US, muxNr);
		dcm.putInt(dcm.resolveTag(0x00910051, "DALVELIA-CONVERTING", true), VR.US, chanNr);
		return create(dcm);
	}

	/**
	 * Subclasses can override to build another MultiFrameInstance type; here hasPixels is false.
	 */
	protected MultiFrameInstance create(MultiFrameBasicDicomObject dcm)
	{
		return new WavInstance(dcm, false);
	}

	@Override
	public List<IInstance> handlePixel(DicomObject dcm, DicomStreamData pixelData, ISeries series)
	{
		int count = 0;
		DicomElement wavMuxs = dcm.get(Tag.WaveformSequence); 
		for(int m = 0; m < wavMuxs.countItems(); m++)
		{
			DicomObject wavMux = wavMuxs.getDicomObject(m);
			DicomElement wavChans = wavMux.get(Tag.ChannelDefinitionSequence);
			count += wavChans.countItems();
		}
		String loadedInstanceUid = dcm.getString(Tag.SOPInstanceUID);
		List<IInstance> insts = new ArrayList<IInstance>(count);
		for(int i = 0; i < count; i++)
		{
			IInstance inst = series.getInstance(loadedInstanceUid + "#" + (i+1));
			// Every channel gets a container over the same pixelData; each key must already be in
			// the series, as handleLightWeight adds them.
			inst.setPixelContainer(new PixelContainerWAV(pixelData));
			insts.add(inst);
		}
		return insts;
	}

	@Override
	public DicomStreamData createDicomStreamData(DicomObject dcm, String tsuid, VR vr)
	{
		return new DicomStreamDataWaveform(dcm, tsuid);
	}

}
