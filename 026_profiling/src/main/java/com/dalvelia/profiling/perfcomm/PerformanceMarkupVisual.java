/*
 * Visual for PerformanceMarkup that gathers named timestamps reported by the renderer into one
 * JSON object. It publishes that object as a "markup.perf" overlay on each meta and paint pass.
 * paint2d blocks on the markup's consumeTimestamps and writes the delivered Java start time under
 * "sJ", while meta2d reuses the last value. The same object is reused across passes, so tags keep
 * accumulating.
 */
package com.dalvelia.profiling.perfcomm;

import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.renderer.IPerformanceTarget;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerformanceMarkupVisual extends MarkupVisual<PerformanceMarkup> implements IPerformanceTarget {

	/**
	 * Created lazily; both the timestamp writers and the overlay output use this object.
	 */
	protected JSONObject perfTarget;
	protected PerformanceTimestamps ts;
	
	public PerformanceMarkupVisual(PerformanceMarkup markup) {
		super(markup);
	}

	@Override
	public synchronized void meta2d(JSONObject content) {
		JSONArray overlays = assureContainer(content);
		content.put("perf", true);

		if (perfTarget == null){
			perfTarget = new JSONObject();
		}
		JSONObject cont = perfTarget;
		
		JSONObject perfOvl = new JSONObject();
		overlays.put(perfOvl);
		perfOvl.put("type", "markup.perf");
		perfOvl.put("id", ""+markup.getUid());
		perfOvl.put("cont", cont);

		if (ts != null){
			cont.put("sJ", ts.stJava);
		}
	}

	@Override
	public synchronized void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace) {
		JSONArray overlays = assureContainer(content);
		content.put("perf", true);

		// Blocks the paint until the event handler delivers timestamps, or up to three seconds.
		ts = markup.consumeTimestamps();
		if (ts == null){
			System.out.println("Timed out: "+perfTarget);
		}
		
		
		if (perfTarget == null){
			perfTarget = new JSONObject();
		}
		JSONObject cont = perfTarget;
		
		JSONObject perfOvl = new JSONObject();
		overlays.put(perfOvl);
		perfOvl.put("type", "markup.perf");
		perfOvl.put("id", ""+markup.getUid());
		perfOvl.put("cont", cont);

		if (ts != null){
			cont.put("sJ", ts.stJava);
		}
	}

	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace) {
		// 3D painting produces the same overlay as 2D.
		paint2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	@Override
	public synchronized void addTimestamp(String tag, long time) {
		// Bumping the markup's ticket changes its state tickets, e.g. 4 to 5, for each timestamp
		// added.
		markup.ticket++;
		if (perfTarget == null){
			perfTarget = new JSONObject();
		}
		perfTarget.put(tag, time);
	}

	@Override
	public void addTimestamp(String tag, double time, String base) {
		if (perfTarget == null){
			perfTarget = new JSONObject();
		}
		long b = 0;
		if (perfTarget.has(base)){
			b = perfTarget.getLong(base);
		}
		// Converts seconds to milliseconds and offsets by the base tag; e.g. base 1000 and time
		// 0.25 give 1250.0. A missing base counts as 0.
		perfTarget.put(tag, time * 1000.0 + b);
	}

	@Override
	public long getValue(String tag) {
		// Returns 0 when no timestamps exist yet or the tag is absent.
		if (perfTarget == null){
			return 0;
		}
		if (perfTarget.has(tag) == false){
			return 0;
		}
		return perfTarget.getLong(tag);
	}

}
