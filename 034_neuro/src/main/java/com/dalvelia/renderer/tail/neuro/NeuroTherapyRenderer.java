/*
 * Streams force-plate channel samples and gait-cycle cache values to a client as one base64 binary
 * block, with JSON that gives the byte layout and the playback state. set registers the event
 * handler and asks for force data. The first progress event stores the data container, and every
 * event that changes a ticket schedules a repaint. paint compares the summed tickets with the last
 * values it used, then either re-renders or resends the cached JSON. The forceData object is the
 * lock for clientState and for the client contact list. A separate monitor guards the
 * self-rescheduling auto-scroll timer event.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.utils.Base64;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.EmptyRenderer;
import com.dalvelia.renderer.tail.neuro.internal.force.ForceDataContainer;
import com.dalvelia.renderer.tail.neuro.internal.therapy.DataRange;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleCache;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleCacheManager;
import com.dalvelia.renderer.tail.neuro.internal.therapy.NeuroTherapyClientState;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PressurePlateDataServer;
import com.dalvelia.renderer.tail.neuro.internal.therapy.SecondaryCapture;
import com.dalvelia.shared.neuro.therapy.DoubleByteConverter;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses only choose the image buffer type and a conversion hook; all streaming and event
 * logic is here.
 */
public abstract class NeuroTherapyRenderer extends EmptyRenderer implements IInstanceProvider {
	
	protected final static int eventForceDataProgr = EventManager.getEventId("forcedata.progr");
	protected final static int eventTimeSetTherapy = EventManager.getEventId("time.set.therapy");
	protected final static int eventTimeUpdTherapy = EventManager.getEventId("time.upd.therapy");
	protected final static int eventRequestBulk = EventManager.getEventId("event.request.bulk");
	protected final static int eventReceivedData = EventManager.getEventId("event.received.data");
	protected final static int eventRequestTest = EventManager.getEventId("event.request.test");
	protected final static int eventTherapyClientChange = EventManager.getEventId("therapy.client.change");
	protected final static int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	protected final static int eventForceDataReq = EventManager.getEventId("forcedata.request");
	
	/**
	 * In render, a client whose last contact is more than this many milliseconds before the
	 * previous render is dropped, so its stale position stops holding back the range start.
	 */
	protected final static int clientTimeoutMillis = 2000;
	
	/**
	 * ticketPixel starts at -1 and getStatePixTicket starts at 0, so the first paint always
	 * renders; render resets ticketMeta to -1 so that meta is rebuilt after each new render.
	 */
	protected int ticketPixel = -1;
	protected int ticketMeta = -1;
	/**
	 * These counters only ever increase; paint compares their sums with the stored tickets.
	 */
	protected int ticketTime = 0;
	protected int ticketData = 0;
	protected int ticketStreaming = 0;
	
	protected String chan;
	protected List<IInstance> instances;
	protected IEventHandlerProvider<NeuroTherapyRenderer> neuroProv;
	protected JSONObject lastMeta = null;
	protected JSONObject lastRender = null;
	
	/**
	 * Set once, from the first progress event payload; while it is null, render, meta and most
	 * events do nothing.
	 */
	protected volatile ForceDataContainer forceData;
	protected NeuroTherapyClientState clientState;
	/**
	 * Guarded by updateEventObject: at most one timer update is pending, and none is scheduled
	 * after shutdown.
	 */
	protected boolean updateEventScheduled = false;
	protected boolean updateEventStopped = false;
	protected Object updateEventObject = new Object();
	
	protected boolean initialized = false;
	/**
	 * Reused between renders while the needed size stays the same, so each render returns this
	 * same array.
	 */
	protected byte[] lastBinary = null;
	/**
	 * At -1, the timeout check in render cannot drop any client before the first render has
	 * finished.
	 */
	protected long lastRenderTime = -1;
	protected Map<String, ClientInfo> clientContactList = new HashMap<String, ClientInfo>();

	public NeuroTherapyRenderer(List<IInstance> insts, Map<String, Object> params) {
		super(params);
		
		instances = insts;
		chan = (String) params.get("chan");
	}
	
	@Override
	public void set(IUpstream before)
	{
		super.set(before);
		neuroProv = EventManager.createEventHandlerProvider(this);
		// Listens for progress on the channel-specific topic; chan comes from the constructor
		// params.
		man.register(neuroProv, "ch." + chan + ".neuro.progress", "forcedata.handler");
		
		// The force data arrives later through an eventForceDataProgr event, not as a reply to
		// this call.
		IEvent reqData = man.createEvent(eventForceDataReq);
		reqData.setPayload(this.getInstance());
		reqData.setDestination(null, "forcedata.mgr");
		reqData.sendAsync();
	}

