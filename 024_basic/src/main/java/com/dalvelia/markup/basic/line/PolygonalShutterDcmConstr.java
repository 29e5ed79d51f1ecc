/*
 * Restores a polygonal shutter from a DICOM object as a PolylineMarkup. The vertex list is read as
 * row and column pairs and turned into 0-based data coordinates. Each vertex is then moved into
 * patient space and set into the markup point by point, after which the style is restored.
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

public class PolygonalShutterDcmConstr extends ShutterDcmConstr {

	@Override
	public IMarkup restoreMarkup(int uid, String scope,
			PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		PolylineMarkup markup = new PolylineMarkup(uid, scope, pTrafo, layer);
		restoreGraData(markup, graAno);
		restoreStyle(markup, graAno);
		return markup;
	}

	protected void restoreGraData(InteractiveMarkup markup, DicomObject graAno) {

		// (0018,1620) Vertices of the Polygonal Shutter, stored as row/column pairs
		int[] vertices = graAno.getInts(0x00181620);
		PatientSpaceTrafo pTra = markup.getPatientSpaceTrafo();
		Matrix4d da2pa = pTra.getDataToPatient();

		// Each pair (row, column) becomes x = column − 1, y = row − 1, e.g. 5, 10 gives (9, 4, 0).
		Point3d[] pts = new Point3d[vertices.length / 2];
		for (int i = 0; i < vertices.length; i += 2) {
			pts[i / 2] = new Point3d(vertices[i + 1] - 1,
					vertices[i] - 1, 0);
		}
		for (int i = 0; i < pts.length; i++) {
			da2pa.transform(pts[i]);
		}

		// Index −1 goes first, then vertices at ascending indexes; in PolylineMarkup an index past
		// the end grows the array, and a vertex set there that equals the first point marks the
		// polyline closed.
		markup.modify(-1, new Point3d());
		for (int i = 0; i < pts.length; i++) {
			markup.modify(i, pts[i]);
		}
	}

	public static void storeMarkup(DicomObject sc, CircleMarkupVisual cmv) {
	}
}
