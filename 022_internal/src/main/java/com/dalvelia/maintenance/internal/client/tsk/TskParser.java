/*
 * Loads and saves a client's task JSON in a fixed file inside a given folder. The constructor
 * attaches to the client's task holder, creating one if absent, so reads replace that holder's
 * tasks object and writes serialize it.
 */
package com.dalvelia.maintenance.internal.client.tsk;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class TskParser {

	protected static final String TskInfFile = "tskinf.jsn";
	
	protected TskInfo info;
	
	public TskParser(ClientInfo.AppSrvInfo client) {
		if (client.infTsk == null) client.infTsk = new TskInfo();
		this.info = client.infTsk;
	}
	
	public void readFile(File cFolder) throws Exception {
		File sFile = new File(cFolder + File.separator + TskInfFile);
		// A missing file leaves the current tasks unchanged, which is an empty object for a fresh
		// holder.
		if (!sFile.exists()) return;
		
		info.tasks = new JSONObject(new String(FileUtils.readFile(sFile)));
		return;
	}
	
	public void writeFile(File cFolder) throws IOException {
		File sFile = new File(cFolder + File.separator + TskInfFile);
		sFile.getParentFile().mkdir(); // make sure this folder exists
		FileOutputStream fOut = new FileOutputStream(sFile);
		writeFile(fOut);
		fOut.close();
	}
	
	public void writeFile(OutputStream fOut) throws IOException {
		fOut.write(info.tasks.toString().getBytes());
	}
}
