/*
 * Resolves streaming parameters, with request commands taking precedence over the schepp
 * configuration.
 */
package com.dalvelia.servlets.streaming;

import java.util.Map;

public class ScheppParams 
{
	public static String resolveUrl(Map<String, String> commands, String cfgVal) 
	{
		String url = null;
		String host = commands.get("shost");
		String port = commands.get("sport");
		String prot = commands.get("sprot");
		if(prot == null)
			prot = "http";
		if(host != null && port != null)
			url = new StringBuilder(prot).append("://").append(host)
					.append(":").append(port)
					.toString();
		else
			url = ScheppCfg.getInstance().getUrl();
		return url;
	}
	
	public static String resolve(Map<String, String> commands, String key, String def)
	{
		String val = commands.get(key);
		if(val == null)
			val = ScheppCfg.getInstance().get(key);
		if(val == null)
			return def;
		return val;
	}
	
	public static int resolve(Map<String, String> commands, String key, int def)
	{
		String val = commands.get(key);
		if(val == null)
			val = ScheppCfg.getInstance().get(key);
		if(val == null)
			return def;
		try
		{
			return Integer.parseInt(val);
		}
		catch(NumberFormatException nfe)
		{
			// An unparsable value returns Integer.MIN_VALUE + 1 instead of def.
			return Integer.MIN_VALUE + 1;
		}
	}
}
