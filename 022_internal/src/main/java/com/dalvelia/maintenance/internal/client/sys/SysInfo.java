/*
 * Holds a client's system details and disks, built from JSON or filled by SysParser. Each disk
 * object sits in both the name lookup and the ordered list.
 */
package com.dalvelia.maintenance.internal.client.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public class SysInfo {
	public String os;
	public String ov;
	public String ip;
	public String nm;
	public Map<String, Filesys> filesysLookup = new HashMap<String, Filesys>();
	public List<Filesys> filesysSorted = new ArrayList<Filesys>();
	
	public SysInfo() { /* EMPTY */ };
	public SysInfo(JSONObject params) {
		os = params.optString("os");
		ov = params.optString("ov");
		ip = params.optString("ip");
		nm = params.optString("nm");
		
		JSONObject ds = params.optJSONObject("ds");
		if (ds == null)
			return;
		
		// Copying the keys into a TreeSet puts filesysSorted in ascending name order, e.g. "C"
		// before "D". getLong throws if a size is not numeric.
		Iterator<String> itr = new TreeSet<String>(ds.keySet()).iterator();
		while (itr.hasNext()) {
			String key = itr.next();

			long val = ds.getLong(key);
			Filesys f = new Filesys(key, val);
			
			filesysLookup.put(key, f);
			filesysSorted.add(f);
		}
	}
}
