package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

/**
 * Reports the ImageIndex within the series. 
 * <br>presents as '(12/320)'
 * <br>returns null if there is no image to report
 * <br>returns 'loading...'  if image is not loaded yet (single image only)
 */
public class ImageIndexFormatter implements IFormatter{

	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		
		//get number of images
		ImageStack imgStack = imgSet.getInstances();
		if (imgStack==null) 
			imgStack = imgSet.getNonPixelInstances();
		
		// With no images, or only one, no index is shown. Only the loading hint can appear.
		if (imgStack == null || imgStack.isEmpty())
			return checkLoading(cont);
		int imgCnt = imgStack.size();
		
		if (imgCnt == 1){
			return checkLoading(cont);
		}

		//in case of MultiView, devide by the number of renderer instances
		if (ren instanceof IInstanceProvider){
			imgCnt = imgCnt/((IInstanceProvider)ren).getInstances().size();
			if (imgCnt == 1){
				return checkLoading(cont);
			}
		}
		String close = ")";
		if (cont.getLoadStatus() == ImageSetContainer.LoadStatus.Loading){
			//just some space to show non loading images directly...
			close = ") loading...";
		}
		// The index is zero based, so it is shown plus one, e.g. "(12/80)".
		return  "(" + (ren.getIndex()+1) + "/" + imgCnt + close; 
	}

	
	private String checkLoading(ImageSetContainer cont){
		if (cont.getLoadStatus() == ImageSetContainer.LoadStatus.Loading){
			return "loading...";
		}
		return null;
	}
	
}
