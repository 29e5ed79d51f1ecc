package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Builds a fixed hanging protocol for reconstructed NM tomo series (slice volumes), like the recon
 * gated tomo one: four tiled comparison strips (group 1), four cine cells (group 2) and three MPR
 * planes with a MIP of image set 1 (group 3).
 */
public class ApplicationNMReconTomo implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1057");
		hp.putString(Tag.HangingProtocolName, VR.SH, "NM-R.Tomo");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, "Display Recon Tomo NM Images");
		hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");

		// One item for the modality NM and one for the image type RECON TOMO.
		DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
		defSeq.addDicomObject(new BasicDicomObject()).putString(Tag.Modality, VR.CS, "NM");
		defSeq.addDicomObject(new BasicDicomObject()).putString(Tag.ImageType, VR.CS, "RECON TOMO");

		// The slices of a recon tomo instance differ only along the slice vector, which is the
		// axis they are sorted by, so each instance becomes one image set.
		DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);
		DicomObject sel = iss.addDicomObject(new BasicDicomObject()).putSequence(Tag.ImageSetSelectorSequence)
				.addDicomObject(new BasicDicomObject());
		sel.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel.putInt(Tag.SelectorAttribute, VR.AT, Tag.SOPInstanceUID);

		DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
		// Display sets 1 to 4: full-width strips of six slices, image sets 1 to 4.
		for (int i = 0; i < 4; i++) {
			DicomObject ds = displaySet(dss, i + 1, 1, i + 1, "Hot.Iron", "Comparison",
					new double[] { 0, i * 0.25, 1, (i + 1) * 0.25 }, "TILED");
			DicomObject ibx = ds.get(Tag.ImageBoxesSequence).getDicomObject();
			ibx.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 6);
			ibx.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
			alongAxis(ds);
		}
		// Display sets 5 to 8: the same image sets, one slice at a time in the quadrants.
		double[][] quadrants = { { 0, 0, 0.5, 0.5 }, { 0.5, 0, 1, 0.5 }, { 0, 0.5, 0.5, 1 }, { 0.5, 0.5, 1, 1 } };
		for (int i = 0; i < 4; i++) {
			DicomObject ds = displaySet(dss, i + 5, 2, i + 1, "Hot.Iron", "Cine", quadrants[i], "TILED");
			DicomObject ibx = ds.get(Tag.ImageBoxesSequence).getDicomObject();
			ibx.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
			ibx.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
			alongAxis(ds);
		}
		// Display sets 9 to 11: axial, sagittal and coronal MPR of image set 1; 12: its MIP.
		String[][] orientations = { { "L", "P" }, { "P", "F" }, { "L", "F" }, { "L", "F" } };
		for (int i = 0; i < 4; i++) {
			DicomObject ds = displaySet(dss, i + 9, 3, 1, (i < 3) ? "Hot.Iron" : "Hot.Iron-S", "MPR", quadrants[i], "PROCESSED");
			ds.putString(Tag.ReformattingOperationType, VR.CS, (i < 3) ? "MPR" : "3D_RENDERING");
			ds.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, orientations[i]);
			if (i == 3) {
				ds.putString(Tag.ThreeDRenderingType, VR.CS, "MIP");
			}
		}

		// The strips scroll together, and so do the cine cells; the MPR planes scroll alone.
		DicomElement scs = hp.putSequence(Tag.SynchronizedScrollingSequence);
		scs.addDicomObject(new BasicDicomObject()).putInts(Tag.DisplaySetScrollingGroup, VR.US, new int[] { 1, 2, 3, 4 });
		scs.addDicomObject(new BasicDicomObject()).putInts(Tag.DisplaySetScrollingGroup, VR.US, new int[] { 5, 6, 7, 8 });

		DicomElement navi = hp.putSequence(Tag.NavigationIndicatorSequence);
		DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
		n1.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 1, 2, 3, 4 });
		n1.putStrings(n1.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET", "CINE" });
		DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
		n2.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 5, 6, 7, 8 });
		n2.putStrings(n2.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET", "CINE" });
		navi.addDicomObject(new BasicDicomObject()).putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 9, 10, 11 });

		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor" });
		hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });
		hp.putString(Tag.HangingProtocolUserGroupName, VR.LO, "Patientservice");

		return hp;
	}

	/**
	 * Adds a display set with a single image box of the given position and layout type.
	 */
	private static DicomObject displaySet(DicomElement dss, int nr, int group, int imageSet, String voi, String label,
			double[] pos, String layout) {
		DicomObject ds = dss.addDicomObject(new BasicDicomObject());
		ds.putInt(Tag.DisplaySetNumber, VR.US, nr);
		ds.putInt(Tag.DisplaySetPresentationGroup, VR.US, group);
		ds.putInt(Tag.ImageSetNumber, VR.US, imageSet);
		ds.putString(Tag.VOIType, VR.CS, voi);
		ds.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, label);
		DicomObject ibx = ds.putSequence(Tag.ImageBoxesSequence).addDicomObject(new BasicDicomObject());
		ibx.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibx.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, pos);
		ibx.putString(Tag.ImageBoxLayoutType, VR.CS, layout);
		return ds;
	}

	private static void alongAxis(DicomObject ds) {
		DicomObject sort = ds.putSequence(Tag.SortingOperationsSequence).addDicomObject(new BasicDicomObject());
		sort.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort.putString(Tag.SortingDirection, VR.CS, "INCREASING");
	}

}
