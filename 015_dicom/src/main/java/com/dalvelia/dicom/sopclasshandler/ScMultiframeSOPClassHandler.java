/*
 * Plugs ScMultiInstance into MultiframeSOPClassHandler: each multiframe wrapper object passed to
 * createInstance becomes an ScMultiInstance with the given hasPixels flag.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.internal.MultiFrameBasicDicomObject;
import com.dalvelia.dicom.internal.MultiFrameInstance;
import com.dalvelia.dicom.internal.ScMultiInstance;

public class ScMultiframeSOPClassHandler extends MultiframeSOPClassHandler
{
	@Override
	protected MultiFrameInstance createInstance(MultiFrameBasicDicomObject frame, boolean hasPixels)
	{
		return new ScMultiInstance(frame, hasPixels);
	}
}
