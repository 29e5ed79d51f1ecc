/*
 * Holds the in-memory state of one named client (a ClientInfo with entries per application server
 * id), stores it as files under the client's folder, and answers commands and queries against it.
 * read builds a client and loads those files. handleCmd treats commands prefixed "c." as reported
 * data, which it keeps in memory and writes to disk. Commands prefixed "m." only queue outgoing
 * commands in per-server queues or change the sleep interval, and they return just the header. For
 * the other commands, the reply is the next queued command. query and ressource build JSON answers
 * from the same state, and the folder helpers keep server ids and file names inside the client's
 * remote folder by comparing canonical paths.
 */
package com.dalvelia.maintenance.internal.client;

import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.maintenance.internal.client.ClientInfo.AppSrvInfo;
import com.dalvelia.maintenance.internal.client.ana.AnaInfo;
import com.dalvelia.maintenance.internal.client.ana.AnaParser;
import com.dalvelia.maintenance.internal.client.app.AppInfo;
import com.dalvelia.maintenance.internal.client.app.AppParser;
import com.dalvelia.maintenance.internal.client.aps.ApsInfo;
import com.dalvelia.maintenance.internal.client.aps.ApsParser;
import com.dalvelia.maintenance.internal.client.cfg.CfgInfo;
import com.dalvelia.maintenance.internal.client.cfg.CfgInfo.CfgFile;
import com.dalvelia.maintenance.internal.client.cfg.CfgInfo.State;
import com.dalvelia.maintenance.internal.client.cfg.CfgParser;
import com.dalvelia.maintenance.internal.client.cmd.Cmds;
import com.dalvelia.maintenance.internal.client.cmd.ScopedCmds;
import com.dalvelia.maintenance.internal.client.dev.DevInfo;
import com.dalvelia.maintenance.internal.client.dev.DevParser;
import com.dalvelia.maintenance.internal.client.log.LogParser;
import com.dalvelia.maintenance.internal.client.sta.StaInfo;
import com.dalvelia.maintenance.internal.client.sta.StaParser;
import com.dalvelia.maintenance.internal.client.sup.SupInfo;
import com.dalvelia.maintenance.internal.client.sup.SupParser;
import com.dalvelia.maintenance.internal.client.sys.SysInfo;
import com.dalvelia.maintenance.internal.client.sys.SysParser;
import com.dalvelia.maintenance.internal.client.tools.TooInfo;
import com.dalvelia.maintenance.internal.client.tools.TooParser;
import com.dalvelia.maintenance.internal.client.tools.ToolsConfig;
import com.dalvelia.maintenance.internal.client.tsk.TskInfo;
import com.dalvelia.maintenance.internal.client.tsk.TskParser;
import com.dalvelia.maintenance.internal.deployments.Deployment;
import com.dalvelia.thirdparty.json.JSONCreator;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Client {
	public static final String RemoteFolder = "remote";
	/**
	 * Never throws: any Throwable from readClient is printed and the partly filled client is still
	 * returned, so one broken folder does not stop the caller from loading others.
	 */
	public static Client read(File folder) {
		Client c = new Client(folder.getName());
		try {
			c.readClient();
		} catch (Throwable th) {
			System.out.println("Can not read client "+folder.getName()+": "+th.getMessage());
			th.printStackTrace();
		}
		return c;
	}

	/**
	 * Outgoing command queues looked up by application server id; handleCmd adds to them, and its
	 * reply for most client commands takes the next entry.
	 */
	protected ScopedCmds pendingLookup = new ScopedCmds();
	/**
	 * Seconds between heartbeats as last reported by c.hbeat; it is multiplied by 1000 for the
	 * next-heartbeat time and echoed as "hi" in every header.
	 */
	protected int intervalHeartBeat;
	protected boolean maintenanceMode;
	/**
	 * Set from a reply's "sta" field by handleErrorCondition, cleared on "suc", and sent as "err"
	 * in every header while non-null.
	 */
	protected String errorMsg;
	
	public String name;
	
	protected ClientInfo ci = new ClientInfo();
	
	protected static final int sleepIntervalMaintenance = 10;
	/**
	 * -1 normally and 10 while maintenance mode is on; passed to nextCmd with every reply that
	 * returns a queued command.
	 */
	protected int sleepInterval = -1;
	
	public Client(String name) {
		setName(name);
	}
	
	protected File getCiFolder() { 
		File csFolder = FileSystem.getInstance().getClients();
		return new File(csFolder.getAbsolutePath()+File.separator+name);
	}
	
	protected File getAsFolder() { 
		return new File(getCiFolder().getAbsolutePath()+File.separator+Client.RemoteFolder); 
	}
	/**
	 * Resolves remote/asId and rejects any id whose canonical path is not strictly below the
	 * remote folder: "../cfg" resolves to the client's cfg folder and "." to the remote folder
	 * itself, and both throw IllegalArgumentException.
	 */
	protected File getAsFolder(String asId) {
		File asFolder = new File(getCiFolder().getAbsolutePath()+File.separator+Client.RemoteFolder+File.separator+asId);
		try {
			if (isInside(getAsFolder(), asFolder) == false) {
				throw new IllegalArgumentException("Invalid application server id: "+asId);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid application server id: "+asId, e);
		}
		return asFolder;
	}
	
	/**
	 * The appended separator keeps a sibling such as "remote2" from passing the prefix test
	 * against "remote", and makes the base folder itself count as outside.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		return f.getCanonicalPath().startsWith(base.getCanonicalPath()+File.separator);
	}
	
	/**
	 * Returns the name unchanged when folder/fileName resolves below folder; a name like
	 * "../x.log" throws IOException before anything is written.
	 */
	private static String checkFileName(File folder, String fileName) throws IOException {
		if (isInside(folder, new File(folder, fileName)) == false) {
			throw new IOException("Invalid file name: "+fileName);
		}
		return fileName;
	}

	/**
	 * Client-level files go into the client folder, then every server gets its own remote/<id>
	 * folder; mkdirs there also creates the remote folder on first write.
	 */
	public void writeClient() throws Exception {
		// Write client level files
		File cFolder = getCiFolder();
		cFolder.mkdir();
		new SysParser(ci).writeFile(cFolder);
		new CfgParser(ci).writeFile(cFolder);
		new SupParser(ci).writeFile(cFolder);
		new AnaParser(ci).writeFile(cFolder);
		new TooParser(ci).writeFile(cFolder);
		
		// Write application server stuff
		Iterator<Map.Entry<String, AppSrvInfo>> itr = ci.getAppSrvInfos();
		while (itr.hasNext()) {
			Map.Entry<String, AppSrvInfo> e = itr.next();
			File aFolder = getAsFolder(e.getKey());
			aFolder.mkdirs();
			AppSrvInfo ai = e.getValue();
			new ApsParser(ai).writeFile(aFolder);
			new AppParser(ai).writeFile(aFolder);
			new DevParser(ai).writeFile(aFolder);
			new StaParser(ai).writeFile(aFolder);
			new TskParser(ai).writeFile(aFolder);
		}
	}
	
	/**
	 * Does nothing when the client folder is absent. Each parser runs in its own try, so a missing
	 * or corrupt file only loses that section and the rest still load.
	 */
	public void readClient() throws Exception {
		// Read client level files
		File cFolder = getCiFolder();
		if (cFolder.exists() == false) {
			return;
		}

		try { new SysParser(ci).readFile(cFolder); } catch (Throwable th) { dump(th,"Sys"); }
		try { new CfgParser(ci).readFile(cFolder); } catch (Throwable th) { dump(th,"Cfg"); }
		try { new SupParser(ci).readFile(cFolder); } catch (Throwable th) { dump(th,"Sup"); }
		try { new AnaParser(ci).readFile(cFolder); } catch (Throwable th) { dump(th,"Ana"); }
		try { new TooParser(ci).readFile(cFolder); } catch (Throwable th) { dump(th,"Too"); }
		
		// Server ids are the names of the subfolders that AppServerFilter lets through; a server
		// without a folder is not loaded.
		File asFolder = getAsFolder();
		if (asFolder.exists()) {
			File aFolders[] = asFolder.listFiles(AppServerFilter.getInstance());
			for (int i=0; i<aFolders.length; ++i) {
				File aFolder = aFolders[i];
				AppSrvInfo ai = ci.getAs(aFolders[i].getName());
				
				try { new ApsParser(ai).readFile(aFolder); } catch (Throwable th) { dump(th,"Aps"); }
				try { new AppParser(ai).readFile(aFolder); } catch (Throwable th) { dump(th,"App"); }
				try { new LogParser(ai).readFile(aFolder); } catch (Throwable th) { dump(th,"Log"); }
				try { new DevParser(ai).readFile(aFolder); } catch (Throwable th) { dump(th,"Dev"); }
				try { new StaParser(ai).readFile(aFolder); } catch (Throwable th) { dump(th,"Sta"); }
				try { new TskParser(ai).readFile(aFolder); } catch (Throwable th) { dump(th,"Tsk"); }
				
				// Init structures that are not serialized
				ai.infAps.init();
				ai.infTel.updateSys(ci.infSys,ai.infAps);
				ai.infSta.updateRes(ci.infRes);
			}
		}
	}
	
	private void dump(Throwable th, String section) { 
		System.out.println("Error reading client "+name+" in "+section+" cause: "+th);
		th.printStackTrace();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Client commands without a server id are filed under "0000", while "m." commands keep a null
	 * id for the lookups below. "m." and unknown commands return only the header; all others
	 * return the next queued command for that server.
	 */
	public JSONObject handleCmd(long requestTime, String cmd, JSONObject params, String asId, Deployment depl) throws Exception {
		if (asId == null && cmd.startsWith("m.") == false) {
			asId = "0000"; // Default application server
		}

		// Dispatch
		AppSrvInfo ai = ci.getAs(asId);
		ScopedCmds.IScopedCmds pendingCmds = pendingLookup.resolve(asId);

		// Records the interval and the server's next expected heartbeat, e.g. nxt=60 at time t
		// gives t+60000. It then queues at most one request: system info first, then app info, and
		// only once both exist the daily job when the due time has passed.
		if (cmd.equals("c.hbeat")) {
			intervalHeartBeat = params.getInt("nxt");
			maintenanceMode = params.has("mnt") ? params.getBoolean("mnt") : false; // Optional flag
			ai.nextHeartBeat = requestTime+intervalHeartBeat*1000;
			ai.infTel.handleCmd(params);
			
			if (ci.infSys == null) {
				pendingCmds.add(Cmds.cmdSysInfo());
			} else if (ai.infApp == null) {
				pendingCmds.add(Cmds.cmdAppInfo());
			} else if (requestTime > nextDailyTelemetry) {
				if (ai.infLog != null) {
					ai.infLog.clearCurrent();
				}
				if (name != null && ai.infApp != null) {
					pendingCmds.add(Cmds.cmdAppDaily());
				}
				// Advances by exactly one day, so after several days without heartbeats each
				// following heartbeat queues another daily job until the due time is again in the
				// future.
				nextDailyTelemetry += nextDailyTelemetryIntervall;
			}
		} else if (cmd.equals("c.sysInf")) {
			handleErrorCondition(params);
			ci.infSys = new SysInfo(params);
			ai.infAps = new ApsInfo(params);
			if (name != null) {
				new SysParser(ci).writeFile(getCiFolder());
			}
			if (name != null) {
				new ApsParser(ai).writeFile(getAsFolder(asId));
			}
			ai.infTel.updateSys(ci.infSys,ai.infAps);
		} else if (cmd.equals("c.appInf")) {
			handleErrorCondition(params);
			try {
				ci.infCfg = new CfgInfo(params.optJSONArray("cfg"));
				if (name != null) {
					new CfgParser(ci).writeFile(getCiFolder());
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			try {
				ai.infApp = new AppInfo(params.optJSONObject("app"));
				if (name != null) {
					new AppParser(ai).writeFile(getAsFolder(asId));
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			try {
				ci.infSup = new SupInfo(params.optJSONObject("sup"), depl);
				if (name != null) {
					new SupParser(ci).writeFile(getCiFolder());
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		} else if (cmd.equals("c.devInf")) {
			handleErrorCondition(params);
			try {
				ai.infDev = new DevInfo(params.optJSONObject("dev"));
				if (name != null) {
					new DevParser(ai).writeFile(getAsFolder(asId));
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		} else if (cmd.equals("c.staInf")) {
			handleErrorCondition(params);
			try {
				ai.infSta = new StaInfo(params.optJSONObject("stats")); 
				ai.infSta.updateRes(ci.infRes);
				if (name != null) {
					new StaParser(ai).writeFile(getAsFolder(asId));
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		} else if (cmd.equals("c.appDailyRes")) {
			handleErrorCondition(params);
			// Logfile
			JSONObject log = params.optJSONObject("log");
			if (name != null && log != null) {
				File logFolder = getAsFolder(asId);
				new LogParser(ai).writeFile(logFolder, checkFileName(logFolder, log.getString("na")), log.getString("cn"));
			}
			// Analytics
			JSONObject ana = params.optJSONObject("ana");
			if (ana != null) {
				if (ci.infAna == null) {
					ci.infAna = new AnaInfo();
				}
				ci.infAna.add(ana);
				if (name != null) {
					new AnaParser(ci).writeFile(getCiFolder());
				}
			}
			// Device data
			JSONObject dev = params.optJSONObject("dev");
			if (dev != null) {
				// Analytics
				JSONObject vie = dev.optJSONObject("vie");
				if (vie != null) {
					JSONObject vieAna = vie.optJSONObject("ana");
					if (vieAna != null) {
						if (ci.infAna == null) {
							ci.infAna = new AnaInfo();
						}
						ci.infAna.add(vieAna);
						if (name != null) {
							new AnaParser(ci).writeFile(getCiFolder());
						}
					}
				}
				// PXY tasks
				JSONObject pxy = dev.optJSONObject("pxy");
				if (pxy != null) {
					JSONObject tsk = pxy.optJSONObject("tsk");
					if (tsk != null) {
						if (ai.infTsk == null) {
							ai.infTsk = new TskInfo();
						}
						// The whole tasks object is replaced, not merged with earlier tasks.
						ai.infTsk.tasks = tsk;
						if (name != null) {
							new TskParser(ai).writeFile(getAsFolder(asId));
						}
					}
				}
			}
		} else if (cmd.equals("m.sysRefresh")) {
			pendingCmds.add(Cmds.cmdSysInfo());
			return queryHeader(requestTime);
		} else if (cmd.equals("m.appRefresh")) {
			pendingCmds.add(Cmds.cmdAppInfo());
			pendingCmds.add(Cmds.cmdDevInfo());
			return queryHeader(requestTime);
		} else if (cmd.equals("m.appDaily")) {
			pendingCmds.add(Cmds.cmdAppDaily());
			return queryHeader(requestTime);
		} else if (cmd.equals("m.staRefresh")) {
			pendingCmds.add(Cmds.cmdStaInfo());
			return queryHeader(requestTime);
		} else if (cmd.equals("m.appStore")) {
			// Marks the matching config file as saving before the store command is queued; this
			// needs infCfg to exist already, i.e. an app info reply must have arrived.
			String filename = params.getString("na");
			CfgFile cf = ci.infCfg.getFile(filename);
			if (cf != null) {
				cf.state = State.Saving;
			}
			pendingCmds.add(Cmds.cmdStore(filename, params.getString("cn")));
			return queryHeader(requestTime);
		} else if (cmd.equals("c.appStoreRes")) {
			handleErrorCondition(params);
			ci.infCfg.storeResponse(params, name);
		} else if (cmd.equals("m.appUpgrade")) {
			pendingCmds.add(Cmds.cmdAppUpgrade());
			return queryHeader(requestTime);
		} else if (cmd.equals("c.appUpgradeRes")) {
			handleErrorCondition(params);
			ai.infApp.upgradeResponse(params);
			// After an upgrade, app info is requested again so the stored version data is
			// refreshed.
			pendingCmds.add(Cmds.cmdAppInfo());
		} else if (cmd.equals("m.appRestart")) {
			pendingCmds.add(Cmds.cmdAppRestart());
			return queryHeader(requestTime);
		} else if (cmd.equals("c.appRestartRes")) {
			handleErrorCondition(params);
			ai.infApp.restartResponse(params);
		} else if (cmd.equals("m.modeMaintenance")) {
			// Only changes the interval handed to later nextCmd calls; maintenanceMode, which
			// comes from heartbeats, is not touched.
			if (params.getBoolean("mode") == true) {
				sleepInterval = sleepIntervalMaintenance;
			} else {
				sleepInterval = -1;
			}
			return queryHeader(requestTime);
		} else if (cmd.equals("m.appLogfile")) {
			String filename = params.getString("na");
			// "CURRENT" is a request alias that is sent to the client as server.log.
			if ("CURRENT".equals(filename)) {
				filename = "server.log";
			}
			pendingCmds.add(Cmds.cmdAppLogfile(filename));
			return queryHeader(requestTime);
		} else if (cmd.equals("c.appLogfileRes")) {
			handleErrorCondition(params);
			// This local shadows the client name field. Unlike the daily result, the file is
			// written even when the client name is null.
			String name = params.getString("na");
			String base64 = params.getString("cn");
			File logFolder = getAsFolder(asId);
			new LogParser(ai).writeFile(logFolder, checkFileName(logFolder, name), base64);
		} else if (cmd.equals("m.connRefresh")) {
			pendingCmds.add(Cmds.cmdConnectionRefresh(ToolsConfig.getInstance().getConnectionTargets()));
			return queryHeader(requestTime);
		} else if (cmd.equals("c.connRefreshRes")) {
			handleErrorCondition(params);
			// Created empty on the first connectivity result, so a client without a tools file can
			// still record one.
			if (ci.infToo == null) {
				ci.infToo = new TooInfo(new JSONObject());
			}
			JSONArray result = params.getJSONArray("res");
			ci.infToo.connectivityResponse(result);
			new TooParser(ci).writeFile(getCiFolder());
		} else {
			System.out.println("Unknown command '"+cmd+"' for: "+name);
			return queryHeader(requestTime);
		}
		
		// Next pending command
		return pendingCmds.nextCmd(sleepInterval);
	}
	
	protected void handleErrorCondition(JSONObject params) {
		// A reply without "sta" leaves the previous error message in place. Any status other than
		// "suc" stores "msg", or a default text.
		String sta = params.optString("sta", null);
		if (sta == null) {
			return; // No status reported
		}
		if (sta.equals("suc")) {
			errorMsg = null;
		} else {
			errorMsg = params.has("msg") ? params.getString("msg") : "Unspecified error";
		}
	}
	
	/**
	 * An unknown scope returns only the header.
	 */
	public JSONObject query(long requestTime, String scope, String as, String params) {
		JSONObject c = queryHeader(requestTime);
		if (scope.equals("overview")) {
			queryOverview(c, as, params);
		} else if (scope.equals("system")) {
			querySystem(c, as);
		} else if (scope.equals("app")) {
			queryApplication(c, as, params);
		} else if (scope.equals("stats")) {
			queryStatistics(c, as, params);
		} else if (scope.equals("tools")) {
			queryTools(c, as, params);
		}
		return c;
	}
	
	/**
	 * Only the stats scope serves raw resources; every other scope returns false.
	 */
	public boolean ressource(String scope, String as, String params, OutputStream out, HttpServletResponse resp) throws IOException {
		if (scope.equals("stats")) {
			return resourceStatistics(as, params, out, resp);
		} else {
			return false;
		}
	}
	
	protected JSONObject queryHeader(long requestTime) {
		// Client general pieces
		JSONObject c = new JSONObject();
		c.put("na", name);
		c.put("hi", intervalHeartBeat);
		// Seconds until the next heartbeat, rounded up: 1500 ms gives (1500+999)/1000 = 2, and
		// 1000 ms gives 1. Integer division truncates toward zero, so -1500 ms gives 0 and -2500
		// ms gives -1.
		c.put("hn", (ci.getNextHeartbeat()-requestTime+999)/1000);
		if (errorMsg != null) {
			c.put("err", errorMsg);
		}
		JSONObject ass = JSONCreator.opt(c,"ass");
		Iterator<Map.Entry<String, AppSrvInfo>> itr = ci.getAppSrvInfos();
		while (itr.hasNext()) {
			Map.Entry<String, AppSrvInfo> e = itr.next();
			AppSrvInfo ai = e.getValue();
			JSONObject appSrvObj = JSONCreator.opt(ass, e.getKey());
			appSrvObj.put("hn", (ai.nextHeartBeat-requestTime+999)/1000);
			appSrvObj.put("na", e.getKey());
			appSrvObj.put("as", e.getKey());
		}
		return c;
	}
	
	/**
	 * With params, the first handler that claims the query wins: analytics first, then each
	 * server's telemetry in list order. Without params, it adds the summary gauges instead.
	 */
	protected void queryOverview(JSONObject c, String as, String params) {
		if (params != null) {
			if (ci.infAna != null && ci.infAna.query(c, params)) {
				return;
			}
			List<AppSrvInfo> ais = ci.getAppSrvList();
			for (int i=0; i<ais.size(); ++i) {
				AppSrvInfo ai = ais.get(i);
				if (ai.infTel != null && ai.infTel.query(c, params)) {
					return;
				}
			}
			System.out.println("Unknown overview query: "+params);
			return;
		}
		
		c.put("mnt", maintenanceMode);
		c.put("mem", ci.getFracJavaMem());
		c.put("mtm", ci.getFracMetaMem());
		c.put("cpu", ci.getFracCPULoad());
		c.put("dsk", ci.getFracMinDisk());
		c.put("dev", ci.getDeviceStats());
		if (ci.infAna != null) {
			c.put("ana", ci.infAna.get());
		}
		
		JSONObject ers = ci.getErr();
		if (ers != null) {
			c.put("ers", ers);
		}
		
		JSONObject tsk = ci.getTasks();
		if (tsk != null) {
			c.put("tsk", tsk);
		}
		
	}
	
	protected void querySystem(JSONObject c, String as) {
		if (ci.infSys == null) { 
			return;
		}
		c.put("os", ci.infSys.os+" ("+ci.infSys.ov+")");
		c.put("ip", ci.infSys.ip);
		c.put("nm", ci.infSys.nm);
		
		JSONObject ass = JSONCreator.opt(c,"ass");
		Iterator<Map.Entry<String, AppSrvInfo>> itr = ci.getAppSrvInfos();
		while (itr.hasNext()) {
			Map.Entry<String, AppSrvInfo> e = itr.next();
			AppSrvInfo ai = e.getValue();
			JSONObject appSrvObj = JSONCreator.opt(ass, e.getKey());
			if (ai.infAps != null) {
				appSrvObj.put("jv", ai.infAps.jv);
				appSrvObj.put("jb", ai.infAps.jb);
				appSrvObj.put("me", ai.infAps.maxJava);
				appSrvObj.put("mt", ai.infAps.maxMeta);
			}
		}
	}
	
	/**
	 * Without params, it returns config, support and per-server app data. With params, it offers
	 * the query to config, support, and then the chosen server's app and log handlers in that
	 * order.
	 */
	protected void queryApplication(JSONObject c, String as, String params) {
		if (params == null) {
			if (ci.infCfg != null) {
				c.put("cfg", ci.infCfg.get());
			}
			if (ci.infSup != null) {
				c.put("sup", ci.infSup.get());
			}
			
			JSONObject ass = JSONCreator.opt(c,"ass");
			Iterator<Map.Entry<String, AppSrvInfo>> itr= ci.getAppSrvInfos();
			while (itr.hasNext()) {
				Map.Entry<String, AppSrvInfo> e = itr.next();
				AppSrvInfo ai = e.getValue();
				JSONObject appSrvObj = JSONCreator.opt(ass, e.getKey());
				if (ai.infApp != null) {
					appSrvObj.put("app", ai.infApp.get());
				}
				if (ai.infLog != null) {
					// Written at the top level, not per server, so with several servers the last
					// one iterated that has log data is the one returned.
					c.put("log", ai.infLog.get()); 
				}
			}
			return;
		} 
		
		// Determine scope
		if (ci.infCfg != null && ci.infCfg.query(c, params)) return;
		if (ci.infSup != null && ci.infSup.query(c, params)) return;
		
		// Uses the given server id, or falls back to the only server when just one exists. The
		// command queue is still resolved with the original, possibly null, id.
		AppSrvInfo ai = as != null ? ci.getAs(as) : null;
		if (ai == null && ci.isSingleAs()) {
			ai = ci.getAppSrvInfos().next().getValue();
		}
		if (ai != null) {
			ScopedCmds.IScopedCmds pendingCmds = pendingLookup.resolve(as);
			if (ai.infApp != null && ai.infApp.query(c, params)) return;
			if (ai.infLog != null && ai.infLog.query(c, params, pendingCmds)) return;
		}
		
		System.out.println("Unavailable app query: "+params);
	}
	
	protected void queryStatistics(JSONObject c, String as, String params) {
		if (params == null) {
			JSONObject ass = JSONCreator.opt(c,"ass");
			Iterator<Map.Entry<String, AppSrvInfo>> itr = ci.getAppSrvInfos();
			while (itr.hasNext()) {
				Map.Entry<String, AppSrvInfo> e = itr.next();
				AppSrvInfo ai = e.getValue();
				JSONObject appSrvObj = JSONCreator.opt(ass, e.getKey());
				if (ai.infSta != null) {
					appSrvObj.put("sta", ai.infSta.get());
				}
			}
			return;
		} 
		
		// Same server choice as queryApplication; an unmatched query simply leaves the header as
		// the answer.
		AppSrvInfo ai = as != null ? ci.getAs(as) : null;
		if (ai == null && ci.isSingleAs()) {
			ai = ci.getAppSrvInfos().next().getValue();
		}
		if (ai != null && ai.infSta != null && ai.infSta.query(c, params)) {
			return;
		}
	}
	
	protected void queryTools(JSONObject c, String as, String params) {
		if (params == null && ci.infToo != null) {
			c.put("too", ci.infToo.get());
		}
	}
	
	protected boolean resourceStatistics(String as, String params, OutputStream out, HttpServletResponse resp) throws IOException {
		// Resource keys are namespaced by prefixing "sta.", e.g. params "cpu" looks up "sta.cpu".
		return ci.infRes.getResource("sta."+params, out, resp);
	}
	
	/**
	 * A null id removes the whole client folder. Otherwise it drops that server's queue, its info
	 * and its folder, and getAsFolder rejects ids that resolve outside the remote folder.
	 */
	public void delete(String as) {
		if (as == null) {
			File base = getCiFolder();
			if (base.exists()) {
				FileUtils.deleteRek(base);
			}
		} else {
			pendingLookup.remove(as);
			ci.removeAs(as);
			File asFolder = getAsFolder(as);
			if (asFolder.exists()) {
				FileUtils.deleteRek(asFolder);
			}
		}
	}
	
	/**
	 * Restores the normal sleep interval without changing maintenanceMode.
	 */
	public void resetMaintenanceMode() {
		sleepInterval = -1;
	}
	
	// Debug purpose
	protected static String printKeys(JSONObject obj) {
		StringBuilder buf = new StringBuilder();
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			buf.append(itr.next());
			if (itr.hasNext()) {
				buf.append(", ");
			}
		}
		return buf.toString();
	}
	
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	protected static final long nextDailyTelemetryIntervall = 24*60*60*1000;
	protected long nextDailyTelemetry;
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,1);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		nextDailyTelemetry = cal.getTimeInMillis();
	}
}
