package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.IResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.Tag;

/**
 * Finds or creates an image set for a node selection, using the container received on the given
 * channel.
 */
public class ImgSetContModifyer
{
	protected String chan;
	
	public ImgSetContModifyer(String chan)
	{
		this.chan = chan;
	}
	
	/**
	 * Assign a imageSetKey to an arbitrary node list
	 *  
	 * If there is already such a set, return this.
	 * If not, generate and return a new.
	 * 
	 * if a result info is provided the result will consist of
	 *   the key under "imgSetKey"
	 *   the imgSetCont under "imgSetCont"
	 *   
	 * if the result is not provided, only a ImageSetContainer will be updated if required
	 */
	public void allocateImgSetNr(List<IDicomNode> nodes, IResultInfo resultInfo)
	{
		// request a image set container if available
		// if this is the 1st request, the access will wait
		// and return your image set container as soon as it is provided
		ImgSetContAccess acc = new ImgSetContAccess(chan);
		// Can block up to 10 seconds and may return null, in which case nothing is allocated.
		ImageSetContainer cont = acc.getContainer();
		if(cont == null) return;
		
		// check if we already have such a image set 
		String key = getImgSetKey(cont, nodes);
		
		// create new imageSet if we can't find one
		if(key == null) key = createImgSet(cont, nodes);
		
		if(resultInfo != null)
		{
			// assign the value
			resultInfo.put("imgSetKey", key);
			resultInfo.put("imgSetCont", cont);
		}
	}
	
	protected String getImgSetKey(ImageSetContainer cont, List<IDicomNode> nodes)
	{
		// check if we already have such a set in the selector 
		int nodesCnt = countNodes(nodes.iterator());
		if(nodesCnt == 0) return null;
		// Sized from the instance count to avoid rehashing; duplicate instances in the nodes
		// collapse here while still being counted in nodesCnt.
		Set<IInstance> nodesLookup = new HashSet<IInstance>(nodesCnt);
		createLookup(nodes.iterator(), nodesLookup);
		
		int imgSets = cont.getImageSetSize();
		for(int i = 0; i < imgSets; i++)
		{
			ImageSet imgSet = cont.getImageSet(i);
			Map<String, List<IInstance>> insts = imgSet.accessImageInstances();
			
			int insCnt = countInsts(insts);
			// A cheap size check first, so the per-instance lookup runs only for sets of equal
			// size.
			if(insCnt != nodesCnt) continue;
			
			// With equal counts and every set instance in the lookup, the set matches the
			// selection, barring duplicates.
			if(compare(insts, nodesLookup))
			{
				return imgSet.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Counts instances under the nodes, descending patient, study and series; a series contributes
	 * its size without visiting its instances.
	 */
	protected int countNodes(Iterator<? extends IDicomNode> nItr)
	{
		int sum = 0;
		
		while(nItr.hasNext())
		{
			IDicomNode node = nItr.next();
			if(node instanceof IPatient)
			{
				sum += countNodes(((IPatient) node).getStudies());
			}
			else if(node instanceof IStudy)
			{
				sum += countNodes(((IStudy) node).getSeries());
			}
			else if(node instanceof ISeries)
			{
				ISeries series = (ISeries) node;
				sum += series.size();
			}
			else if(node instanceof IInstance)
			{
				sum++;
			}
		}
		
		return sum;
	}
	
	/**
	 * Collects every instance reachable from the nodes, following the same descent as countNodes.
	 */
	protected void createLookup(Iterator<? extends IDicomNode> nItr, Set<IInstance> lookup)
	{
		while(nItr.hasNext())
		{
			IDicomNode node = nItr.next();
			if(node instanceof IPatient)
			{
				createLookup(((IPatient) node).getStudies(), lookup);
			}
			else if(node instanceof IStudy)
			{
				createLookup(((IStudy) node).getSeries(), lookup);
			}
			else if(node instanceof ISeries)
			{
				createLookup(((ISeries) node).getInstances(), lookup);
			}
			else if(node instanceof IInstance)
			{
				lookup.add((IInstance) node);
			}
		}
	}
	
	// count up the instances in the set
	protected int countInsts(Map<String, List<IInstance>> insts)
	{
		int sum = 0;
		for(Iterator<List<IInstance>> iItr = insts.values().iterator(); iItr.hasNext(); )
		{
			sum += iItr.next().size();
		}
		return sum;
	}
	
	// compare the sets: every instance of the set must be in the node lookup
	protected boolean compare(Map<String, List<IInstance>> insts, Set<IInstance> nodes)
	{
		for(Iterator<List<IInstance>> iItr = insts.values().iterator(); iItr.hasNext(); )
		{
			List<IInstance> iList = iItr.next();
			for(int i = 0; i < iList.size(); i++)
			{
				IInstance inst = iList.get(i);
				if(nodes.contains(inst) == false) return false;
			}
		}
		
		return true;
	}
	
	// create a new image set and add it to the container
	// assign new key
	protected String createImgSet(ImageSetContainer cont, List<IDicomNode> nodes)
	{
		Map<String, List<IInstance>> instances = new HashMap<String, List<IInstance>>();
		
		for(int n = 0; n < nodes.size(); n++)
		{
			fill(instances, nodes.get(n));
		}
		
		// The key uses the size before adding and the number is one higher, e.g. with 3 sets the
		// key is "sel.3" and the number 4.
		ImageSet imageSet = new ImageSet("sel." + cont.getImageSetSize(), instances, cont.getImageSetSize() + 1);
		cont.addImageSet(imageSet);
		
		return imageSet.getKey();
	}
	
	/**
	 * Patients are descended through their studies, so a patient node adds all of its instances.
	 */
	private void fill(Map<String, List<IInstance>> instances, IDicomNode node)
	{
		if(node instanceof IPatient)
		{
			for(Iterator<? extends IDicomNode> stItr = ((IPatient) node).getStudies(); stItr.hasNext(); )
			{
				fill(instances, stItr.next());
			}
		}
		else if(node instanceof IStudy)
		{
			for(Iterator<ISeries> serItr = ((IStudy) node).getSeries(); serItr.hasNext(); )
			{
				fill(instances, serItr.next()); 
			}
		}
		else if(node instanceof ISeries)
		{
			fill(instances, (ISeries) node); 
		}
		else if(node instanceof IInstance)
		{
			fill(instances, (IInstance) node); 
		}
	}
	
	private void fill(Map<String, List<IInstance>> instances, ISeries inst)
	{
		// fill the instances into the series table
		String serUid = inst.getDicomObject().getString(Tag.SeriesInstanceUID);
		// Instances are grouped by Series Instance UID, so nodes from the same series share one
		// list.
		List<IInstance> ser = instances.get(serUid);
		if(ser == null) instances.put(serUid, ser = new ArrayList<IInstance>());
		for(Iterator<IInstance> insItr = inst.getInstances(); insItr.hasNext(); )
		{
			ser.add(insItr.next());
		}
	}
	
	private void fill(Map<String, List<IInstance>> instances, IInstance inst)
	{
		// fill the instances into the series table
		String serUid = inst.getDicomObject().getString(Tag.SeriesInstanceUID);
		List<IInstance> ser = instances.get(serUid);
		if(ser == null) instances.put(serUid, ser = new ArrayList<IInstance>());
		ser.add(inst);
	}
}
