package com.dalvelia.shared.neuro.therapy;

import com.dalvelia.shared.math.MathUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pressure Plate Raw Data representation.
 * Sets up the internal data handling and some common functions.
 */
public abstract class PressurePlateData {

	/**
	 * Object passed into the constructor, parsed by initialize().
	 */
	private Object content;

	/**
	 * Binary representation of the data. Set to null after createAllData() has been called.
	 */
	private byte[] binary;
	
	/** Map containing the channel data by name of the channel */
	private Map<String, PPChannel> channelMap = new HashMap<>();

	/**
	 * Map containing the json for the channels by name of the channel.
	 * The channels are lazily created the first time they are accessed with getChannel(String name)
	 */
	private Map<String, Object> jsonChannelMap = new HashMap<>();
	
	/** Start time in absolute epoch milliseconds */ 
	private double dataFirstSampleMillis;
	
	/** End time in absolute epoch milliseconds */
	private double dataLastSampleMillis;
	
	/** The estimated body weight measured on the pressure plate*/
	private double estimatedBodyWeight;

	/**
	 * Makes it possible to change the implementation of the Json Data.
	 */
	private JSONBridge jsonBridge;

	protected int extraSpace = 0;
	
	protected PressurePlateData(Object content, byte[] binary, JSONBridge jsonBridge) {
		this.content = content;
		this.binary = binary;
		this.jsonBridge = jsonBridge;
	}

	/**
	 * Adds extra empty space at the end of the data for every channel.
	 * When data is merged into a channel, it will allocate extra space
	 * at the end of the data for subsequent merge operations.
	 * This can be used if multiple pressure plate data sessions are to be merged together,
	 * this will reduce allocations and GC.
	 * @param extraSamplesPerChannel number of extra samples, must not be negative
	 */
	public void setExtraSpaceForMerging(int extraSamplesPerChannel) {
		// Negative capacity would make the merge buffer shorter than the merged data.
		if(extraSamplesPerChannel < 0) {
			throw new IllegalArgumentException("cannot be negative");
		}
		this.extraSpace = extraSamplesPerChannel;
	}

	public int getExtraSpaceForMerging() {
		return extraSpace;
	}

	/**
	 * initializes content and creates the data immediately.
	 * This method needs to be called at the tail of every constructor of every subclass
	 * we have no virtual Constructor in Java that would do this automatically.
	 */
	protected void initialize() {
		// Parsing must precede creation, since channel creation reads the json map filled here.
		parseContent(content);
		createAllData();
	}

	protected byte[] getBinary() {
		return binary;
	}

	protected void doCreateData() {
		for (String s : jsonChannelMap.keySet()) {
			getChannel(s);	//just drop the result. this will make sure, the data
			//is stored in the channel map.
		}
	}

	/**
	 * Creates all data in one pass. May be very expensive.
	 * Creates channels in the channel map.
	 * Should be called when most of the time is going to be spent in processing/deserializing data,
	 * as opposed to just accessing the data itself.
	 *
	 * If the data objects are going to be accessed soon, then it is better to create the channels lazily
	 * only for the data actually needed, instead of deserializing everything.
	 * In that case, do not call createAllData() and just access the data.
	 */
	protected final void createAllData() {
		// A null binary marks that all channels were already created, so this method runs at most
		// once per instance.
		if (binary == null) {
			return;	//already created, avoid recreating the data 
		}
		doCreateData();
		// Once every channel holds its own samples the binary and json map are dropped; lazy
		// creation in getChannel then returns null for any id not already created.
		binary = null;	//no longer needed. (now stored in each channel)
		jsonChannelMap.clear();
	}

	/**
	 * Extract information from json. The raw data binary is passed separately and needs to be kept.
	 * @param json
	 */
	protected void parseContent(Object json) {
		// Keys "first", "last" and "weight" are read from the top level; "chans" holds one entry
		// per channel keyed by "n".
		dataFirstSampleMillis = jsonBridge.getDouble(json, "first");
		dataLastSampleMillis = jsonBridge.getDouble(json, "last");
		estimatedBodyWeight = jsonBridge.getDouble(json, "weight");

		Object jsonChannels = jsonBridge.getArray(json, "chans");
		int channelCount = jsonBridge.getArrayLength(jsonChannels);

		for (int i = 0; i < channelCount; i++) {
			Object jsonChannel = jsonBridge.getObjectFromArray(jsonChannels, i);
			String name = jsonBridge.getString(jsonChannel, "n");
			// A repeated channel name throws, so a content object with duplicate names cannot be
			// parsed.
			putJsonChannel(name, jsonChannel);
		}
	}

