package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRefInstance;
import com.dalvelia.dicom.ISeries;

import java.util.List;

public class References
{
	public static List<ISeries> expandSeries(List<? extends IDicomNode> nodes)
	{
		// Only a single node is expanded; an empty list throws on get(0) instead of returning
		// null.
		if(nodes.size() > 1) return null;
		
		IDicomNode node = nodes.get(0);
		if((node instanceof ISeries) == false) return null;
		return expandSeries((ISeries) node);
	}
	
	/**
	 * A series holding exactly one reference instance stands for the series it references; any
	 * other series yields null.
	 */
	public static List<ISeries> expandSeries(ISeries series)
	{
		// first check if this is a single reference key or a real series
		if(series.size() != 1) return null;
		
		// return the references series 
		IInstance inst = series.getInstances().next();
		if(inst instanceof IRefInstance) return ((IRefInstance) inst).getReferencedSeries();
		return null;
	}

	public static List<? extends IDicomNode> expandInstances(List<? extends IDicomNode> nodes)
	{
		// check if we activated a single node
		if(nodes.size() > 1) return nodes;
		
		// check if we activated a single series
		IDicomNode node = nodes.get(0);
		if((node instanceof ISeries) == false) return nodes;
		ISeries series = (ISeries) node;
		
		// check if this is a single reference key or a real series
		if(series.size() != 1) return nodes;
		
		// check if we have a instance inside
		IInstance inst = series.getInstances().next();
		if((inst instanceof IRefInstance) == false) return nodes;
		
		// return the references 
		List<? extends IDicomNode> refNodes = ((IRefInstance) inst).getReferencedNodes();
		// Falls back to the original nodes when the reference instance has no referenced nodes.
		if(refNodes == null) return nodes;
		
		return refNodes;
	}
}
