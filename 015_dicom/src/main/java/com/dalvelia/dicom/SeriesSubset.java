/*
 * Collects instances in insertion order and skips any already present, as judged by the set's
 * equals and hashCode. getInsts returns the live list. getDicomObject reads the first instance, so
 * it fails on an empty subset.
 */
package com.dalvelia.dicom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;

public class SeriesSubset implements ISeriesSubset 
{
	protected Set<IInstance> exists = new HashSet<IInstance>();
	protected List<IInstance> subset = new ArrayList<IInstance>();
	
	@Override
	public void add( IInstance inst )
	{
		if (exists.contains(inst))
			return;
		
		exists.add(inst);
		subset.add(inst);
	}
	
	@Override
	public DicomObject getDicomObject()
	{
		return subset.get(0).getDicomObject();
	}	
	
	@Override
	public List<IInstance> getInsts() 
	{
		return subset;
	}
	
	@Override
	public Iterator<IInstance> getInstances() 
	{
		return subset.iterator();
	}
}
