package com.dalvelia.shared.neuro.therapy;

/**
 * Defines keys for the JSON protocoll used for communication with the pathokineticplate (therapy) server
 */
public interface ITherapySharedConstants {

	//EVENTS
	// time.set.therapy:   1 argument: JSONObject = {time: x | auto: true | speed:0.x] }
	public final static String eventTimeSet = "time.set.therapy";
	/**
	 * Keys inside the time.set.therapy argument object.
	 */
	public final static String eventTimeSetParamTime = "time";
	public final static String eventTimeSetParamAuto = "auto";
	public final static String eventTimeSetParamSpeed = "speed";

	// event.request.bulk: 2 arguments: JSONObject {idx : x, len: y   , ri: { ...RenderingInfo... } },  -> (JSONObject - send the requested data through { idx:x, data: {DataContainer} }
	public final static String eventRequestBulk = "event.request.bulk";


	// event.request.test: 1 argument: duration of test in milliseconds  -> (JSONObject - if available, send the test with the silent flag set { data: {DataContainer} }
	public final static String eventRequestTest = "event.request.test";

	// event.received.data: 2 arguments: JSONObject: Received Data
	// and the current time in microseconds (time of connected client - can be used to synchronize the audio )     -> (JSONObject: confirm Time To Client:  time: [client-time]
	public final static String eventReceivedData = "event.received.data";
	/**
	 * Key carrying the client time in the confirmation sent back.
	 */
	public final static String eventReceivedDataTime = "time";


	/**
	 * Client id key.
	 */
	public final static String eventClientId = "cid";


	/**
	 * Key of the rendering info object in a bulk request.
	 */
	public final static String renderingInfo = "ri";

	public final static String renInfDataAcqTimeMillis = "acq";//data length to be acquired
	public final static String renInfDataLengthMillis = "len";//data length to be acquired
	public final static String renInfAutoScroll = "auto";//if auto scrolling, the time of the last data
	public final static String renInfAutoScrollSpeed = "speed";//the time between data acquisition
	public final static String renInfDataViewMillis = "view";//the time with which the data is packed in the application
	public final static String renInfServerTimeMillis = "st";

	/**
	 * Sample time bounds of a data container in milliseconds.
	 */
	public final static String renCntDataFirstSampleMillis = "first";
	public final static String renCntDataLastSampleMillis = "last";

	public final static String renCntDataBulk = "bulk";
	public final static String renCntCycleTimes = "times";
	public final static String renCntBinCount = "bins";
	public final static String renCntFirstIndexInCycle = "idx";

	public final static String renCntChannels = "chans";
	public final static String renCntCaches = "caches";
	
	public final static String renCntBodyWeightEstimate = "weight";

	/**
	 * cacheName and channelName share the key "n", and cacheData and dataByteLength are "d" and
	 * "l"; keys only need to be distinct within one object.
	 */
	public final static String cacheName = "n";

	
	/**
	 * bin values
	 */
	public final static String cacheData = "d";

	/**
	 * Describe a binary block decoded by DoubleByteConverter.decode: byte offset, length, scale
	 * and offset.
	 */
	public final static String dataByteOffset = "b";
	public final static String dataByteLength = "l";
	public final static String dataSampleScale = "s";
	public final static String dataSampleOffset = "o";
	


	public final static String channelName = "n";
	public final static String channelSampleRate = "r";
	
	public static final double supportGearPermanentLoad = 0;
}
