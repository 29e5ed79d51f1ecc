/*
 * Converts angle markups between DICOM presentation-state data and AngleMarkup. restoreMarkup
 * builds the markup and hands point and style restoring to the base helpers. storeMarkup appends
 * one compound graphic item of type ANGLE, holding four 1-based pixel points, to the given object.
 * It first creates the graphic layer and annotation sequences when they are missing.
 */
package com.dalvelia.markup.basic.angle;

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

public class AngleMarkupDcmConstr extends InteractiveMarkupDcmConstr {

	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		AngleMarkup markup=new AngleMarkup(uid, scope, pTrafo, layer);
		
		super.restoreGraData(markup, graAno); //restores the points
		super.restoreStyle(markup, graAno); //line width, fill, etc.
		
		return markup;
	}
	
	public static void storeMarkup(DicomObject sc, AngleMarkupVisual lmv) {
		AngleMarkup markup=lmv.getMarkup();
		TrafoStack tStackRen=lmv.tStackRen;

		Point3d[] pts = markup.getPoints();
		// Nothing is written for an angle that does not yet have all four points set.
		if (pts==null || pts.length<4 || !markup.isCreated()) return; //all 4 points of the angle are required

		{
			DicomElement glSeq=sc.get(Tag.GraphicLayerSequence);
			// The "usr" layer is only defined when the layer sequence is absent; an existing
			// sequence is reused unchanged.
			if (glSeq==null) {
				glSeq=sc.putSequence(Tag.GraphicLayerSequence);
				
				DicomObject gl=glSeq.addDicomObject(new BasicDicomObject());
				gl.putString(Tag.GraphicLayer, VR.CS, "usr");
				gl.putInts(0x00700067, VR.US, new int[] {0xFFFF, 0xFFFF, 0xFFFF}); //Graphic Layer Recommended Display RGB Value
			}
			DicomElement gas=sc.get(Tag.GraphicAnnotationSequence);
			if (gas==null) {
				gas=sc.putSequence(Tag.GraphicAnnotationSequence);
			}
			
			// A new annotation item is added on every call, so storing two angles gives two items.
			DicomObject ga=gas.addDicomObject(new BasicDicomObject());
			ga.putString(Tag.GraphicLayer, VR.CS, "usr");

			DicomElement cgs=ga.get(0x00700209); //Compound Graphic Sequence
			if (cgs==null) {
				cgs=ga.putSequence(0x00700209);
			}
			
			DicomObject go=cgs.addDicomObject(new BasicDicomObject());
			
			go.putInt(0x00700226, VR.UL, markup.getUid()); //Compound Graphic Instance ID

			go.putString(0x00700282, VR.CS, "PIXEL"); //Compound Graphic Units
			go.putInt(Tag.GraphicDimensions, VR.US, 2); //Graphic Dimensions
			go.putInt(Tag.NumberOfGraphicPoints, VR.US, 4);
			go.putString(0x00700294, VR.CS, "ANGLE"); //Compound Graphic Type

			//Point coordinates
			//calibration by the patient space transformation available in TStack
			PatientSpaceTrafo pTra=tStackRen.getPatientSpaceTrafo();
			Matrix4d pa2da=pTra.getPatientToData();
			float[] gd=new float[pts.length*2];
			int gdCnt=0;
			for (int p=0; p<pts.length; p++) {
				// Copied so that the markup's own patient-space point stays unchanged.
				Point3d pt=new Point3d(pts[p]);
				pa2da.transform(pt);
				
				// The +1 makes data coordinates 1-based, the inverse of the -1 in restoreGraData:
				// data (0,0) is stored as (1,1).
				gd[gdCnt++]=(float)pt.x+1f;
				gd[gdCnt++]=(float)pt.y+1f;
			}
			go.putFloats(Tag.GraphicData, VR.FL, gd);
		}
	}
}