	/**
	 * Extract data using the properties from the json
	 * @param jsonChannel
	 * @return the decoded samples
	 */
	protected double[] extractData(Object jsonChannel, byte[] binary) {

		int off = jsonBridge.getInt(jsonChannel, "b");
		int len = jsonBridge.getInt(jsonChannel, "l");
		double sc = jsonBridge.getDouble(jsonChannel, "s");
		double of = jsonBridge.getDouble(jsonChannel, "o");

		return DoubleByteConverter.decode(off, len, sc, of,
			binary);
	}

	/**
	 * Creates a new channel from a json object.
	 * 
	 * @param id The id of the channel
	 * @return A reference to the channel
	 */
	private PPChannel createChannel(String id, Object jsonChannel, byte[] binary) {
		double[] data = extractData(jsonChannel, binary);
		double scale = jsonBridge.getDouble(jsonChannel, "s");
		double sampleRate = jsonBridge.getDouble(jsonChannel, "r");

		//need to capture the entire data length, extra space gets filled with this data if merge operations are applied
		int length = data.length;
		return new PPChannel(id, data, sampleRate, scale, length);
	}

	// merges data into existing data
	protected void mergeInternal(PressurePlateData other, boolean dataBefore, boolean dataBehind) {

		// Internal Function that takes two sets of data can builds new data and new data ranges for it.
		// the first and last sample values will start clipping data if there is overlapping
		String[] channelIds = this.channelMap.keySet().toArray(new String[0]);

		if (dataBefore) {	//the first sample is before this session

			int idxF = 0;
			// Takes the other session's samples strictly earlier than this session's first
			// timestamp; the sample at that timestamp itself is kept from this session. Example:
			// other starts 40 ms earlier at 10 ms per sample, index is 4, so samples 0..3 are
			// prepended.
			int idxT = other.getDataIndex(this.dataFirstSampleMillis) - 1;
			int dataCountNew = idxT - idxF + 1;

			if (dataCountNew > 0) {

				//Merge all channels
				for (String cId : channelIds) {

					PPChannel own = getChannel(cId);
					PPChannel otherChannel = other.getChannel(cId);
					mergeBefore(own, otherChannel, idxF, idxT);
				}
			}
		}
		if (dataBehind) { //the last sample is behind this session

			// A zero or negative end time means this session holds no samples yet, so every sample
			// of the other session is appended; otherwise appending starts one sample past the
			// index matching this session's last timestamp.
			int idxF = this.dataLastSampleMillis > 0 ? other.getDataIndex(this.dataLastSampleMillis) + 1 : 0;
			int idxT = other.getDataCount() - 1;
			int dataCountNew = idxT - idxF + 1;

			if (dataCountNew > 0) {

				// Merge all channels
				for (String cId : channelIds) {

					PPChannel own = getChannel(cId);
					PPChannel otherChannel = other.getChannel(cId);
					mergeAfter(own, otherChannel, idxF, idxT);
				}
			}
		}
	}

	protected void mergeBefore(ExpandableData own, ExpandableData other, int idxF, int idxT) {

		int dataCountNew = idxT - idxF + 1;
		if (dataCountNew <= 0)
			return;

		double[] ownData = own.data;
		double[] otherData = other.data;

		// Uses the logical length, not the array length, so reserved extra space is never copied
		// as data.
		int ownLength = own.getLength();
		int dataLengthMerged = ownLength + dataCountNew;
		// Prepending always needs a new buffer because the existing samples must shift right;
		// extraSpace is added again so later appends can reuse it.
		double[] dataMerged = new double[dataLengthMerged + extraSpace]; // copy both channels to a new buffer which is large enough to hold both

		// Order matters: the earlier samples of the other session go to the front, then this
		// session's valid samples follow.
		System.arraycopy(otherData, idxF, dataMerged, 0, dataCountNew);
		System.arraycopy(ownData, 0, dataMerged, dataCountNew, ownLength);

		own.data = dataMerged;
		own.length = dataLengthMerged;
	}

