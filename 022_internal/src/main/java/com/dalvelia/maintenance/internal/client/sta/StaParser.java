/*
 * Loads and saves a client's statistics JSON as stainf.jsn in a client folder. It works on the
 * StaInfo held by the client, creating one if absent, so reads update that shared object in place.
 */
package com.dalvelia.maintenance.internal.client.sta;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class StaParser {
	protected static final String StaInfFile = "stainf.jsn";

	protected StaInfo info;
	
	public StaParser(ClientInfo.AppSrvInfo client) {
		if (client.infSta == null)
			client.infSta = new StaInfo();
		this.info = client.infSta;
	}
	
	public void readFile(File cFolder) throws Exception {
		File sFile = new File(cFolder + File.separator + StaInfFile);
		if (!sFile.exists())
			return;
		
		// Going through updateStatistics recomputes the archive totals, but resources are not
		// rebuilt; updateRes must be called separately.
		info.updateStatistics(new JSONObject(new String(FileUtils.readFile(sFile))));
	}
	
	public void writeFile(File cFolder) throws IOException {
		File sFile = new File(cFolder + File.separator + StaInfFile);
		// mkdir creates only the last folder level, and its result is ignored.
		sFile.getParentFile().mkdir();
		
		FileOutputStream fOut = new FileOutputStream(sFile);
		this.writeFile(fOut);
		fOut.close();
	}
	
	public void writeFile(OutputStream fOut) throws IOException {
		// Requires statistics to be set; bytes use the platform default charset, and the stream
		// stays open for the caller.
		fOut.write(info.statistics.toString().getBytes());
	}
}
