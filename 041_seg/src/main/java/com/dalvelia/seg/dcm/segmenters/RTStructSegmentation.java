/*
 * Turns an RT Structure Set into smooth masks and planar contours on an image volume, then runs
 * dose segmentation for the linked RT Dose. perform first checks the volume's "smoothmasks"
 * add-on. If masks for this instance already exist, it only re-registers their ids, plus those of
 * the first dose instance's "bitmasks", and returns. Otherwise it matches each ROI contour item by
 * number to a structure-set ROI to get a name, then either loads its mask from storage by id or
 * builds the mask from contour points moved into voxel coordinates. The contour list replaces the
 * "contours" add-on, and checkDoseSeq hands the dose instances to RTDoseSegmentation.
 */
package com.dalvelia.seg.dcm.segmenters;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.util.RTUtils;
import com.dalvelia.seg.DefaultMaskVisualProperty;
import com.dalvelia.seg.IPlanarContour;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.MaskVisualProperties.Style;
import com.dalvelia.seg.contour.PlaneContour;
import com.dalvelia.seg.dcm.DcmSegmentationFactory;
import com.dalvelia.seg.dcm.IDcmSegmentation;
import com.dalvelia.seg.tasks.contourmask.ContourMask;
import com.dalvelia.seg.tasks.mask.CreateSmoothMask;
import com.dalvelia.seg.tasks.mask.LoadSmoothMask;
import com.dalvelia.seg.tasks.mask.StoreSmoothMask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Creates SmoothMasks and PlanarContours for DicomInstances with ROI-Contour-Sequences.  
 * 
 */
public class RTStructSegmentation implements IDcmSegmentation {

	
	/**
	 * Style and transparency apply to the smooth masks; the per-contour outlines are drawn fully
	 * opaque.
	 */
	private static final Style bitMaskStyle = Style.FilledOutline;
	private static final float bitMaskTransparency = 0.5f;
	/**
	 * This ROI name is used when no structure-set item carries the referenced ROI number.
	 */
	private static final String noRoiName = "unknown";
	
