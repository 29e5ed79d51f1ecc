/*
 * Holds one extension's id, category, constructor and priority together with its running service
 * instance. Instances order by comparing their priority strings.
 */
package com.dalvelia.ihe.services.internal;

import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.IheServiceConstr;

public class IheServiceInfo implements Comparable<IheServiceInfo>
{
	public String name;
	public String cat;
	public IheServiceConstr constr;
	public String priority;
	
	/**
	 * Set by Activator.start() once the service has started without throwing.
	 */
	public IheService service;
	
	public IheServiceInfo(String name, String cat, IheServiceConstr constr, String priority)
	{
		this.name = name;
		this.cat = cat;
		this.constr = constr;
		this.priority = priority;
	}

	@Override
	public int compareTo(IheServiceInfo o)
	{
		// The comparison is lexicographic on strings, so a priority of "10" sorts before "9".
		return priority.compareTo(o.priority);
	}
	
	public String toString()
	{
		return priority+" - "+name+" ("+cat+")";
	}
}
