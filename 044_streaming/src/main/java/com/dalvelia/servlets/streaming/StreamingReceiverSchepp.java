/*
 * Receives gait samples from a Schepp server over a websocket and forwards them, one sample per
 * event, to the recorder at the "streaming.neuro" destination. A request to the "recording.start"
 * event validates the parameters, builds the recording header from a JSON template plus patient
 * data, tells the recorder to start, then asks the server over HTTP for a websocket port and
 * session and opens the socket. Samples that arrive through addSamples are queued, and a single
 * consumer run through an async event turns them into scaled 16-bit channel values.
 * "recording.end" closes the socket, ends the recording, stores the SR document and can send
 * worklist events.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.Product;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schepp Streaming
 */
public class StreamingReceiverSchepp implements IEventHandler, IStreamingReceiverSchepp
{
	// Servlet
	protected static final int eventRecordingStart = EventManager.getEventId("recording.start");
	/**
	 * Event ids are resolved once when the class loads, and handleEvent compares incoming events
	 * against them.
	 */
	protected static final int eventRecordingStatus = EventManager.getEventId("recording.status");
	protected static final int eventRecordingEnd = EventManager.getEventId("recording.end");
	protected static final int eventAccessStream = EventManager.getEventId("accessStream");
	protected static final int eventAccessConfig = EventManager.getEventId("accessConfig");

	// Streaming
	protected static final int eventStreamingStart = EventManager.getEventId("stream.start");
	/**
	 * The stream.* events are sent synchronously to the "streaming.neuro" destination.
	 */
	protected static final int eventStreamingNext = EventManager.getEventId("stream.next");
	protected static final int eventStreamingEnd = EventManager.getEventId("stream.end");
	protected static final int eventStreamingStore = EventManager.getEventId("stream.store");
	
	// SR
	protected static final int eventAccessSR = EventManager.getEventId("accessSR");

	// WL
	protected static final int eventProgress = EventManager.getEventId("progress");
	/**
	 * These worklist events go to "worklist.handler". Progress and complete carry acqData, and
	 * remove carries acqMeta.
	 */
	protected static final int eventComplete = EventManager.getEventId("complete");
	protected static final int eventRemove = EventManager.getEventId("remove");
	
	// Schepp
	protected static final int eventScheppMessage = EventManager.getEventId("schepp.message.incoming");

	/**
	 * Non-null only from the moment start has created the client until stop, or until a failed
	 * verifyOpen, clears it. isRunning is derived from it.
	 */
	private ScheppWebSocketClient  websocket;
	/**
	 * Guarded by the lock on this, so a second startStreaming returns null and a second
	 * endStreaming does nothing.
	 */
	private boolean				   streaming				= false;
	private int                    sampleChunkSize;
	private int                    samplingRate;
	private boolean                debugMode;
	private boolean                wlDoMPPS, wlCanelFinish;
	
	/**
	 * Unbounded. addSamples fills it from any thread, and processSamples drains it on the event
	 * thread.
	 */
	private BlockingQueue<JSONObject>	messageQueue = new LinkedBlockingQueue<>();
	private IEventHandlerProvider <?> messageHandlerProvider;
	/**
	 * Set under the lock on this by addSamples, so at most one processSamples loop is started. It
	 * is cleared in processSamples' finally block.
	 */
	private volatile boolean processingMessages = false;
	
	/**
	 * Static, so the parsed template is shared by every instance. Callers only ever get reparsed
	 * copies of it.
	 */
	private static JSONObject metaCache;
	private JSONObject metaData;
	private Object acqData;
	private JSONObject acqMeta;
	
	/**
	 * Cleared when handleStart gets no patient. handleEnd then forces export off.
	 */
	protected boolean exportPossible = true;

	// Servlet
	protected EventManager man;
	
	// ChannelSet
	protected String[] channelLabelsArr;
	protected String channelLabelsString, channelLabels;
	protected double[] channelSensitivity;
	protected int channelCount;
	// First sample timestamp for calculating the recording duration
	protected long startTimeMilli = -1;
	/**
	 * Both are reset by startStreaming, updated by processSamples and reported by handleStatus.
	 */
	protected int totalSamples = 0;
	
	// Buffers
	private byte[] sendBuffer;
	/**
	 * Reused for every sample. sendSamplesNew reallocates them only when channelCount no longer
	 * matches the byte buffer length of 2 bytes per channel.
	 */
	private double[] sendChannelValues;

