/*
 * Holds the client-side state: device-wide sections (system, config, support, analyzers, tools,
 * resources) plus one AppSrvInfo per application server, kept both in a map by server id and in a
 * list in creation order. getAs creates entries on demand and removeAs drops them from both
 * collections, so the two hold the same objects. The aggregate getters walk the list: errors and
 * tasks are passed through each server's sections as an accumulator, heartbeat and telemetry
 * values take the minimum across servers, and getDeviceStats flattens every server's installed
 * devices into one status array.
 */
package com.dalvelia.maintenance.internal.client;

import com.dalvelia.maintenance.internal.client.ana.AnaInfo;
import com.dalvelia.maintenance.internal.client.app.AppInfo;
import com.dalvelia.maintenance.internal.client.aps.ApsInfo;
import com.dalvelia.maintenance.internal.client.cfg.CfgInfo;
import com.dalvelia.maintenance.internal.client.dev.DevInfo;
import com.dalvelia.maintenance.internal.client.log.LogInfo;
import com.dalvelia.maintenance.internal.client.res.ResInfo;
import com.dalvelia.maintenance.internal.client.sta.StaInfo;
import com.dalvelia.maintenance.internal.client.sup.SupInfo;
import com.dalvelia.maintenance.internal.client.sys.SysInfo;
import com.dalvelia.maintenance.internal.client.tel.TelInfo;
import com.dalvelia.maintenance.internal.client.tools.TooInfo;
import com.dalvelia.maintenance.internal.client.tsk.TskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains state information 
 * on the client side.
 */
public class ClientInfo {

	// information on the operating system, devices, the system
	public SysInfo infSys;

	// static configuration and code and app version
	public CfgInfo infCfg;

	// support and bugfixes
	public SupInfo infSup;

	// the analyzers on the device
	public AnaInfo infAna;

	// the tools on the device
	public TooInfo infToo;

	// dynamic resource state
	public ResInfo infRes = new ResInfo();

	
	// heartbeats, tasks and logs 
	// with a lookup by application server id
	
	public static class AppSrvInfo {

		// information on the apps and versions installed on the device
		public AppInfo infApp;

		// the connection from and to the client
		public TelInfo infTel = new TelInfo();

		// logs arriving via the connection
		public LogInfo infLog;

		// system and app status
		public StaInfo infSta;

		// information on the devices installed on the device
		public DevInfo infDev;

		// tasks to be executed on the client
		public TskInfo infTsk;

		// the app-server address (which identifies the app-server)
		public String id;

		// the next client heartbeat on the app-server
		protected long nextHeartBeat;
		
		// the app-server information of the AppServer-App
		public ApsInfo infAps;

		
		/**
		 * Created through getAs, which registers the new instance in both the map and the list
		 * under this id.
		 */
		protected AppSrvInfo(String id) {
			this.id = id;
		}
		
		/**
		 * Passes the accumulated error object through this server's log section; without a log
		 * section the input comes back unchanged, including null.
		 */
		protected JSONObject getErr(JSONObject err) {
			if (infLog!=null) {
				err = infLog.appendErr(err);
			}
			return err;
		}

		/**
		 * Telemetry tasks are appended before the task section's own, and each step receives the
		 * previous step's output, so that order is kept in the result.
		 */
		protected JSONObject getTasks(JSONObject tsk) {
			if (infTel!=null) {
				tsk = infTel.appendTasks(tsk);
			} 
			if (infTsk!=null) {
				tsk = infTsk.appendTasks(tsk);
			} 
			return tsk;
		}

	}
	
	/**
	 * Keyed by server id; holds the same objects as appSrvsList.
	 */
	protected Map<String, AppSrvInfo> appSrvsLookup = new HashMap<String, AppSrvInfo>();

	/**
	 * Same objects as appSrvsLookup in creation order; the aggregate getters iterate this list, so
	 * the first created server supplies their starting value.
	 */
	protected List<AppSrvInfo> appSrvsList = new ArrayList<AppSrvInfo>();
	
	public ClientInfo() {		
	}

	/**
	 * Returns the entry for asId, creating it and registering it in both the map and the list on
	 * first use; a null id yields null and nothing is created.
	 */
	public AppSrvInfo getAs(String asId) {
		
		if (asId==null) {
			return null;
		}

		AppSrvInfo appSrv = appSrvsLookup.get(asId);
	
		if (appSrv==null) {
			appSrvsLookup.put(asId, appSrv = new AppSrvInfo(asId));
			appSrvsList.add(appSrv);
		}
		
		return appSrv;
	}

	/**
	 * Removes from both collections so map and list stay in step; null or unknown ids are ignored.
	 */
	public void removeAs(String asId) {
		
		if (asId==null) {
			return;
		}

		AppSrvInfo appSrv = appSrvsLookup.remove(asId);
	
		if (appSrv!=null) {
			appSrvsList.remove(appSrv);
		}
	}
	
