/*
 * Keeps a growing force-data model up to date as streamed samples arrive and republishes it on the
 * event bus. On a streaming-progress or request event, handleEvent waits briefly for the
 * instance's pixel container and checks that every server channel exists. Then, under a lock on
 * forceData, it runs init (which does its work only on the first pass) and updateData. updateData
 * reads the newly available millisecond range of raw virtual channels into a binary block with a
 * JSON description, builds a PressurePlateDataServer from it, derives foot, body, GRF, time and
 * classifier channels, merges it into the stored plate data and refreshes the gait-cycle caches
 * and statistics. The updated container is then sent synchronously as the payload of a force-data
 * progress event.
 */
package com.dalvelia.renderer.tail.neuro.internal.force;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleCacheBody;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleCacheManager;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleChannelCache;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleGrfCache;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PPChannelInternalId;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PPChannelServerId;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PressurePlateDataServer;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.DoubleByteConverter;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * statistics and data used to update the internal state here is not threadsafe
 * use synchronization externally
 */
public class ForceDataManager implements IEventHandler {
	
	/** resolution for resampling gait cycle data */
	protected static final int binResolution = 6;
	
	/** streaming event id (we use for update) */
	protected static final int eventStreamingProgr = EventManager.getEventId("stream.progr");
	
	/** force data event id */
	protected static final int eventForceDataProgr = EventManager.getEventId("forcedata.progr");
	
	/** force data event id (request data only) */
	protected static final int eventForceDataReq = EventManager.getEventId("forcedata.request");
	
	/** channel names used for internal data calculation */
	private static final Set<String> importantChannels;
	
	
	static {
		// Starts from every PPChannelId name and adds three more; retainChannels in
		// createPressurePlateData drops any channel not in this set, so the TIME channel added in
		// adjustData must be listed here to survive.
		importantChannels = new HashSet<String>(PPChannelId.getChannelNames());
		importantChannels.add(PPChannelServerId.SENS_9.getName());
		importantChannels.add(PPChannelServerId.MOV.getName());
		importantChannels.add(PPChannelInternalId.TIME.getName());
	}

	
	/** current data */
	protected ForceDataContainer forceData = new ForceDataContainer();
	
	/**
	 * Set only after forceData.initialize returns, so an exception during init leaves it false and
	 * the next event retries.
	 */
	private boolean initialized = false;
	/** container used for writing channels */
	private byte[] binaryTmp = null;
	
	/**
	 * Makes the missing-channel error print once per instance of this handler, while later events
	 * still return early.
	 */
	private boolean errorPrinted = false;
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

		// Both event ids take the same path; the payload is cast to IEegInstance without a type
		// check.
		if (event.getEventId() == eventStreamingProgr || event.getEventId() == eventForceDataReq) {
			IEegInstance instance = (IEegInstance) event.getPayload();

			if (instance.getPixelContainer() == null) {
				log("WARN: No pixel container on instance");
				// Polls every 100 ms for at most 50 rounds, about 5 seconds; an interruption ends
				// the wait early and the null check below decides.
				int count = 0;
				while (instance.getPixelContainer() == null) {
					try {
						TimeUnit.MILLISECONDS.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
					if (++count >= 50)
						break;
				}
				if (instance.getPixelContainer() == null) {
					log("ERROR: No pixel container available on instance");
					return;
				}
			}

			// writeChannels throws IllegalStateException when a server channel is missing, so this
			// check stops the event before that can happen.
			if (!hasAllChannels(instance)) {
				if (!errorPrinted)
					log("ERROR: We are missing channels in the force data. Unable to continue...");
				errorPrinted = true;
				return;
			}

			// init and updateData run together under the lock so that no reader of forceData sees
			// the caches, plate data and statistics half updated.
			synchronized (forceData) {
				init(instance);
				updateData();
			}

			// Sent after the lock is released, synchronously, with the shared container itself as
			// payload to the "forcedata.handler" destination.
			IEvent update = EventManager.getInstance().createEvent(eventForceDataProgr);
			update.setPayload(forceData);
			update.setDestination(null, "forcedata.handler");
			update.sendSync();
		}
	}
	