	/**
	 * Dispatches the five servlet events to their handlers, passing the payload as a string map.
	 * Any other event id yields no result.
	 */
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		JSONObject resJsn = null;
		if(event.getEventId() == eventRecordingStart)
		{
			resJsn = handleStart((Map) event.getPayload());
		}
		else if(event.getEventId() == eventRecordingStatus)
		{
			resJsn = handleStatus((Map) event.getPayload());
		}
		else if(event.getEventId() == eventRecordingEnd)
		{
			resJsn = handleEnd((Map) event.getPayload());
		}
		else if(event.getEventId() == eventAccessStream)
		{
			resJsn = handleAccess((Map) event.getPayload());
		}
		else if(event.getEventId() == eventAccessConfig)
		{
			resJsn = handleConfig((Map) event.getPayload());
		}
		// The handler's message is stored under "scheppreceiver" so the caller can read it from
		// the result.
		if(result != null && resJsn != null)
		{
			result.put("scheppreceiver", resJsn);
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{}

	@Override
	public IDiscardControl provideAccessControl()
	{
		return null;
	}
	
	/**
	 * Resolves the parameters from the command map, falling back to configuration or defaults
	 * (chunk 10, rate 100). Each invalid value returns a failed message before any state beyond
	 * the debug and worklist flags changes.
	 */
	protected JSONObject handleStart(Map<String, String> commands)
	{
		String url		   = ScheppParams.resolveUrl (commands, ScheppCfg.getInstance().getUrl());
		if(url == null) return Msg.createFailed("Schepp server not specified: Use host,port in URL - or - streaming.streamsources.schepp.url in config file.");
		String session 	   = ScheppParams.resolve	 (commands, "session", null);
		if(session == null) return Msg.createFailed("Schepp session not specified: Use session in URL - or - streaming.streamsources.schepp.session in config file.");
		int    chunkSize   = ScheppParams.resolve	 (commands, "chunk",   10);
		// This value is treated as the marker for a value that could not be parsed as an integer.
		if(chunkSize == Integer.MIN_VALUE+1) return Msg.createFailed("Chunk size is not an integer");
		int    samplingRate= ScheppParams.resolve	 (commands, "rate",    100);
		if(samplingRate == Integer.MIN_VALUE+1) return Msg.createFailed("Sampling rate is not an integer");
		// The same range is checked again in init, which throws instead of returning a message.
		if(samplingRate < 20 || samplingRate > 500) return Msg.createFailed("Sampling rate must be between [20,500]");
		String dbgMode 	   = ScheppParams.resolve	 (commands, "debug", "false");
		if(!dbgMode.equals("false") && !dbgMode.equals("true")) return Msg.createFailed("Debug mode is set, but neither true nor false.");
		debugMode = "true".equals(dbgMode);
		String wlCancel	   = ScheppParams.resolve	 (commands, "wlCanelFinish", "false");
		if(!wlCancel.equals("false") && !wlCancel.equals("true")) return Msg.createFailed("Worklist completion is set, but neither true nor false.");
		wlCanelFinish = "true".equals(wlCancel);
		String wlMPPS 	   = ScheppParams.resolve	 (commands, "wlDoMPPS", "false");
		if(!wlMPPS.equals("false") && !wlMPPS.equals("true")) return Msg.createFailed("Worklist completion is set, but neither true nor false.");
		wlDoMPPS = "true".equals(wlMPPS);
		
		String patientId = commands.get("patientID");
		String patientDmgr = commands.get("patientDmgr");

		JSONObject patSpec = null;
		
		// Builds a DICOM JSON Patient ID element (tag 00100020, VR LO) from the plain id.
		if(patientId != null) patSpec = new JSONObject().put("00100020", new JSONObject().put("vr", "LO").put("Value", new JSONArray().put(patientId)));
		else if(patientDmgr != null){
			// patientDmgr is Base64 text of a complete DICOM JSON object, whose keys init merges
			// into the header.
			patSpec = new JSONObject(Base64.decodeString( patientDmgr ));
		}
		else
		{
			patSpec = new JSONObject().put("00100020", new JSONObject().put("vr", "LO").put("Value", new JSONArray().put("UNSPECIFIED")));
			// No patient attached -> No export
			exportPossible = false;
		}

		JSONObject patInfo = null;	
		try
		{
			// The order matters: init sets man and metaData, which startStreaming needs. The
			// recorder must accept the start before the websocket is opened by start. If start
			// throws after the recorder started, the catch ends the recording without export.
			init(chunkSize, samplingRate, debugMode, patSpec);
			patInfo = startStreaming();
			if(!Msg.isSuccess(	patInfo))
			{
				return patInfo;
			}
			start(url, session);
		}
		catch(Throwable th)
		{
			// a start that got as far as the recorder ends its recording again
			if(patInfo != null) endStreaming(false);
			return Msg.createFailed(th.toString());
		}
		JSONObject c = new JSONObject();
		// The reply combines the recorder's "c" part, which is the patient information, with
		// whether a later store is allowed.
		c.put("pat",  patInfo.getJSONObject("c"));
		c.put("store", exportPossible);
		return Msg.createSuccess(c);
	}
	
	/**
	 * dura is the number of milliseconds since the first sample was taken from the queue, or -1
	 * before any sample. sams is the current totalSamples.
	 */
	protected JSONObject handleStatus(Map<String, String> commands)
	{
		JSONObject c = new JSONObject();
		int dura = -1;
		if(startTimeMilli != -1)
		{
			dura = (int) (System.currentTimeMillis() - startTimeMilli);
		}
		c.put("sams", totalSamples);
		c.put("dura", dura);
		return Msg.createSuccess(c);
	}
	
	protected JSONObject handleEnd(Map<String, String> commands)
	{
		String exportStr = commands.get("store");
		// Only the exact string "true" enables export. A missing or different value disables it.
		boolean export = exportStr != null ? "true".equals(exportStr) : false;
		// Export must be possible
		if(!exportPossible) export = false;
		
		try
		{
			stop(export);
		}
		catch(Throwable th)
		{
			return Msg.createFailed(th.toString());
		}
		return Msg.createSuccess(new JSONObject());
	}
	
	/**
	 * Asks the Schepp server for websocket details without opening a socket and adds the bare host
	 * name. The request uses the current samplingRate field, which is 0 until init has run.
	 */
	protected JSONObject handleAccess(Map<String, String> commands)
	{
		String url		   = ScheppParams.resolveUrl (commands, ScheppCfg.getInstance().getUrl());
		if(url == null) return Msg.createFailed("Timesync requires Schepp server to be specified: streaming.streamsources.schepp.url in config file.");
		String session 	   = ScheppParams.resolve	 (commands, "session", null);
		if(session == null) return Msg.createFailed("Timesync requires Schepp session to be specified: streaming.streamsources.schepp.session in config file.");
		try
		{
			JSONObject jsonResponse = requestWebsocketInfo(url, session);
			jsonResponse.put("Host", getHost(url));
			return Msg.createSuccess(jsonResponse); 
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			return Msg.createFailed("Exception during Timesync: "+th.toString());
		}
	}
	
	protected JSONObject handleConfig(Map<String, String> commands)
	{
		try
		{
			return Msg.createSuccess(ScheppCfg.getInstance().getClientConfig());
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			return Msg.createFailed("Exception during config access: "+th.toString());
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	protected void init(int chunkSize, int samplingRate, boolean debugMode, JSONObject patSpec)
	{
		// Stores the stream settings and builds the per-recording state: the header JSON with
		// patient keys, the event manager, the handler that runs processSamples, and the fixed
		// channel set with its sensitivities.
		if(samplingRate < 20 || samplingRate > 500) throw new IllegalArgumentException("unsupported sampling rate");
		this.sampleChunkSize = chunkSize;
		this.samplingRate = samplingRate;
		this.debugMode = debugMode;
		
		// Header information
		this.metaData = createMetaJson();
		// Include patient data
		if(patSpec != null) {
			Iterator<String> itr = patSpec.keys();
			while(itr.hasNext()) {
				String key = itr.next();
				// Patient keys overwrite template keys of the same tag.
				this.metaData.put(key, patSpec.get(key));
			}
		}

		// Servlet
		man = EventManager.getInstance();
		
		// Its only job is to run the sample consumer when addSamples sends the
		// "schepp.message.incoming" event asynchronously.
		IEventHandler messageHandler = new IEventHandler() {
			@Override
			public IDiscardControl provideAccessControl() {
				return null;
			}
			
			@Override
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			
			@Override
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				processSamples();
			}
		};
		messageHandlerProvider = EventManager.createEventHandlerProvider(messageHandler);
		
		// ChannelSet
		this.channelLabelsArr = new String[] 
				{
					// System
					"Sys-Stat",
					"Sys-Err",
					"Mov-Stat",
					
					// Position-dependent values
					"Step-Length L",
					"Step-Length R",
					"Speed",
					"Pelvis-Amp",
					"Pelvis-Phase",
					"DynVer-Phase mm",
					"DynVer-Phase deg",
					"Deload",
					"Track-Dist",
					"Step-Count",
					"Plate-X L",
					"Plate-X R",
					
					// Without Label
					"Pelvis-Pos", "Step-Length-Sens L", "Step-Length-Sens R", "Patient-Weight", "Support-Weight",

					// 6SDS x2
					"Load L", "Sensor 1 L", "Sensor 2 L", "Sensor 3 L", "Sensor 4 L", "Sensor 5 L", "Sensor 6 L",  
					"Load R", "Sensor 1 R", "Sensor 2 R", "Sensor 3 R", "Sensor 4 R", "Sensor 5 R", "Sensor 6 R",
					
					// Foot x2
					"Body-X", "Body-Y", "Body-W",
					"Foot-X L", "Foot-Y L", "Foot-W L", "Foot-G L",
					"Foot-X R", "Foot-Y R", "Foot-W R", "Foot-G R",
					
					// Synchronization
					"Sync", "Cycle-Duration",
					
					// Time
					"Time 1", "Time 2", "Time 3", "Time 4"
				};
		// The label order must match the indices written by getChannelValues, 0 to 50, which makes
		// 51 channels. channelLabelsString is sent as the Channels header of every sample.
		channelCount = channelLabelsArr.length;
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<channelLabelsArr.length; i++)
		{
			sb.append(channelLabelsArr[i]);
			if(i<channelLabelsArr.length-1) sb.append(',');
		}
		this.channelLabelsString = sb.toString();
		// This runs after the labels are set, because the sensitivities are looked up by label
		// name.
		fillChannelSensitivity(metaData);
	}
	
	@Override
	public boolean getDebugMode() {
		return this.debugMode;
	}
	
	/**
	 * Gives each channel the sensitivity that the header lists under the same name, or 0.01 when
	 * the name is absent. A value of 0.5 found for "Speed" makes Speed use 0.5.
	 */
	private void fillChannelSensitivity(JSONObject header) {
		this.channelSensitivity = new double[this.channelLabelsArr.length];
		Map<String, Double> lookup = getSensiLookup(header);
		for(int i=0; i<this.channelLabelsArr.length; i++) {
			String name = this.channelLabelsArr[i];
			Double val = lookup.get(name);
			this.channelSensitivity[i] = val != null ? val : 0.01;
		}
	}
	
	/**
	 * Walks every group in the 54000100 sequence and every channel in its 003A0200 sequence. The
	 * name comes from 003A0203 and the value from 003A0210, and each may be a plain value or an
	 * array whose first element is used. A name that appears twice keeps its last value.
	 */
	private Map<String, Double> getSensiLookup(JSONObject header) {
		Map<String, Double> lookup = new HashMap<>();
		JSONArray muxSeq = header.getJSONObject("54000100").getJSONArray("Value");
		for(int m=0; m<muxSeq.length(); m++) {
			JSONObject muxObj = muxSeq.getJSONObject(m);
			JSONArray chanSeq = muxObj.getJSONObject("003A0200").getJSONArray("Value");
			for(int c=0; c<chanSeq.length(); c++) {
				JSONObject chanObj = chanSeq.getJSONObject(c);
				JSONObject nameObj = chanObj.getJSONObject("003A0203");
				JSONArray nameValueArr = nameObj.optJSONArray("Value");
				String name;
				if(nameValueArr == null) {
					name = chanObj.getJSONObject("003A0203").getString("Value");
				}
				else {
					name = nameValueArr.getString(0);
				}
				JSONObject valObj = chanObj.getJSONObject("003A0210");
				// optDouble gives NaN when Value is not a number, which here means it is an array.
				double val = valObj.optDouble("Value");
				if(Double.isNaN(val)) {
					val = valObj.getJSONArray("Value").getDouble(0);
				}
				lookup.put(name, val);
			}
		}
		return lookup;
	}

	/**
	 * Joins the lines with newlines, closes the stream and parses the text. On a read or parse
	 * error it returns null, which makes the caller try the fallback resource.
	 */
	private JSONObject loadMetaJson(InputStream in){
		try {
			Stream<String> s = new BufferedReader(new InputStreamReader(in)).lines();
			String result = s.collect(Collectors.joining("\n"));
			in.close();
			return new JSONObject(result);
		}
		catch(UncheckedIOException e) {
			log("Failed reading stream. Cause: "+e.toString());
			return null;
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			log("Failed reading stream. Cause: "+e.toString());
			return null;
		}
	}
	
	/**
	 * Loads a fresh copy of the template and writes 1000/samplingRate into 003A001A of each group
	 * whose 003A0020 is "GRF".
	 */
	private JSONObject createMetaJson() {
		JSONObject meta = loadMetaJson();
		// Adjust sampling rate
		JSONArray ja1 = meta.getJSONObject("54000100").getJSONArray("Value");
		for(int i=0; i<ja1.length(); i++) {
			JSONObject o = ja1.getJSONObject(i);
			if("GRF".equals(o.getJSONObject("003A0020").getJSONArray("Value").getString(0))) {
				// Integer division is used: rate 100 gives 10, rate 20 gives 50, and rate 300
				// gives 3.
				int samplesPerSecond = 1000 / samplingRate;
				JSONArray sps = new JSONArray();
				sps.put(samplesPerSecond);
				o.getJSONObject("003A001A").put("Value", sps);
			}
		}

		return meta;
	}

	/**
	 * Returns a deep copy made by reparsing, so that createMetaJson and init can change the result
	 * without touching the cache.
	 */
	private JSONObject loadMetaJson() {
		if(metaCache != null) return new JSONObject(metaCache.toString());
		
		InputStream in = null;
		
		// In installed server
		File streamingDir = new File(Product.getInstance().getLocation(), "streaming");
		File metaFile = new File(streamingDir, "meta.jsn");
		// The installed file under the product location takes priority over the bundled
		// metaSchepp.jsn resource.
		if(streamingDir.isDirectory() && metaFile.isFile()) {
			try {
				in = new FileInputStream(metaFile);
			} catch (FileNotFoundException e) {}
		}
		if(in == null) {
			log("File '"+metaFile.getAbsolutePath()+"' not found. Using fallback version");
			in = this.getClass().getResourceAsStream("metaSchepp.jsn");
		}
		JSONObject meta = loadMetaJson(in);
		// If the installed file fails to parse, the bundled resource is tried. If that also fails,
		// start fails.
		if(meta == null) {
			log("Failed loading meta.jsn. Trying fallback version");
			in = this.getClass().getResourceAsStream("metaSchepp.jsn");
			meta = loadMetaJson(in);
			if(meta == null) throw new RuntimeException("Could not load metaSchepp.jsn");
		}
		// Only a successfully parsed template is cached, so a failed load is retried on the next
		// call.
		metaCache = meta;
		return new JSONObject(metaCache.toString());
	}
	
	/**
	 * Sends a GET with 60-second connect and read timeouts and parses the first line of the body
	 * as JSON. start reads Port, Session and Error from it.
	 */
	private JSONObject requestWebsocketInfo(String url, String scheppSession) throws IOException
	{
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 60000);
		HttpConnectionParams.setSoTimeout        (httpclient.getParams(), 60000);
		// Speed is the negated samplingRate, so rate 100 sends Speed=-100.
		String targetURL = String.format("%s/PPWebService/Client?Session=%s&Speed=%d", url, scheppSession, -samplingRate);
		HttpGet get = new HttpGet(targetURL);
		get.addHeader("Accept-Language", "de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7");
		HttpResponse response = httpclient.execute(get);
		HttpEntity resEntity = response.getEntity();
		
		if(getDebugMode())
		{
			log("Schepp server repsonse (1): "+response);
		}
		
		InputStream in = resEntity.getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// Only the first line is read, so the JSON must come on a single line.
		String stringResponse = reader.readLine();
		
		if(getDebugMode())
		{
			log("Schepp server repsonse (2): "+stringResponse);
		}
		
		try {
			return new JSONObject(stringResponse);
		}
		catch(JSONException je) {
			// A body that is not JSON becomes a RuntimeException carrying both the body and the
			// request URL.
			throw new RuntimeException("Perpedes returned: "+stringResponse+" for request on "+targetURL);
		}
		finally {
			reader.close();
			in.close();
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called from any thread. Must not delay longer than necessary!
	 */
	@Override
	public void addSamples(ArrayList<JSONObject> samples){
		// Samples are queued even when the socket is not running. stop clears the queue.
		for(JSONObject s : samples) {
			messageQueue.add(s);
		}
		// The check-and-set is done under the lock so that concurrent callers start at most one
		// consumer. Later callers only enqueue.
		synchronized(this) {
			// Do not process when not streaming
			if(!isRunning()) return;
			// Check if already processing
			if(processingMessages) return;
			processingMessages = true;
		}
		
		// Create event on servlet
		IEvent start = man.createEvent(eventScheppMessage);
		start.setDestination( messageHandlerProvider, null);
		start.sendAsync();
	}

	/**
	 * Consumer of messageQueue
	 */
	public void processSamples(){
		// Polls the queue until the socket stops, and sends each full chunk of sampleChunkSize
		// samples. The 2-second poll timeout makes the loop recheck isRunning even when no data
		// arrives.
		try {
			int overallSampleCount = 0;
			ArrayList<JSONObject> sampleChunk = new ArrayList<JSONObject>();
			while(isRunning()) {
				try {
					JSONObject o  = this.messageQueue.poll(2, TimeUnit.SECONDS);
					if(o == null) {
						continue;
					}
					// The first sample received sets the start time used by handleStatus for the
					// duration.
					if(this.startTimeMilli == -1) {
						this.startTimeMilli = System.currentTimeMillis();
					}
					
					this.totalSamples = overallSampleCount;
					sampleChunk.add(o);
					overallSampleCount++;
					if(!isRunning()) return;

					if(sampleChunk.size() < this.sampleChunkSize) continue;
					
					// Get all and clear
					JSONObject[] samples = sampleChunk.toArray(new JSONObject[0]);
					sampleChunk.clear();

					// This is the index of the chunk's first sample. With chunk 10, the 20th
					// sample gives overallSampleCount 20 and offset 10.
					int sampleOffset = overallSampleCount - samples.length;
					sendSamplesNew(samples, sampleOffset);
					
				} catch (InterruptedException e) {
				}
			}
		} finally {
			synchronized(this) {
				processingMessages = false;
			}
		}
	}
	
	private void sendSamplesNew(JSONObject[] samples, int sampleOffset){
		// Both buffers are shared across calls, so sendSample overwrites them for each sample.
		if(this.sendBuffer == null || this.sendBuffer.length != 2*channelCount) {
			this.sendBuffer = new byte[2*channelCount];
			this.sendChannelValues = new double[channelCount];
		}

		for(int i=0; i<samples.length; i++) {
			sendSample(samples[i], sampleOffset++);
		}
	}
	
	/**
	 * Builds one little-endian int16 per channel and sends one event per sample. Chunk offset and
	 * length are computed with samplingRate as milliseconds per sample.
	 */
	private void sendSample(JSONObject sample, int sampleOffset){
		getChannelValues(sample, sendChannelValues);

		// Build byte buffer
		for(int c=0; c<channelCount; c++) {
			double val = sendChannelValues[c];
			// Divide by sensitivity and round to nearest short
			double scale = channelSensitivity[c];
			// With val 1.234 and sensitivity 0.01, round(123.4) is 123, stored as the bytes 0x7B
			// then 0x00.
			short con = (short) Math.round(val/scale);
			sendBuffer[c*2+0] = (byte)((con) & 0xFF);
			sendBuffer[c*2+1] = (byte)((con >> 8) & 0xFF);
		}
		
		// Build header
		Map<String, String> contentHeader = new HashMap<String, String>();
		// samplingRate is used here as milliseconds per sample. Offset 7 at rate 100 gives 700,
		// and the length is always one sample.
		contentHeader.put("Chunk-Offset-Millis", String.valueOf(sampleOffset*samplingRate));
		contentHeader.put("Chunk-Length-Millis", String.valueOf((1)*samplingRate));
	    contentHeader.put("Information-Type", "Streaming values");
		contentHeader.put("Channels", channelLabelsString);
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<channelCount; i++) {
			sb.append(1);
			if(i<channelCount-1) sb.append(',');
		}
		contentHeader.put("Samples", sb.toString());
		
		// Payload
		Object[] pl = { contentHeader, sendBuffer };
		
		// Recorder servlet event
		IEvent start = man.createEvent(eventStreamingNext);
		start.setPayload(pl);
		// sendSync delivers each sample to the recorder before the shared buffer is refilled for
		// the next one.
		start.setDestination(null, "streaming.neuro");
		start.sendSync();
	}
	
	private void sendSamples(JSONObject[] samples, int sampleOffset){
		int sampleCount = samples.length;

		// Build byte buffer per channel
		byte[][] channels = new byte[channelCount][];
		for(int c=0; c<channelCount; c++) {
			byte[] channel = new byte[sampleCount*2];
			channels[c] = channel;
		}
		double[] channelValues = new double[channelCount];
		for(int s=0; s<sampleCount; s++) {
			getChannelValues(samples[s], channelValues);
			for(int c=0; c<channelCount; c++) {
				byte[] channel = channels[c];
				double val = channelValues[c];
				
				// Divide by sensitivity and round to nearest short
				double scale = channelSensitivity[c];
				short con = (short) Math.round(val/scale);
				
				channel[s*2+0] = (byte) ((con) & 0xFF);
				channel[s*2+1] = (byte) ((con >> 8) & 0xFF);
			}
		}
		
		// Build payload
		byte[] buffer = new byte[sampleCount*2*channelCount];
		for(int i=0; i<channelCount; i++) {
			System.arraycopy(channels[i], 0, buffer, sampleCount*2*i, (sampleCount*2));
		}
		
		// Build header
		Map<String, String> contentHeader = new HashMap<String, String>();
		contentHeader.put("Chunk-Offset-Millis", String.valueOf(sampleOffset*samplingRate));
		contentHeader.put("Chunk-Length-Millis", String.valueOf((sampleCount)*samplingRate));
	    contentHeader.put("Information-Type", "Streaming values");
		contentHeader.put("Channels", channelLabelsString);
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<channelCount; i++) {
			sb.append(sampleCount);
			if(i<channelCount-1) sb.append(',');
		}
		contentHeader.put("Samples", sb.toString());
		
		// Payload
		Object[] pl = { contentHeader, buffer };
		
		// Recorder servlet event
		IEvent start = man.createEvent(eventStreamingNext);
		start.setPayload(pl);
		start.setDestination(null, "streaming.neuro");
		start.sendSync();
	}
	
