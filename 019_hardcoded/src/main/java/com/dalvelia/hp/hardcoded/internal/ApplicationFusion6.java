/*
 * Builds a fixed Hanging Protocol as a dcm4che2 DicomObject: a 3x3 grid of MPR views in which a
 * colour-blended fusion, CT alone and PT/NM alone each get an axial, a sagittal and a coronal
 * viewport. getHP creates a new object on every call. It fills the header, the definition entries,
 * three modality-based image sets and their time categories, nine display sets and three
 * navigation links, then returns the object. Display sets point at image sets by ImageSetNumber,
 * and navigation items point at display sets by DisplaySetNumber. Those numbers must stay
 * consistent whenever entries are added, removed or reordered.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Has no fields, so each getHP call is independent of earlier ones.
 */
public class ApplicationFusion6 implements IHangingProtocolProvider {

	/**
	 * Allocates a new object on each call, so a caller can change the result without affecting
	 * later calls.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();

		// The SOP Instance UID is fixed, so every returned object carries the same identity.
		hp.putString(Tag.SOPInstanceUID, VR.UI,
				"1.3.6.1.4.1.40771.1065");

		hp.putString(Tag.HangingProtocolName, VR.SH, "FusionApp 6");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, "Fusion: MPR 3x3");
		hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");

		// Two definition items: one for CT and one for the PT/NM group.
		DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
		DicomObject ctEntry = defSeq.addDicomObject(new BasicDicomObject());
		ctEntry.putString(Tag.Modality, VR.CS, "CT");

		// Raw numeric tags are used here instead of Tag constants. The same nested item with
		// identical values is built again for the PT/NM entry below, so any edit must be made in
		// both places.
		DicomElement ppcCtSeq = ctEntry.putSequence(0x81032);
		DicomObject ppcCtPriv = ppcCtSeq.addDicomObject(new BasicDicomObject());
		ppcCtPriv.putString(0x80100, VR.SH, "VOLUME");
		ppcCtPriv.putString(0x80104, VR.LO, "Volumetric");
		ppcCtPriv.putString(0x80102, VR.SH, "DALVELIA");

		DicomObject dsEntry = defSeq.addDicomObject(new BasicDicomObject());
		// In Java source "\\" is a single backslash, the DICOM multi-value delimiter, so Modality
		// holds two values, PT and NM.
		dsEntry.putString(Tag.Modality, VR.CS, "PT\\NM");

		DicomElement ppcDsSeq = dsEntry.putSequence(0x81032);
		DicomObject ppcDsPriv = ppcDsSeq.addDicomObject(new BasicDicomObject());
		ppcDsPriv.putString(0x80100, VR.SH, "VOLUME");
		ppcDsPriv.putString(0x80104, VR.LO, "Volumetric");
		ppcDsPriv.putString(0x80102, VR.SH, "DALVELIA");

		// Image sets are numbered by position, 1 to 3, and display sets refer to them by
		// ImageSetNumber. Set 1 matches CT or PR, set 2 matches any of CT, PT, NM, PR and REG, and
		// set 3 matches PT, NM, PR or REG.
		DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);
		// First select CT
		DicomObject is1 = iss.addDicomObject(new BasicDicomObject());
		DicomElement isss1 = is1.putSequence(Tag.ImageSetSelectorSequence);
		// Modality
		DicomObject sel1 = isss1.addDicomObject(new BasicDicomObject());
		// With MATCH, an instance is kept when its Modality equals one of the values in
		// SelectorCSValue. SelectorAttributeVR "CS" says which value field to read.
		sel1.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel1.putInt(Tag.SelectorAttribute, VR.AT,
				Tag.Modality);
		sel1.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
		sel1.putString(Tag.SelectorCSValue, VR.CS, "CT\\PR");

		// Then select CT, PT or NM
		DicomObject is2 = iss.addDicomObject(new BasicDicomObject());
		DicomElement isss2 = is2.putSequence(Tag.ImageSetSelectorSequence);
		// Modality
		DicomObject sel2 = isss2.addDicomObject(new BasicDicomObject());
		sel2.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel2.putInt(Tag.SelectorAttribute, VR.AT,
				Tag.Modality);
		sel2.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
		// This wide list feeds the fused display sets 1-3, so that image set has to hold both CT
		// and PT/NM images.
		sel2.putString(Tag.SelectorCSValue, VR.CS, "CT\\PT\\NM\\PR\\REG");

		// Then select PT Or NM
		DicomObject is3 = iss.addDicomObject(new BasicDicomObject());
		DicomElement isss3 = is3.putSequence(Tag.ImageSetSelectorSequence);
		// Modality
		DicomObject sel3 = isss3.addDicomObject(new BasicDicomObject());
		sel3.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel3.putInt(Tag.SelectorAttribute, VR.AT,
				Tag.Modality);
		sel3.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
		sel3.putString(Tag.SelectorCSValue, VR.CS, "PT\\NM\\PR\\REG");

		// Gives image sets 1 and 2 their time category: set 1 is the current study, and set 2 is
		// an abstract prior. Image set 3 gets no entry here.
		DicomElement tbiss = hp.putSequence(Tag.TimeBasedImageSetsSequence);
		DicomObject cur = tbiss.addDicomObject(new BasicDicomObject());
		cur.putInt(Tag.ImageSetNumber, VR.US, 1);
		cur.putString(Tag.ImageSetSelectorCategory, VR.CS, "RELATIVE_TIME");
		// The two values form a range. {0,0} in MINUTES pins it to zero offset, meaning the
		// current study only.
		cur.putInts(Tag.RelativeTime, VR.US, new int[] { 0, 0 });
		cur.putString(Tag.RelativeTimeUnits, VR.CS, "MINUTES");
		cur.putString(Tag.ImageSetLabel, VR.LO, "Current Study");

		DicomObject pri = tbiss.addDicomObject(new BasicDicomObject());
		pri.putInt(Tag.ImageSetNumber, VR.US, 2);
		pri.putString(Tag.ImageSetSelectorCategory, VR.CS, "ABSTRACT_PRIOR");
		// The range {1,1} selects a single prior position, the first one.
		pri.putInts(Tag.AbstractPriorValue, VR.SS, new int[] { 1, 1 });
		pri.putString(Tag.ImageSetLabel, VR.LO, "Prior Study");

		// Nine display sets numbered 1 to 9. All of them are in presentation group 1, so they are
		// shown together.
		DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
		DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
		dsAxial.putInt(Tag.DisplaySetNumber, VR.US, 1);
		dsAxial.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsAxial.putInt(Tag.ImageSetNumber, VR.US, 2);
		// Only sets 1-3, which read image set 2, get the second VOI value and COLOR blending; that
		// is what makes them the fused views.
		dsAxial.putString(Tag.VOIType, VR.CS, "AUTO\\Hot.Iron");
		dsAxial.putString(Tag.BlendingOperationType, VR.CS, "COLOR");
		DicomElement ibxsAxial = dsAxial
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
		ibxAxial.putInt(Tag.ImageBoxNumber, VR.US, 1);
		// The four values are two corner points in the unit square. A first coordinate of
		// 0.33-0.66 puts the fused views in the middle band. The second coordinate splits them
		// into axial 0-0.33, sagittal 0.33-0.66 and coronal 0.66-1.0. The CT sets use 0.0-0.33 and
		// the PT sets use 0.66-1.0 for the first coordinate, which completes the 3x3 grid.
		ibxAxial.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.33,0.0, 0.66,0.33 });
		// PROCESSED is paired with ReformattingOperationType MPR below, so the box shows a
		// reformatted plane rather than tiles of source images.
		ibxAxial.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsAxial.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		// Gives row and column directions: L,P for axial, P,F for sagittal and L,F for coronal.
		// The CT and PT sets repeat these per plane.
		dsAxial.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"L","P"});
		
		DicomObject dsSaggital = dss.addDicomObject(new BasicDicomObject());
		dsSaggital.putInt(Tag.DisplaySetNumber, VR.US, 2);
		dsSaggital.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsSaggital.putInt(Tag.ImageSetNumber, VR.US, 2);
		dsSaggital.putString(Tag.VOIType, VR.CS, "AUTO\\Hot.Iron");
		dsSaggital.putString(Tag.BlendingOperationType, VR.CS, "COLOR");
		DicomElement ibxsSaggital = dsSaggital
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxSaggital = ibxsSaggital.addDicomObject(new BasicDicomObject());
		ibxSaggital.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxSaggital.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.33,0.33, 0.66,0.66 });
		ibxSaggital.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsSaggital.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsSaggital.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"P","F"});

		
		DicomObject dsCoronal = dss.addDicomObject(new BasicDicomObject());
		dsCoronal.putInt(Tag.DisplaySetNumber, VR.US, 3);
		dsCoronal.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsCoronal.putInt(Tag.ImageSetNumber, VR.US, 2);
		dsCoronal.putString(Tag.VOIType, VR.CS, "AUTO\\Hot.Iron");
		dsCoronal.putString(Tag.BlendingOperationType, VR.CS, "COLOR");
		DicomElement ibxsCoronal = dsCoronal
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxCoronal = ibxsCoronal.addDicomObject(new BasicDicomObject());
		ibxCoronal.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxCoronal.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.33,0.66, 0.66,1.0 });
		ibxCoronal.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsCoronal.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsCoronal.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"L","F"});

		
		
		// First MPR CT dataset	
		DicomObject dsAxialCT = dss.addDicomObject(new BasicDicomObject());
		// CT display sets 4-6 read image set 1 with a plain AUTO VOI and no blending.
		dsAxialCT.putInt(Tag.DisplaySetNumber, VR.US, 4);
		dsAxialCT.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsAxialCT.putInt(Tag.ImageSetNumber, VR.US, 1);
		dsAxialCT.putString(Tag.VOIType, VR.CS, "AUTO");
		DicomElement ibxsAxialCT = dsAxialCT
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxAxialCT = ibxsAxialCT.addDicomObject(new BasicDicomObject());
		ibxAxialCT.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxAxialCT.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.0,0.0, 0.33,0.33 });
		ibxAxialCT.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsAxialCT.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsAxialCT.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"L","P"});

		DicomObject dsSaggitalCT = dss.addDicomObject(new BasicDicomObject());
		dsSaggitalCT.putInt(Tag.DisplaySetNumber, VR.US, 5);
		dsSaggitalCT.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsSaggitalCT.putInt(Tag.ImageSetNumber, VR.US, 1);
		dsSaggitalCT.putString(Tag.VOIType, VR.CS, "AUTO");
		DicomElement ibxsSaggitalCT = dsSaggitalCT
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxSaggitalCT = ibxsSaggitalCT.addDicomObject(new BasicDicomObject());
		ibxSaggitalCT.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxSaggitalCT.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.0,0.33, 0.33,0.66 });
		ibxSaggitalCT.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsSaggitalCT.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsSaggitalCT.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"P","F"});
			
		DicomObject dsCoronalCT = dss.addDicomObject(new BasicDicomObject());
		dsCoronalCT.putInt(Tag.DisplaySetNumber, VR.US, 6);
		dsCoronalCT.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsCoronalCT.putInt(Tag.ImageSetNumber, VR.US, 1);
		dsCoronalCT.putString(Tag.VOIType, VR.CS, "AUTO");
		DicomElement ibxsCoronalCT = dsCoronalCT
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxCoronalCT = ibxsCoronalCT.addDicomObject(new BasicDicomObject());
		ibxCoronalCT.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxCoronalCT.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.0,0.66, 0.33,1.0 });
		ibxCoronalCT.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsCoronalCT.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsCoronalCT.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"L","F"});
			
		
		// Now the MPR PT dataset
		DicomObject dsAxialPT = dss.addDicomObject(new BasicDicomObject());
		// PT display sets 7-9 read image set 3, again with no blending.
		dsAxialPT.putInt(Tag.DisplaySetNumber, VR.US, 7);
		dsAxialPT.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsAxialPT.putInt(Tag.ImageSetNumber, VR.US, 3);
		dsAxialPT.putString(Tag.VOIType, VR.CS, "AUTO");
		DicomElement ibxsAxialPT = dsAxialPT
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxAxialPT = ibxsAxialPT.addDicomObject(new BasicDicomObject());
		ibxAxialPT.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxAxialPT.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.66,0.0, 1.0,0.33 });
		ibxAxialPT.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsAxialPT.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsAxialPT.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"L","P"});
			
		DicomObject dsSaggitalPT = dss.addDicomObject(new BasicDicomObject());
		dsSaggitalPT.putInt(Tag.DisplaySetNumber, VR.US, 8);
		dsSaggitalPT.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsSaggitalPT.putInt(Tag.ImageSetNumber, VR.US, 3);
		dsSaggitalPT.putString(Tag.VOIType, VR.CS, "AUTO");
		DicomElement ibxsSaggitalPT = dsSaggitalPT
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxSaggitalPT = ibxsSaggitalPT.addDicomObject(new BasicDicomObject());
		ibxSaggitalPT.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxSaggitalPT.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.66,0.33, 1.0,0.66 });
		ibxSaggitalPT.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsSaggitalPT.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsSaggitalPT.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"P","F"});
			
		
		DicomObject dsCoronalPT = dss.addDicomObject(new BasicDicomObject());
		dsCoronalPT.putInt(Tag.DisplaySetNumber, VR.US, 9);
		dsCoronalPT.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		dsCoronalPT.putInt(Tag.ImageSetNumber, VR.US, 3);
		dsCoronalPT.putString(Tag.VOIType, VR.CS, "AUTO");
		DicomElement ibxsCoronalPT = dsCoronalPT
				.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibxCoronalPT = ibxsCoronalPT.addDicomObject(new BasicDicomObject());
		ibxCoronalPT.putInt(Tag.ImageBoxNumber, VR.US, 1);
		ibxCoronalPT.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0.66,0.66, 1.0,1.0 });
		ibxCoronalPT.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");
		dsCoronalPT.putString(Tag.ReformattingOperationType, VR.CS,
				"MPR");
		dsCoronalPT.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[]{"L","F"});
			
		
		
		// Three navigation items, one per row of the grid: fused 1-3, CT 4-6 and PT 7-9. Each
		// names all nine display sets as references. Renumbering a display set means updating
		// these lists.
		DicomElement navi = hp
				.putSequence(Tag.NavigationIndicatorSequence);
		DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
		n1.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 1, 2, 3,4,5,6,7,8,9 });
		n1.putInts(Tag.NavigationDisplaySet, VR.US, new int[] { 1, 2, 3 });
		
		DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
		n2.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 1, 2, 3,4,5,6,7,8,9 });
		n2.putInts(Tag.NavigationDisplaySet, VR.US, new int[] { 4, 5, 6 });		
		
		DicomObject n3 = navi.addDicomObject(new BasicDicomObject());
		n3.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 1, 2, 3,4,5,6,7,8,9 });
		n3.putInts(Tag.NavigationDisplaySet, VR.US, new int[] { 7, 8, 9 });		
		
		
		// Private tag in the DALVELIA-HANGING private creator block
		int tagHangingPropertiesName = 0x950012;
		// With the last argument true, resolveTag places the element in the block reserved for the
		// "DALVELIA-HANGING" private creator, adding that creator if it is absent. The resolved
		// tag then receives "compare".
		hp.putStrings(hp.resolveTag(tagHangingPropertiesName,
				"DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });

		hp.putString(Tag.HangingProtocolCreator, VR.LO, "Patientservice");
		
		// The object is fully built at this point; nothing else is set after return.
		return hp;
	}

}
