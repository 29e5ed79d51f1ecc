/*
 * Loads and saves the tools state of a client as toolsinf.jsn in the given folder, storing it in
 * client.infToo. A missing file yields a TooInfo built from an empty object, which then gets
 * default conn entries if connectivity is enabled.
 */
package com.dalvelia.maintenance.internal.client.tools;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TooParser {

	protected static final String ToolsInfFile = "toolsinf.jsn";
	protected ClientInfo client;
	
	public TooParser(ClientInfo client) {
		this.client=client;
	}
	
	public void readFile(File cFolder) throws Exception {
		File tFile = new File(cFolder + File.separator + ToolsInfFile);
		
		if(!tFile.exists()){
			client.infToo = new TooInfo(new JSONObject());
			return;
		}

		JSONObject content = new JSONObject(new JSONTokener(new String(FileUtils.readFile(tFile))));
		client.infToo = new TooInfo(content);
	}
	
	public void writeFile(File cFolder) throws IOException {
		// Nothing is written until readFile has set infToo; the file is overwritten with JSON
		// indented by 2.
		if(client.infToo==null) return;
		
		File sFile = new File(cFolder + File.separator + ToolsInfFile);
		FileOutputStream fOut = new FileOutputStream(sFile);
		fOut.write(client.infToo.get().toString(2).getBytes());
		fOut.close();
	}

}