	/**
	 * Maps the JSON arrays of one server sample onto the 51 channel slots in label order. Some
	 * source indices are skipped, such as Sens 2, 6 and 7. A missing array or index throws a
	 * JSONException.
	 */
	private void getChannelValues(JSONObject sample, double[] channelValues){
		// Get channel arrays
		JSONArray sys = sample.getJSONArray("Sys");
		JSONArray fp  = sample.getJSONArray("FP");
		JSONArray sp2 = sample.getJSONArray("Sp2");
		JSONArray tr  = sample.getJSONArray("Tr");
		JSONArray sens= sample.getJSONArray("Sens");
		JSONArray sync= sample.getJSONArray("Sync");
		
		// Use unix time 
		long timeL = 0;
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0;
		try {
			String timeString = sample.getString("Ti");
			Date time;
			// The formatter is shared through ScheppWebSocketClient, and the lock serializes its
			// use.
			synchronized(ScheppWebSocketClient.df) {
				time = ScheppWebSocketClient.df.parse(timeString);
			}
			timeL = time.getTime();
			// The epoch milliseconds are split into four 16-bit parts, lowest first.
			// 0x0001000200030004 gives time1=4, time2=3, time3=2 and time4=1. If parsing fails,
			// all four stay 0.
			time1 = (timeL & 0x000000000000FFFFl);
			time2 = (timeL & 0x00000000FFFF0000l) >> 16;
			time3 = (timeL & 0x0000FFFF00000000l) >> 32;
			time4 = (timeL >> 48) & 0xFFFFl;
		} catch (ParseException e) {
			log("ERROR: "+e.toString());
		}
		
		channelValues[0] = sys.getDouble(1);
		channelValues[1] = sys.getDouble(2);
		channelValues[2] = sample.getDouble("Mov");
		channelValues[3] = sp2.getDouble(0); // Step Length L
		channelValues[4] = sp2.getDouble(1); // Step Length R
		channelValues[5] = sp2.getDouble(2); 
		channelValues[6] = sp2.getDouble(3); 
		channelValues[7] = sp2.getDouble(4); 
		channelValues[8] = sp2.getDouble(5); 
		channelValues[9] = sp2.getDouble(6); 
		channelValues[10] = sp2.getDouble(7);
		channelValues[11] = tr.getDouble(1);
		channelValues[12] = tr.getDouble(2);
		channelValues[13] = sens.getDouble(0);
		channelValues[14] = sens.getDouble(1);
		channelValues[15] = sens.getDouble(3);
		channelValues[16] = sens.getDouble(4);
		channelValues[17] = sens.getDouble(5);
		channelValues[18] = sens.getDouble(8);
		channelValues[19] = sens.getDouble(9);
		channelValues[20] = sens.getDouble(10);
		channelValues[21] = sens.getDouble(11);
		channelValues[22] = sens.getDouble(12);
		channelValues[23] = sens.getDouble(13);
		channelValues[24] = sens.getDouble(14);
		channelValues[25] = sens.getDouble(15);
		channelValues[26] = sens.getDouble(16);
		channelValues[27] = sens.getDouble(17);
		channelValues[28] = sens.getDouble(18);
		channelValues[29] = sens.getDouble(19);
		channelValues[30] = sens.getDouble(20);
		channelValues[31] = sens.getDouble(21);
		channelValues[32] = sens.getDouble(22);
		channelValues[33] = sens.getDouble(23);
		channelValues[34] = fp.getDouble(0);
		channelValues[35] = fp.getDouble(1);
		channelValues[36] = fp.getDouble(2);
		channelValues[37] = fp.getDouble(3);
		channelValues[38] = fp.getDouble(4);
		channelValues[39] = fp.getDouble(5);
		channelValues[40] = fp.getDouble(6);
		channelValues[41] = fp.getDouble(7);
		channelValues[42] = fp.getDouble(8);
		channelValues[43] = fp.getDouble(9);
		channelValues[44] = fp.getDouble(10);
		channelValues[45] = sync.getDouble(0);
		channelValues[46] = sync.getDouble(1);
		channelValues[47] = time1;
		channelValues[48] = time2;
		channelValues[49] = time3;
		channelValues[50] = time4;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	private JSONObject startStreaming() {
		// Marks the session as streaming and resets the counters under the lock. It then starts
		// the recorder with the header and keeps the recorder's result for the worklist events.
		// Returns null when already streaming.
		synchronized(this) {
			// Already running
			if(streaming) return null;
			streaming = true;
			this.startTimeMilli = -1;
			this.totalSamples = 0;
		}

		// Recorder servlet event
		IEvent start = man.createEvent(eventStreamingStart);
		start.setPayload(this.metaData);
		start.setDestination(null, "streaming.neuro");
		IResultInfo res = start.sendSync();
		// acqData is the payload for the worklist progress and complete events. acqMeta is the
		// payload for the remove event.
		this.acqData = res.get("streamingrecorder.res");
		this.acqMeta = ((JSONObject)res.get("streamingrecorder")).getJSONObject("c");
		
		// The progress event is sent only when wlDoMPPS is on and the recorder returned data.
		if(wlDoMPPS && this.acqData!=null) {
			IEvent mpps = man.createEvent(eventProgress);
			mpps.setPayload(this.acqData);
			mpps.setDestination(null, "worklist.handler");
			mpps.sendSync();
		}
		
		return (JSONObject)res.get("streamingrecorder");
	}
	
	private void endStreaming(boolean export) {
		// Runs at most once per start, because of the streaming flag. It ends the recording first,
		// then fetches and stores the SR, and then runs the worklist steps.
		synchronized(this) {
			// Already stopped
			if(!streaming) return;
			streaming = false;
		}
		
		IEvent end = man.createEvent(eventStreamingEnd);
		end.setPayload(export);
		end.setDestination(null, "streaming.neuro");
		end.sendSync();
		
		// Get SR
		String chan = "0";
		IEvent access = man.createEvent(eventAccessSR);
		access.setPayload("application/dicom");
		access.setDestination(null, "ch."+chan+".sr.handler");
		IResultInfo res = access.sendSync();
		Object content = res.get("srhandler.res");
		// Recorder servlet event
		IEvent store = man.createEvent(eventStreamingStore);
		store.setPayload(content);
		store.setDestination(null, "streaming.neuro");
		store.sendSync();
		
		if(wlDoMPPS && this.acqData!=null) {
			IEvent mpps = man.createEvent(eventComplete);
			mpps.setPayload(this.acqData);
			mpps.setDestination(null, "worklist.handler");
			mpps.sendSync();
		}
		// The remove event depends only on wlCanelFinish and not on wlDoMPPS.
		if(wlCanelFinish) {
			IEvent mpps = man.createEvent(eventRemove);
			mpps.setPayload(this.acqMeta);
			mpps.setDestination(null, "worklist.handler");
			mpps.sendSync();
		}
	}
	
	/**
	 * Synchronized because start, stop and the consumer thread all read or change websocket.
	 */
	public synchronized boolean isRunning()
	{
		if(websocket==null) return false;
		return websocket.isOpen();
	}
	
	protected static String getHost(String url) {
		int fr = url.indexOf("://")+3;
		int to = url.indexOf(':', fr);
		if(to < 0) to = url.length();
		return url.substring(fr, to);
	}
	
	/**
	 * Gets the websocket port and session over HTTP under the lock, then publishes the new client
	 * before verifying it, so isRunning reads true only while that client is open.
	 */
	public void start(String url, String scheppSession) throws IOException, InterruptedException 
	{
		String host = getHost(url);
		ScheppWebSocketClient client;
		synchronized(this) {
			// A non-empty Error field in the reply aborts the start before any socket is created.
			JSONObject jsonResponse = requestWebsocketInfo(url, scheppSession);
			String errorMessage = jsonResponse.optString("Error");
			if(!errorMessage.isEmpty()) {
				log("ERROR: "+errorMessage + " in message " + jsonResponse);
				throw new RuntimeException("Received error '" + errorMessage + "'"+" in message " + jsonResponse);
			}

			try {
				int wsPort = jsonResponse.getJSONArray("Port").getInt(0);
				int wsSession = jsonResponse.getJSONArray("Session").getInt(0);
				if(getDebugMode())
				{
					log("Websocket at port "+wsPort+", session: "+wsSession);
				}
				
				// The websocket uses the HTTP server's host with the port the server returned.
				String wsURL = String.format("ws://%s:%d", host, wsPort );
				URI websocketURI = new URI(wsURL);
				client = new ScheppWebSocketClient(websocketURI, wsSession, this);
				this.websocket = client;
				this.websocket.setConnectionLostTimeout(0);
			}
			catch(JSONException e) {
				log("ERROR: Response "+jsonResponse + " invalid. Cause: "+e.getMessage());
				throw new RuntimeException("Response "+jsonResponse + " invalid. Cause: "+e.getMessage(), e);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		// verifyOpen runs outside the lock. On failure websocket is reset so isRunning reports
		// false, and the error is rethrown so handleStart ends the recording.
		try {
			ScheppWebSocketClient.verifyOpen(client, man.getSessionId());
		}
		catch(Throwable th) {
			this.websocket = null;
			throw th;
		}
	}

	/**
	 * Does nothing when no socket is set. Otherwise it closes the socket, drops the queued samples
	 * and ends the recording with the given export flag.
	 */
	public synchronized void stop(boolean export)
	{
		if(this.websocket==null) return;
		
		ScheppWebSocketClient client = this.websocket;
		// Clearing the field before closing makes isRunning false, so the consumer loop and
		// addSamples stop processing.
		this.websocket = null;
		client.close();
		ScheppWebSocketClient.verifyClosed(client, man.getSessionId());
		this.messageQueue.clear();
		
		endStreaming(export);
	}
	/**
	 * Prefixes each message with the class's simple name and writes it to standard output.
	 */
	protected void log(String o)
	{
		System.out.println(this.getClass().getSimpleName() + ": " + o);
	}
}
