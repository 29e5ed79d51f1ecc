/*
 * Computes circle measurements. Radius, circumference and area come from the patient-space points.
 * Minimum, maximum, mean and sample standard deviation come from the unsigned 16-bit pixels inside
 * the circle. A percentage gap between the exact and the pixel-counted area is also kept. Rows are
 * scanned outward from the center in data coordinates, in two passes.
 */
package com.dalvelia.markup.basic.circle;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CircleMarkupProperties {
	
	double radius;
	double circ;
	double area;
	double err;
	
	double min, max, avg, std;
	
	/**
	 * Running totals shared by both passes; min starts at Integer.MAX_VALUE and stays there if no
	 * pixel falls inside the image.
	 */
	private final static class Count { 
		public int cnt = 0;
		public int min = Integer.MAX_VALUE, max = 0;
		public long avg = 0;
		public double std;
	}

	public void updateValues(Point3d[] patientPoints, TrafoStack tStack, IInstance inst) {
		
		// measures (geometry)
		radius = 0;
		// Sums the distances between consecutive points. For center (0,0,0) and rim (3,4,0) the
		// radius is 5, the circumference about 31.4 and the area about 78.5.
		for(int i=0; i<patientPoints.length-1; i++)
			radius += patientPoints[i].distance(patientPoints[i+1]);
		circ = 2 * radius * Math.PI;
		area = radius * radius * Math.PI;
		
		// get data reference
		IPixelContainer cont = inst.getPixelContainer();
		if(cont == null) return;
		Object obj = cont.getPixels();
		if(!(obj instanceof short[])) return;
		short[] pixs = (short[])obj;
		
		// create "center" and "top" points in both coordinate systems
		Point3d patCtr = patientPoints[0];
		Point3d patTop = new Point3d(patCtr.x, patCtr.y - radius, 0.0);
		Point3d datCtr = new Point3d(patCtr.x, patCtr.y, 0.0);	
		Point3d datTop = new Point3d(patTop.x, patTop.y, 0.0);
		
		Matrix4d pa2da = tStack.getPatientSpaceTrafo().getPatientToData();
		Matrix4d da2pa = tStack.getPatientSpaceTrafo().getDataToPatient();
		pa2da.transform(datCtr);
		pa2da.transform(datTop);
		
		// determine half diameter in data coordinate system
		int datHalfHeight = (int)(Math.abs(datTop.y - datCtr.y) + 0.499999);	// +0.5 for rounding
		int pixW = tStack.getPatientSpaceTrafo().getXSize(), pixH = tStack.getPatientSpaceTrafo().getYSize();
		
		Vector3d patX = new Vector3d();
		Count count = new Count();
		
		int datY;
		for(datY=0; datY < datHalfHeight; datY++) {
			patX.y = datY;
			da2pa.transform(patX);
			// Half chord at this row from r² − y² in patient units, converted back to data
			// columns.
			patX.x = Math.sqrt(radius*radius - patX.y*patX.y);
			pa2da.transform(patX);
			
			doBasic((int)(datCtr.x - patX.x), (int)(datCtr.x + patX.x), (int)(datCtr.y + datY), pixs, pixW, pixH, count);
			if(datY != 0) {
				doBasic((int)(datCtr.x - patX.x), (int)(datCtr.x + patX.x), (int)(datCtr.y - datY), pixs, pixW, pixH, count);
			}
		}
		
		// Integer division: a sum of 1000 over 3 pixels gives 333.
		count.avg = count.cnt > 0 ? count.avg / count.cnt : 0;
		
		for(datY=0; datY < datHalfHeight; datY++) {
			patX.y = datY;
			da2pa.transform(patX);
			patX.x = Math.sqrt(radius*radius - patX.y*patX.y);
			pa2da.transform(patX);
			
			doStdDv((int)(datCtr.x - patX.x), (int)(datCtr.x + patX.x), (int)(datCtr.y + datY), pixs, pixW, pixH, count);
			if(datY != 0) {
				doStdDv((int)(datCtr.x - patX.x), (int)(datCtr.x + patX.x), (int)(datCtr.y - datY), pixs, pixW, pixH, count);
			}
		}
		
		// Sample deviation over n−1: values 1 and 3 give mean 2 and sqrt(2/1) ≈ 1.41.
		count.std = count.cnt > 1 ? Math.sqrt(count.std / (count.cnt-1)) : 0;
		
		// get value trafo
		IValueTrafo valTra = inst.getValueTrafo();
		min = valTra.da2lo(count.min);
		max = valTra.da2lo(count.max);
		avg = valTra.da2lo((int)(count.avg + 0.49999));
		// Subtracting da2lo(0) removes the intercept of a linear value trafo, so only the slope
		// scales the deviation.
		std = valTra.da2lo((int)(count.std + 0.49999)) - valTra.da2lo(0);
		
		double discrete = ((double)count.cnt) * tStack.getPatientSpaceTrafo().getInfo().getXSpacing() *  tStack.getPatientSpaceTrafo().getInfo().getYSpacing();
		// For example, area 100 with 95 pixels at 1×1 spacing gives 5 percent.
		err = (Math.abs(area - discrete) / area)*100;
	}
	
	private static final void doBasic(int xf, int xt, int y, short[] pixs, int pixW, int pixH, Count count) {
		
		if(y < 0) return;
		if(y >= pixH) return;
		if(xf < 0) xf = 0;
		if(xt > pixW) xt = pixW; 
		
		for(int x=xf; x<xt; x++) {
			// Reads shorts as unsigned from the row-major array, so (short)-1 counts as 65535.
			int val = pixs[x + y*pixW] & 0xffff;
			if(val > count.max) count.max = val;
			if(val < count.min) count.min = val;
			count.avg += val;
		}
		count.cnt += Math.max(xt-xf, 0);
	}
	
	private static final void doStdDv(int xf, int xt, int y, short[] pixs, int pixW, int pixH, Count count) {
		
		if(y < 0) return;
		if(y >= pixH) return;
		if(xf < 0) xf = 0;
		if(xt > pixW) xt = pixW; 
		
		for(int x=xf; x<xt; x++) {
			int val = pixs[x + y*pixW] & 0xffff;
			// Uses count.avg from the first pass and leaves cnt untouched.
			count.std += (val - count.avg)*(val - count.avg);
		}
	}
	
}
