/*
 * Builds a fixed two-viewport MR Hanging Protocol: T2 images on one half of the display and
 * proton-density images on the other, each in a single tile sorted along the acquisition axis.
 * getHP creates a new DicomObject on each call. It adds definition entries, two image sets
 * selected by Acquisition Contrast and two display sets that point at them by ImageSetNumber, then
 * returns the object.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class ApplicationMR1 implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();

		// The UID is fixed and differs from the one in ApplicationFusion6.
		hp.putString(Tag.SOPInstanceUID, VR.UI,
				"1.3.6.1.4.1.40771.1110");

		hp.putString(Tag.HangingProtocolName, VR.SH, "MR-App 1");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, "3D MRI");
		hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");

		// Three separate definition items: modality MR, image type T2 and image type
		// PROTON_DENSITY, each alone in its own item.
		DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
		DicomObject mrEntry = defSeq.addDicomObject(new BasicDicomObject());
		
		mrEntry.putString(Tag.Modality, VR.CS, "MR");
		DicomObject t2Entry = defSeq.addDicomObject(new BasicDicomObject());
		t2Entry.putString(Tag.ImageType, VR.CS, "T2");		
		DicomObject prEntry = defSeq.addDicomObject(new BasicDicomObject());
		prEntry.putString(Tag.ImageType, VR.CS, "PROTON_DENSITY");		

		// Image sets are numbered by order: set 1 matches Acquisition Contrast T2, and set 2
		// matches PROTON_DENSITY.
		DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);
		// First select T2 
		DicomObject is = iss.addDicomObject(new BasicDicomObject());
		DicomElement isss = is.putSequence(Tag.ImageSetSelectorSequence);
			
		// Acquisition contrast
		DicomObject sel1 = isss.addDicomObject(new BasicDicomObject());
		sel1.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel1.putInt(Tag.SelectorAttribute, VR.AT, Tag.AcquisitionContrast);
		sel1.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
		sel1.putString(Tag.SelectorCSValue, VR.CS, "T2");

		DicomObject is2 = iss.addDicomObject(new BasicDicomObject());
		DicomElement isss2 = is2.putSequence(Tag.ImageSetSelectorSequence);
		DicomObject sel2 = isss2.addDicomObject(new BasicDicomObject());
		sel2.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel2.putInt(Tag.SelectorAttribute, VR.AT, Tag.AcquisitionContrast);
		sel2.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
		sel2.putString(Tag.SelectorCSValue, VR.CS, "PROTON_DENSITY");

		// Both display sets are in presentation group 1, so they appear together. Display set 1
		// reads image set 1 and display set 2 reads image set 2.
		DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
		
		// First display set: T2 images	
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		ds1.putInt(Tag.DisplaySetNumber, VR.US, 1);
		ds1.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		ds1.putInt(Tag.ImageSetNumber, VR.US, 1);
		DicomElement ibxs1 = ds1
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		ibx1.putInt(Tag.ImageBoxNumber, VR.US, 1);
		// Corner points in the unit square. This box spans 0-0.5 on the first coordinate and the
		// second box spans 0.5-1.0, while both cover 0-1 on the second, splitting the display into
		// halves.
		ibx1.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.0,0.0, 0.5,1.0 });
		// A TILED layout of 1 by 1 shows one image at a time in the box.
		ibx1.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		ibx1.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
		ibx1.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
		DicomElement sorts1 = ds1.putSequence(Tag.SortingOperationsSequence);		
		DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
	    // Orders the images by position along the stack axis, lowest first.
	    sort1.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
	    sort1.putString(Tag.SortingDirection, VR.CS, "INCREASING");

	    DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
	    ds2.putInt(Tag.DisplaySetNumber, VR.US, 2);
		ds2.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		ds2.putInt(Tag.ImageSetNumber, VR.US, 2);
		DicomElement ibxs2 = ds2
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
		ibx2.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibx2.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.5,0.0, 1.0,1.0 });
		ibx2.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		ibx2.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
		ibx2.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
		DicomElement sorts2 = ds2.putSequence(Tag.SortingOperationsSequence);
	    
	    // Then sort ascending
		DicomObject sort2 = sorts2.addDicomObject(new BasicDicomObject());
	    sort2.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
	    sort2.putString(Tag.SortingDirection, VR.CS, "INCREASING");

	    hp.putString(Tag.HangingProtocolCreator, VR.LO, "Patientservice");

		return hp;

	}

}
