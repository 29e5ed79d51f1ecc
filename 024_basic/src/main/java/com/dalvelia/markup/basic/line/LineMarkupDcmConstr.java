/*
 * Reads and writes line markups as DICOM graphic annotations with dcm4che2. restoreMarkup builds a
 * LineMarkup through the parent factory's helpers. storeMarkup appends the line to a given object
 * as a compound RANGELINE graphic on layer "usr". It converts the patient-space points into
 * 1-based pixel coordinates of the data.
 */
package com.dalvelia.markup.basic.line;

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
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * A <code>LineMarkupDcmConstr</code> is a <code>Lm</code> Dicom factory for a simple line markup.
 */
public class LineMarkupDcmConstr extends InteractiveMarkupDcmConstr {

	/**
	 * Restores a line markup from a DICOM graphic annotation.
	 */
	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		LineMarkup markup = new LineMarkup(uid, scope, pTrafo, layer);
		restoreGraData(markup, graAno);
		restoreStyle(markup, graAno);

		return markup;
	}

	public static void storeMarkup(DicomObject sC, LineMarkupVisual lmv) {
		LineMarkup markup = lmv.getMarkup();
		TrafoStack tStackRen = lmv.tStackRen;

		Point3d pts [] = markup.getPoints();
		// With fewer than two points nothing is written.
		if ( pts == null || pts.length < 2 ) return;

		// The layer sequence is created only when absent; an existing one is left as found,
		// without checking for "usr".
		DicomElement glSeq = sC.get(Tag.GraphicLayerSequence);
		if ( glSeq == null ) {
			glSeq = sC.putSequence(Tag.GraphicLayerSequence);
			DicomObject gl = glSeq.addDicomObject(new BasicDicomObject());
			gl.putString(Tag.GraphicLayer, VR.CS, "usr");
			gl.putInts(0x00700067, VR.US, new int [] {65535, 65535, 65535});	// (0070,0067) Graphic Layer Recommended Display RGB Value
		}

		DicomElement gas = sC.get(Tag.GraphicAnnotationSequence);
		if ( gas == null ) gas = sC.putSequence(Tag.GraphicAnnotationSequence);
		// Each call appends a new annotation item, so storing twice gives two entries.
		DicomObject ga = gas.addDicomObject(new BasicDicomObject());
		ga.putString(Tag.GraphicLayer, VR.CS, "usr");

		DicomElement cgs = ga.get(0x00700209);	// (0070,0209) Compound Graphic Sequence
		if ( cgs == null ) cgs = ga.putSequence(0x00700209);
		DicomObject go = cgs.addDicomObject(new BasicDicomObject());
		// The compound graphic is keyed by the markup uid.
		go.putInt(0x00700226, VR.UL, markup.getUid());	// (0070,0226) Compound Graphic Instance ID
		go.putString(0x00700282, VR.CS, "PIXEL");	// (0070,0282) Compound Graphic Units
		go.putInt(Tag.GraphicDimensions, VR.US, 2);
		go.putInt(Tag.NumberOfGraphicPoints, VR.US, 2);
		go.putString(0x00700294, VR.CS, "RANGELINE");	// (0070,0294) Compound Graphic Type

		// The visual's renderer trafo stack maps the patient points back into data coordinates.
		PatientSpaceTrafo pTra = tStackRen.getPatientSpaceTrafo();
		Matrix4d pa2da = pTra.getPatientToData();
		// Only x and y are kept, so gd holds two floats per point; e.g. data point (10.0, 20.0, z)
		// is written as 11.0, 21.0.
		float gd [] = new float [pts.length<<1];
		int gdCnt = 0;
		Point3d pt;
		for(int p = 0; p < pts.length; ++p) {
			pt = new Point3d(pts[p]);
			pa2da.transform(pt);		// adjust original image coordinates
			gd[gdCnt++] = (float)pt.x + 1f;	// 1-based coordinate system
			gd[gdCnt++] = (float)pt.y + 1f;
		}
		go.putFloats(Tag.GraphicData, VR.FL, gd);
	}
}