	protected void mergeAfter(ExpandableData own, ExpandableData other, int idxF, int idxT) {

		int dataCountNew = idxT - idxF + 1;
		if (dataCountNew <= 0) return;

		double[] ownData = own.data;
		double[] otherData = other.data;

		int ownLength = own.getLength();
		int dataLengthMerged = ownLength + dataCountNew;

		// The existing buffer still has reserved room past its logical length, so the new samples
		// are written in place without a new allocation.
		if(dataLengthMerged <= ownData.length) {
			System.arraycopy(otherData, idxF, ownData, ownLength, dataCountNew);
			own.length = dataLengthMerged;
		} else {
			double[] dataMerged = new double[dataLengthMerged + extraSpace]; // copy both channels to a new buffer which is large enough to hold both

			System.arraycopy(ownData, 0, dataMerged, 0, ownLength);
			System.arraycopy(otherData, idxF, dataMerged, ownLength, dataCountNew);

			own.data = dataMerged;
			own.length = dataLengthMerged;
		}
	}

	/**
	 * Merges another PressurePlateData object into the current one.
	 *
	 * @param other The other PressurePlateData object to be merged into this one.
	 * @return true if merging was performed or the other data is already contained, otherwise false
	 */
	public final boolean merge(PressurePlateData other) {

		// Check for complete inclusion, nothing happens.
		if (other.dataFirstSampleMillis >= dataFirstSampleMillis && other.dataLastSampleMillis <= dataLastSampleMillis) {
			return true;
		}

		// Calculate overlap
		boolean dataBefore = other.dataFirstSampleMillis < this.dataFirstSampleMillis && other.dataLastSampleMillis >= this.dataFirstSampleMillis;
		boolean dataBehind = other.dataFirstSampleMillis <= this.dataLastSampleMillis && other.dataLastSampleMillis > this.dataLastSampleMillis;

		if (!dataBefore && !dataBehind) {
			//no overlaps
			return false;
		}

		//overlap found, create the data for the merge.
		createAllData();
		other.createAllData();

		//merge
		mergeInternal(other, dataBefore, dataBehind);

		// Update data properties
		this.dataFirstSampleMillis = Math.min(this.dataFirstSampleMillis, other.dataFirstSampleMillis);
		this.dataLastSampleMillis = Math.max(this.dataLastSampleMillis, other.dataLastSampleMillis);

		// If the data has to be added after this session then it will be the last data so also store the weight
		if (dataBehind) {
			this.estimatedBodyWeight = other.estimatedBodyWeight;
		}
		return true;
	}

	/**
	 * Gets the start timestamp of the pressure plate data in milliseconds.
	 * @return Absolute epoch time in milliseconds
	 */
	public double getFirstSampleMillis() {
		return this.dataFirstSampleMillis;
	}
	
	/**
	 * Gets the end timestamp of the pressure plate data.
	 *
	 * @return Absolute epoch time in milliseconds
	 */
	public double getLastSampleMillis() {
		return this.dataLastSampleMillis;
	}

	/**
	 * returns Body Weight estimate for last data merged
	 * @return weight in estimate.
	 */
	public double  getBodyWeightEstimate() {
		return estimatedBodyWeight;
	}

	/**
	 * Get the sample rate for the channels, taken directly from the SYNC_DEG channel.
	 * 
	 * @return Number of samples per second.
	 */
	public double getSampleRate() {
		return this.getChannel(PPChannelId.SYNC_DEG).sampleRate;
	}
	
	/**
	 * Obtain the number of data points
	 * 
	 * @return Number of samples for each channel
	 */
	public int getDataCount() {
		return this.getChannel(PPChannelId.SYNC_DEG).getLength();
	}
	
	/**
	 * Obtains the time between consecutive data samples.
	 * @return Time between samples in milliseconds.
	 */
	public double getSampleMillis() {
		// Uses floating division because the literal 1000 is divided by a double rate.
		return 1000/this.getSampleRate();
	}
	
