/*
 * Returns a MagnificationDyn bound to the renderer's transformation stack instead of a string. The
 * magnification text is then computed each time the object is converted to a string, so it follows
 * later changes to that stack.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.dcm4che2.data.DicomObject;

/**
 * <br>presents magnification of the image in percent, '(Pix 1:1)' if 100% or True Size( 1:1 mm) if true
 */
public class MagnificationFormatter implements IFormatter{

	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		// Renderers that expose no transformation stack get no magnification entry.
		if (!(ren instanceof ITrafoStackProvider)) return null;

		TrafoStack tStack =  ((ITrafoStackProvider)ren).getTrafoStack();
		return new MagnificationDyn(tStack);
		
	}

	
}
