package com.dalvelia.seg.contour;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IPlanarContour;
import com.dalvelia.seg.MaskVisualProperties;

import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Draws the volume's "contours" add-on into an ARGB display buffer, one line per contour.
 */
public class ContourResampler {
	
	protected IVolume vol;
	
	public ContourResampler(IVolume vol) {
		this.vol = vol;
	}
	
	/**
	 * Draw all available contours lying in the display plane.
	 * 
	 * @param dst
	 * @param dWidth
	 * @param dHeight
	 * @param sWidth
	 * @param sHeight
	 * @param col
	 * @param row
	 * @param available
	 * @param dataToDisplay
	 */
	public void resample(int dst[], int dWidth, int dHeight, int sWidth, int sHeight, Vector3d col, Vector3d row, Set<String> available, Matrix4d dataToDisplay) {
		if(available==null) {
			return;
		}
		List<IPlanarContour> contours = (List<IPlanarContour>)vol.getAddOn("contours");
		Vector3d norm = new Vector3d();
		
		if(contours==null) {
			return;
		}
		for(int i=0;i<contours.size();i++) {
			IPlanarContour contour = contours.get(i);
			// skip if contour is not currently part of the consistent and available contour set
			if(!available.contains(contour.getId())) {
				continue;
			}
			// skip if not enabled
			if(!contour.getProperties().isEnabled()) {
				continue;
			}
			// skip if type not shown
			if(contour.getProperties().getRed()<0) {
				continue;
			}
			// skip if transparent
			if(contour.getProperties().getAlpha()<0.0f) {
				continue;
			}
			// check if contour lies in plane
			Vector3d contourNormalVector = contour.getNormalVector();
			if(contourNormalVector!=null) {
				norm.cross(col, row);
				norm.normalize();
				// plus minus 0.1 degree
				if(Math.abs(norm.dot(contourNormalVector)) > Math.cos( (Math.PI/180) * 0.1) ) {
					resample(dst, dWidth, dHeight, contour, dataToDisplay);
				}
			} else {
				System.out.println("Contour with undefined plane vector ignored!");
			}
		}
	}

	/**
	 * Draw a single contour.
	 * 
	 * @param dst
	 * @param dWidth
	 * @param dHeight
	 * @param contour
	 * @param dataToDisplay
	 */
	protected void resample(int dst[], int dWidth, int dHeight, IPlanarContour contour, Matrix4d dataToDisplay) {
		// determine display depth tolerance
		Point3d origin = new Point3d(0.0, 0.0, 0.0);
		dataToDisplay.transform(origin);
		Point3d	zDir = new Point3d(0.0, 0.0, 1.0);
		dataToDisplay.transform(zDir);
		
		origin.sub(zDir);
		// Half the display-space length of one data unit along z, plus 1%, so a point counts as on
		// the slice within half a slice step. Example: a unit z step mapping to length 2.0 gives
		// epsilon 1.01.
		double epsilon = new Vector3d(origin.x, origin.y, origin.z).length() / 2.0 * 1.01;
		
		// get contour bounding box
		Point3d bBox[] = contour.getBoundingBox();
		
		if(bBox!=null) {
			Point3d bBoxMin = new Point3d(bBox[0]);
			Point3d bBoxMax = new Point3d(bBox[1]);
			dataToDisplay.transform(bBoxMin);
			dataToDisplay.transform(bBoxMax);
			// check if bounding box is completely placed behind or in front of the slice
			if(Math.abs(bBoxMin.z)>epsilon && Math.abs(bBoxMax.z)>epsilon && 
			   Math.signum(bBoxMin.z)==Math.signum(bBoxMax.z)) {
				return;
			}
		}
		Point3d[] dataContourPoints = contour.getContourPoints();
		if(dataContourPoints==null) {
			return;
		}
		Point3d[] displayContourPoints = new Point3d[dataContourPoints.length];
		// transform to display space
		for(int i=0;i<dataContourPoints.length;i++) {
			displayContourPoints[i] = new Point3d(dataContourPoints[i]);
			dataToDisplay.transform(displayContourPoints[i]);
		}
		// get color
		int color;
		MaskVisualProperties cvp = contour.getProperties();
		if(cvp!=null) {
			// Packs alpha into the top byte (alpha 1.0 gives 255) and red, green, blue below it;
			// each is masked to 8 bits so a value outside 0..255 cannot spill into a neighbouring
			// channel.
			color = 
				(((int)(cvp.getAlpha()*255.0f) & 0xff) << 24) + 
				((cvp.getRed() & 0xff) << 16) +
				((cvp.getGreen() & 0xff) << 8) +
				((cvp.getBlue() & 0xff));
		} else {
			// Opaque red when the contour has no properties.
			color = 0xffff0000;
		}
		
		connectContourPointsBresenham(dst, dWidth, dHeight, displayContourPoints, color, epsilon);
	}
	
	private void connectContourPointsBresenham(int[] slab, int dWidth, int dHeight, Point3d[] pts, int color, double epsilon) {
		// resample
		int lX = (int)(pts[pts.length-1].x+0.5);
		int lY = (int)(pts[pts.length-1].y+0.5);
		for(int i=0;i<pts.length;i++) {
			// Points off the slice are skipped without moving the last point, so the next on-slice
			// point links to the previous on-slice point across the gap.
			if(Math.abs(pts[i].z)>epsilon) {
				continue;
			}
			int vX = (int)(pts[i].x+0.5);
			int vY = (int)(pts[i].y+0.5);
			int pX = lX;
			int pY = lY;
			lX = vX;
			lY = vY;
			int dx = Math.abs(pX-vX);
			int dy = Math.abs(pY-vY);
			// Steps run from the current point back toward the previous one, which is why the
			// signs look reversed.
			int sx = vX>pX ? -1 : 1; // x step
			int sy = vY>pY ? -1 : 1; // y step
			int err = dx - dy;
			while(true) {
				if(vX==pX && vY==pY) {
					break;
				}
				int e2 = 2 * err;
				if(e2>-dy) {
					err = err - dy;
					vX = vX+sx;
				}
				if(e2<dx) {
					err = err + dx;
					vY = vY+sy;
				}
				// Border pixels are skipped, which keeps the 2x2 writes below at x+1 and y+1
				// inside the buffer.
				if(vX<=0 || vY<=0 || vX>=dWidth-1 || vY>=dHeight-1) {
					continue;
				}
				// Three pixels per step give a line about two pixels thick.
				slab[vX + vY * dWidth] = color;
				slab[vX + 1 + vY * dWidth] = color;
				slab[vX + (vY + 1) * dWidth] = color;
			}
		}
	}
}
