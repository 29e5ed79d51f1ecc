package com.dalvelia.markup.basic.circle;

import com.dalvelia.markup.basic.InteractiveMarkupDcmConstr;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import org.dcm4che2.data.DicomObject;

/**
 * Class, which deals with the Secondary Capture construction of an ellipse markup.
 */
public class EllipseMarkupDcmConstr extends InteractiveMarkupDcmConstr
{

	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) 
	{
		// Create empty markup
		EllipseMarkup circle = new EllipseMarkup(uid, scope, pTrafo, layer);
		
		// Restore the graphic data
		restoreGraData(circle, graAno);
		
		// Restore the style
		restoreStyle(circle, graAno);
		
		return circle;
	}


	public static void storeMarkup(DicomObject sc, EllipseMarkupVisual cmv) 
	{
	}
	
}
