/*
 * Chooses how the DicomObject passed in splits images into an image set container. If its Image
 * Sets Sequence is present and not empty, the image set selector split is used; otherwise the
 * per-series split is used. Node lists first go through References.expandInstances, so a lone
 * series that holds one reference instance is replaced by its referenced nodes.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.hp.internal.split.ISplitOperation;
import com.dalvelia.hp.internal.split.SplitEmpty;
import com.dalvelia.hp.internal.split.SplitImageSetSelector;
import com.dalvelia.hp.internal.split.SplitInSeries;

import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class SplitSortManager
{
	protected ISplitOperation seriesSplit = new SplitInSeries();
	protected ISplitOperation selectorSplit = new SplitImageSetSelector();
	protected ISplitOperation emptySplit = new SplitEmpty();
	
	public ImageSetContainer splitSort(DicomObject hp, IRoot root)
	{
		// (0072,0020) Image Sets Sequence
		DicomElement iss = hp.get(0x00720020);
		if(iss != null && iss.isEmpty() == false)
		{
			return selectorSplit.splitSort(hp, root);
		}
		
		return seriesSplit.splitSort(hp, root);
	}
	
	public ImageSetContainer splitSort(DicomObject hp, List<? extends IDicomNode> nodes)
	{
		// (0072,0020) Image Sets Sequence
		DicomElement iss = hp.get(0x00720020);
		nodes = References.expandInstances(nodes);
		if(iss != null && iss.isEmpty() == false)
		{
			return selectorSplit.splitSort(hp, nodes);
		}
		
		return seriesSplit.splitSort(hp, nodes);
	}
	
	public ImageSetContainer emptyContainer(DicomObject hp)
	{
		// The empty split is called with a null root.
		return emptySplit.splitSort(hp, (IRoot) null);
	}
}
