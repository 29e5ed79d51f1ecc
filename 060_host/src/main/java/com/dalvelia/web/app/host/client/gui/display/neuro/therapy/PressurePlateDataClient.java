/*
 * Adds client-side parsing to pressure plate data: extra JSON content supplies bins per gait
 * cycle, a first index, cycle times and named cache entries. Each channel's gait cycle data is
 * built on first request from its cache entry and the shared binary, then memoized by channel id.
 * Instances come only from create, which runs initialize after construction. Merging with another
 * client instance adds the other's cycle data and times before and/or after this one's.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.shared.neuro.therapy.IChannelId;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PPGaitCycleData;
import com.dalvelia.shared.neuro.therapy.PressurePlateData;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class PressurePlateDataClient extends PressurePlateData {
	
	/**
	 * Runs initialize right after construction, so callers never get an instance that skipped it.
	 */
	public static PressurePlateDataClient create(JSONObject content, byte[] binary){
		PressurePlateDataClient pp = new PressurePlateDataClient(content, binary);
		pp.initialize();
		return pp;
	}

	// card data: content values
	private Map<String,JSONObject> jsonCacheMap = new HashMap<String, JSONObject>();
	private Map<IChannelId,PPGaitCycleData> cacheMap = new HashMap<IChannelId,PPGaitCycleData>();
	private List<Double> cycleTimes;
	private int binCount;
	private int firstIndexInCycle;

	private PressurePlateDataClient(JSONObject content, byte[] binary){
		super(content,binary, new JSONBridgeClient());
	}
	
	@Override
	protected void parseContent(Object contentObj){
		super.parseContent(contentObj);
		
		// content
		parseAdditionalContent((JSONObject)contentObj);
	}
	
	@Override
	protected void doCreateData(){
		// Once the base data exists, builds every PPChannelId's cycle data, so a cache that cannot
		// be parsed fails here rather than on a later lookup.
		super.doCreateData();
		// evaluate cache so we know that data can be parsed on the client
		for(PPChannelId id : PPChannelId.values()) this.getCycleData(id);
	}
	
	private void parseAdditionalContent(JSONObject content){
		// JSON numbers arrive as doubles and are truncated to int.
		this.binCount = (int)content.get("bins").isNumber().doubleValue();
		this.firstIndexInCycle = (int)content.get("idx").isNumber().doubleValue();

		JSONArray cts = content.get("times").isArray();
		this.cycleTimes = new ArrayList<Double>(cts.size());
		for (int i = 0; i < cts.size(); i++) {
			cycleTimes.add(cts.get(i).isNumber().doubleValue());
		}

		JSONArray jsonCaches = content.get("caches").isArray();
		// Entries are keyed by their "n" name, which getCycleData matches against
		// IChannelId.getName(); a repeated name keeps the later entry.
		for (int i = 0; i < jsonCaches.size(); i++) {
			JSONObject jc = jsonCaches.get(i).isObject();
			String name = jc.get("n").isString().stringValue();

			jsonCacheMap.put(name, jc);
		}
	}

	private PPGaitCycleData createCycleData(IChannelId id, JSONObject jsonCache,
			byte[] binary) {
		JSONArray jsonData = jsonCache.get("d").isArray();
		double[] data = null;
		for (int i = 0; i < jsonData.size(); i++) {
			JSONObject jd = jsonData.get(i).isObject();
			data = extractData(jd, binary);
		}
		// An empty "d" array leaves data null and ends here.
		if (data == null)
			throw new IllegalStateException("One or more cache entries for id '" + id + "' are missing");
		return new PPGaitCycleData(id, data);
	}
	
	// bins per gait cycle
	public int getBinsPerCycle(){
		return this.binCount;
	}
	
	protected int getFirstIndexInCycle(){
		return firstIndexInCycle;
	}

	public PPGaitCycleData getCycleData(IChannelId id) {
		if (id == null)
			throw new NullPointerException("id is null");
		// The first lookup per id builds the data and stores it; a name with no cache entry
		// returns null without being stored, so it is searched again on the next call.
		PPGaitCycleData agg = cacheMap.get(id);
		if (agg == null) {
			JSONObject jsonObj = jsonCacheMap.get(id.getName());
			if (jsonObj == null)
				return null;
			agg = createCycleData(id, jsonObj, getBinary());
			cacheMap.put(id, agg);
		}
		return agg;
	}

	public List<Double> getCycleTimes() {
		return cycleTimes;
	}

	@Override
	protected void mergeInternal(PressurePlateData other, boolean dataBefore, boolean dataBehind){
		super.mergeInternal(other, dataBefore, dataBehind);
		if(!(other instanceof PressurePlateDataClient)) return;
		PressurePlateDataClient otherPlate = (PressurePlateDataClient)other;
		
		// Only channels already built on this side are merged; a channel the other side never
		// built reaches the merge helpers as null.
		IChannelId[] channelIds = cacheMap.keySet().toArray(new IChannelId[0]);
		
		ArrayList<Double> cycleTimesMerged = new ArrayList<Double>();
		
		if(dataBefore){
		
			// begin
			int idxF = 0;
			// Ends one entry before the other's entry for this plate's first sample; e.g. index 4
			// gives range 0..3 (four entries), index 0 gives none.
			int idxT = otherPlate.getCycleDataIndex(this.getFirstSampleMillis()).indexInData - 1;
			int dataCountNew = idxT - idxF + 1;
			if(dataCountNew>0){
				for(IChannelId cId : channelIds){
					PPGaitCycleData agg1 = this.cacheMap.get(cId);
					PPGaitCycleData agg2 = otherPlate.cacheMap.get(cId);
					mergeBefore(agg1, agg2, idxF, idxT);
				}
			}
			
			// times
			for(double t: otherPlate.cycleTimes){
				// Takes the other's times until one reaches this plate's first time; e.g. own
				// [5,6] and other [1,3,5,7] give [1,3], then [5,6] follows. With no own times, all
				// are taken.
				if(this.cycleTimes.size()>0 && t >= this.cycleTimes.get(0))break;
				cycleTimesMerged.add(t);
			}
			
			// others
			this.firstIndexInCycle = otherPlate.firstIndexInCycle;
			
		}

		cycleTimesMerged.addAll(cycleTimes);
		
		if(dataBehind){
			// Starts one past the other's entry for this plate's last sample and runs to the
			// other's final entry; a count of zero or less adds nothing.
			int idxF = otherPlate.getCycleDataIndex(this.getLastSampleMillis()).indexInData + 1;
			int idxT = otherPlate.getGaitCycleDataCount() - 1;
			int dataCountNew = idxT - idxF + 1;
			if(dataCountNew>0){
				for(IChannelId cId : channelIds){
					PPGaitCycleData agg1 = this.cacheMap.get(cId);
					PPGaitCycleData agg2 = otherPlate.cacheMap.get(cId);
					mergeAfter(agg1, agg2, idxF, idxT);
				}
			}
			
			// times
			double lastTime = this.cycleTimes.size() == 0 ? 0 : this.cycleTimes.get(this.cycleTimes.size()-1);
			// Keeps only times after this plate's last time (0 if it has none); e.g. own [5,6] and
			// other [4,6,8] append only 8.
			for(double t: otherPlate.cycleTimes){
				if(t <= lastTime)continue;
				cycleTimesMerged.add(t);
			}
		}
		// The field is replaced, so a list returned earlier by getCycleTimes no longer follows
		// this object.
		this.cycleTimes = cycleTimesMerged;
	}
	
	private void log(Level lvl, String message){
		ConsoleLog.log(lvl, getClass().getSimpleName() + " - " + message);
	}
}
