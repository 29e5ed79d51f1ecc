/*
 * Loads and saves SupInfo's stored comparison result as supinf.jsn in a client folder, sharing the
 * SupInfo object held by the client.
 */
package com.dalvelia.maintenance.internal.client.sup;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SupParser {
	protected static final String SupInfFile = "supinf.jsn";
	protected SupInfo info;
	
	protected String tag;
	
	public SupParser(ClientInfo client) {
		if (client.infSup == null)
			client.infSup = new SupInfo();
		this.info = client.infSup;
	}
	
	public void readFile(File cFolder) throws Exception {
		File sFile = new File(cFolder + File.separator + SupInfFile);
		if (!sFile.exists())
			return;
		
		String content = new String(FileUtils.readFile(sFile));
		
		// The diff is taken as stored and is not recomputed against any reference.
		info.diff = new JSONObject(new JSONTokener(content));
	}
	
	public void writeFile(File cFolder) throws IOException {
		File sFile = new File(cFolder + File.separator + SupInfFile);
		// The folder must already exist, or FileOutputStream throws FileNotFoundException.
		FileOutputStream fOut = new FileOutputStream(sFile);
		this.writeFile(fOut);
		fOut.close();
	}
	
	public void writeFile(OutputStream fOut) throws IOException {
		// Requires diff to be set; bytes use the platform default charset.
		fOut.write(info.diff.toString().getBytes());
	}
}
