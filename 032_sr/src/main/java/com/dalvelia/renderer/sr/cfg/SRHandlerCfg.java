package com.dalvelia.renderer.sr.cfg;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;

/**
 * Reads the reporting settings once, when the class loads.
 */
public class SRHandlerCfg {

	protected static final SRHandlerCfg instance = new SRHandlerCfg();
	public static SRHandlerCfg getInstance() { return instance; }
	
	/**
	 * Defaults to live reporting when the "reporting" section or its "live" key is absent.
	 */
	protected boolean live = true;
	
	protected SRHandlerCfg() {
		IConfig cfg = ConfigAccess.getConfig();

		IConfig cfgReporting = cfg.getConfig("reporting");
		if (cfgReporting == null) return;

		// Any value other than exactly "true" turns live reporting off.
		if (cfgReporting.hasKey("live"))
			live = "true".equals(cfgReporting.getString("live"));
	}
	
	/**
	 * if live is set to true, the reporting is done instantly when making markups
	 */
	public boolean doLiveReporting() {
		return live;
	}
}
