package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Builds a fixed hanging protocol for static NM series: one view per energy window and detector,
 * four of them in a 2x2 grid of a single presentation group.
 */
public class ApplicationNMStatic implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1051");
		hp.putString(Tag.HangingProtocolName, VR.SH, "NM-Static");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, "Display Static NM Images");
		hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");

		// One item for the modality NM and one for the image type STATIC.
		DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
		defSeq.addDicomObject(new BasicDicomObject()).putString(Tag.Modality, VR.CS, "NM");
		defSeq.addDicomObject(new BasicDicomObject()).putString(Tag.ImageType, VR.CS, "STATIC");

		// The selectors carry no values, so they group: each frame of another instance, energy
		// window or detector becomes an image set of its own.
		DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);
		DicomElement isss = iss.addDicomObject(new BasicDicomObject()).putSequence(Tag.ImageSetSelectorSequence);
		int[] selectors = { Tag.SOPInstanceUID, Tag.EnergyWindowVector, Tag.DetectorVector };
		for (int i = 0; i < selectors.length; i++) {
			DicomObject sel = isss.addDicomObject(new BasicDicomObject());
			sel.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
			sel.putInt(Tag.SelectorAttribute, VR.AT, selectors[i]);
		}

		// Display sets 1 to 4 show image sets 1 to 4 in the quadrants, one image each.
		double[][] pos = { { 0, 0, 0.5, 0.5 }, { 0.5, 0, 1, 0.5 }, { 0, 0.5, 0.5, 1 }, { 0.5, 0.5, 1, 1 } };
		DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
		for (int i = 0; i < pos.length; i++) {
			DicomObject ds = dss.addDicomObject(new BasicDicomObject());
			ds.putInt(Tag.DisplaySetNumber, VR.US, i + 1);
			ds.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
			ds.putInt(Tag.ImageSetNumber, VR.US, i + 1);
			ds.putString(Tag.VOIType, VR.CS, "Hot.Iron");
			DicomObject ibx = ds.putSequence(Tag.ImageBoxesSequence).addDicomObject(new BasicDicomObject());
			ibx.putInt(Tag.ImageBoxNumber, VR.US, i + 1);
			ibx.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, pos[i]);
			ibx.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
			ibx.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
			ibx.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
		}

		// Static images have no frames to play, so the tools leave out CINE.
		DicomObject n1 = hp.putSequence(Tag.NavigationIndicatorSequence).addDicomObject(new BasicDicomObject());
		n1.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 1, 2, 3, 4 });
		n1.putStrings(n1.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET" });

		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor" });
		hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });
		hp.putString(Tag.HangingProtocolUserGroupName, VR.LO, "Patientservice");

		return hp;
	}

}
