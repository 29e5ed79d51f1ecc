/*
 * Caches, in a session preview folder, the JSON replies of the hanging servlet. hps.jsn holds the
 * hanging list from a non-preview call, one file per series or style holds preview replies, and
 * prev.jsn joins all series previews. collectHPs and createPreviews each return the cached copy
 * when present and otherwise call Servlet and store the reply. After a series file is stored,
 * checkCacheMerge writes prev.jsn once every key of hps.jsn has its file, so in a fresh folder
 * collectHPs must run before createPreviews. The clear methods delete cache files so the next call
 * fetches again.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import com.dalvelia.uploader.internal.upl.HashUtil;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hangings {

	/**
	 * Merged preview cache; once it exists, createPreviews returns it whole for any sty or ser
	 * without reading series files or calling the servlet.
	 */
	public final static String PrevFile = "prev.jsn";
	/**
	 * Hanging list cache; its top-level keys are the series names that checkCacheMerge waits for.
	 */
	public final static String HPsFile = "hps.jsn";
	
	public JSONObject collectHPs(File prev, String uid, String secToken) throws IOException {
		JSONObject applicableHPs = getCachedHPs(prev);
		if(applicableHPs == null) {
			// A plain, non-preview call with uid as session id, loading the user's data folder
			// built from the urlCode of uid.
			String re = Servlet.callServlet(uid, "folder://[cfg:uploader.loc]/" + HashUtil.repo.urlCode(uid) + "/" + "data" + '/', false, secToken);
			applicableHPs = new JSONObject(re);
			// Creates only prev itself, not its parents, and does nothing if it already exists.
			prev.mkdir();
			File cache = new File(prev.getAbsolutePath() + File.separator + HPsFile);
			FileUtils.writeFile(cache, re.getBytes());
		} 
		return applicableHPs;
	}
	
	JSONObject getCachedHPs(File prev) throws IOException {
		File cache = new File(prev.getAbsolutePath() + File.separator + HPsFile);
		// Null when the folder or the file is absent, which makes collectHPs fetch from the
		// servlet.
		if(prev.exists() && cache.exists()) {
			return new JSONObject(new String(FileUtils.readFile(cache)));
		} 
		return null;
	}
	
	void clearCache(File prev) {
		File hps = new File(prev.getAbsolutePath() + File.separator + HPsFile);
		File pre = new File(prev.getAbsolutePath() + File.separator + Hangings.PrevFile);
		if(hps.exists()) {
			hps.delete();
		}
		if(pre.exists()) {
			pre.delete();
		}
	}
	
	public JSONObject createPreviews(File prev, String uid, Map<String, String> commands, String secToken) throws IOException {
		JSONObject applicableHPs = getCachedPreviews(prev);
		if(applicableHPs == null) {
			String sty = commands.get("sty");
			String ser = commands.get("ser");
			// The cache file takes ser when given, else sty: ser "S2" with sty "A" gives prev/S2.
			File seriesCache = seriesFile(prev, (ser != null ? ser : sty));
			if(seriesCache.exists()) {
				applicableHPs = new JSONObject(new String(FileUtils.readFile(seriesCache)));
			} else {
				String subset = null;
				if(sty != null) {
					subset = "&sty=" + sty;
				}
				if(ser != null) {
					// sty "A" and ser "S2" give "&sty=A&ser=S2"; ser alone gives "&ser=S2".
					subset = (subset != null ? (subset + "&ser=" +ser) : ("&ser=" + ser));
				}
				// Session id gets a "_prev" suffix and the call asks for previews,
				// non-interactive, limited to the subset.
				String re = Servlet.callServlet(uid + "_prev", "folder://[cfg:uploader.loc]/" + HashUtil.repo.urlCode(uid) + "/" + "data" + '/', true, false, subset, secToken);
				applicableHPs = new JSONObject(re);
				FileUtils.writeFile(seriesCache, re.getBytes());
				// This series may be the last one missing, so prev.jsn may be written now.
				checkCacheMerge(prev);
			}
		} 
		return applicableHPs;
	}

	JSONObject getCachedPreviews(File prev) throws IOException {
		File cache = new File(prev.getAbsolutePath() + File.separator + Hangings.PrevFile);
		if(prev.exists() && cache.exists()) {
			return new JSONObject(new String(FileUtils.readFile(cache)));
		} 
		return null;
	}
	
	JSONObject getCachedPreviews(File prev, String serUid) throws IOException {
		File seriesCache = seriesFile(prev, serUid);
		if(seriesCache.exists()) {
			return new JSONObject(new String(FileUtils.readFile(seriesCache)));
		} 
		return null;
	}

	protected List<String[]> missingForCacheMerge(File prev) throws IOException {
		return null;
	}

	// merges the per-series preview files into prev.jsn once every series from hps.jsn is cached
	protected void checkCacheMerge(File prev) throws IOException {
		// Reads hps.jsn, which collectHPs writes; each of its keys is a series name.
		File hpsFile = new File(prev.getAbsolutePath() + File.separator + "hps.jsn");
		JSONObject hps = new JSONObject(new String(FileUtils.readFile(hpsFile)));

		JSONObject applicableHPs = new JSONObject();
		Iterator<String> serItr = hps.keys();
		while(serItr.hasNext()) {
			String serUid = serItr.next();
			File prevFile = seriesFile(prev, serUid);
			// Returns without writing as soon as one series file is missing, so prev.jsn appears
			// only when all are cached.
			if(!prevFile.exists()) {
				return;
			}
			JSONObject applicableHP = new JSONObject(new String(FileUtils.readFile(prevFile)));
			// Each series file must hold an array under its own name; org.json throws
			// JSONException otherwise.
			JSONArray applicablePv = applicableHP.getJSONArray(serUid);
			applicableHPs.put(serUid, applicablePv);
		}
		File prevFile = new File(prev.getAbsolutePath() + File.separator + "prev.jsn");
		FileUtils.writeFile(prevFile, applicableHPs.toString().getBytes());
	}
	
	void clearPrevCache(File prev) {
		File pre = new File(prev.getAbsolutePath() + File.separator + Hangings.PrevFile);
		if(pre.exists()) {
			pre.delete();
		}
	}
	/**
	 * A null serUid clears prev.jsn; otherwise only that series file goes, prev.jsn stays, and a
	 * name rejected by seriesFile is ignored.
	 */
	void clearPrevCache(File prev, String serUid) {
		if(serUid == null) {
			clearPrevCache(prev);
		} else {
			File pre;
			try {
				pre = seriesFile(prev, serUid);
			} catch(IOException e) {
				return;
			}
			if(pre.exists()) {
				pre.delete();
			}
		}
	}

	/**
	 * Keeps series files inside prev: a name whose canonical path leaves it, such as "../x",
	 * throws IOException. The trailing separator in base also rejects sibling folders sharing
	 * prev's name as prefix.
	 */
	private static File seriesFile(File prev, String name) throws IOException {
		File file = new File(prev.getAbsolutePath() + File.separator + name);
		String base = prev.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid series name: " + name);
		}
		return file;
	}
	
	
	
}