	/**
	 * Obtains a value interpolated between samples given a certain time.
	 * 
	 * @param cid A reference to the channel identifier
	 * @param dataTimeMillis A time in milliseconds
	 * @return A data value interpolated between samples
	 */
	public double getDataInterpolated(IChannelId cid, double dataTimeMillis) {
		
		PPChannel channel = getChannel(cid);
		if(channel == null || channel.getLength() == 0) {
			return 0;
		}
		
		// A time before the first sample is clamped to the first sample instead of extrapolating.
		int index = Math.max(0, getDataIndex(dataTimeMillis));
		double data = channel.data[index]; //if there is no next sample, just use the current index without interpolation
		
		if(index+1 < channel.getLength()) { //if there is a next sample, do the regular interpolation
			double sample1 = channel.data[index];
			double sample2 = channel.data[index+1];
			double factor = getInterpolationFactor(dataTimeMillis);
			data = cid.getInterpolation().interpol(sample1, sample2, factor);
		}

		return data;
	}
	
	/**
	 * Obtains the index of a given time. In this case
	 * the "first" sample is considered to be the first index of the data array, thus
	 * getDataIndex(getFirstSampleMillis()) == 0
	 * @param dataTimeMillis A time in epoch milliseconds for which a correspondant data value will be found
	 * @return A data array index with sensed data for a specific time.
	 */
	public int getDataIndex(double dataTimeMillis) {
		
		// Negative times are clamped to 0, but a time before the first sample still gives a
		// negative offset and a negative index; callers clamp or check it.
		dataTimeMillis = Math.max(0, dataTimeMillis); //first interpolated value is 0
		int dataLength = getDataCount();
		double timeOffset = dataTimeMillis - this.dataFirstSampleMillis; //first data sample is at the beginning of this time.
		// The sample period keeps its fractional part; for example a 120 Hz rate gives
		// 8.33 ms per sample.
		double sampleMs = getSampleMillis();
		int index = (int)(timeOffset / sampleMs);
		// Times past the end map to the last sample rather than out of range; with no samples this
		// returns -1.
		return Math.min(dataLength - 1, index);
	}
	
	/**
	 * Obtains the interpolation factor of a given time. In this case
	 * the "first" sample is considered to be the first index of the data array.
	 * @param dataTimeMillis A time in epoch milliseconds for which a correspondent data interpolation factor will be found
	 * @return the factor a specific time.
	 */
	public double getInterpolationFactor(double dataTimeMillis) {
		
		double sampleMs = getSampleMillis();
		int toSampleIdx = getDataIndex(dataTimeMillis);
		double timeOffset = dataTimeMillis - this.dataFirstSampleMillis;
		// Remaining milliseconds after the chosen sample, expressed as a fraction of one period;
		// past the last sample this can exceed 1.
		double extraTimePost = timeOffset - toSampleIdx * sampleMs;
		return extraTimePost/sampleMs;
	}

	/**
	 * Obtains the gait cycle data for a specific channel
	 * 
	 * @param cId A channel identifier
	 * @return The corresponding gait cycle data
	 */
	public abstract PPGaitCycleData getCycleData(IChannelId cId);

	/**
	 * Obtains the milliseconds timestamp for every cycle.
	 * Any timestamp obtained from this function should fall between a left-foot-strike (LFS) and the next LFS
	 * @return list of milliseconds of each cycle
	 */
	public abstract List<Double> getCycleTimes();

	/**
	 * Obtains the amount of bins in a gait cycle
	 * @return the amount of bins in a gait cycle
	 */
	public abstract int getBinsPerCycle();