	/**
	 * Returns true only when this call builds at least one smooth mask from contour data; the
	 * restart path, stored masks and the dose step all leave it false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean perform(IVolume vol, IInstance inst, PatientSpaceTrafo patientTrafo, Set<String> availableMasks, 
			DefaultMaskVisualProperty visualProperty) {

        // Check if restart and early return
        if (SegUtils.exists(vol, "smoothmasks", inst, availableMasks)) {
	        List<IInstance> doses = RTUtils.getDose(inst);
	        if (doses != null) {
	        	IInstance dose = doses.get(0);
	        	// Only the first dose instance's bit masks are re-registered; the call matters for
	        	// the ids it adds, not for its result.
	        	SegUtils.exists(vol, "bitmasks", dose, availableMasks);
	        }
        	return false;
        }

		long timing = System.nanoTime();
		DicomObject dcm = inst.getDicomObject();
		List<IPlanarContour> contours = new ArrayList<IPlanarContour>();
		boolean updateNeeded = false;

		Matrix4d patientToDataTrafo = patientTrafo.getPatientToData();
		DicomElement structureROISequence = dcm.get(Tag.StructureSetROISequence);
		DicomElement roiContourSequence = dcm.get(Tag.ROIContourSequence);
		String insUid = dcm.getString(Tag.SOPInstanceUID); 

		int nrOfROISequences = roiContourSequence.countItems();
		for (int i = 0; i < nrOfROISequences; i++) {
			String roiName = noRoiName;
			String roiId = insUid;
			DicomObject dcmContourSequence = roiContourSequence.getDicomObject(i);
			int referencedROINumber = Integer.parseInt(dcmContourSequence.getString(Tag.ReferencedROINumber));

			// search RoiName for referencedROINumber
			int numberOfStructureROISequences = structureROISequence.countItems();
			// roiId becomes insUid + "_" + j for each non-matching item before the match. A match
			// at index 0 keeps insUid, a match at index 2 gives insUid_1, and no match leaves
			// insUid_(n-1) with the name "unknown".
			for (int j=0; j<numberOfStructureROISequences; j++) {
				if (structureROISequence.getDicomObject(j).getInt(Tag.ROINumber) == referencedROINumber) {
					DicomObject dcmROISequence = structureROISequence.getDicomObject(j);
					// The display name joins ROI Name and ROI Generation Algorithm with " - ".
					roiName = dcmROISequence.getString(Tag.ROIName) + " - " + dcmROISequence.getString(Tag.ROIGenerationAlgorithm);
					break;
				}
				else
					roiId = insUid + "_" + j;
			}
			// The id is reported even when nothing is stored under it and the item has no
			// contours, in which case no mask is created.
			availableMasks.add(roiId);

			// Try to load previously stored rt struct
			ISmoothMask rtMask = new LoadSmoothMask(roiId).perform(vol, null);
			if (rtMask == null) {
				//load spline curve contour from DICOM rt struct
				DicomElement contourSequence = dcmContourSequence.get(Tag.ContourSequence);
				if (contourSequence != null && contourSequence.countItems() > 0) {
					rtMask = new CreateSmoothMask().perform(vol, roiId, roiName);
					// The color comes from ROI Display Color of the contour item, or the default
					// color if that is absent; its first three values are used as red, green and
					// blue.
					int[] roiColor = dcmContourSequence.getInts(Tag.ROIDisplayColor);
					if (roiColor == null)
							roiColor = visualProperty.getDefaultColor();
					rtMask.setProperties(new MaskVisualProperties(bitMaskTransparency, roiColor[0], roiColor[1], roiColor[2], bitMaskStyle, true));
					int contourCount = contourSequence.countItems();
					Point3d[][] dataPointsList = new Point3d[contourCount][];
					for (int j=0; j<contourCount; j++) {
						// The box starts inverted, with min at +MAX and max at -MAX, so the first
						// point sets both corners; a contour without points keeps it inverted.
						Point3d[] bBox = new Point3d[] {
								new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE),
								new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)};

						DicomObject contour = contourSequence.getDicomObject(j);
						double[] contourPoints = contour.getDoubles(Tag.ContourData);
						if (contourPoints == null)
							contourPoints = new double[0];
						// The point count is clamped to what ContourData holds:
						// NumberOfContourPoints 10 with 27 doubles gives 9 points, and a negative
						// count gives 0.
						int nrOfContourPoints = Math.max(0, Math.min(contour.getInt(Tag.NumberOfContourPoints), contourPoints.length / 3));
						Point3d[] contourPointsData = new Point3d[nrOfContourPoints];

						for (int k=0; k<nrOfContourPoints; k++) {
							contourPointsData[k] = new Point3d(contourPoints[3*k], contourPoints[3*k+1], contourPoints[3*k+2]);
							// Points move from patient coordinates into the volume's data
							// coordinates before the box is updated, so the box is in data
							// coordinates too.
							patientToDataTrafo.transform(contourPointsData[k]);
							// update bounding box (min and max corner)
							if (contourPointsData[k].x < bBox[0].x) 
								bBox[0].x = contourPointsData[k].x;
							if (contourPointsData[k].x > bBox[1].x) 
								bBox[1].x = contourPointsData[k].x;
							if (contourPointsData[k].y < bBox[0].y) 
								bBox[0].y = contourPointsData[k].y;
							if (contourPointsData[k].y > bBox[1].y) 
								bBox[1].y = contourPointsData[k].y;
							if (contourPointsData[k].z < bBox[0].z) 
								bBox[0].z = contourPointsData[k].z;
							if (contourPointsData[k].z > bBox[1].z) 
								bBox[1].z = contourPointsData[k].z;
						}
						dataPointsList[j] = contourPointsData;

						//create PlaneContour and add to contours
						IPlanarContour contourMask = new PlaneContour(roiName +"#"+j, contourPointsData, new Vector3d(0,0,1));
						contourMask.setProperties(new MaskVisualProperties(1.0f, roiColor[0], roiColor[1], roiColor[2]));
						contourMask.setBoundingBox(bBox);
						contours.add(contourMask);
					}
					// All contours of the ROI fill the smooth mask together, and the geometric
					// type of the first contour item is used for all of them.
					rtMask = new ContourMask().perform(vol, rtMask, dataPointsList, contourSequence.getDicomObject(0).getString(Tag.ContourGeometricType));
					// The mask is stored so that a later run finds it through LoadSmoothMask
					// instead of rebuilding it.
					new StoreSmoothMask().perform(vol, rtMask);
					updateNeeded = true;
					System.out.println("RT mask created: " + rtMask.getId() 
							+ " - color (" + rtMask.getProperties().getRed() 
							+ ", " + rtMask.getProperties().getGreen() 
							+ ", " + rtMask.getProperties().getBlue() 
							+ ")");
				}
			}
		}
		// The add-on is replaced on every run that passes the restart check, even with an empty
		// list.
		vol.putAddOn("contours",contours);
		if (!contours.isEmpty()) {
			updateNeeded = true;
			System.out.println(String.valueOf(contours.size()) + " RT contours created in " + (System.nanoTime()-timing)/1000000 + " ms");
		}
		// Dose segmentation runs last, and its outcome is not part of the return value.
		checkDoseSeq(vol, inst, patientTrafo, availableMasks, visualProperty);

		return updateNeeded;
	}


	/**
	 * Picks a segmenter from the factory by the first dose instance and passes the whole dose list
	 * to the list overload; it returns quietly when there is no dose or no segmenter.
	 */
	protected static void checkDoseSeq(IVolume vol, IInstance inst, PatientSpaceTrafo patientTrafo, Set<String> availableMasks, 
			DefaultMaskVisualProperty visualProperty) {

		List<IInstance> dose = RTUtils.getDose(inst);
        if (dose == null)
        	return;
        
        IDcmSegmentation seg = DcmSegmentationFactory.getInstance().getSegmentation(dose.get(0));
        if (seg == null)
        	return;
        ((RTDoseSegmentation) seg).perform(vol, dose, patientTrafo, availableMasks, visualProperty);
	}
}
