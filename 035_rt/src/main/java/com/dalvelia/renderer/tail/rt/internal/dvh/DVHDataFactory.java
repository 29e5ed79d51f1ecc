package com.dalvelia.renderer.tail.rt.internal.dvh;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeChecker;
import com.dalvelia.renderer.vol.util.RTUtils;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point2d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Builds DVH data, preferring the DVH stored in the dose file, then computing one from the
 * structure set, and finally falling back to an empty "Not available" set.
 */
public class DVHDataFactory {

	/**
	 * The tolerance, in Gy, for matching the stored metrics against the doses at the bin edges.
	 */
	protected static final double Tol = 0.5;
	
	public static DVHData create(List<IInstance> instances, String chan, DVHWarning warn) {
		DVHData dvhData = createFromSeq(instances, warn);
		if (dvhData == null)
			dvhData = createFromStruct(instances, chan);
		if (dvhData == null)
			dvhData = new DVHData("Not available", 0.0);
		return dvhData;
	}

	protected static DVHData createFromStruct(List<IInstance> instances, String chan) {
		//create dvh from struct, references may be missing (in this case this func returns null)
		IInstance rtStruct = RTUtils.getStruct(instances.get(0));
		if (rtStruct == null)
			return null;
		List<IInstance> imgs = RTUtils.getReferencedImages(rtStruct);
		if (imgs == null)
			return null;
		return new DVHComputation(rtStruct, instances, imgs).createDVHData(chan);
	}

	protected static DVHData createFromSeq(List<IInstance> instances, DVHWarning warn) {
		DicomObject dcm = instances.get(0).getDicomObject();
		DicomElement dvhSeq = dcm.get(Tag.DVHSequence);
		// check for DVH sequence
		if (dvhSeq == null || dvhSeq.isEmpty())
			return null;

		IVolume vol = VolumeChecker.accessVolume(instances);

		double presDose = RTUtils.referenceDoseCGy(instances.get(0), vol) / 100.0;

		DVHData data = new DVHData("Stored", presDose);

		IInstance struct = RTUtils.getStruct(instances.get(0));
		//struct not linked -> warning
		if(struct == null) {
			// The stored DVH is still used, but names and colors fall back to "ROI n" and white.
			warn.type = "DVHNotLinked";
			warn.msg = "@DVHNotLinked";
		}

		//process all dvh elements
		for (int i = 0; i < dvhSeq.countItems(); i++) {
			DicomObject dvhObj = dvhSeq.getDicomObject(i);
			String type = dvhObj.getString(Tag.DVHType);
			double scale = dvhObj.getDouble(Tag.DVHDoseScaling);
			double[] dvhData = dvhObj.getDoubles(Tag.DVHData);
			Point2d params = new Point2d();
			Point2d[] bins = null;
			//check dvh type (could be cum or diff)
			if ("CUMULATIVE".equals(type))
				bins = calculateCumulative(dvhData, scale, params);
			else if ("DIFFERENTIAL".equals(type))
				bins = calculateDifferential(dvhData, scale, params);
			if (bins == null)
				continue;
			// The last bin's x value is the lower edge of that bin, not the accumulated dose in
			// params.x.
			double maxDose = bins[bins.length - 1].x;
			double volTotal = params.y;

			//get roi number from sequence
			DicomObject refStruct = dvhObj.getNestedDicomObject(Tag.DVHReferencedROISequence);
			int roiNr = refStruct.getInt(Tag.ReferencedROINumber);
			//default name and color if struct cannot be resolved
			String name = "ROI " + roiNr;
			Color color = Color.white;
			//get dvh metrics (min, max and mean in % and cGy)
			double min = dvhObj.getDouble(Tag.DVHMinimumDose);
			double mea = dvhObj.getDouble(Tag.DVHMeanDose);
			double max = dvhObj.getDouble(Tag.DVHMaximumDose);

			if(struct != null) {
				//resolve contourname using roi number from sequence and struct
				DicomObject str = resolveStructure(struct, roiNr);
				if(str != null)
					name = str.getString(Tag.ROIName);

				//resolve color from contour sequence
				DicomObject con = resolveContour(struct, roiNr);
				if(con != null)
					color = resolveContourColor(con);
			}
			//plausibility check in case of invalid tags or wrong data in metadata
			double[] corr = checkPlausibility(bins, maxDose, presDose, min, mea, max);
			if(corr != null) {
				min = corr[0];
				mea = corr[1];
				max = corr[2];
			}
			//create dvh object
			DVHData.DVHObj obj = new DVHData.DVHObj(volTotal, maxDose, bins, name, min, mea, max, color);
			//add object to data
			data.add(obj);
		}
		return data;
	}
	
