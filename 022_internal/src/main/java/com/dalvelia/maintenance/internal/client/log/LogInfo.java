/*
 * Keeps the dated server log files known for a client, each with its error summary, and the latest
 * copy of the undated current log held in memory as Base64 with the time it arrived. query answers
 * requests by prefix: it lists logs, returns a log's or an error summary's content as Base64, or
 * queues a fetch of the current log. Day and week error totals are computed lazily from the newest
 * logs and cached until clearErr resets them.
 */
package com.dalvelia.maintenance.internal.client.log;

import com.dalvelia.maintenance.internal.client.cmd.Cmds;
import com.dalvelia.maintenance.internal.client.cmd.ScopedCmds;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogInfo {

	/**
	 * One dated log file: name is server.log plus a date suffix, date is that suffix, and size is
	 * in kilobytes as set by LogParser.
	 */
	public static class LogFile implements Comparable<LogFile> {
		public String name;
		public String date;
		public String path;
		public long size;
		public Errors errs;
		
		public LogFile(String name, String date, String path, long size) {
			this.name = name;
			this.date = date;
			this.path = path;
			this.size = size;
		}
		
		public JSONObject toJSON() {
			JSONObject log = new JSONObject();
			log.put("name", name);
			log.put("date", date);
			log.put("size", size);
			// Requires checkErrorAnalyzer to have run so that errs is set.
			log.put("errs", errs.getErrorCount());
			return log;
		}
		
		public void checkErrorAnalyzer() {
			// Strips the file name from the path, so the summary, server.err. followed by the
			// date, sits in the same folder as the log.
			String folder = path.substring(0, path.length()-name.length());
			String errFile = folder + "server.err." + date;
			
			errs = Errors.create(errFile, path);
			
		}
		
		public String getBase64() {
			try {
				return new String(Base64.encode(FileUtils.readFile(new File(path))));
			} catch(IOException exp) {
				exp.printStackTrace();
				return null;
			}
		}
		
		public int getErrorCount() {
			return errs.getErrorCount();
		}
		
		public String getErrorBase64() {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream(1000);
				errs.write(bout);
				return new String(Base64.encode(bout.toByteArray()));
			} catch(IOException exp) {
				exp.printStackTrace();
				return null;
			}
		}
		
		// newest names first
		public int compareTo(LogFile o) {
			return o.name.compareTo(this.name);
		}
	}
	
	protected Map<String, LogFile> files = new HashMap<String, LogFile>();
	protected String currBase64;
	protected long currTimestamp = -1;
	
	/**
	 * -1 marks the totals as not yet computed, which makes getErr recompute them.
	 */
	protected int errDay = -1;
	protected int errWeek = -1;
	
	public JSONObject get() {
		JSONObject log = new JSONObject();
		log.put("ts", currTimestamp);
		return log;
	}
	
	public void clearErr() {
		errDay = -1;
		errWeek = -1;
	}
	
	protected void computeErr() {
		List<LogFile> logs = new ArrayList<LogFile>(files.size());
		Iterator<LogFile> itr = files.values().iterator();
		while (itr.hasNext()) logs.add(itr.next());
		
		Collections.sort(logs);
		
		// With logs sorted newest first, the day total is the newest file's errors and the week
		// total sums up to the next seven files; with ten files, indices 1 to 7 are added.
		errDay = logs.isEmpty()?0:logs.get(0).getErrorCount();
		errWeek = 0;
		int max = Math.min(8, logs.size());
		for(int i=1; i<max; i++)
			errWeek += logs.get(i).getErrorCount();
	}
	
	public JSONObject getErr() {
		JSONObject log = new JSONObject();
		
		if (errDay==-1 || errWeek==-1)
			computeErr();
		
		log.put("ds", errDay);
		log.put("ws", errWeek);
		
		return log;
	}
	
	public JSONObject appendErr(JSONObject log) {
		// A null running total starts from zero, so this log's counts are added to a zero total.
		if (log==null) {
			log = new JSONObject();
			log.put("ds", 0);
			log.put("ws", 0);
		}
		
		JSONObject err = getErr();
		log.put("ds", log.getInt("ds") + err.getInt("ds"));
		log.put("ws", log.getInt("ws") + err.getInt("ws"));
		
		return log;
	}
	
	public void clearCurrent() {
		currBase64 = null;
		currTimestamp = -1;
	}
	
	public boolean query(JSONObject c, String params, ScopedCmds.IScopedCmds pendingCmds) {
		
		if (params.startsWith("logs")) {
			JSONArray logs = new JSONArray();
			Iterator<LogFile> itr = files.values().iterator();
			while(itr.hasNext())
				logs.put(itr.next().toJSON());
			c.put("logs", logs);
			return true;
		}
		
		if (params.startsWith("log=")) {
			String name = params.substring("log=".length());
			if ("CURRENT".equals(name)) {
				// Until the current log has been received, the reply carries no content and a
				// command to fetch server.log is queued.
				if (currBase64==null)
					pendingCmds.add(Cmds.cmdAppLogfile("server.log"));
				
				c.put("cn", currBase64);
				return true;
			}
			
			LogFile log = files.get(name);
			if (log!=null)
				c.put("cn", log.getBase64());
			
			// Returns true even when the name is unknown, leaving cn unset.
			return true;
		}
		
		if (params.startsWith("errs")) {
			JSONArray logs = new JSONArray();
			Iterator<LogFile> itr = files.values().iterator();
			while(itr.hasNext())
				logs.put(itr.next().toJSON());
			c.put("errs", logs);
			return true;
		}
		
		if (params.startsWith("err=")) {
			String name = params.substring("err=".length());
			
			LogFile log = files.get(name);
			if (log!=null)
				c.put("cn", log.getErrorBase64());
			
			return true;
		}
		
		// Returns false only when no known prefix matched.
		return false;
	}
	
}
