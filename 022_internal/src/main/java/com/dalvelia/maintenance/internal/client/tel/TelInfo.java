/*
 * Turns telemetry commands into load fractions and disk and device status, and answers status
 * queries from that stored state. updateSys supplies the ApsInfo and SysInfo objects that hold the
 * memory maxima and total disk sizes. handleCmd reads reported values from its JSON params and
 * stores the results in the public fields, filesysLookup and devicesStatus. query and appendTasks
 * later read that state to fill response objects. Until updateSys has been called, the memory
 * fractions keep their previous values and every reported disk is skipped when fracMinDisk is
 * computed.
 */
package com.dalvelia.maintenance.internal.client.tel;

import com.dalvelia.maintenance.internal.client.aps.ApsInfo;
import com.dalvelia.maintenance.internal.client.sys.Filesys;
import com.dalvelia.maintenance.internal.client.sys.SysInfo;
import com.dalvelia.maintenance.internal.util.BytesFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelInfo {

	protected ApsInfo infAps;
	protected SysInfo infSys;
	
	/** fraction relative to maxJavaMem */
	public double fracJavaMem=-1;
	/** fraction relative to maxMetaMem */
	public double fracMetaMem=-1;
	/** 1 minus the reported CPU load, at least 0.0001; -1 if unknown */
	public double fracCPULoad=-1;
	/** value in range [0..1] */
	public double fracMinDisk=-1;
	
	/**
	 * Last reported value per filesystem name from the dsk parameter; each entry's space holds
	 * that reported number, which is compared against the total in infSys.filesysLookup.
	 */
	protected Map<String,Filesys> filesysLookup = new HashMap<String,Filesys>();

	/**
	 * Replaced wholesale by each dev parameter; when its pxy entry has sta equal to suc, that
	 * entry's res object is what query and appendTasks read.
	 */
	public JSONObject devicesStatus = new JSONObject();

	/** update fields with current data */
	public void updateSys(SysInfo infSys, ApsInfo infAps){
		// Only references are kept, so later calls see whatever these objects hold at that time.
		this.infSys = infSys;
		this.infAps = infAps;
	}
	public void handleCmd(JSONObject params){
		// A missing mem or met key gives -1, which leaves the matching fraction at its previous
		// value.
		long currJavaMem = params.optLong("mem", -1);
		long currMetaMem = params.optLong("met", -1);
		long maxJavaMem = (infAps!=null)?infAps.maxJavaMem:-1;
		long maxMetaMem = (infAps!=null)?infAps.maxMetaMem:-1;
		
		// Java memory is the reported share of the maximum, so 300 of 1000 gives 0.3, while
		// metaspace below is the remaining share, so 300 of 1000 gives 0.7.
		if(currJavaMem!=-1 && maxJavaMem!=-1) fracJavaMem = (currJavaMem/(double)maxJavaMem);
		if(currMetaMem!=-1 && maxMetaMem!=-1) fracMetaMem = ((maxMetaMem-currMetaMem)/(double)maxMetaMem);
		
		double currCPULoad = params.optDouble("cpu", -1);
		// A missing or negative cpu gives -1; otherwise a load of 0.25 gives 0.75, and a load of 1
		// or more is clamped to 0.0001.
		fracCPULoad = (currCPULoad<0)?-1:Math.max(1-currCPULoad, 0.0001);
		
		JSONObject dsk = params.optJSONObject("dsk");
		if(dsk!=null){
			// Starting at 1 means fracMinDisk becomes 1 when no reported key has a known total.
			double min=1;
			Iterator<String> itr = dsk.keys();
			while(itr.hasNext()){
				String key=itr.next();
				Filesys currSys = filesysLookup.get(key);
				// New names are added with space 0 and then overwritten by the reported value, so
				// query can list them even without SysInfo.
				if(currSys==null) filesysLookup.put(key, currSys=new Filesys(key, 0));
				currSys.space=dsk.getLong(key);
				Filesys totalSys = (infSys!=null)?infSys.filesysLookup.get(key):null;
				if(totalSys==null) continue;
				// Share of the total not covered by the reported value: total 100 and reported 25
				// gives 0.75, and the smallest value over all known filesystems is kept.
				double cur=(totalSys.space-currSys.space)/(double)totalSys.space;
				if(cur<min) min=cur;
			}
			fracMinDisk=min;
		}
		
		JSONObject dev = params.optJSONObject("dev");
		if(dev!=null){
			// When dev is absent, the previous status is kept.
			devicesStatus = dev;
		}
	}
	public boolean query(JSONObject c, String params){
		List<Filesys> totalFs;
		// Commands are matched by prefix and the first match wins; true means the command was
		// recognised, and false means it was not recognised or that no pxy status exists yet.
		if(params.startsWith("mindisk")){
			// Without SysInfo, only the names seen in dsk are listed, and each one serves as its
			// own total.
			totalFs = (infSys!=null)?infSys.filesysSorted:new ArrayList<Filesys>(filesysLookup.values());
			JSONArray disks = new JSONArray();
			for(int i=0; i<totalFs.size(); i++){
				Filesys totalF = totalFs.get(i);
				JSONObject disk = new JSONObject();
				Filesys currF = filesysLookup.get(totalF.name);
				long currSpace = (currF!=null)?currF.space:0;
				// Same ratio as fracMinDisk, as a truncated percentage: total 200 and reported 50
				// gives curr as 150 formatted bytes and perc 75.
				int per = (int)((100*(totalF.space-currSpace))/(double)totalF.space);
				disk.put("name", totalF.name);
				disk.put("curr", BytesFormatter.format(totalF.space-currSpace));
				disk.put("total", BytesFormatter.format(totalF.space));
				disk.put("perc", per);
				disks.put(disk);
			}
			c.put("dsks", disks);
			return true;
		} else if(params.startsWith("tasks-fail")){
			JSONObject pxy = devicesStatus.optJSONObject("pxy");
			if(pxy==null) return false;
			// A non-suc proxy status still counts as handled but adds no tsks; a suc status
			// without res or fFail throws a JSONException.
			if(!"suc".equals(pxy.optString("sta"))) return true;
			JSONObject res = pxy.getJSONObject("res");
			JSONArray tsks = res.getJSONArray("fFail");
			c.put("tsks", tsks);
			return true;
		} else if(params.startsWith("tasks-crit")){
			JSONObject pxy = devicesStatus.optJSONObject("pxy");
			if(pxy==null) return false;
			// Same handling as tasks-fail, reading fCrit instead.
			if(!"suc".equals(pxy.optString("sta"))) return true;
			JSONObject res = pxy.getJSONObject("res");
			JSONArray tsks = res.getJSONArray("fCrit");
			c.put("tsks", tsks);
			return true;
		} else if(params.startsWith("tasks-spool")){
			JSONObject pxy = devicesStatus.optJSONObject("pxy");
			if(pxy==null) return false;
			// Same handling again, reading fSpool.
			if(!"suc".equals(pxy.optString("sta"))) return true;
			JSONObject res = pxy.getJSONObject("res");
			JSONArray tsks = res.getJSONArray("fSpool");
			c.put("tsks", tsks);
			return true;
		}

		return false;
	}

	/**
	 * Copies the proxy task counts into tsk under su, fa, cr and sp. tsk is returned untouched,
	 * possibly null, when there is no pxy; otherwise a null tsk becomes a new empty object, even
	 * when the status is not suc.
	 */
	public JSONObject appendTasks(JSONObject tsk){
		JSONObject pxy = devicesStatus.optJSONObject("pxy");
		if(pxy==null) return tsk;
		
		if(tsk==null) tsk = new JSONObject();
		
		if(!"suc".equals(pxy.optString("sta"))) return tsk;
		JSONObject res = pxy.getJSONObject("res");

		// Only counts present in res are copied, and other keys already in tsk are left as they
		// were.
		if(res.has("tSucc")) tsk.put("su", res.getInt("tSucc"));
		if(res.has("tFail")) tsk.put("fa", res.getInt("tFail"));
		if(res.has("tCrit")) tsk.put("cr", res.getInt("tCrit"));
		if(res.has("tSpool")) tsk.put("sp", res.getInt("tSpool"));
		
		return tsk;
	}

}
