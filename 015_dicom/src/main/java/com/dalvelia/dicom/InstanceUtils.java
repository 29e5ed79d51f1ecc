/*
 * Copies instances from an iterator into a new ArrayList presized to the given count. The series
 * variant holds the series lock while copying, so code that synchronizes on the series cannot
 * interleave with the copy.
 */
package com.dalvelia.dicom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstanceUtils 
{
	public static List<IInstance> getInstances( ISeries series )
	{
		synchronized (series)
		{
			return getInstances(series.getInstances(), series.size());	
		}		
	}

	public static List<IInstance> getInstances(Iterator<IInstance> itr, int size) 
	{
		List<IInstance> instances = new ArrayList<IInstance>(size);
		while (itr.hasNext())
			instances.add(itr.next());
		return instances;
	}	
}
