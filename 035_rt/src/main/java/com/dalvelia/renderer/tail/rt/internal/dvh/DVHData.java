/*
 * Collects the dose-volume curves of several structures under one method label and one
 * prescription dose, which is held in Gy. Each object passed to add gets that prescription dose,
 * so its getDesc can show min, mean and max as percentages of it. getMaxDose scans all objects
 * once for the largest maxDose and caches the result.
 */
package com.dalvelia.renderer.tail.rt.internal.dvh;

import com.dalvelia.utils.math.QRndDouble;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

public class DVHData {
	public static class DVHObj {
		protected double volume;
		protected double maxDose;
		protected double preDose;
		protected Point2d[] bins;
		protected String name;
		protected double minGy;
		protected double meanGy;
		protected double maxGy;
		protected Color color;
		
		public DVHObj(double volume, double maxDose, Point2d[] bins, String name, double minGy, double meanGy, double maxGy, Color color) {
			this.volume = volume;
			this.maxDose = maxDose;
			this.bins = bins;
			this.name = name;
			this.minGy = minGy;
			this.meanGy = meanGy;
			this.maxGy = maxGy;
			this.color = color;
		}
		
		void setPrescriptionDose(double preDose) {
			this.preDose = preDose;
		}
		
		public Point2d[] getBins() {
			return bins;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * Each Gy value is divided by the prescription dose set in add, e.g. a mean of 30 Gy with
		 * a prescription of 60 Gy gives 50 before rnd1C is applied.
		 */
		public String getDesc() {
			return QRndDouble.rnd1C(minGy / preDose * 100.0) + "%  " +
					QRndDouble.rnd1C(meanGy / preDose * 100.0) + "%  " +
					QRndDouble.rnd1C(maxGy / preDose * 100.0) + "%";
		}
		
		public Color getColor() {
			return this.color;
		}
	}
	
	protected String method;
	protected double preDose;
	protected List<DVHObj> objects = new ArrayList<>();
	/**
	 * The value -1 marks that the maximum has not been computed yet.
	 */
	protected double maxDose = -1.0f;

	public DVHData(String method, double prescriptionDose) {
		this.method = method;
		this.preDose = prescriptionDose;
	}
	
	public String getMethod() {
		return method;
	}
	
	public String getPrescrDose() {
		// The prescription is held in Gy and multiplied back for display, so 60.0 Gy shows as
		// "6000.0 cGy".
		return preDose * 100 + " cGy";
	}
	
	public void add(DVHObj obj) {
		obj.setPrescriptionDose(preDose);
		objects.add(obj);
	}
	
	public List<DVHObj> getObjects() {
		return objects;
	}
	
	public double getMaxDose() {
		// After the first call the cached value is returned, so objects added later do not change
		// it; with no objects the result is 0.
		if(maxDose != -1.0f)
			return maxDose;
		
		double max = 0;
		
		for(int i = 0; i < objects.size(); i++) {
			DVHObj obj = objects.get(i);
			if(obj.maxDose > max)
				max = obj.maxDose;
		}
		
		maxDose = max;
		
		return max;
	}
}
