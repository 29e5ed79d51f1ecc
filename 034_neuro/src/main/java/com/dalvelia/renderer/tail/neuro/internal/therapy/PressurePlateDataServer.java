/*
 * Holds pressure plate data parsed by the base class from a JSON header and a binary payload, read
 * through JSONBridgeServer. Gait-cycle questions go to the supplied GaitCycleCacheManager. The
 * constructor is private, so instances come only from create, which runs initialize after
 * construction finishes.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.neuro.therapy.DoubleByteConverter;
import com.dalvelia.shared.neuro.therapy.IChannelId;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPGaitCycleData;
import com.dalvelia.shared.neuro.therapy.PressurePlateData;

import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class PressurePlateDataServer extends PressurePlateData {

	private GaitCycleCacheManager gcc;

	public static PressurePlateDataServer create(JSONObject renCnt, byte[] binary, GaitCycleCacheManager gcc) {
		PressurePlateDataServer pp = new PressurePlateDataServer(renCnt, binary, gcc);
		pp.initialize();
		return pp;
	}

	private PressurePlateDataServer(JSONObject renCnt, byte[] binary, GaitCycleCacheManager gcc) {
		super(renCnt, binary, new JSONBridgeServer());
		this.gcc = gcc;
	}

	/**
	 * An id can be added only once; a second add with the same id throws.
	 */
	public void addExtraChannel(IChannelId c, double[] data, double sampleRate, double sampleScale) {
		if(this.getChannel(c) != null) {
			throw new IllegalStateException("programming error");
		}
		this.addChannel(new PPChannel(c.getName(), data, sampleRate, sampleScale));
	}

	/**
	 * The result has one entry per requested id, in the same order.
	 */
	public PPChannel[] getChannels(PPChannelServerId[] ids) {
		PPChannel[] channels = new PPChannel[ids.length];
		for(int i = 0; i < channels.length; i++) {
			channels[i] = getChannel(ids[i]);
		}
		return channels;
	}

	/** encodes channel array into dest byte array, starting from dest[offset] */
	public void encode(byte[] dest, IChannelId cId,  int offset, int idxFrom, int idxTo) {
		PPChannel c = getChannel(cId);
		if(c.getLength() == 0) {
			return;
		}
		if(idxFrom > idxTo) {
			throw new IllegalArgumentException("Range [" + idxFrom + "," + idxTo + "] is invalid");
		}

		for(int i = idxFrom; i <= idxTo; i++) {
			double val = c.get(i);
			int irel = i - idxFrom;
			int idx = offset + (2 * irel);
			DoubleByteConverter.encode(dest, val, idx, c.sampleScale);
		}
	}

	/**
	 * All channel data is created first, and only then is the set of channel ids narrowed to the
	 * given names.
	 */
	public void retainChannels(Collection<String> cIds) {
		this.createAllData();
		this.getChannelIds().retainAll(cIds);
	}

	public int getBinsPerCycle() {
		return gcc.getBinsPerCycle();
	}

	public double getBodyWeightEstimate() {
		return gcc.getBodyWeightEstimate();
	}

	/**
	 * The cached bins are looked up by the channel's display name.
	 */
	public PPGaitCycleData getCycleData(IChannelId id) {
		double[] data = gcc.getCache(id.getName()).getData();
		return new PPGaitCycleData(id, data);
	}

	public List<Double> getCycleTimes() {
		return this.gcc.getCycleTimes();
	}

}
