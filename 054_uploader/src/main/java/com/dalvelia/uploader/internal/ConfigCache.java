/*
 * Reads the uploader settings from the admin configuration once, when the class is initialised,
 * and exposes them through a shared singleton. Folder keys become File objects via
 * ConfigUtils.getFilePath, while prefix, host URL and authentication remain strings.
 */
package com.dalvelia.uploader.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.ConfigUtils;
import com.dalvelia.config.IConfig;

import java.io.File;

public class ConfigCache {
	
	protected static final ConfigCache instance = new ConfigCache();
	
	public static ConfigCache getInstance() {
		return instance;
	}
	
	protected final File repoFolder;
	protected final File customerFolder;
	protected final String prefix;
	protected final String host;
	/**
	 * Not final, so the constructor can normalise it. Null means no authentication value is
	 * configured, and an empty configured value is turned into null as well.
	 */
	protected String auth;
	
	protected ConfigCache() {
		IConfig cfg = ConfigAccess.getAdminConfig();
		repoFolder = new File(ConfigUtils.getFilePath(cfg, "uploader.loc"));
		customerFolder = new File(ConfigUtils.getFilePath(cfg, "uploader.customer"));
		prefix = cfg.getString("uploader.host");
		auth = cfg.hasKey("uploader.auth") ? cfg.getString("uploader.auth") : null;
		host = cfg.getString("host.url");
		if (auth != null && auth.isEmpty()) {
			auth = null;
		}
	}
	
	public File getRepoFolder() {
		return repoFolder;
	}
	
	public File getCustomerFolder() {
		return customerFolder;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public String getHostUrl() {
		return host;
	}
	
	public String getAuthentication() {
		return auth;
	}
	
}
