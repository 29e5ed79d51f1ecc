/*
 * Holds each group's multiplexed sample data in creation order, so create must be called in the
 * same order as the groups' indices.
 */
package com.dalvelia.dicom.instances;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class WaveData
{
	protected List<WaveMux> muxGroups = new ArrayList<>();

	public WaveData()
	{
	}

	public WaveMux create(DicomObject objWav, int cntSampl)
	{
		WaveMux mux = new WaveMux(objWav, cntSampl);
		muxGroups.add(mux);

		return mux;
	}

	public WaveMux getMultiplexGroup(int idx)
	{
		return muxGroups.get(idx);
	}
}
