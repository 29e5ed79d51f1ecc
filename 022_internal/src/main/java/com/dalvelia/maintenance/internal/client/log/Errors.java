/*
 * Builds a per-log-file summary of errors, grouping equal traces and counting their occurrences,
 * and caches it as a text file next to the log. create reuses the cached file when present;
 * otherwise it scans the log, merges each error into the map, writes the summary and then reads it
 * back through the file constructor. The summary begins with a SUCCESS or FAILED status line, and
 * a failed build or read makes getErrorCount report -1.
 */
package com.dalvelia.maintenance.internal.client.log;

import com.dalvelia.utils.file.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Errors {

	/**
	 * Evaluates to 24, the column where the level word starts after the timestamp, so ERR is
	 * checked at columns 24 to 26.
	 */
	protected static final int IdxDt = "YYYY-MM-DD hh:mm:ss,MMM ".length();
	protected static final String AtTag = "\tat ";
	
	public static Errors create(String errName, String logName) {
		File errFile = new File(errName);
		if (errFile.exists())
			return parse(errFile);
		
		try {
			create(errFile, new File(logName));
		} catch(Throwable th) {
			th.printStackTrace();
			
			// Records the failure in the summary file so later calls read it as FAILED instead of
			// rescanning the log.
			try {
				FileUtils.writeFile(errFile, new String("FAILED\n" + th).getBytes());
			} catch(Throwable x) {
				x.printStackTrace();
			}
		}
		
		return parse(errFile);
	}
	
	protected static void create(File errFile, File logFile) throws IOException {
		BufferedReader d = null;
		try {
			Errors errs = new Errors();
			
			d = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
			String line = d.readLine();
			while(line != null) {
				
				if (line.length()>IdxDt+2 && 
						line.charAt(IdxDt)=='E' &&
						line.charAt(IdxDt+1)=='R' &&
						line.charAt(IdxDt+2)=='R') {
				
					int pos = IdxDt + "ERROR ".length();
					pos = line.indexOf(')', pos);
					// The date is the first 23 characters, the timestamp without its trailing
					// space; the message starts two characters past the first ')' found after the
					// level word.
					Error err = new Error(line.substring(0, IdxDt-1), line.substring(pos+2));
					
					line = d.readLine();
					int idx = line!=null ? line.indexOf(AtTag) : -1;
					// Takes the following lines that are blank or contain a tab-at frame, keeping
					// each frame from its 'at'; the first other line ends the trace and stays in
					// line for the outer loop to test, so it is not skipped.
					while(line!=null && (line.length()==0 || idx>=0)) {
						if (idx>=0)
							err.appendTrace(line.substring(idx+1));
						line = d.readLine();
						idx = line!=null ? line.indexOf(AtTag) : -1;
					}
					
					errs.merge(err);
				} else {
					line = d.readLine();
				}
			}
			
			FileOutputStream fOut = new FileOutputStream(errFile);
			errs.write(fOut);
			fOut.close();
			
		} finally {
			if (d!=null)
				d.close();
		}
	}
	
	protected static Errors parse(File errFile) {
		return new Errors(errFile);
	}
	
	protected String statusMsg = "SUCCESS\n";
	protected Map<Error, Error> errs = new HashMap<Error, Error>();
	protected boolean status = true;
	protected int count = -1;
	
	protected Errors() {}
	
	protected Errors(File errFile) {
		try {
			read(new FileInputStream(errFile));
		} catch(Throwable th) {
			statusMsg = "FAILED\n" + th;
			status = false;
		}
	}
	
	public synchronized void merge(Error err) {
		// Forces getErrorCount to recount on its next call.
		count = -1;
		
		Error exist = errs.get(err);
		if (exist==null)
			errs.put(err, err);
		else
			exist.appendDate(err.getDates());
	}
	
	public void write(OutputStream out) throws IOException {
		BufferedWriter d = new BufferedWriter(new OutputStreamWriter(out));
		d.write(statusMsg);
		d.write("\n");
		
		Iterator<Error> itr = errs.values().iterator();
		while (itr.hasNext())
			itr.next().write(d);
		
		d.flush();
	}
	
	public void read(InputStream in) throws IOException {
		BufferedReader d = new BufferedReader(new InputStreamReader(in));
		
		String stat = d.readLine();
		if ("FAILED".equals(stat)) {
			statusMsg = stat + "\n" + d.readLine();
			status = false;
			return;
		}
		
		// Skips the blank line that write puts after the status line.
		d.readLine();
		Error err = Error.create(d);
		while(err!=null) {
			errs.put(err, err);
			err = Error.create(d);
		}
		
		d.close();
	}
	
	public int getErrorCount() {
		if (!status)
			return -1;
		
		if (count==-1) {
			synchronized(this) {
				int c = 0;
				Iterator<Error> itr = errs.values().iterator();
				while(itr.hasNext()) {
					Error err = itr.next();
					c += err.dates.size();
				}
				
				count = c;
			}
		}
		
		return count;
	}
	
}
