/*
 * Holds image sets indexed both by imgSetNr and by key, along with a hanging-protocol DicomObject,
 * a free-form meta map, cached sorted instance lists, a GUI flag and a load status. addImageSet
 * keeps both indexes and the highest number in step, and update merges another container into this
 * one. Callers address image sets by a zero-based index, which maps to imgSetNr minus one. getKey
 * builds a cached identifier from the hanging protocol and the image set keys, so the protocol
 * must be set before the first call.
 */
package com.dalvelia.dicom;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.utils.IntHashtable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ImageSetContainer implements Cloneable
{
	public enum LoadStatus {Loading, Prefetch, Finished};
	
	protected IntHashtable<ImageSet> imageSetsNr = new IntHashtable<ImageSet>();
	
	protected Map<String, ImageSet> imageSetsKey = new HashMap<String, ImageSet>();
	
	protected DicomObject hp;
	protected Map<String, Object> metaInfo = new HashMap<String, Object>();
	
	protected String key; 	
	
	// determines whether a GUI is created for this container
	protected boolean createGui = true;
	
	protected Map<Integer, List<List<IInstance>>> sortedInsts = new HashMap<Integer, List<List<IInstance>>>();
	
	/**
	 * Highest imgSetNr added so far; getImageSet(-1) uses it to reach the last set, and the shown
	 * code only ever raises it.
	 */
	protected int maxImageSetNr = 0;
	
	protected LoadStatus status = LoadStatus.Finished;
	
	public void addImageSet(ImageSet imgSet)
	{
		imageSetsNr.put(imgSet.imgSetNr, imgSet);
		imageSetsKey.put(imgSet.getKey(), imgSet);
		
		if (imgSet.imgSetNr>maxImageSetNr)
			maxImageSetNr = imgSet.imgSetNr;
	}
	
	/**
	 * idx is zero-based, so idx 0 reads imgSetNr 1. With -1 and maxImageSetNr 3, idx becomes 2 and
	 * imgSetNr 3 is looked up.
	 */
	public ImageSet getImageSet(int idx)
	{
		if (idx==-1)
			idx = maxImageSetNr-1;
		
		return imageSetsNr.get(idx+1);
	}
	
	public int getImageSetIdx(String imgSetKey)
	{
		ImageSet imgSet = imageSetsKey.get(imgSetKey);
		if (imgSet==null)
			return -1;
		// Converts back to the zero-based index that getImageSet expects.
		return imgSet.imgSetNr-1;
	}
	
	public int[] getSortedImageSetNrs()
	{
		int[] nrs = new int[imageSetsNr.size()];
		int p=0;
		Iterator<ImageSet> i = imageSetsNr.iterator();
		while (i.hasNext())
			nrs[p++] = i.next().imgSetNr;
		Arrays.sort(nrs);
		return nrs;
	}

	/**
	 * Sets from cont whose number is new are added as they are. For a number already present, the
	 * existing set absorbs the incoming one through ImageSet.update, so the existing object stays
	 * in both indexes.
	 */
	public void update( ImageSetContainer cont ) 
	{
		Iterator<ImageSet> itr = cont.imageSetsNr.iterator();
		while (itr.hasNext())
		{
			ImageSet imgSet = itr.next();
			ImageSet exist = imageSetsNr.get(imgSet.imgSetNr);
			if (exist==null)
				addImageSet(imgSet);
			else
				exist.update(imgSet);
		}						
	}	
	
	public boolean isEmpty()
	{
		return imageSetsNr.isEmpty();
	}
	
	public int getImageSetSize()
	{
		return imageSetsNr.size();
	}

	/**
	 * Set DicomObject of hanging protocol
	 * 
	 * @param hp
	 */	
	public void setHangingProtocol(DicomObject hp) 
	{
		this.hp = hp;
	}
	
	/**
	 * Get DicomObject of hanging protocol attached to this services
	 */
	public DicomObject getHangingProtocol() 
	{
		return hp;
	}

	/**
	 * Returns a map which may be used to store arbitrary meta information together with this service
	 * 
	 * @return meta info container
	 */
	public Map<String, Object> getMetaContainer() 
	{
		return metaInfo;
	}
	
	public void putSorted(int dsInstNr, List<List<IInstance>> sorted)
	{
		sortedInsts.put(dsInstNr, sorted);
	}
	
	public List<List<IInstance>> getSorted(int dsInstNr)
	{
		return sortedInsts.get(dsInstNr);
	}
	
	/**
	 * Computed once and cached, so later addImageSet or update calls do not change it. With
	 * hanging protocol UID U and image sets 1 and 2 keyed A and B, the result is U_A_B. hp is
	 * dereferenced here and must be non-null.
	 */
	public String getKey()
	{
		if (key==null)
			synchronized (this) {
				if (key==null)
				{
					StringBuffer imageSetsKey = new StringBuffer();
					int[] nrs = getSortedImageSetNrs();
					for (int i=0; i<nrs.length; i++)
					{
						if (i>0)
							imageSetsKey.append("_");
						ImageSet imgSet = imageSetsNr.get(nrs[i]);
						imageSetsKey.append(imgSet.getKey());
					}
					
					this.key = hp.getString(Tag.SOPInstanceUID) + "_" + imageSetsKey.toString();
					
				}
			}				
		return key;
	}
	
	public boolean createGui()
	{
		return createGui;
	}
	
	public void setCreateGui( boolean createGui )
	{
		this.createGui = createGui;
	}
	
	public void setLoadStatus( LoadStatus status )
	{
		this.status = status;
	}
	
	public LoadStatus getLoadStatus()
	{
		return status;
	}
	
	@Override
	public ImageSetContainer clone()
	{
		try
		{
			return (ImageSetContainer) super.clone();
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		
		if (hp!=null)
			buf.append(hp.getString(Tag.HangingProtocolName)+" "+hp.getString(Tag.HangingProtocolDescription)+"\n");
		
		int[] nrs = getSortedImageSetNrs();
		for (int i=0; i<nrs.length; i++)
		{
			ImageSet imgSet = imageSetsNr.get(nrs[i]);
			if (imgSet == null)
			{
				buf.append(" null\n");
				continue;
			}
			
			// One line per set gives its key and instance count, followed by one indented line per
			// map entry with the list size and the acquisition date of its first instance.
			buf.append(" "+imgSet.getKey()+" "+(imgSet.instances!=null ? imgSet.instances.size() : "no instances")+"\n");
			if (imgSet.instances!=null)
			{
				Iterator<Map.Entry<String,List<IInstance>>> itr = imgSet.instances.entrySet().iterator();
				while (itr.hasNext())
				{
					Map.Entry<String, List<IInstance>> e = itr.next();
					buf.append("    "+e.getKey()+" - "+e.getValue().size()+" - "+DcmValue.getAcquisitionDate(e.getValue().get(0).getDicomObject())+"\n");
				}
			}
		}
		
		return buf.toString();
	}
}
