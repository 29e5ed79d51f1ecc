package com.dalvelia.web.slave.client.internal;

import com.google.gwt.json.client.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing module.
 * Implemented as singleton.
 */
public class Timing {
	private static final Timing instance = new Timing();
	/**
	 * Instance getter.
	 * 
	 * @return The singleton instance.
	 */
	public static Timing getInstance() {
		return instance;
	}

	protected long stLoading;
	protected long fiLoading;
	
	protected long stTotal;
	protected long fiTotal;

	protected long stJava;
	protected long fiJava;

	protected long stResam;
	protected long fiResam;

	protected long stNativ;
	protected long fiNativ;

	protected long stCompr;
	protected long fiCompr;
	
	protected List<TimingRen> timings = new ArrayList<TimingRen>();
	protected long lastUpdate;
	/**
	 * Two seconds between batch uploads.
	 */
	protected static final long UpdateInverval = 2 * 1000;

	/**
	 * Timing measurement reset.
	 */
	public void announceReset() {
		// The split timings (Java, resampling, native, compression) are kept, so the panel shows
		// the last run's values until new reports arrive.
		stLoading = 0;
		fiLoading = 0;
		
		stTotal = 0;
		fiTotal = 0;

		timings.clear();
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Load start point.
	 */
	public void announceLoadingStart() {
		// 0 means unset; a second call in the same run keeps the first start time.
		if (stLoading != 0) {
			return;
		}
		
		stLoading = System.currentTimeMillis();
	}

	/**
	 * Load end point.
	 * 
	 * @return true on the first call of the run, false if the load end was already recorded.
	 */
	public boolean announceLoadingFinish() {
		// Reports true once per run; later calls return false and add nothing.
		if (fiLoading != 0) {
			return false;
		}
		
		fiLoading = System.currentTimeMillis();
		// The load is queued as the first entry of the next upload batch.
		timings.add(new TimingRen(stLoading, fiLoading));
		return true;
	}

	/**
	 * Load time getter.
	 * 
	 * @return Load duration expressed as formatted string.
	 */
	public String getLoading() {
		if (stLoading == 0 || fiLoading == 0) {
			return "";
		}
		
		return (fiLoading - stLoading) + "ms";
	}

	/**
	 * Rendering start point.
	 */
	public void announceTotalStart() {
		stTotal = System.currentTimeMillis();
	}

	/**
	 * Rendering end point.
	 * 
	 * @param renInfo Input string, e.g.
	 * 		"{ \"sJ\":1522932282424, \"fJ\":1522932285139, \"sR\":1522932285093, \"fR\":1522932285093, \"sN\":1522932285139, \"fN\":1522932285139, \"sC\":1522932285139, \"fC\":1522932285139 }"
	 * @return Cumulated infos, if last upload is longer ago than UpdateInverval, otherwise null.
	 */
	public JSONArray announceTotalFinished(String renInfo) {
		// Reports arriving before any announceTotalStart of this run are dropped, as stTotal is
		// reset to 0.
		if (stTotal == 0) {
			return null; // ignore uninitialized renders
		}

		fiTotal = System.currentTimeMillis();
		// Throws if renInfo is not valid JSON; the entry is then not added.
		TimingRen tr = new TimingRen(stTotal, fiTotal, renInfo);
		timings.add(tr);
		
		stJava = tr.getStJava();
		fiJava = tr.getFiJava();

		stResam = tr.getStResam();
		fiResam = tr.getFiResam();

		stNativ = tr.getStNativ();
		fiNativ = tr.getFiNativ();

		stCompr = tr.getStCompr();
		fiCompr = tr.getFiCompr();
		
		long now = System.currentTimeMillis();
		// Batches are sent at most once per interval; entries in between stay queued, so a batch
		// holds all entries since the last upload.
		if (now - lastUpdate > UpdateInverval) {
			lastUpdate = now;
			
			JSONArray rens = new JSONArray();
			for (int i = 0; i < timings.size(); i++) {
				rens.set(i, timings.get(i).toJSON());
			}
			// Emptying the list after the copy keeps each entry in exactly one batch.
			timings.clear();
			
			return rens;
		}
		
		return null;
	}

	/**
	 * Total time getter.
	 * 
	 * @return Total duration expressed as formatted string.
	 */
	public String getTotal() {
		if (stTotal == 0 || fiTotal == 0) {
			return "";
		}
		
		return "Tot: " + (fiTotal - stTotal) + "ms";
	}

	/**
	 * Java time getter.
	 * 
	 * @return Java duration expressed as formatted string.
	 */
	public String getJava() {
		if (stJava == 0 || fiJava == 0) {
			return "";
		}
		
		return "Jva: " + (fiJava - stJava) + "ms";
	}

	/**
	 * Resampling time getter.
	 * 
	 * @return Resampling duration expressed as formatted string.
	 */
	public String getResampling() {
		if (stResam == 0 || fiResam == 0) {
			return "";
		}
		
		return "Res: " + (fiResam - stResam) + "ms";
	}

	/**
	 * Native time getter.
	 * 
	 * @return Native duration expressed as formatted string.
	 */
	public String getNative() {
		if (stNativ == 0 || fiNativ == 0) {
			return "";
		}
		
		return "Nat: " + (fiNativ - stNativ) + "ms";
	}

	/**
	 * Data compression time getter.
	 * 
	 * @return Compression duration expressed as formatted string.
	 */
	public String getCompression() {
		if (stCompr == 0 || fiCompr == 0) {
			return "";
		}
		
		return "Cmp: " + (fiCompr - stCompr) + "ms";
	}
}
