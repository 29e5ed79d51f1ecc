/*
 * Checks the JSON cache files in a preview folder against the series folders in the data folder,
 * in three stages: data structure, hanging protocols, then previews. Each stage that passes leaves
 * a marker file, so later calls skip it; once all three pass, check.done makes checkCache return
 * at once. A failing stage clears the affected cache and returns early without a marker, so that
 * stage runs again on the next call.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheChecker {

	/**
	 * Marker file names written into the preview folder with the content done; only their
	 * existence is tested.
	 */
	public static final String CheckFile = "check.done";
	public static final String CheckDataFile = "check_d.done";
	public static final String CheckHangFile = "check_h.done";
	
	/**
	 * Does nothing when the preview folder does not exist. The stages run in this order because
	 * checkHangings and checkPreviews read the series cache that checkDataStructure has just
	 * verified.
	 */
	public void checkCache(File dataFolder, File prev, String uid) throws IOException {
		if (!prev.exists()) return;

		File checkDone = new File(prev.getAbsolutePath() + File.separator + CheckFile);
		if (checkDone.exists()) return;
		
		File checkDataDone = new File(prev.getAbsolutePath() + File.separator + CheckDataFile);
		if (!checkDataDone.exists()) {
			// A failed data check also clears the hanging cache; checkDataStructure itself clears
			// the series and study cache when their contents differ.
			if (!checkDataStructure(dataFolder, prev, uid)) {
				// Data structure corrupted: Clear cache
				new Hangings().clearCache(prev);
				return;
			}
			FileUtils.writeFile(checkDataDone, "done".getBytes());
		}
		
		File checkHangDone = new File(prev.getAbsolutePath() + File.separator + CheckHangFile);
		if (!checkHangDone.exists()) {
			if (!checkHangings(dataFolder, prev, uid)) {
				// Hangings inconsistent
				return;
			}
			FileUtils.writeFile(checkHangDone, "done".getBytes());
		}

		if (!checkPreviews(dataFolder, prev, uid)) return; 
		
		FileUtils.writeFile(checkDone, "done".getBytes());		
	}
	
	protected boolean checkDataStructure(File dataFolder, File prev, String uid) throws IOException {
		DataStructure ds = new DataStructure();

		// Check the series:
		JSONArray cachedSeries = ds.getCachedSeries(prev);
		// A missing cache file counts as a failure, but nothing is cleared here.
		if (cachedSeries == null) return false;
		JSONArray realSeries = ds.collectSeries(dataFolder, uid);
		// Compares the cache with a fresh scan of the data folder. collectSeries must run first
		// because collectStudies reuses the studies map that it fills on the same DataStructure.
		if (!JSONUtil.equals(cachedSeries, realSeries)) {
			System.out.println("{" + uid + 
					"} Cache consistency issue: Cleaned cached series info.");
			ds.clearCache(prev);
			return false;
		}

		// Check the studies:
		JSONArray cachedStudies = ds.getCachedStudies(prev);
		if (cachedStudies == null) return false;
		JSONArray realStudies = ds.collectStudies(dataFolder);
		if (!JSONUtil.equals(cachedStudies, realStudies)) {
			System.out.println("{" + uid + 
					"} Cache consistency issue: Cleaned cached study info.");
			ds.clearCache(prev);
			return false;
		}
		
		return true;
	}
	
	protected boolean checkHangings(File dataFolder, File prev, String uid) throws IOException {
		// Check the hangings against the cached series:
		JSONObject hps = new Hangings().getCachedHPs(prev);
		if (hps == null) return false;
		JSONArray sers = new DataStructure().getCachedSeries(prev);
		if (sers == null) return false;
		// Every cached series uid must be a key in the hanging protocol object; extra keys there
		// are allowed.
		if (!checkSeries(sers, hps)) {
			System.out.println("{" + uid + 
					"} Cache consistency issue: Cleaned cached hanging protocols.");
			new Hangings().clearCache(prev);
			return false;
		} 
		
		return true;		
	}
	
	private boolean checkSeries(JSONArray sers, JSONObject hps) {
		for (int s = 0; s < sers.length(); s++) {
			JSONObject ser = sers.getJSONObject(s);
			String serUid = ser.getString("uid");
			if (!hps.has(serUid)) return false;	
		}
		return true;
	}
	
	
	protected boolean checkPreviews(File dataFolder, File prev, String uid) throws IOException {
		boolean status = true;
		JSONArray sers = new DataStructure().getCachedSeries(prev);
		if (sers == null) return false;
		
		for (int i = 0; i < sers.length(); i++) {
			JSONObject ser = sers.getJSONObject(i);
			String serUid = ser.getString("uid");
			JSONObject prevs = new Hangings().getCachedPreviews(prev, serUid);
			// &= still calls checkAndClean for every series after one fails, so each bad series
			// preview cache gets cleared.
			if (prevs != null) status &= checkAndClean(prev, prevs, uid, serUid);
		}

		// Get preview info:
		if (!status) {
			// If any series preview was bad, clearPrevCache runs for the whole folder and the
			// general preview check is skipped.
			new Hangings().clearPrevCache(prev);
			return status;
		} else {
			JSONObject prevs = new Hangings().getCachedPreviews(prev);
			if (prevs == null) return false;		
			status &= checkAndClean(prev, prevs, uid, null);
		}
		
		return status;
	}
	
	/**
	 * Returns false when any entry of any array in prevs lacks a prev field, and calls
	 * clearPrevCache with serUid for each such entry; a null serUid means the general preview
	 * cache.
	 */
	protected boolean checkAndClean(File prev, JSONObject prevs, String uid, String serUid) {
		boolean status = true;
		Iterator<String> keyItr = prevs.keys();
		while (keyItr.hasNext()) {
			JSONArray arr = prevs.getJSONArray(keyItr.next());
			for (int i = 0; i < arr.length(); i++) {
				JSONObject hp = arr.getJSONObject(i);
				if (!hp.has("prev")) {
					if (serUid == null) System.out.println("{" + uid + "} Cache consistency issue: Cleaned cached preview.");
					else System.out.println("{" + uid + "} Cache consistency issue: Cleaned cached series preview.");
					new Hangings().clearPrevCache(prev, serUid);
					status = false;
				}
			}
		}
		return status;
	}
	
}
