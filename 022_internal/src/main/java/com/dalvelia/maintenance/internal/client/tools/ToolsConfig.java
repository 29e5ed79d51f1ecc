/*
 * Process-wide connectivity settings, read lazily from the tools XML file. Each getter first calls
 * checkCfg, which writes a default file if none exists and parses the file again only when its
 * modification time differs from the last one seen.
 */
package com.dalvelia.maintenance.internal.client.tools;

import com.dalvelia.maintenance.internal.FileSystem;

import java.io.File;

import org.json.JSONArray;

public class ToolsConfig {

	protected static final ToolsConfig instance = new ToolsConfig();
	public static ToolsConfig getInstance(){ return instance; }
	
	public static final String ModeDisabled="Disabled";
	public static final String ModeOnDemand="OnDemand";
	public static final String ModeNightly="Nightly";
	
	protected long lastMod=-1;
	/**
	 * Only Disabled turns the checks off; any other mode string, compared case-sensitively,
	 * enables them.
	 */
	protected String connMode = ModeDisabled;
	protected JSONArray connTargets = new JSONArray();
	
	public JSONArray getConnectionTargets(){
		checkCfg();
		return connTargets;
	}
	public boolean isConnectionEnabled(){
		checkCfg();
		return !ModeDisabled.equals(connMode);
	}
	
	protected void checkCfg(){
		File toolsFile = FileSystem.getInstance().getTools();
		if(!toolsFile.exists())
			initCfg(toolsFile);
		
		long mod = toolsFile.lastModified();
		// lastMod starts at -1, so the first call always parses the file.
		if(lastMod==mod) return;
		
		try {
			new ToolsConfigParser(this).readFile(toolsFile);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		// Recorded even after a parse error, so a broken file is not read again until it changes.
		lastMod=mod;
	}
	protected void initCfg(File toolsFile){
		try {
			new ToolsConfigParser(this).writeFile(toolsFile);
		} catch (Throwable th) {
			lastMod=0; // a missing file reports 0, so parsing it is skipped
			th.printStackTrace();
		}
	}
}
