package com.dalvelia.maintenance.internal.client.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>Application</code> info stores the version dependent of the application.
 */
public class AppInfo {

	protected static class InstalledModule { 
		public InstalledModule(String name, String version) {
			this.name = name;
			this.version = version;
		}

		/**
		 * Expects "name version ..." with at least two spaces; the text after the last space is
		 * dropped. A line without a space throws.
		 */
		public InstalledModule(String line) { 
			int firstSpace = line.indexOf (' ');
			int lastSpace  = line.lastIndexOf (' ');
			name = line.substring (0, firstSpace); 
			version = line.substring (firstSpace + 1, lastSpace);
		}

		public String toString () {
			return name  + " (" + version + ")";
		}

		/**
		 * Returns the most frequent version; on a tie the winner depends on HashMap iteration
		 * order. Returns an empty string for no modules.
		 */
		public static String getVersion (List<InstalledModule> modules) {
			if (modules == null || modules.isEmpty ()) return "";
			Map<String,Integer> majority = new HashMap<> ();
			for (int i = 0; i < modules.size (); i++) {
				String ver = modules.get (i).version;
				Integer count = majority.get (ver);
				if (count == null) count = new Integer (0);
				majority.put (ver, count + 1);
			}
			String ver = "";
			int max = 0;
			for (Iterator<Map.Entry<String,Integer>> itr = majority.entrySet ().iterator (); itr.hasNext (); ) {
				Map.Entry<String,Integer> entry = itr.next ();
				if (entry.getValue () > max) {
					max = entry.getValue ();
					ver = entry.getKey ();
				}
			}
			return ver;
		}

		/**
		 * True as soon as any module's version differs from the first one's.
		 */
		public static boolean isAmbiquous (List<InstalledModule> modules) {
			if (modules == null || modules.isEmpty ()) return false;
			String version = modules.get (0).version;
			boolean ambiquous = false;
			for (int i = 1; i < modules.size () && !ambiquous; i++) {
				if (!version.equals (modules.get (i).version)) ambiquous = true;
			}
			return ambiquous;
		}

		/** The module name and versionName. */
		public String name;
		public String version;
	}


	/** The version the server considers the <code>version</code>. */
	protected String version;
	/**
	 * Stays -1 until init parses a numeric version, and is not reset when a later version is not
	 * numeric.
	 */
	protected int    versionNum = -1;
	/** <code>true</code> if there are different versions. */
	protected boolean versionAmbiguous;
	/** The list of installed modules. */
	protected List<InstalledModule> instModules;
	/** The enabled distribution channels. */
	protected String instChannels; 
	/** The last response to a upgrade request. */
	protected long upgradeRespTime = 0;
	/** The last response to a upgrade request. */
	protected JSONObject upgradeRespMsg = null;
	/** The last response to a restart request. */
	protected long restartRespTime = 0;
	/** The last response to a restart request. */
	protected JSONObject restartRespMsg = null;

	
	public AppInfo () {
		
	}
	
	/**
	 * The version change message is sent by the application with the current information.
	 * 
	 * <pre>
	 * {
	 *     "mods":[[e.name] [e.versionName]],
	 *     "chan":"[channels]"
	 * }
	 * </pre>
	 * 
	 * @param params The parsed parameters
	 */
	public AppInfo (JSONObject params) {
		// Without params all fields keep their defaults, and version stays null.
		if (params == null) {
			System.out.println ("No AppInfo available.");
			return;
		}
		
		List<InstalledModule> modules = new ArrayList<> ();
		JSONArray insts = params.getJSONArray ("mods");
		for (int i = 0; i < insts.length (); i++) {
			modules.add (new InstalledModule (insts.getString (i)));
		}
		this.instModules  = modules;
		this.instChannels = (params.optString ("chan"));
		init ();
	}
	
	
	protected void init () {
		this.version          = InstalledModule.getVersion   (instModules);
		this.versionAmbiguous = InstalledModule.isAmbiquous (instModules);
		// Empty or "NoVersion" versions are not parsed, so versionNum keeps its previous value.
		if (version == null || version.isEmpty () || "NoVersion".equals (version)) return;
		try     { versionNum = Integer.parseInt (version); }
		catch (Throwable e) {
			// Not a numeric version. Skip.
            System.out.println ("Maintenance: " + version + " is not numeric");
		}
	}
	
	public int getVersion () {
		return versionNum;
	}
	
	/**
	 * Updates the response to the upgrade.
	 * 
	 * <pre>
	 * {
	 *     "sta":"suc$err"
	 *     "res":""
	 * }
	 * </pre>
	 */
	public void upgradeResponse (JSONObject response) {
		upgradeRespTime = System.currentTimeMillis ();
		upgradeRespMsg   = getResponse (response);
	}

	/**
	 * Updates the response to the restart.
	 * 
	 * <pre>
	 * {
	 *     "sta":"suc$err"
	 *     "res":""
	 * }
	 * </pre>
	 */
	public void restartResponse (JSONObject response) {
		restartRespTime = System.currentTimeMillis ();
		restartRespMsg   = getResponse (response);
	}
	
	/**
	 * Interprets the command result. A "suc" status whose message does not end with
	 * "SUCCESS" is reported as an error.
	 */
	protected JSONObject getResponse (JSONObject response) {
		String status  = response.getString ("sta");
		String message = response.getString ("res");
		// A "suc" status is downgraded to "err" unless the output's last text is "SUCCESS".
		if ("suc".equals (status) && !message.endsWith ("SUCCESS")) status = "err";
		JSONArray msg = new JSONArray ();
		// Empty lines are dropped, because StringTokenizer skips consecutive delimiters.
		StringTokenizer tok = new StringTokenizer (message, "\n");
		while (tok.hasMoreTokens ()) msg.put (tok.nextToken ());
		
		JSONObject resp = new JSONObject (); 
		resp.put ("sta", status);
		resp.put ("msg",  msg);
		return resp;
	}

	/**
	 * The server must be able to form an opinion about the global application state from the
	 * version and ambiguous flag.
	 */
	public JSONObject get () {
		JSONObject info = new JSONObject ();
		info.put ("ver",  version);
		info.put ("amb",  versionAmbiguous);
		// Responses expire after 30s.
		JSONObject upgr = upgradeRespMsg; 
		if (upgr != null) {
			info.put ("upgr", upgr);
			// The response is still sent once on the call that finds it older than 30 s, then
			// cleared.
			if (upgradeRespTime < System.currentTimeMillis () - 30000) {
				upgradeRespTime = 0;
				upgradeRespMsg = null;
			}
		}
		JSONObject rest = restartRespMsg;
		if (rest != null) {
			info.put ("rest", rest);
			if (restartRespTime < System.currentTimeMillis () - 30000) {
				restartRespTime = 0;
				restartRespMsg = null;
			}
		}
		return info;
	}

	/**
	 * Responds to a maintenance request.
	 */
	public boolean query(JSONObject response, String params) {
		// 1. Version info query
		//    "versions:",
		if (params.startsWith ("versions")) {
			// The installed channels
			response.put ("chans", instChannels);
			// The version
			if (instModules != null) {
				// Modules are only listed when known; "chans" is always put, even if null.
				JSONArray mods = new JSONArray ();
				for (int i = 0; i < instModules.size (); i++) {
					InstalledModule instModule = instModules.get (i);
					JSONObject mod = new JSONObject ();
					mod.put ("name", instModule.name);
					mod.put ("vers", instModule.version);
					mods.put (mod);
				}
				response.put ("mods", mods);
			}
			return true;
		}
		
		return false;
	}
}
