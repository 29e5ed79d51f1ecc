/*
 * Helpers for subclasses that rebuild an InteractiveMarkup from a DICOM graphic annotation item.
 * restoreGraData first makes the creation call on the markup, then reads GraphicData as x,y pairs.
 * It maps pixel pairs to patient space, or keeps DISPLAY pairs as relative coordinates.
 * restoreStyle builds a default style and only switches on the filled look for GraphicFilled "Y".
 */
package com.dalvelia.markup.basic;

import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyleFactory;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class InteractiveMarkupDcmConstr implements IMarkupDcmConstr {
	

	protected void restoreGraData(InteractiveMarkup markup, DicomObject graAno) {
		// Index -1 is the creation call, which lets the markup allocate its point array before the
		// indexed modify calls below; for AngleMarkup, all four points start at the origin.
		markup.modify(-1, new Point3d());

		//Point coordinates
		float[] gd=graAno.getFloats(Tag.GraphicData);
		// Compound graphic items carry their units in Compound Graphic Units, so that tag is the
		// fallback.
		String gaUnits=graAno.getString(Tag.GraphicAnnotationUnits);
		if (gaUnits==null) gaUnits=graAno.getString(0x00700282); //Compound Graphic Units
		if (!gaUnits.equals("DISPLAY")) {
			//calibration by the patient space transformation of the markup
			PatientSpaceTrafo pTra=markup.getPatientSpaceTrafo();
			Matrix4d da2pa=pTra.getDataToPatient();
			for (int i=0; i<gd.length; i+=2) {
				// Example: DICOM pixel (1,1) becomes data (0,0) before the mapping to patient
				// space.
				Point3d pt=new Point3d(gd[i]-1f, gd[i+1]-1f, 0d); //-1: Rendering is at data origin 0,0 .. <dim>-1, DICOMS are 1-based
				da2pa.transform(pt);
				markup.modify(i/2, pt);
			}
		} else {
			//relative display coordinates
			int size=gd.length/2;
			double[] xDispPts=new double[size];
			double[] yDispPts=new double[size];
			for (int i=0; i<gd.length; i+=2) {
				// Stored unscaled; getPoints(TrafoStack) multiplies them by the display size at
				// render time.
				xDispPts[i/2]=gd[i];
				yDispPts[i/2]=gd[i+1];
			}    			
			markup.setDisplaySpaceDef(xDispPts, yDispPts);
		}
	}
	
	protected void restoreStyle(InteractiveMarkup markup, DicomObject graAno) {
		MarkupStyle style=MarkupStyleFactory.getInstance().createStyle();

		//Description & Style
		style.setShowAnnotation(false);
		style.setLineWidth(1); //default
				
		String fill=graAno.getString(Tag.GraphicFilled);
		// Only the exact value "Y" fills; a missing or other value keeps the default style.
		if ("Y".equals(fill)) {
			style.setFillStyle(MarkupStyle.FillStyle.Filled);
			style.setShadowStyle(MarkupStyle.ShadowStyle.Off); //no shadow for filled shapes
		}
		
		markup.setStyle(style);
	}
}
