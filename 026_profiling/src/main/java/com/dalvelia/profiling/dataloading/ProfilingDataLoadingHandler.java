/*
 * Logs how long each stage of a session's data loading takes. Each recognized event stores the
 * current wall-clock time in a field, then logs the gap since the previous stage and the total
 * since the load request. The fields carry state from one call to the next, so the logged gaps
 * assume the events arrive in pipeline order. From pixel request through shutdown, only the first
 * occurrence of each stage is timed, with -1 marking "not yet seen". The HP query events take
 * their times from Long payloads instead of the clock, and sessions whose id starts with "TOKENS-"
 * are ignored.
 */
package com.dalvelia.profiling.dataloading;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilingDataLoadingHandler implements IEventHandler {
    private static final Logger Log = LoggerFactory.getLogger(ProfilingDataLoadingHandler.class);

	/**
	 * Event ids are looked up once by name when the class loads, and handleEvent compares them as
	 * ints.
	 */
	protected static final int eventLoadData = EventManager.getEventId("loadData");
	protected static final int eventLoadLight = EventManager.getEventId("loadLightweight");
	protected static final int eventLoadFull = EventManager.getEventId("loadFullData");
	protected static final int eventQueryResult = EventManager.getEventId("queryResult");
	protected static final int eventLWResult = EventManager.getEventId("lightweight");
	protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");
	protected static final int eventFinishedPixels = EventManager.getEventId("finishedPixels");
	protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume");
	protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");
	protected static final int eventRenditionStarted = EventManager.getEventId("renditionStarted");
	protected static final int eventRenditionDone = EventManager.getEventId("renditionDone");
	protected static final int eventHPQueryRequest = EventManager.getEventId("hpQueryRequest");
	protected static final int eventHPQueryResponse = EventManager.getEventId("hpQueryResponse");
	protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	
	protected final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	
	protected long timeLoadRequest;
	/**
	 * -1 means the stage has not happened yet; the stage handlers use it to skip repeats or to
	 * pick a baseline.
	 */
	protected long timeQueryResult = -1;
	protected long timeLWResult;
	protected long timePixelRequest = -1;
	protected long timePixelFinished = -1;
	protected long timeVolumeCreate = -1;
	protected long timeVolumeFinished = -1;
	protected long timeRenditionStarted = -1;
	protected long timeRenditionDone = -1;
	protected long timeHPRequest = -1;
	protected long timeShutdown = -1;


	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		String sessionId = EventManager.getInstance().getSessionId();
		// Profiling is skipped entirely for sessions with this prefix, so none of the timing
		// fields are touched.
		if (sessionId.startsWith("TOKENS-")) return;
		if (event.getEventId() == eventLoadData || event.getEventId() == eventLoadLight || event.getEventId() == eventLoadFull) {
			// Any of the three load events sets the baseline that every later "total" is measured
			// from.
			timeLoadRequest = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - Load request. ", sessionId);
			}
		} 
		else if (event.getEventId() == eventQueryResult) {
			timeQueryResult = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				// Both figures are measured from the load request, so the stage time and the total
				// are equal here.
				Log.info("{{}} PROF - Query result took "+(timeQueryResult-timeLoadRequest)+" ms. total= "+(timeQueryResult-timeLoadRequest)+" ms.", sessionId);
			}
		}
		else if (event.getEventId() == eventLWResult) {
			timeLWResult = System.currentTimeMillis();
			long temp;
			// The lightweight result is timed from the query result if one arrived, otherwise from
			// the load request; e.g. load at 1000 and LW at 1250 with no query logs 250 ms for
			// both.
			if (timeQueryResult == -1) temp = timeLoadRequest;
			else temp = timeQueryResult;
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - LW result took "+(timeLWResult-temp)+" ms. total= "+(timeLWResult-timeLoadRequest)+" ms.", sessionId);
			}
		} 
		else if (event.getEventId() == eventLoadPixels) {
			// Only the first pixel request is timed; later ones return early.
			if (timePixelRequest != -1) return;
			timePixelRequest = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - Pixel request took " + (timePixelRequest - timeLWResult) + " ms. total= "+(timePixelRequest - timeLoadRequest)+ " ms.", sessionId);
			}
		} 
		else if (event.getEventId() == eventFinishedPixels) {
			if (timePixelFinished != -1) return;
			timePixelFinished = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - Pixel loading took " + (timePixelFinished - timePixelRequest) + " ms. total= "
						+ (timePixelFinished - timeLoadRequest) + " ms.", sessionId);
			}
		} 
		else if (event.getEventId() == eventCreateBrickedVolume) {
			if (timeVolumeCreate != -1) return;
			timeVolumeCreate = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				// The volume request is measured from the lightweight result, the same starting
				// point as the pixel request, so the two are timed side by side.
				Log.info("{{}} PROF - Volume request took " + (timeVolumeCreate - timeLWResult) + " ms. total= "
						+ (timeVolumeCreate - timeLoadRequest) + " ms.", sessionId);
			}
		} 
		else if (event.getEventId() == eventSuccessVolume) {
			if (timeVolumeFinished != -1) return;
			timeVolumeFinished = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - Volume creation took " + (timeVolumeFinished - timeVolumeCreate) + " ms. total= "
						+ (timeVolumeFinished - timeLoadRequest) + " ms.", sessionId);
			}
		}
		else if (event.getEventId() == eventRenditionStarted) {
			if (timeRenditionStarted != -1) return;
			timeRenditionStarted = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - Start first rendition. total= "+(timeRenditionStarted-timeLoadRequest)+" ms.", sessionId);
			}
		} 
		else if (event.getEventId() == eventRenditionDone) {
			if (timeRenditionDone != -1) return;
			timeRenditionDone = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				// This total is the time from the load request to the first finished rendition.
				Log.info("{{}} PROF - First rendition took "+(timeRenditionDone-timeRenditionStarted)+" ms. total= "+(timeRenditionDone-timeLoadRequest)+" ms. (TIME TO FIRST RENDITION)", sessionId);
			}
		} 
		else if (event.getEventId() == eventPrepareShutDown) {
			if (timeShutdown != -1) return;
			timeShutdown = System.currentTimeMillis();
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - Session shutdown ", sessionId);
			}
		} 
		else if (event.getEventId() == eventHPQueryRequest) {
			// The payload must be a Long; any other type fails the cast.
			timeHPRequest = (Long) event.getPayload();
		}
		else if (event.getEventId() == eventHPQueryResponse) {
			// The response time comes from the payload, not the clock; e.g. load 4000, request
			// 5000, response 5300 logs 1300 ms since load and 300 ms since request.
			long temp = (Long) event.getPayload();
			long timeSinceLoad = -1;
			if (timeLoadRequest != -1) timeSinceLoad = temp-timeLoadRequest;
			long timeSinceRequest = temp-timeHPRequest;
			if (Log.isInfoEnabled()) {
				Log.info("{{}} PROF - HP Query Response: since load = "+timeSinceLoad+"ms, since request = "+timeSinceRequest+"ms.", sessionId);
			}
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

}
