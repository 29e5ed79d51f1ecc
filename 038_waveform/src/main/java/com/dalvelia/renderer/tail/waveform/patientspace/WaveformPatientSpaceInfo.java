/*
 * Supplies patient-space geometry for a waveform instance: width comes from the waveform
 * sequence's largest sample count, and height from the sample range held by the waveform data.
 * Spacing and z scale are fixed at 1.0. There is no depth, image set or calibration, and the
 * instance is reported as not measurable.
 */
package com.dalvelia.renderer.tail.waveform.patientspace;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.tail.waveform.internal.WaveformData;

import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class WaveformPatientSpaceInfo implements IPatientSpaceInfo
{
	protected IInstance         instance;
	protected WaveformData      data;
	protected double            xSpacing;
	protected double            ySpacing;

	public
	WaveformPatientSpaceInfo(IInstance instance,
	                         WaveformData  data)
	{
		this.instance = instance;
		this.data     = data;
		// This class never reassigns either spacing, so each x step is one sample.
		xSpacing      = 1.0;
		ySpacing      = 1.0;
	}

	public IInstance
	getDicomObject()
	{
		return instance;
	}

	public List<IInstance>
	getImageSet()
	{
		return null;
	}

	public double
	getXSpacing()
	{
		return xSpacing;
	}

	public double
	getYSpacing()
	{
		return ySpacing;
	}

	public double
	getZSpacing()
	{
		return 1.0;
	}

	public double
	getZScale()
	{
		return 1.0;
	}

	// Largest sample count over all items of the waveform sequence
	public int
	getXSize()
	{
		int maxSamples = 0;

		DicomObject dcm =
			instance.getDicomObject();
		DicomElement wavSeq =
			dcm.get(Tag.WaveformSequence);

		for(int i=0; i<wavSeq.countItems(); i++)
		{
			DicomObject wavObj =
				wavSeq.getDicomObject(i);
			int samples =
				wavObj.getInt(Tag.NumberOfWaveformSamples,0);
			if(samples>maxSamples) maxSamples = samples;
		}
		return maxSamples;
	}

	public int
	getYSize()
	{
		// Adding 0.5 before the cast rounds non-negative heights to nearest, e.g. a range of 10
		// with scale 1.25 gives 12.5, which becomes 13.
		return (int) 
			((data.getSamplesMax()-data.getSamplesMin())
			 * data.getSamplesScale()+0.5);
	}

	public int 
	getZSize()
	{
		return 0;
	}

	public Calibration
	getCalibration()
	{
		return null;
	}

	public boolean
	isMeasureable()
	{
		return false;
	}
}