	public List<IInstance> getInstances() {
		return instances;
	}

	public IInstance getInstance() {
		// Assumes the instance list is not empty; get(0) on an empty list throws.
		return instances.get(0);
	}

	public void paint(RenderingContent renContent) {

		// Started is announced before the size check, so a zero-size paint sends neither done nor
		// failed.
		IEvent infoStart = man.createEvent(eventRenditionStarted);
		infoStart.setDestination(null, "info." + before.getRendererId());
		infoStart.setPersistent(true);
		infoStart.sendAsync();

		if (wi == 0 || hi == 0) {
			return;
		}
		
		try {
			int newPixelTicket = getStatePixTicket();
			if (ticketPixel != newPixelTicket) {
				render(renContent);
				ticketPixel = newPixelTicket;
				// A new render changes the sample range, so the meta block is forced to rebuild as
				// well.
				ticketMeta = -1;
			}
			else {
				// Unchanged pixel state resends the previous JSON layout only; renContent.binary
				// is not set on this path.
				renContent.json.put("renCnt", lastRender);
			}
			
			int newMetaTicket = getStateMetaTicket();
			if (ticketMeta != newMetaTicket) {
				meta(renContent);
				ticketMeta = newMetaTicket;
			}
			else {
				renContent.json.put("ri", lastMeta);
			}
		
			IEvent info = man.createEvent(eventRenditionDone);
			info.setDestination(null, "info." + before.getRendererId());
			info.setPersistent(true);
			info.sendAsync();
		}
		catch (Exception e) {
			e.printStackTrace();
			IEvent info = man.createEvent(eventRenditionFailed);
			info.setDestination(null, "info." + before.getRendererId());
			info.setPersistent(true);
			info.sendAsync();
		}
	}
	
	@Override
	protected void meta(RenderingContent renContent) 
	{
		super.meta(renContent);
		if (forceData == null) {
			return;
		}
		
		synchronized (forceData) {
			// The view position is computed for this moment and sent with the server time, so the
			// client can extrapolate from it.
			long serverDataViewMillis = clientState.getNextRequestedMillis();
			long serverTime = System.currentTimeMillis();
			clientState.dataViewMillis = serverDataViewMillis;
			clientState.serverTimeMillis = serverTime;
	
			JSONObject renInf = new JSONObject();
			renInf.put("acq", forceData.getAcquisitionTimeMillis());
			long dataLengthMillis = forceData.getGCC().getLatestSampleMillis();
			renInf.put("len", dataLengthMillis);
			renInf.put("auto", clientState.autoScroll);
			renInf.put("speed", clientState.autoScrollSpeed);
			renInf.put("view", clientState.dataViewMillis); 
			renInf.put("st", Long.toString(clientState.serverTimeMillis));
			renContent.json.put("ri", renInf);
			
			lastMeta = renInf;
		}
	}
	
