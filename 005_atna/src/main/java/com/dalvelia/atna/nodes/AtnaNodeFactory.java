/*
 * Builds the ATNA output node for a destination URL by looking up a constructor keyed by the URL's
 * scheme prefix. One shared instance holds the registry, which the constructor fills before any
 * lookup. create passes the URL and config on to the chosen constructor.
 */
package com.dalvelia.atna.nodes;

import com.dalvelia.config.IConfig;

import java.util.HashMap;
import java.util.Map;

public class AtnaNodeFactory 
{
	protected static final AtnaNodeFactory instance = new AtnaNodeFactory();
	public static AtnaNodeFactory getInstance() {return instance;}
	
	protected Map<String,IAtnaNodeConstr> constrs = new HashMap<String,IAtnaNodeConstr>();
	protected AtnaNodeFactory()
	{
		constrs.put("log", new AtnaNodeLog.Constr());
		constrs.put("folder", new AtnaNodeFolder.Constr());
		constrs.put("file", new AtnaNodeFile.Constr());
		// Both web schemes map to the same TLS socket sender, which reads only host and port from
		// the URL.
		constrs.put("http", new AtnaNodeServer.Constr());
		constrs.put("https", new AtnaNodeServer.Constr());
	}
	
	public AtnaNode create(String url, IConfig cfg)
	{
		String protocol = url.substring(0, url.indexOf(':'));
		IAtnaNodeConstr constr = constrs.get(protocol);
		if (constr == null) throw new RuntimeException("No ATNA handler found for: "+protocol);
		return constr.create(url, cfg);
	}
}
