/*
 * Loads and stores a client's server log files under its log folder and keeps the client's LogInfo
 * in step. readFile rebuilds that LogInfo from the dated files on disk. writeFile stores an
 * uploaded log: the undated current log stays in memory, while a dated one is written, summarised
 * and registered, after which the oldest files beyond thirty are deleted along with their error
 * summaries.
 */
package com.dalvelia.maintenance.internal.client.log;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogParser {

	protected static final String LogFolder = File.separator + "log";
	protected static final int maxLogfiles = 30;
	
	protected ClientInfo.AppSrvInfo client;
	
	public LogParser(ClientInfo.AppSrvInfo client) {
		this.client = client;
	}
	
	protected static class LogfileFilter implements FileFilter {

		public boolean accept(File pathname) {
			if (pathname.getName().startsWith("server.log"))
				return true;
			
			return false;
		}
		
	}
	
	public void readFile(File lFolder) throws Exception {
		// Replaced before the folder check, so a missing folder leaves the client with an empty
		// LogInfo.
		LogInfo log = client.infLog = new LogInfo();
		
		File logFolder = new File(lFolder + LogFolder);
		if (!logFolder.exists())
			return;
		
		File[] logFiles = logFolder.listFiles(new LogfileFilter());
		for(int i=0; i<logFiles.length; i++) {
			
			File logFile = logFiles[i];
			
			// The undated current log has no date suffix and is kept in memory only.
			if ("server.log".equals(logFile.getName()))
				continue;
			
			// Size is whole kilobytes by integer division, so 2047 bytes gives 1.
			LogInfo.LogFile l = new LogInfo.LogFile(logFile.getName(), logFile.getName().substring("server.log.".length()), logFile.getAbsolutePath(), logFile.length()/1024);
			
			// load or build the error summary of this log file
			l.checkErrorAnalyzer();
			
			log.files.put(l.name, l);
		}
	}
	
	public void writeFile(File lFolder,	String name, String base64)	throws IOException {
		// Needs readFile to have created the LogInfo first; otherwise the upload is dropped.
		if (client.infLog==null)
			return;
		
		LogInfo log = client.infLog;
		
		if ("server.log".equals(name)) {
			log.currBase64 = base64;
			log.currTimestamp = System.currentTimeMillis();
			return;
		}
		
		File logFolder = new File(lFolder + LogFolder);
		logFolder.mkdirs();
		
		File target = new File(logFolder, name);
		// Accepts only a bare name whose canonical parent is the log folder, so names with
		// separators or parent steps are rejected before anything is written.
		if (!name.equals(target.getName()) || !logFolder.getCanonicalFile().equals(target.getCanonicalFile().getParentFile()))
			throw new IOException("Invalid log file name: " + name);
		
		byte[] content = Base64.decode(base64);
		LogInfo.LogFile l = new LogInfo.LogFile(name, name.substring("server.log.".length()), logFolder.getAbsolutePath() + File.separator + name, content.length/1024);
		
		File logFile = new File(l.path);
		FileUtils.writeFile(logFile, content);
		
		// load or build the error summary of this log file
		l.checkErrorAnalyzer();
		
		log.files.put(l.name, l);
		
		File[] files = logFolder.listFiles(new LogfileFilter());
		List<File> sorted = new ArrayList<File>(files.length);
		for(int i=0; i<files.length; i++)
			sorted.add(files[i]);
		
		// Files sort by path, so with their shared prefix the oldest dated names come first and
		// are removed first; summaries named server.err do not match the filter and do not count
		// toward the limit.
		Collections.sort(sorted);
		
		while(sorted.size()>maxLogfiles) {
			File toRemove = sorted.remove(0); 
			toRemove.delete();
			
			String errName = toRemove.getName();
			errName = errName.replace("server.log.", "server.err.");
			File errFile = new File(toRemove.getParentFile().getAbsolutePath() + File.separator + errName);
			errFile.delete();
			
			log.files.remove(toRemove.getName());
		}
		
		// The totals depend on the file set, so they are recomputed on the next getErr.
		log.clearErr();
	}
	
}