	public void render(RenderingContent renContent) {
		if (forceData == null) {
			return;
		}

		synchronized (forceData) {
			if (forceData.getInstance().getPixelContainer() == null) {				
				return;
			}
	
			GaitCycleCacheManager gcc = forceData.getGCC();
			long lastAvailableSampleMillis = gcc.getLatestSampleMillis();
			double sampleMs = forceData.getSampleMillis();
			clientState.newData();
		
			long serverDataViewMillis = clientState.getNextRequestedMillis();
			long serverTime = System.currentTimeMillis();	
			
			long frMillis = -1L;
			long toMillis = lastAvailableSampleMillis;
			
			// Drop clients that timed out and start from the oldest sample any remaining client has
			Set<Map.Entry<String, ClientInfo>> clients = clientContactList.entrySet();
			Iterator<Map.Entry<String, ClientInfo>> it = clients.iterator();
			while (it.hasNext()) {
				Map.Entry<String, ClientInfo> entry = it.next();
				ClientInfo client = entry.getValue();
				// The timeout is measured against the previous render time, not the current time.
				if (client.lastContactMillis < lastRenderTime - clientTimeoutMillis) {
					it.remove();
					continue;
				}
				
				// frMillis becomes the smallest acknowledged position among the live clients; with
				// clients at 1200 and 800 it is 800. With no clients it stays -1 and is clamped to
				// 0, which means a full resend.
				if (frMillis == -1) {
					frMillis = client.lastSampleMillis;
				}
				frMillis = Math.min(frMillis, client.lastSampleMillis);
			}
			frMillis = Math.max(frMillis, 0);
			
			// Snaps both ends to the sample grid: with sampleMs 2.5, frMillis 801 gives index 320
			// and therefore 800.
			long idxF = (long) (frMillis / sampleMs);
			long idxT = (long) (toMillis / sampleMs);
			long frSampleMillis = Math.round(idxF * sampleMs);
			long toSampleMillis = Math.round(idxT * sampleMs);
			// Keeps the end no later than the newest sample and no earlier than the start.
			toSampleMillis = Math.max(frSampleMillis, 
				Math.min(lastAvailableSampleMillis, toSampleMillis));
	
			// Bulk means the range covers everything from 0 to the newest sample.
			boolean isBulk = (frSampleMillis == 0 && toSampleMillis == lastAvailableSampleMillis);
			clientState.firstSampleMillis = frSampleMillis;
			clientState.lastSampleMillis = toSampleMillis;
			clientState.dataViewMillis = serverDataViewMillis;
			clientState.serverTimeMillis = serverTime;
	
			JSONObject renCnt = new JSONObject();
			// renderBinary also fills renCnt with the channel and cache layout, so it must run
			// before the remaining keys are added.
			byte[] binary = renderBinary(renCnt, clientState.firstSampleMillis, clientState.lastSampleMillis);
			renContent.binary = Base64.encode(binary);
			
			renCnt.put("first", clientState.firstSampleMillis);
			renCnt.put("last", clientState.lastSampleMillis);
			renCnt.put("bulk", isBulk);
			renCnt.put("weight", gcc.getBodyWeightEstimate());
			renContent.json.put("renCnt", renCnt);
			
			lastRender = renCnt;
			lastRenderTime = System.currentTimeMillis();
			if (clientState.autoScroll) {
				// Keeps the timer chain going; it is a no-op when an update is already pending.
				scheduleUpdateEventAsync(0);
			}
		}
	}

	/**
	 * Layout: each present channel gets channelSampleCount two-byte values back to back, followed
	 * by each cache's values. For example, three channels over indices 10..19 take 20 bytes each
	 * at offsets 0, 20 and 40, and the caches start at 60.
	 */
	private byte[] renderBinary(JSONObject renCnt, long firstSampleMillis, long lastSampleMillis) {
		PressurePlateDataServer ppData = forceData.getPPData();
		GaitCycleCacheManager gcc = forceData.getGCC();
		
		int idxFrom = ppData.getDataIndex(firstSampleMillis);
		int idxTo = ppData.getDataIndex(lastSampleMillis);
		int channelSampleCount = (idxTo - idxFrom + 1);
		// A negative index means no data for that time, so channels get zero length.
		if (idxFrom < 0 || idxTo < 0) {
			channelSampleCount = 0;
		}
		
		PPChannelId[] channelIds = PPChannelId.values();
		int channelCount = 0;
		for (PPChannelId cId : channelIds) {
			if (ppData.hasChannel(cId)) {
				channelCount++;
			}
		}
		
		double sampleOffset = 0;
		// Two bytes per sample per present channel.
		int channelDataSize = channelSampleCount * 2 * channelCount;
		
		DataRange range = gcc.getDataRange(firstSampleMillis, lastSampleMillis, ppData);
		int cycleSampleCount = 0;
		Collection<GaitCycleCache> caches = gcc.getCaches();
		for (GaitCycleCache c : caches) {
			cycleSampleCount += c.getDataCount(range); 
		}
		int cycleDataSize = cycleSampleCount * 2;
		
		int totalSize = channelDataSize + cycleDataSize; 
		// The buffer is reallocated only when the total size changes.
		if (lastBinary == null || lastBinary.length != totalSize) {
			lastBinary = new byte[totalSize];
		}
		
		// Render Pressure Plate data
		int byteLength = channelSampleCount * 2;
		int byteOffset = 0;
		JSONArray jsonChannels = new JSONArray();
		for (PPChannelId cId : channelIds) {
			if (ppData.hasChannel(cId)) {
				PPChannel channel = ppData.getChannel(cId);
				double sampleRate = channel.sampleRate;
				double sampleScale = channel.sampleScale;
				
				JSONObject jsonChannel = new JSONObject();
				jsonChannel.put("n", cId.getName());
				jsonChannel.put("r", sampleRate);
				jsonChannel.put("s", sampleScale);
				jsonChannel.put("o", sampleOffset);
				jsonChannel.put("b", byteOffset);
				jsonChannel.put("l", byteLength);
				jsonChannels.put(jsonChannel);
				
				// A channel with no samples is still listed, with length 0 and the current offset.
				if (byteLength > 0) {
					ppData.encode(lastBinary, cId, byteOffset, idxFrom, idxTo);
					byteOffset += byteLength;
				}
			}
		}
		renCnt.put("chans", jsonChannels);
		
		// Render Gait Cycle Cache data
		byteLength = cycleSampleCount * 2;
		sampleOffset = 0.0;
		// The same scale is passed to the encoder and to the client JSON, so the client can decode
		// the values.
		double sampleScale = 0.1;
	
		Collection<Double> cycleTimes = gcc.getCycleTimes(range);
		int binCount = gcc.getBinsPerCycle();
	
		renCnt.put("times", cycleTimes);
		renCnt.put("bins", binCount);
		renCnt.put("idx", range.indexInCycle);
		
		JSONArray jsonCaches = new JSONArray();
		for (GaitCycleCache cache : caches) {
			String id = cache.getId();
			int count = cache.getDataCount(range);
		
			JSONObject jsonCache = new JSONObject();
			jsonCache.put("n", id);
			JSONArray jsonCacheData = new JSONArray();
			JSONObject jsonCycles = new JSONObject();
			jsonCycles.put("b", byteOffset);
			jsonCycles.put("l", count * 2);
			jsonCycles.put("s", sampleScale);
			jsonCycles.put("o", sampleOffset);
			jsonCacheData.put(jsonCycles);
			if (count > 0) {				
				DoubleByteConverter.encode(lastBinary, cache.getData(), byteOffset, sampleScale, range.from, range.to);
			}
			// The offset advances by the count even when nothing is encoded; a count of 0 adds 0.
			byteOffset += count *2;
			jsonCache.put("d", jsonCacheData);
			jsonCaches.put(jsonCache);
		}
		renCnt.put("caches", jsonCaches);
		
		return lastBinary;
	}

