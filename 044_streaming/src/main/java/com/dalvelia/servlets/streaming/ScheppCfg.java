/*
 * Loads the schepp stream source settings once, from streaming/streamsources/schepp in the ADMIN
 * configuration, into a process-wide singleton. It keeps the service url and the sync flag and
 * builds a client JSON holding stations (aet and name) and protocol codes. get reads any other key
 * directly. If any config level is missing, the url stays null, sync stays false and the client
 * config stays empty.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheppCfg 
{
	/**
	 * Created eagerly when the class loads, so the configuration must already be readable on first
	 * use, such as at bundle start.
	 */
	static final protected ScheppCfg instance = new ScheppCfg();
	
	public static ScheppCfg getInstance()
	{
		return instance;
	}
	
	protected String url;
	protected boolean sync;
	protected IConfig cfgSchepp;
	
	protected JSONObject clientConfig = new JSONObject();
	protected ScheppCfg()
	{
		IConfig cfg = ConfigAccess.getConfig(EventManager.getInstance("ADMIN"));
		IConfig cfgStreaming = cfg.getConfig("streaming");
		if(cfgStreaming == null)
			return;
		IConfig cfgSources = cfgStreaming.getConfig("streamsources");
		if(cfgSources == null)
			return;
		cfgSchepp = cfgSources.getConfig("schepp");
		if(cfgSchepp == null)
			return;
		
		// service configuration
		if(cfgSchepp.hasKey("url"))
			url = cfgSchepp.getString("url");
		if(cfgSchepp.hasKey("sync"))
			sync = "true".equals(cfgSchepp.getString("sync"));
		
		// client configuration
		if(cfgSchepp.hasKey("stations"))
		{
			// The array is attached before it is filled, so a stations node without children
			// yields an empty list.
			JSONArray stationsJsn = new JSONArray();
			clientConfig.put("stations", stationsJsn);
			IConfig stationsCfg = cfgSchepp.getConfig("stations");
			Iterator<? extends IConfig> itr = stationsCfg.getChildren();
			while(itr.hasNext())
			{
				IConfig stationCfg = itr.next();
				JSONObject stationJsn = new JSONObject();
				stationJsn.put("aet", stationCfg.getString("aet"));
				stationJsn.put("name", stationCfg.getString("name"));
				stationsJsn.put(stationJsn);
			}
		}

		if(cfgSchepp.hasKey("protocols"))
		{
			JSONArray protocolsJsn = new JSONArray();
			clientConfig.put("protocols", protocolsJsn);
			IConfig protocolsCfg = cfgSchepp.getConfig("protocols");
			Iterator<? extends IConfig> itr = protocolsCfg.getChildren();
			while(itr.hasNext())
			{
				IConfig protocolCfg = itr.next();
				protocolsJsn.put(protocolCfg.getString("code"));
			}
		}
	}

	public String getUrl() 
	{
		return url;
	}

	public boolean isAutoSync() 
	{
		return sync;
	}
	
	public String get(String key)
	{
		if(cfgSchepp == null)
			return null;
		if(!cfgSchepp.hasKey(key))
			return null;
		return cfgSchepp.getString(key);
	}

	public JSONObject getClientConfig() 
	{
		return clientConfig;
	}
}
