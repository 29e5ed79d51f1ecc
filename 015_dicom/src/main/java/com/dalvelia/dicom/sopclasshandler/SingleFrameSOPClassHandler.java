/*
 * Base for handlers that turn each object into one instance keyed "<SOP Instance UID>#0";
 * subclasses set the flag through hasPixels and may swap the Instance type in createInstance.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.ValueTrafoFactory;
import com.dalvelia.dicom.internal.Instance;
import com.dalvelia.dicom.internal.Series;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class SingleFrameSOPClassHandler implements ISOPClassHandler
{
	@Override
	public void handleLightWeight(DicomObject dcm, Series series, List<IInstance> generatedInstances)
	{
		// A series already holding that key makes the call a no-op, so reloading adds no
		// duplicate.
		if(series != null)
		{
			IInstance inst = series.getInstance(dcm.getString(Tag.SOPInstanceUID) + "#" + 0);
			if(inst != null) return;
		}
		Instance created = createInstance(dcm, hasPixels());
		// The value transform is set before the instance reaches the series or list.
		IValueTrafo vt = ValueTrafoFactory.getInstance().getValueTrafo(created);
		created.setValueTrafo(vt);
		if(series != null) series.addInstance(created);
		if(generatedInstances != null) generatedInstances.add(created);
	}
	protected Instance createInstance(DicomObject frame, boolean hasPixels)
	{
		return new Instance(frame, hasPixels);
	}
	
	protected abstract boolean hasPixels();
	
}