	public void resample(BufferedImage img, RenderingContent renContent, int width, int height, int xDisplace, int yDisplace) 
	{
		// Intentionally empty: output is JSON plus binary data, not a resampled image.
		return;
	}

	protected Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception 
	{
		// Blocks until a size is known, so that the default capture size is wi by hi.
		waitForSizeSet();
				
		if (params.get("size") == null) {
			params.put("size", new int[] {wi, hi});
		}
		
		SecondaryCapture sc = new SecondaryCapture(this, instances.get(0));
		return sc.capture(params);
	}
	
	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) 
	{
	}
	
	@Override
	public int getStatePixTicket() {
		// Changes on each progress event and each bulk request, which forces a new render.
		return ticketStreaming + ticketData;
	}
	
	@Override
	public int getStateMetaTicket() {
		// Adds ticketTime, so time or auto-scroll changes rebuild only the meta block.
		return super.getStateMetaTicket() + ticketTime;
	}
	
	/**
	 * Ensures at most one update event is pending. A positive delay waits on the calling thread,
	 * and shutdown's notifyAll cuts that wait short; stopped is checked again after waiting.
	 */
	private void scheduleUpdateEventAsync(long delay)
	{
		synchronized (updateEventObject) {
			if (updateEventStopped) {
				return;
			}
			if (updateEventScheduled) {
				return;
			}
			
			updateEventScheduled = true;
			if (delay > 0) {
				try {
					updateEventObject.wait(delay);
				} 
				catch (InterruptedException e) {					
				}
			}
			if (updateEventStopped) {
				return;
			}
		}
		
		IEvent e = EventManager.getInstance().createEvent(eventTimeUpdTherapy);
		// Single discard info together with Timer priority limits queued duplicates of this timer
		// event.
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setDestination(neuroProv, null);
		e.setPriority(EventPriority.Timer);
		e.sendAsync();
	}
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) 
	{
		super.handleEvent(event, undo, result);
		if (event.getEventId() == eventForceDataProgr) {
			// Only the first container is adopted; later progress events just bump the streaming
			// ticket.
			if (forceData == null) {
				forceData = (ForceDataContainer) event.getPayload();
				clientState = new NeuroTherapyClientState(forceData);
			}
			ticketStreaming++;
			updateRequest();
		}
		else if (event.getEventId() == eventTimeSetTherapy) {
			if (forceData == null) return;
			
			JSONObject p = (JSONObject) event.getPayload();
			if (p == null) return;
			
			long posMillis = p.getLong("time");		
			boolean auto = p.getBoolean("auto");
			double speed = p.getDouble("speed");
			boolean equal;
			synchronized (forceData) {
				// The speed is compared with a 0.001 tolerance, and the position must match
				// exactly, for the request to count as unchanged.
				equal = (
					auto == clientState.autoScroll && 
					Math.abs(speed - clientState.autoScrollSpeed) < 0.001 &&
					posMillis - clientState.requestedMillis == 0);
				if (!equal) {
					if (auto) {
						// Restarting auto-scroll resets its start time and triggers an immediate
						// timer update.
						clientState.autoScrollStartTimeMillis = 0L;
						scheduleUpdateEventAsync(0); // Trigger an immediate update
					}
					clientState.autoScroll = auto;
					clientState.autoScrollSpeed = speed;
					clientState.requestedMillis = posMillis;
				}
			}
			// The broadcast and ticket bump happen outside the lock, only when something changed.
			if (!equal) {
				sendClientChangeEvent();
				ticketTime++;
				updateRequest();
			}
		}
		else if (event.getEventId() == eventTimeUpdTherapy) {
			synchronized (updateEventObject) {
				// Cleared first, so that the reschedule below can queue the next tick.
				updateEventScheduled = false;
			}
			boolean doUpdate = false;
			boolean autoScroll;
			synchronized (forceData) {
				autoScroll = clientState.autoScroll;
				if (autoScroll) {
					long nextViewSneakPeek = clientState.getNextRequestedMillis();
					// Updates only when the extrapolated view has drifted more than 500 ms from
					// the last value sent, for example 10000 against 10600.
					if (Math.abs(clientState.dataViewMillis - nextViewSneakPeek) > 500) {
						doUpdate = true;
					}
				}
			}
			if (doUpdate) {
				sendClientChangeEvent();
				ticketTime++;
				updateRequest();
			}
			if (autoScroll) {
				// While auto-scroll is on, this re-arms a one-second tick.
				scheduleUpdateEventAsync(1000);
			}
		}
		else if (event.getEventId() == eventRequestBulk) {
			// A bulk request before data arrives is ignored; the first render with data is a full
			// send anyway.
			if (forceData == null) return;
			synchronized (forceData) {
				JSONObject p = (JSONObject) event.getPayload();
				if (p == null) return;
				String clientId = p.getString("cid");
				// Setting the client's position to 0 makes the next render start at 0, which is a
				// bulk send; ticketData forces that render.
				updateClient(clientId, 0);
			}
			log("Received BULK request");
			ticketData++;
			updateRequest();
		}
		else if (event.getEventId() == eventReceivedData) {			
			synchronized (forceData) {
				JSONObject p = (JSONObject) event.getPayload();
				if (p == null) return;
				String clientId = p.getString("cid");
				long posMillis = p.getLong("time");
				// Only records the client's acknowledged position; no ticket changes, so the
				// position affects the next render triggered by other events.
				updateClient(clientId, posMillis);
			}
		}
		else if (event.getEventId() == eventRequestTest) {
		}
		else if (event.getEventId() == eventPrepareShutDown) {
			synchronized (updateEventObject) {
				updateEventStopped = true;
				// Wakes any scheduler waiting in scheduleUpdateEventAsync, so that it sees the
				// stop flag.
				updateEventObject.notifyAll();
			}
		}
		super.handleEvent(event, undo, result);
	}

	/**
	 * Creates an entry on first contact; the position is overwritten even when it is lower than
	 * before.
	 */
	private void updateClient(String clientId, long lastSampleMillis) {
		ClientInfo client = clientContactList.get(clientId);
		if (client == null) {
			client = new ClientInfo();
			clientContactList.put(clientId, client);
		}
		client.lastContactMillis = System.currentTimeMillis();
		client.lastSampleMillis = lastSampleMillis;
	}
	
	private void sendClientChangeEvent() 
	{
		IEvent e = EventManager.getInstance().createEvent(eventTherapyClientChange);
		e.setPayload(clientState);
		// A null destination and null handler leave the routing of the shared clientState payload
		// to the event manager.
		e.setDestination(null, null);
		e.sendAsync();
	}
	
	protected void log(String message)
	{
		System.out.println(this.getClass().getSimpleName() + ": " + message);
	}
	
	/**
	 * lastContactMillis is checked against the timeout in render; lastSampleMillis is the client's
	 * acknowledged data position.
	 */
	private static class ClientInfo {
		public long lastContactMillis = 0L;
		public long lastSampleMillis = 0L;
	}
}