	/**
	 * DVHData holds pairs of bin width and volume. Each point is placed at the lower edge of its
	 * bin, e.g. widths 1,1 and volumes 10,4 give the points (0,1.0) and (1,0.4).
	 */
	protected static Point2d[] calculateCumulative(double[] dvhData, double scale, Point2d params) {
		int len = dvhData.length / 2;
		double doseAccu = 0.0;
		//total volume is the volume of the first cumulative bin
		double volTotal = dvhData[1];
		Point2d[] bins = new Point2d[len];
		for (int b = 0; b < len; b++) {
			double dose = dvhData[2 * b] * scale;
			double volu = dvhData[2 * b + 1] / volTotal;
			bins[b] = new Point2d(doseAccu, volu);
			doseAccu += dose;
		}
		
		params.x = doseAccu;
		params.y = volTotal;
		
		return bins;
	}
	
	/**
	 * The volume of each bin is subtracted after its point is added, so the first point still
	 * includes that bin: volumes 6,4 give the fractions 1.0 and then 0.4.
	 */
	protected static Point2d[] calculateDifferential(double[] dvhData, double scale, Point2d params) {
		int len = dvhData.length / 2;
		double doseAccu = 0.0;
		double volTotal = 0.0;
		for (int b = 0; b < len; b++) 
			volTotal += dvhData[2 * b + 1];
		double vol = volTotal;
		Point2d[] bins = new Point2d[len];
		for (int b = 0; b < len; b++) {
			double dose = dvhData[2 * b] * scale;
			double volu = vol / volTotal;
			bins[b] = new Point2d(doseAccu, volu);
			vol -= dvhData[2 * b + 1];
			doseAccu += dose;
		}
		
		params.x = doseAccu;
		params.y = volTotal;
		
		return bins;
	}
	
	protected static DicomObject resolveStructure(IInstance struct, int roiNr) {
		DicomElement strSeq = struct.getDicomObject().get(Tag.StructureSetROISequence);
		if (strSeq == null || strSeq.isEmpty()) 
			return null;
		for (int i = 0; i < strSeq.countItems(); i++) {
			DicomObject str = strSeq.getDicomObject(i);
			if (str.getInt(Tag.ROINumber) == roiNr)
				return str;
		}
		return null;
	}

	protected static DicomObject resolveContour(IInstance struct, int roiNr) {
		DicomElement conSeq = struct.getDicomObject().get(Tag.ROIContourSequence);
		if (conSeq == null || conSeq.isEmpty())
			return null;
		for (int i = 0; i < conSeq.countItems(); i++) {
			DicomObject str = conSeq.getDicomObject(i);
			if (str.getInt(Tag.ReferencedROINumber) == roiNr)
				return str;
		}
		return null;
	}

	protected static Color resolveContourColor(DicomObject dcm) {
		int[] rgb = dcm.getInts(Tag.ROIDisplayColor);
		if(rgb == null)
			return Color.white;
		// Assumes the display color has at least three components, each in the range 0 to 255.
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Returns null when the metrics agree with the bins. Otherwise it returns corrected min, mean
	 * and max in Gy, either rescaled from a percentage of the reference dose or derived from the
	 * bins.
	 */
	protected static double[] checkPlausibility(Point2d[] bins, double maxDose, double refDose, double min, double mea, double max) {
		/*plausibility check and repair (does the data in DVH metrics match
		  the doses at the first and last bin)*/
		int idx;
		// The minimum dose is taken as the start of the first bin where the volume fraction drops
		// below its starting value.
		for(idx = 1; idx < bins.length; idx++)
			if(bins[idx - 1].y != bins[idx].y)
				break;
		double minDose = bins[idx - 1].x;
		
		//numbers match the bins -> nothing to correct
		if(Math.abs(max - maxDose) < Tol && Math.abs(min - minDose) < Tol)
			return null;
		
		//test if numbers in percent
		double minDosePer = min / 100.0 * refDose;
		double meaDosePer = mea / 100.0 * refDose;
		double maxDosePer = max / 100.0 * refDose;
		
		if(Math.abs(maxDosePer - maxDose) < Tol && Math.abs(minDosePer - minDose) < Tol)
			return new double[] {minDosePer, meaDosePer, maxDosePer}; //number were in percent
		
		//compute mean dose from the bins
		double meaDose = 0.0;
		// The mean is the sum over bins of each bin's volume-fraction drop times its lower-edge
		// dose, so it slightly underestimates the true mean.
		for(int i = 1; i < bins.length; i++)
			meaDose += (bins[i - 1].y - bins[i].y) * bins[i - 1].x;
		
		return new double[] {minDose, meaDose, maxDose}; //absolute doses were wrong
	}
}
