package com.dalvelia.markup.basic;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

public interface IFormatter {
	
	/**
	 * Key under which formatter implementations are looked up; the value names the demographics
	 * formatter, not this interface.
	 */
	public final static String ExtPt = "com.dalvelia.markup.basic.DemographicsFormatter";
	

	/**
	 * Returns the formatted value for one request ID; the extra arguments give the context needed
	 * to resolve it.
	 */
	public Object format(int reqId, //formatter request ID
						 DicomObject dcmObj, //DICOM object from where the info can be extracted
						 IRenderer renderer, //renderer/source of the dcmObj (required for mapping to patient space, etc.)
						 IInstance inst, //instance of the renderer/dcmObj
						 FilteredImageSet fisInst, //filtered image set of the instance
						 ImageSetContainer pick); //whole pick tree

}