	private boolean hasAllChannels(IEegInstance instance) {
		Map<String, VirtualEegChannel> vir = instance.getVirtualChannels();
		// Only PPChannelServerId names are required; the classifier channel read later is
		// optional.
		Set<String> channelNames = PPChannelServerId.getChannelNames();
		for (String cn: channelNames) {
			VirtualEegChannel c = vir.get(cn);
			if (c == null)
				return false;
		}
		return true;
	}
	
	private void init(IEegInstance instance) {

		// Later calls return at once, so the cache layout and first plate data are built from the
		// first instance seen.
		if (initialized)
			return;

		// create force data
		GaitCycleCacheManager gcc = new GaitCycleCacheManager(binResolution);
		
		// add channels to be stored here.
		gcc.addGaitCycleCache(new GaitCycleCacheBody(PPChannelId.BODY_X));
		// Body channels get GaitCycleCacheBody, GRF channels GaitCycleGrfCache, the rest the plain
		// channel cache; every id registered here is a PPChannelId, so it is kept by
		// importantChannels.
		gcc.addGaitCycleCache(new GaitCycleCacheBody(PPChannelId.BODY_Y));
		gcc.addGaitCycleCache(new GaitCycleCacheBody(PPChannelId.BODY_X_PLUS_PLATE));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.DELOAD));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.SYNC_DEG));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOT_L_X));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOT_L_Y));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOT_L_W));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOTPLATE_L_X));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOTPLATE_R_X));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.STEP_LENGTH_L));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.STEP_LENGTH_R));		
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOT_R_X));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOT_R_Y));
		gcc.addGaitCycleCache(new GaitCycleChannelCache(PPChannelId.FOOT_R_W));
		gcc.addGaitCycleCache(new GaitCycleGrfCache(PPChannelId.GRF_L));
		gcc.addGaitCycleCache(new GaitCycleGrfCache(PPChannelId.GRF_R));
		
		// The start range is 0 to 0 ms with a sample length of 0, so only data at time zero is
		// read; updateData later appends everything after the last sample of this block.
		PressurePlateDataServer ppData = createPressurePlateData(0, 0, 0, gcc, instance.getVirtualChannels());
		// Reserves room so later merges in updateData can append without the stored data having to
		// grow on each call.
		ppData.setExtraSpaceForMerging(1000);
		
		forceData.initialize(instance, gcc, ppData);
		initialized = true;
	}
	
	private void updateData() {
		
		// read precalculated data
		GaitCycleCacheManager gcc = forceData.getGCC();
		PressurePlateDataServer ppData = forceData.getPPData();
		PressurePlateStatistics ppStats = forceData.getPPStats();
		IEegInstance instance = (IEegInstance)forceData.getInstance();
		
		// The cache's latest sample only serves as a lower bound for the end below; the actual
		// start is taken from the stored plate data.
		long latestCachedMillis = gcc.getLatestSampleMillis();
		long availableTo = instance.getLastAvailableSampleMillis();
		
		// align the range to sample boundaries, leaving out the last available sample
		double sampleMs = forceData.getSampleMillis();
		// Example with 4 ms samples, 500 cached and 1002 available: idxF is 125 and idxT 250, so
		// the end rounds to 1000, is clamped to the last full sample 998, and stays above the
		// start of 500.
		long toMillis = availableTo;
		long frMillis = latestCachedMillis;
		long idxF = (long)(frMillis / sampleMs);
		long idxT = (long)(toMillis / sampleMs);
		long lastAvailableSampleMillis = (long) (availableTo - sampleMs);
		long frSampleMillis = Math.round(idxF * sampleMs);
		long toSampleMillis = Math.round(idxT * sampleMs);
		toSampleMillis = Math.max(frSampleMillis, Math.min(lastAvailableSampleMillis, toSampleMillis));
		
		// update only if changed
		frSampleMillis = (long)ppData.getLastSampleMillis();
		// No newer complete sample means nothing to read, so caches and statistics are left
		// untouched.
		if (toSampleMillis <= frSampleMillis)
			return;
		
		// The fresh block goes through the same derivation path as the first one, so its channels
		// match the stored data for merging.
		PressurePlateDataServer ppDataNew = createPressurePlateData(frSampleMillis, toSampleMillis, sampleMs, forceData.getGCC(), forceData.getVirtualChannels());
		
		// stich data
		if (!ppData.merge(ppDataNew))
			log("Unexpected: Merging failed!");
		
		// update dependent datastructures
		gcc.update(ppData);
		// Runs after merge so that both the caches and the statistics see the combined data.
		ppStats.update(ppData);
	}

	
	/**
	 * Builds one plate-data block: JSON metadata plus the raw bytes of every server channel
	 * between the two times, then derives channels and prunes the rest.
	 */
	private PressurePlateDataServer createPressurePlateData(long frSampleMillis, long toSampleMillis, double sampleMs, GaitCycleCacheManager gcc, Map<String, VirtualEegChannel> virChannels) {
		
		// compose channel infos
		JSONObject content = new JSONObject();
		content.put("first", frSampleMillis);
		content.put("last", toSampleMillis);
		// The current body-weight estimate from the gait-cycle caches goes into the metadata with
		// each new block.
		content.put("weight", gcc.getBodyWeightEstimate());
		// The read end is moved one sample past toSampleMillis so the sample at that time is
		// covered; with sampleMs 0 on the first call both ends are 0.
		byte[] binary = writeChannels(virChannels, content, frSampleMillis, (long)(toSampleMillis + sampleMs));
		
		// binary is the shared binaryTmp buffer, which may be longer than the data; the
		// per-channel offsets and lengths written into content mark the valid parts.
		PressurePlateDataServer ppData = PressurePlateDataServer.create(content, binary, gcc);
		adjustData(ppData, gcc, virChannels);
		// remove non important stuff
		ppData.retainChannels(importantChannels);
	
		return ppData;
	}
	
	/**
	 * Derives foot, body, GRF, time and classifier channels from the raw plate data.
	 */
	private static void adjustData(PressurePlateDataServer plateData, GaitCycleCacheManager gcc, Map<String, VirtualEegChannel> virtualChannels) {
		
		// Writes sensor-derived values into server channels in place, so it has to run before the
		// derivations below read from plateData.
		adjustScheppData(plateData);

		PPChannel leftX = plateData.getChannel(PPChannelId.FOOT_L_X);
		PPChannel leftY = plateData.getChannel(PPChannelId.FOOT_L_Y);
		PPChannel leftW = plateData.getChannel(PPChannelId.FOOT_L_W);

		PPChannel rightX = plateData.getChannel(PPChannelId.FOOT_R_X);
		PPChannel rightY = plateData.getChannel(PPChannelId.FOOT_R_Y);
		PPChannel rightW = plateData.getChannel(PPChannelId.FOOT_R_W);

		PPChannel leftPlateX = plateData.getChannel(PPChannelId.FOOTPLATE_L_X);
		PPChannel rightPlateX = plateData.getChannel(PPChannelId.FOOTPLATE_R_X);
		PPChannel deload = plateData.getChannel(PPChannelId.DELOAD);

		// The left foot X length sets the size of every derived array below.
		int sampleCount = leftX.getLength();

		// calculate and add body X/Y channels
		double[] bodyX = new double[sampleCount];
		double[] bodyY = new double[sampleCount];
		double[] bodyXplusPlate = new double[sampleCount];
		// Fills the three body arrays in one pass from both feet, the deload channel and both
		// foot-plate positions.
		GaitCycleCacheBody.calculateBodyCenter(bodyX, bodyY, bodyXplusPlate, leftX, leftY, leftW, rightX, rightY, rightW, deload, leftPlateX, rightPlateX);
		double sampleRate = plateData.getSampleRate();
		plateData.addExtraChannel(PPChannelId.BODY_X, bodyX, sampleRate, 0.1);
		plateData.addExtraChannel(PPChannelId.BODY_Y, bodyY, sampleRate, 0.1);
		plateData.addExtraChannel(PPChannelId.BODY_X_PLUS_PLATE, bodyXplusPlate, sampleRate, 0.1);

		// calculate and add GRF L/R
		double bodyWeight = gcc.getBodyWeightEstimate();
		double[] grfL = new double[sampleCount];
		double[] grfR = new double[sampleCount];
		// The same inputs give both sides; the channel id passed first picks which side each call
		// computes, scaled by the body-weight estimate.
		GaitCycleGrfCache.calculate(PPChannelId.GRF_L, grfL, deload, leftW, rightW, bodyWeight);
		GaitCycleGrfCache.calculate(PPChannelId.GRF_R, grfR, deload, leftW, rightW, bodyWeight);
		plateData.addExtraChannel(PPChannelId.GRF_L, grfL, sampleRate, 0.1);
		plateData.addExtraChannel(PPChannelId.GRF_R, grfR, sampleRate, 0.1);

		//
		// add time channel
		//
		
		PPChannel time1 = plateData.getChannel(PPChannelServerId.TIME_1);
		PPChannel time2 = plateData.getChannel(PPChannelServerId.TIME_2);
		PPChannel time3 = plateData.getChannel(PPChannelServerId.TIME_3);
		PPChannel time4 = plateData.getChannel(PPChannelServerId.TIME_4);

		// calculate time
		double[] time = new double[sampleCount];
		for (int i=0; i<sampleCount; ++i) {
			// Each time word is masked to its low 16 bits before shifting, so a sign or stray high
			// bits cannot spill into the next word.
			long t1 = ((long)time1.get(i)) & 0xFFFF;
			long t2 = ((long)time2.get(i)) & 0xFFFF;
			long t3 = ((long)time3.get(i)) & 0xFFFF;
			long t4 = ((long)time4.get(i)) & 0xFFFF;
			// TIME_4 is the highest word and TIME_1 the lowest; for example t1=1, t2=2 and the
			// rest 0 give 2·65536+1 = 131073.
			time[i] = (t4 << 48) + (t3 << 32) + (t2 << 16) + t1;
		}
		
		// add time channel
		plateData.addExtraChannel(PPChannelInternalId.TIME, time, sampleRate, 1);
		
		//
		// add resampled virtual channels.
		//
		addResampledClassifierExtraChannel(plateData, virtualChannels);
	}
	
	/**
	 * Mirrors the two foot-plate sensor values and rebuilds each foot's position and load from its
	 * six pressure sensors, writing into the server channels.
	 */
	private static void adjustScheppData(PressurePlateDataServer ppData) {
		
		// The six positions line up by index with the six sensor ids of each side; the same table
		// is used for left and right.
		final int[] sensorPosX = new int[] { -225, -35, -225, -35, 54, 54 };
		final int[] sensorPosY = new int[] { 200, 200, 38, 38, 41, 197 };
		final int xOffset = 0;
		final int yOffset = +21;
		
		PPChannel sync = ppData.getChannel(PPChannelServerId.SYNC_1);
		PPChannel fpxL = ppData.getChannel(PPChannelServerId.SENS_1);
		PPChannel fpxR = ppData.getChannel(PPChannelServerId.SENS_2);
		PPChannel fxL = ppData.getChannel(PPChannelServerId.FP_4);
		PPChannel fyL = ppData.getChannel(PPChannelServerId.FP_5);
		PPChannel fwL = ppData.getChannel(PPChannelServerId.FP_6);
		PPChannel fxR = ppData.getChannel(PPChannelServerId.FP_8);
		PPChannel fyR = ppData.getChannel(PPChannelServerId.FP_9);
		PPChannel fwR = ppData.getChannel(PPChannelServerId.FP_10);
		
		PPChannelServerId[] sensorIdsL = new PPChannelServerId[] {
			PPChannelServerId.SENS_12,
			PPChannelServerId.SENS_13,
			PPChannelServerId.SENS_14,
			PPChannelServerId.SENS_15,
			PPChannelServerId.SENS_16,
			PPChannelServerId.SENS_17,
		};
		PPChannelServerId[] sensorIdsR = new PPChannelServerId[] {
			PPChannelServerId.SENS_19,
			PPChannelServerId.SENS_20,
			PPChannelServerId.SENS_21,
			PPChannelServerId.SENS_22,
			PPChannelServerId.SENS_23,
			PPChannelServerId.SENS_24,
		};
		PPChannel[] sensorsL = ppData.getChannels(sensorIdsL);
		PPChannel[] sensorsR = ppData.getChannels(sensorIdsR);
		
		double[] tmpResult = new double[4];

		// The loop length comes from the SYNC_1 channel, so all channels used here must hold at
		// least that many samples.
		for (int i=0; i<sync.getLength(); ++i) {
			// Each value is replaced by 337 minus itself, so applying this step twice would
			// restore the raw value.
			fpxL.set(i, -fpxL.get(i) + 337);
			fpxR.set(i, -fpxR.get(i) + 337);

			// calculate additional derived channels
			calcFromSensors(sensorsL, i, sensorPosX, sensorPosY, xOffset, yOffset, -75, +100, tmpResult);
			fxL.set(i, tmpResult[0]);
			fyL.set(i, tmpResult[1]);
			fwL.set(i, tmpResult[2]);

			calcFromSensors(sensorsR, i, sensorPosX, sensorPosY, xOffset, yOffset, -75, +100, tmpResult);
			fxR.set(i, tmpResult[0]);
			// Only the right foot's Y is negated; X and the total load keep the sign
			// calcFromSensors returns.
			fyR.set(i, -tmpResult[1]);
			fwR.set(i, tmpResult[2]);
		}
	}
	
	/**
	 * @param substiX use this when result is undefined
	 * @param substiY use this when result is undefined
	 * @param values array with results [resultX, resultY, totalWeight, weightPos]
	 */
	private static void calcFromSensors(PPChannel[] sensors, int idx, int[] posX, int[] posY, int offsetX, int offsetY, double substiX, double substiY, double[] values) {
		double coordinateX = 0;
		double coordinateY = 0;
		double sumPos = 0;
		double sum = 0;
		for (int i=0; i<sensors.length; ++i) {
			double weight = sensors[i].get(idx);
			// The total includes zero and negative readings, while the position and values[3] use
			// only positive ones.
			sum += weight;
			if (weight <= 0)
				continue;
			sumPos += weight;
			// Example: loads 2 and 1 at X -225 and -35 with offset 0 give (-450 - 35) / 3 ≈
			// -161.7.
			coordinateX += weight * (posX[i]+offsetX);
			coordinateY += weight * (posY[i]+offsetY);
		}
		// With no positive load, sumPos is 0 and this division gives NaN; the threshold below then
		// replaces the position.
		coordinateX /= sumPos;
		coordinateY /= sumPos;
		
		// in case nothing was touched: use the substitute position
		if (sumPos < 0.1) {
			coordinateX = substiX;
			coordinateY = substiY;
		}
		
		// set answer
		values[0] = coordinateX;
		values[1] = coordinateY;
		values[2] = sum;
		values[3] = sumPos;
	}
	
	/**
	 * Reads the optional classifier virtual channel over this plate block's time span, decodes it,
	 * stretches it linearly to the block's sample count, and adds it as the CLASSIFIER channel.
	 */
	private static void addResampledClassifierExtraChannel(PressurePlateDataServer plateData, Map<String, VirtualEegChannel> virtualChannels) {
		
		// get virtual channel
		VirtualEegChannel channel = virtualChannels.get("AIT-CL-Val");
		
		// does not exist?
		if (channel == null)
			return;
		
		// calculate how many samples we will be reading
		double firstSampleMillis = plateData.getFirstSampleMillis();
		double lastSampleMillis = plateData.getLastSampleMillis();
		double oneSampleMillis = plateData.getSampleMillis();
		
		long frMillis = (long)firstSampleMillis;
		// The end is moved one sample past the last one, matching the read range used in
		// createPressurePlateData.
		long toMillis = (long)(lastSampleMillis + oneSampleMillis);
		int channelByteCount = channel.bytes(frMillis, toMillis);
		// Each classifier sample is taken as two bytes.
		int channelSampleCount = channelByteCount / 2;

		if (channelByteCount == 0)
			return;

		// read bytes
		byte[] channelByteData = new byte[channelByteCount];
		channel.write(frMillis, toMillis, channelByteData);
		
		// convert to double
		double[] channelData = DoubleByteConverter.decode(0, channelByteCount, channel.getSampleScale(), channel.getSampleOffset(), channelByteData);
		
		// resample values
		int sampleCount = plateData.getDataCount();
		double[] resampledData = new double[sampleCount];
		for (int i=0; i<sampleCount; ++i) {
			// Both ends are pinned: the first output maps to the first input and the last to the
			// last. For example, 5 outputs over 3 inputs put output 1 at position 0.5, halfway
			// between inputs 0 and 1.
			double r = (double)i / (sampleCount-1);
			
			// calculate index
			int j = (int) Math.floor(r * (channelSampleCount-1));
			double r2 = r * (channelSampleCount-1) - j;
			// With one output sample r is 0/0, which is NaN, so index and fraction are forced to
			// the first input.
			if (sampleCount == 1) {
				j = 0;
				r2 = 0;
			}

			// interpol
			double v1 = channelData[j];
			// At the final index there is no next sample, so the last value is used twice and the
			// fraction is 0.
			double v2 = (j+1 < channelSampleCount) ? channelData[j+1] : channelData[j];
			resampledData[i] = MathUtils.LinearInterpolation.INSTANCE.interpol(v1, v2, r2);
			// Each interpolated value is multiplied by 100 before it is stored.
			resampledData[i] *= 100;
		}
				
		// add resampled channel scaled by 100
		plateData.addExtraChannel(PPChannelId.CLASSIFIER, resampledData, plateData.getSampleRate(), 0.1);
	}
	
	/**
	 * Packs all server channels one after another into the reused buffer and records in renCnt,
	 * under "chans", each one's name, rate, scale, offset, byte offset and length.
	 */
	private byte[] writeChannels(Map<String, VirtualEegChannel> virChannels, JSONObject renCnt, long frMillis, long toMillis) {

		// reuse temporary buffer
		int alloc = 0;
		Set<String> channelNames = PPChannelServerId.getChannelNames();
		for (String cn: channelNames) {
			VirtualEegChannel c = virChannels.get(cn);
			if (c == null)
				throw new IllegalStateException(new StringBuilder().append("Missing channel ").append(cn).toString());
			// The first pass only sums byte sizes and checks that every channel is present, so the
			// buffer is sized before anything is written.
			alloc += c.bytes(frMillis, toMillis);
		}
		// The buffer only grows; a smaller request reuses the larger array, and each call
		// overwrites the data of the last one.
		if (binaryTmp == null || binaryTmp.length < alloc)
			binaryTmp = new byte[alloc];

		JSONArray jsonChannels = new JSONArray();
		int off = 0;
		// Channels are written in the same iteration order of the name set as was used for sizing,
		// and each one starts where the previous ended.
		for (String channelName: channelNames) {
			VirtualEegChannel virChannel = virChannels.get(channelName);

			// write
			int len = virChannel.write(frMillis, toMillis, binaryTmp, off);

			// describe
			JSONObject jsonChannel = new JSONObject();
			jsonChannel.put("n", channelName);
			jsonChannel.put("r", virChannel.getSamplingFrequency());
			jsonChannel.put("s", virChannel.getSampleScale());
			jsonChannel.put("o", virChannel.getSampleOffset());
			jsonChannel.put("b", off);
			jsonChannel.put("l", len);
			jsonChannels.put(jsonChannel);

			// next step
			off += len;
		}
		renCnt.put("chans", jsonChannels);
		return binaryTmp;
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		// Returns no access control.
		return null;
	}
	
	protected void log(String message) {
		// Prints to standard output, prefixed with the runtime class's simple name, so subclasses
		// log under their own name.
		System.out.println(new StringBuilder().append(this.getClass().getSimpleName()).append(": ").append(message).toString());
	}
	
}