	public Iterator<Map.Entry<String,AppSrvInfo>> getAppSrvInfos() {
		return appSrvsLookup.entrySet().iterator();
	}
	
	
	/**
	 * Returns the live internal list, so changes made by the caller affect this object.
	 */
	public List<AppSrvInfo> getAppSrvList() {
		return appSrvsList;
	}

	
	public boolean isSingleAs() {
		if (appSrvsLookup.size()==1) {
			return true;
		}
		return false;
	}

	/**
	 * Starts from null and feeds each server's result into the next in list order; with no servers
	 * the result is null.
	 */
	public JSONObject getErr() {
		JSONObject err = null;
		for (int i=0; i<appSrvsList.size(); i++) {
			err = appSrvsList.get(i).getErr(err);
		}
		return err;
	}
	
	
	public JSONObject getTasks() {
		JSONObject tsk = null;
		for (int i=0; i<appSrvsList.size(); i++) {
			tsk = appSrvsList.get(i).getTasks(tsk);
		}
		return tsk;
	}

	
	/**
	 * Returns -1 with no servers, otherwise the earliest heartbeat; servers at 500 and 300 give
	 * 300.
	 */
	public long getNextHeartbeat() {
		long v = appSrvsList.isEmpty()?-1:appSrvsList.get(0).nextHeartBeat;
		for (int i=1; i<appSrvsList.size(); i++) {
			v = Math.min(v,appSrvsList.get(i).nextHeartBeat);
		}
		return v;
	}
	
	/**
	 * Same minimum-or-minus-one rule as getNextHeartbeat, applied to each server's telemetry, as
	 * in the three getters below; infTel is read without a null check, relying on its field
	 * initializer.
	 */
	public double getFracJavaMem() {
		double v = appSrvsList.isEmpty()?-1:appSrvsList.get(0).infTel.fracJavaMem;
		for (int i=1; i<appSrvsList.size(); i++) {
			v = Math.min(v,appSrvsList.get(i).infTel.fracJavaMem);
		}
		return v;
	}

	public double getFracMetaMem() {
		double v = appSrvsList.isEmpty()?-1:appSrvsList.get(0).infTel.fracMetaMem;
		for (int i=1; i<appSrvsList.size(); i++) {
			v = Math.min(v,appSrvsList.get(i).infTel.fracMetaMem);
		}
		return v;
	}

	
	public double getFracCPULoad() {
		double v = appSrvsList.isEmpty()?-1:appSrvsList.get(0).infTel.fracCPULoad;
		for (int i=1; i<appSrvsList.size(); i++) {
			v = Math.min(v,appSrvsList.get(i).infTel.fracCPULoad);
		}
		return v;
	}

	
	public double getFracMinDisk() {
		double v = appSrvsList.isEmpty()?-1:appSrvsList.get(0).infTel.fracMinDisk;
		for (int i=1; i<appSrvsList.size(); i++) {
			v = Math.min(v,appSrvsList.get(i).infTel.fracMinDisk);
		}
		return v;
	}
	

	/**
	 * Builds one entry per installed device per server with keys d (device name), s (status) and a
	 * (server id); servers without a device section add nothing.
	 */
	public JSONArray getDeviceStats() {

		JSONArray arr = new JSONArray();
		
		for (int i=0; i<appSrvsList.size(); i++) {
			
			AppSrvInfo appSrv = appSrvsList.get(i);
						
			if (appSrv.infDev!=null) {
				
				// Without telemetry an empty status object is used, so every device of that server
				// reports UNK.
				JSONObject devsStat = (appSrv.infTel!=null)?
									  appSrv.infTel.devicesStatus:
									  new JSONObject();
				
				JSONObject devsInst = appSrv.infDev.devicesInstalled;

				// Copying the keys into a TreeSet lists each server's devices in sorted name
				// order.
				Iterator<String> itr = new TreeSet<String>(devsInst.keySet()).iterator();
				
				while (itr.hasNext()) {
					
					String key = itr.next();
					
					String status = "UNK";

					// No status entry means UNK; sta of suc gives OK only when res.sys is OK,
					// otherwise WARN; any other sta gives ERR. For example {sta:suc,res:{sys:LOW}}
					// yields WARN.
					JSONObject devStat = devsStat.optJSONObject(key);
					
					if (devStat!=null) {

						if ("suc".equals(devStat.optString("sta"))) {
			
							// getJSONObject throws when a successful status carries no res object.
							JSONObject res = devStat.getJSONObject("res");

							if ("OK".equals(res.optString("sys"))) {
								status = "OK";
							} else {
								status = "WARN";							
							}

						} else {
							status = "ERR";
						}
					}

					JSONObject d = new JSONObject();

					d.put("d", key);
					d.put("s", status);
					d.put("a", appSrv.id);

					arr.put(d);
				}				
			}
		}
		
		return arr;
	}

}
