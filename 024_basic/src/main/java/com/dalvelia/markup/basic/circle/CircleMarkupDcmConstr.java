/*
 * Restores circle markups from DICOM using the inherited graphic-data and style readers.
 * storeMarkup writes one circle as a new annotation item into a DICOM object. It converts the
 * patient-space points to 1-based pixel coordinates with the renderer's transform stack held by
 * the visual.
 */
package com.dalvelia.markup.basic.circle;

import com.dalvelia.markup.basic.InteractiveMarkupDcmConstr;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class CircleMarkupDcmConstr extends InteractiveMarkupDcmConstr {

	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		
		CircleMarkup line = new CircleMarkup(uid, scope, pTrafo, layer);
		this.restoreGraData(line, graAno);
		this.restoreStyle(line, graAno);
		return line;
	}

	public static void storeMarkup(DicomObject sc, CircleMarkupVisual cmv) {
		
		CircleMarkup markup = cmv.getMarkup();
		TrafoStack tStackRen = cmv.tStackRen;
		
		Point3d[] pts = markup.getPoints();
		// Needs both center and rim; with fewer points nothing is written.
		if(pts == null || pts.length < 2) return; 
		
		// populate layer sequence
		DicomElement glSeq = sc.get(0x00700060);
		// The layer sequence is created only once and holds a single usr layer, so repeated stores
		// share it.
		if(glSeq == null) {
			glSeq = sc.putSequence(0x00700060);
			DicomObject gl = glSeq.addDicomObject(new BasicDicomObject());
			gl.putString(0x00700002, VR.CS, "usr");
			gl.putInts(0x00700067, VR.US, new int[]{0xffff, 0xffff, 0xffff});
		}
		
		// populate annotation sequence
		DicomElement gas = sc.get(0x00700001);
		if(gas == null) {
			gas = sc.putSequence(0x00700001);
		}
		// Each call appends a new annotation item, so storing two circles gives two items.
		DicomObject ga = gas.addDicomObject(new BasicDicomObject());
		ga.putString(0x00700002, VR.CS, "usr");
		
		// populate object sequence
		DicomElement cgs = ga.get(0x00700209);
		if(cgs == null) {
			cgs = ga.putSequence(0x00700209);
		}
		DicomObject go = cgs.addDicomObject(new BasicDicomObject());
		go.putInt(0x00700226, VR.UL, markup.getUid());
		go.putString(0x00700282, VR.CS, "PIXEL");
		go.putInt(0x00700020, VR.US, 2);
		go.putInt(0x00700021, VR.US, 2);
		go.putString(0x00700294, VR.CS, "CIRCLE");

		// transform data
		PatientSpaceTrafo pTra = tStackRen.getPatientSpaceTrafo();
		Matrix4d pa2da = pTra.getPatientToData();
		
		// DICOM pixel coordinates are 1-based
		float[] gd = new float[pts.length * 2]; int gdCnt = 0;
		for(int p=0; p<pts.length; p++) {
			// Copies the point so the transform does not alter the markup's own points.
			Point3d pt = new Point3d(pts[p]);
			pa2da.transform(pt);
			// For example, data (10.0, 20.0) is stored as (11.0, 21.0); z is dropped.
			gd[gdCnt++] = (float)pt.x + 1.0F;
			gd[gdCnt++] = (float)pt.y + 1.0F;
		}
		go.putFloats(0x00700022, VR.FL, gd);
	}
	
}