	/**
	 * Obtains the a gait cycle interpolated value representing a specific channel and time
	 * BEWARE! When a specific time produces an interpolation that needs data of a different cycle, it is still resolved
	 * assuming that data from other nearest cycle(s). Don't rely heavily on this method for values consumption at ends of
	 * cycles.
	 * @param agg A gait cycle data for an specific channel
	 * @param dataTimeMillis Time milliseconds to interpolate data at
	 * @return Gait cycle data interpolated at a particular time.
	 */
	public final double getCycleDataInterpolated(PPGaitCycleData agg, double dataTimeMillis) {

		PPGaitCycleDataIndex cycleIndex = getCycleDataIndex(dataTimeMillis);
		if( cycleIndex.indexInData < 0 ) return 0;
		
		// Find current channel data
		PPChannel syncChannel = getChannel(PPChannelId.SYNC_DEG);
		
		// Find current data index
		int index1 = getDataIndex(dataTimeMillis);
		if( index1 < 0 ) return 0;

		int binCount = getBinsPerCycle();
		
		// Find next cycle index: the first sample in the next bin, as a sync
		double syncToFind = 360d * ((cycleIndex.indexInCycle + 1)%binCount) / binCount;
		
		// Find an interval in the current channel containing the sync value
		int index2 = index1 + 1;
		
		while(index2 < syncChannel.getLength()) {
			
			double thisSync = syncChannel.data[index2];
			double prevSync = syncChannel.data[index2 - 1];
			
			// The sync channel wraps from near 360 back to 0 at each cycle, so the later value is
			// unwrapped to keep the interval comparison monotonic.
			if(thisSync < prevSync) {
				thisSync += 360d;
			}
				
			// Stops at the first sample pair whose sync range contains the start of the next bin.
			if(syncToFind >= prevSync && syncToFind <= thisSync) {
				break;
			}
			index2++;
		}
			
		if(index2 < syncChannel.getLength()) {
			
			double sync1 = syncChannel.data[index1];
			double sync2 = syncChannel.data[index2];
			
			// Unwraps sync2 and the target so interpolation runs over an increasing range across
			// the 360 to 0 boundary.
			if(sync2 < sync1) {
				sync2 += 360;
			}	
			
			if(syncToFind < sync1) {
				syncToFind += 360;
			}
	
			return MathUtils.LinearInterpolation.INSTANCE.interpol(sync1, sync2, 
				agg.get(cycleIndex.indexInData), agg.get(cycleIndex.indexInData+1), 
				syncToFind);
		} else {
			// No bin boundary was found before the end of data, so the bin value is returned
			// without interpolation.
			return agg.get(cycleIndex.indexInData);
		}

	}

	/**
	 * Obtains data that represents the time interpolation within a specific sample of a gait cycle data valid for
	 * every gait cycle channel.
	 * @param dataTimeMillis - any time value within a sample of a gait cycle data.
	 * @return a gait cycle data index holding the cycle start index, the index in the data and the index in the cycle.
	 */
	public PPGaitCycleDataIndex getCycleDataIndex(double dataTimeMillis){

		List<Double> cycleTimes = getCycleTimes();
		int binCount = getBinsPerCycle();
		int cycleOffset = getFirstIndexInCycle();

		int cycleIdx = getCycle(dataTimeMillis, cycleTimes);

		if(cycleIdx == -1) { // In case there is no previous cycle, it is out of range
			// Closest cycle: It could be the first, but the difference with -1 makes the negative timestamp not belong to the first cycle
			return new PPGaitCycleDataIndex(-1,-1,-1);
		}
		
		// Now a matching cycle is found, find the fraction in it for the interpolation
		int indexInCycle;
		int index = getDataIndex(dataTimeMillis);
		if(index >= 0) { //if there is data for the given time, obtain time fraction with respect to SYNC channel

			// Calculate in which bin the value falls and set the fraction accordingly

			double timeInCycle = dataTimeMillis - cycleTimes.get(cycleIdx); //some additional ms after begin of current cycle

			double sync = this.getDataInterpolated(PPChannelId.SYNC_DEG, dataTimeMillis);
			// Near a cycle boundary the interpolated sync can land on the wrong side of 0/360;
			// early in a cycle it is forced to 0 and late in a cycle to 359 so the bin matches the
			// cycle found from the timestamps.
			if(sync > 355 && timeInCycle < 100) sync = 0; //correct to avoid round error
			else if(sync < 5 && timeInCycle > 2000) sync = 359; //correct to avoid round error
			// Example: sync 90 with 100 bins gives bin 25; the modulo keeps a sync of exactly 360
			// inside the range.
			indexInCycle = (int)(sync/360 * binCount); //If the sync is 0, then indexInCycle will be zero
			indexInCycle = indexInCycle % binCount;

		} else { //when there is no data for the given time, get next cycle and use relative time fraction

			// Without a following cycle start the cycle length is unknown, so the position cannot
			// be estimated.
			if(cycleIdx+1>=cycleTimes.size()) {
				return new PPGaitCycleDataIndex(-1,-1,-1);
			}

			double timeInCycle = dataTimeMillis - cycleTimes.get(cycleIdx); //some additional ms after begin of current cycle
			double len = cycleTimes.get(cycleIdx+1) - cycleTimes.get(cycleIdx);
			indexInCycle = (int) Math.floor(timeInCycle / len * binCount);
		}

		// Bins are stored consecutively per cycle, shifted by the offset of the first foot strike;
		// e.g. cycle 2 with 100 bins and offset 0 starts at bin 200.
		int startCycleDataIdx = ((cycleIdx)*binCount) - cycleOffset;
		index = startCycleDataIdx + indexInCycle; //index offset with some fraction as percentage of a cycle

		return new PPGaitCycleDataIndex(startCycleDataIdx, index, indexInCycle);
	}

