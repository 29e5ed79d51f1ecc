package com.dalvelia.markup.basic.circle;

import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.basic.ShutterDcmConstr;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Class, which deals with the Secondary Capture construction of a circular shutter.
 */
public class CircleShutterDcmConstr extends ShutterDcmConstr
{

	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) 
	{
		// Create empty markup
		CircleMarkup circle = new CircleMarkup(uid, scope, pTrafo, layer);
		
		// Restore the graphic data
		restoreGraData(circle, graAno);
		
		// Restore the style
		restoreStyle(circle, graAno);
		
		return circle;
	}
	
	
	/**
	 * Restores graphic data.
	 * @param markup The circle to be restored.
	 * @param graAno Graphic annotation.
	 */
	protected void restoreGraData(InteractiveMarkup markup, DicomObject graAno)
	{
		// Get the center and the radius
		int ctr[] = graAno.getInts(Tag.CenterOfCircularShutter);
		// The center is read as row then column and the radius in pixels.
		int rad = graAno.getInt(Tag.RadiusOfCircularShutter);
		
		PatientSpaceTrafo pTra = markup.getPatientSpaceTrafo();
		Matrix4d da2pa = pTra.getDataToPatient();
		
		// DICOM values are 1-based row/column; swapping and subtracting 1 gives 0-based x,y, e.g.
		// center (100,50) becomes x=49, y=99.
		Point3d ptCtr = new Point3d(ctr[1] - 1, ctr[0] - 1, 0);
		// Rim point lies rad pixels to the right of the center in data space.
		Point3d ptRad = new Point3d(ctr[1] - 1 + rad, ctr[0] - 1, 0);

		// Both points are mapped to patient space before the markup is modified.
		da2pa.transform(ptCtr);
		da2pa.transform(ptRad);
		
		// Index -1 starts the creation, then center and radius point are set
		markup.modify(-1, new Point3d());			// Create the circle
		markup.modify(0, ptCtr);
		markup.modify(1, ptRad);
	}

	
	public static void storeMarkup(DicomObject sc, CircleMarkupVisual cmv) 
	{
	}

}
