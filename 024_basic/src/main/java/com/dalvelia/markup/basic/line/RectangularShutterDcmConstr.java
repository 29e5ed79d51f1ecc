/*
 * Restores a rectangular shutter from a DICOM object as a four-point PolylineMarkup. The four edge
 * positions become corners in 0-based data coordinates. These corners are moved into patient space
 * and set in order around the rectangle, then the style is restored.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.basic.ShutterDcmConstr;
import com.dalvelia.markup.basic.circle.CircleMarkupVisual;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;

public class RectangularShutterDcmConstr extends ShutterDcmConstr {

	@Override
	public IMarkup restoreMarkup(int uid, String scope,
			PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		PolylineMarkup markup = new PolylineMarkup(uid, scope, pTrafo, layer);
		restoreGraData(markup, graAno);
		restoreStyle(markup, graAno);
		return markup;
	}

	protected void restoreGraData(InteractiveMarkup markup, DicomObject graAno) {

		// (0018,1602..1608) shutter left/right vertical and upper/lower horizontal edges
		int lvE = graAno.getInt(0x00181602);
		int rvE = graAno.getInt(0x00181604);
		int uhE = graAno.getInt(0x00181606);
		int lhE = graAno.getInt(0x00181608);
		PatientSpaceTrafo pTra = markup.getPatientSpaceTrafo();
		Matrix4d da2pa = pTra.getDataToPatient();

		// Edges are 1-based, so 1 is subtracted; e.g. left 1, right 512, upper 1, lower 256 give
		// corners (0,0), (511,0), (511,255), (0,255), in that order.
		Point3d tl = new Point3d(lvE - 1, uhE - 1, 0);
		Point3d tr = new Point3d(rvE - 1, uhE - 1, 0);
		Point3d br = new Point3d(rvE - 1, lhE - 1, 0);
		Point3d bl = new Point3d(lvE - 1, lhE - 1, 0);
		da2pa.transform(tl);
		da2pa.transform(tr);
		da2pa.transform(br);
		da2pa.transform(bl);

		// Corners go in at ascending indexes after the −1 call, as for a polygonal shutter; the
		// top-left corner is not repeated at the end.
		markup.modify(-1, new Point3d());
		markup.modify(0, tl);
		markup.modify(1, tr);
		markup.modify(2, br);
		markup.modify(3, bl);
	}

	public static void storeMarkup(DicomObject sc, CircleMarkupVisual cmv) {
	}
}
