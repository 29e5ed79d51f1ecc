/*
 * Restores a calibration ruler from a DICOM graphic annotation and writes one back for secondary
 * capture. Restoring builds the markup with sendModify false, copies the stored x,y pairs into its
 * points and then publishes spacing once through updateSpacing, without a reposition event.
 * Storing appends a new annotation item holding the markup uid and the two data-space points as
 * four floats.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import javax.vecmath.Point3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class CalibrationMarkupDcmConstr implements IMarkupDcmConstr {

	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		
	    CalibrationMarkup markup = new CalibrationMarkup(uid, scope, pTrafo, layer, pTrafo.getCalibration(), false);
	    
	    restoreMarkup(markup, graAno);
	    
	    return markup;
	}

	protected void restoreMarkup(CalibrationMarkup markup, DicomObject graAno) {

		// graphic data
		float[] gd = graAno.getFloats(Tag.GraphicData);
		
		// only start and end point
		for (int i = 0; i < gd.length; i += 2) {
		    
		    // Each float pair maps to point index i / 2, so four values fill points 0 and 1 with z
		    // set to 0. The length is not read, so the constructor's default of 10 stays in force.
		    markup.setPoint(i / 2, new Point3d(gd[i], gd[i + 1], 0d));
		}
		
		markup.updateSpacing();
	}
	
	public static void storeMarkup(DicomObject sc, CalibrationMarkupVisual cmv)
	{
		CalibrationMarkup markup = cmv.getMarkup();
		
        // An existing annotation sequence is reused, and each call adds one more item to it.
        DicomElement gas = sc.get(Tag.GraphicAnnotationSequence);
        if (gas == null) {
            gas = sc.putSequence(Tag.GraphicAnnotationSequence);
        }
        
        // compound graphic sequence (0070,0209)
        DicomObject ga = gas.addDicomObject(new BasicDicomObject());
        DicomElement cgs = ga.get(0x00700209);
        if (cgs == null) {
            cgs = ga.putSequence(0x00700209);
        }

        DicomObject go = cgs.addDicomObject(new BasicDicomObject());
        go.putInt(0x00700226, VR.UL, markup.getUid());
        go.putString(0x00700282, VR.CS, "PIXEL");

        go.putInt(Tag.GraphicDimensions, VR.US, 2);
        go.putInt(Tag.NumberOfGraphicPoints, VR.US, 2);

        go.putString(0x00700294, VR.CS, "AXIS");

        // graphic data
        Point3d[] pts = markup.getPoints();
        
        // Sized for exactly two points, x and y each, matching the dimension and point counts
        // written above.
        int gdLength = 4;
        float[] gd = new float[gdLength];
        
        int gdCnt = 0;
        for (int p = 0; p < pts.length; p++) {
            
            Point3d pt = new Point3d(pts[p]);
            
            gd[gdCnt++] = (float)pt.x;
            gd[gdCnt++] = (float)pt.y;
        }

        go.putFloats(Tag.GraphicData, VR.FL, gd);        
	}
}