	/**
	 * Obtains the index of the gait cycle data that belongs to the first LFS
	 * @return index of the first LFS in the gait cycle data
	 */
	protected int getFirstIndexInCycle() {
		return 0; //depends on the data
	}

	public int getGaitCycleDataCount() {
		//count the GRF_L bins, ignoring trailing NaN values
		PPGaitCycleData data = getCycleData(PPChannelId.GRF_L);
		int i = data.getLength();
		// Trailing NaN bins are treated as unfilled and excluded from the count.
		while(i > 0 && Double.isNaN(data.get(i-1))) {
			i--;
		}
		return i;
	}

	public int getCycleIndex(double dataTimeMillis) {
		List<Double> cycleTimes = getCycleTimes();
		return getCycle(dataTimeMillis, cycleTimes);
	}

	private int getCycle(double dataTimeMillis, List<Double> cycleTimes) {

		int cycleIdx = -1;

		//determine the cycle in which we are
		for(int i = cycleTimes.size()-1; i >= 0; i--) {
			if(dataTimeMillis >= cycleTimes.get(i)) { //greater or equal because at the end of any cycle a new one starts
				cycleIdx = i;
				break;
			}
		}
		return cycleIdx;
	}

	/**
	 * Put the jsonChannels, Channel objects are only created if data is accessed in the channel.
	 * @param id
	 * @param jsonChannel
	 */
	protected void putJsonChannel(String id, Object jsonChannel) {
		if ( jsonChannelMap.containsKey            (id) ) throw new IllegalStateException("duplicate key");
		                   jsonChannelMap.put (id, jsonChannel);
	}

	/**
	 * Lazy channel generation. If the channel does not exist, but the json does, the channel
	 * is generated from the json stored in parseContent(Object json) and the binary data
	 * @param id
	 * @return the channel, or null if there is no json for the id
	 */
	private PPChannel getChannel(String id) {
		PPChannel channel = channelMap.get(id);
		if ( channel == null ) {
        		Object jsonObj = jsonChannelMap.get(id);
        		if ( jsonObj == null ) { // no json found in map
        			return null;
        		}
        		else {
        			channel = createChannel(id, jsonObj, binary);
        			addChannel( channel ); //put channel in map for access at future points.
        		}
		}
		return channel;
	}

	/**
	 * Adds the channel to the channelMap of the PressurePlateData object
	 * @param channel the channel to be added
	 */
	protected void addChannel(PPChannel channel) {
		if ( this.channelMap.containsKey(channel.id) ){ // Check if the channel is already present
			throw new IllegalStateException("attempt to add duplicate channel");
		}
		this.channelMap.put(channel.id,channel);
	}

	/**
	 * Removes the channel with the cId from the channelMap of the PressurePlateData object
	 * @param cId the id of the channel that should be removed
	 * @return true if the channel was removed from the channelMap, otherwise false
	 */
	protected boolean removeChannel(String cId) {
		if ( this.channelMap.remove(cId) != null )
			return true;
		else 
			return false;
	}

	/**
	 * Obtains a reference to a channel given its identifier
	 * @param cId A channel identifier
	 * @return A reference to a channel
	 */
	public PPChannel getChannel(IChannelId cId) {
		return getChannel(cId.getName());
	}

	/**
	 * If there is a channel for the id.
	 * @param cId A channel identifier
	 * @return A boolean
	 */
	public boolean hasChannel(IChannelId cId) {
		if ( channelMap.containsKey(cId.getName()) )  return true;
		// A channel counts as present even if it has not been created from json yet.
		if ( jsonChannelMap.containsKey(cId.getName()) )	return true;
		return false;
	}

	/**
	 * @return A set of string ids for each created channel in PressurePlateData
	 */
	protected Set<String> getChannelIds() {
		return channelMap.keySet();
	}
}
