/*
 * Builds one fixed hanging protocol for gated nuclear medicine images as an in-memory DICOM
 * object, created anew on each getHP call with no shared state. The root carries identity fields,
 * a two-item definition sequence, one image set with four selectors, eight display sets split
 * across two presentation groups, two scrolling groups, two toolbar items and three private-tag
 * values. Display sets 1–4 stack four full-width 6-by-1 tiled strips, and sets 5–8 fill a
 * two-by-two grid of single-tile boxes labelled "Cine". Display sets, scrolling groups and
 * toolbars refer to each other only by integer numbers, so renumbering one place means updating
 * every place that refers to it.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Implements the provider interface by building and returning the protocol; the class keeps no
 * fields, so separate calls never share an object.
 */
public class ApplicationNMGated implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		// Every element below is attached under this root, either directly or through nested
		// sequences.
		DicomObject hp = new BasicDicomObject();
		// The UID is fixed, so every call returns an object with the same instance identity.
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1054");
		hp.putString(Tag.HangingProtocolName, VR.SH, "NM-Gated");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, "Display Gated NM Images");
		hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");
		// Its two items, modality "NM" and image type "GATED", are written as separate definition
		// entries.
		DicomElement definitionSequence = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
		
		DicomObject item = definitionSequence.addDicomObject(new BasicDicomObject());
		item.putString(Tag.Modality, VR.CS, "NM");
				
		item = definitionSequence.addDicomObject(new BasicDicomObject());
		item.putString(Tag.ImageType, VR.CS, "GATED");
		
		// Only one image set is added to this sequence, although the display sets below use image
		// set numbers 1 through 4.
		DicomElement imageSets = hp.putSequence(Tag.ImageSetsSequence);
		
		DicomObject imageSet1 = imageSets.addDicomObject(new BasicDicomObject());
		// Each of the four selectors uses the usage flag "MATCH" and names its attribute by tag
		// through the AT value representation.
		DicomElement selectorSequence = imageSet1.putSequence(Tag.ImageSetSelectorSequence);
		
		DicomObject selector = selectorSequence.addDicomObject(new BasicDicomObject());
		selector.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		// The selector stores the tag number itself as an AT value, not the value of that
		// attribute.
		selector.putInt(Tag.SelectorAttribute, VR.AT, Tag.SOPInstanceUID);

		selector = selectorSequence.addDicomObject(new BasicDicomObject());
		selector.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		selector.putInt(Tag.SelectorAttribute, VR.AT, Tag.EnergyWindowVector);

		selector = selectorSequence.addDicomObject(new BasicDicomObject());
		selector.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		selector.putInt(Tag.SelectorAttribute, VR.AT, Tag.DetectorVector);

		selector = selectorSequence.addDicomObject(new BasicDicomObject());
		selector.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		selector.putInt(Tag.SelectorAttribute, VR.AT, Tag.RRIntervalVector);

		// Eight display sets follow. Those numbered 1–4 sit in presentation group 1, and those
		// numbered 5–8 sit in presentation group 2 and reuse image sets 1–4.
		DicomElement displaySets = hp.putSequence(Tag.DisplaySetsSequence);
		
		DicomObject displaySet = displaySets.addDicomObject(new BasicDicomObject());
		// The display set numbers 1 to 8 set here are the values that the scrolling groups and
		// toolbars list later.
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 1);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 1);
		// Every display set carries the same "Hot.Iron" value, so changing the look of one group
		// means editing each set one by one.
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		
		DicomElement imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		DicomObject imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 1);
		// Every position holds four normalized values in the range 0 to 1. The boxes in group 1
		// span the full 0–1 range on one axis and a quarter band on the other, here 0–0.25.
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.0d, 0.0d, 1.0d, 0.25d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		// The six-by-one tiling shows six images side by side within the strip, and the strips of
		// sets 1–4 all use the same tiling.
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 6);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		// Every display set sorts its images along the axis in increasing order, and each needs
		// its own sorting sequence because the sequence belongs to that set.
		DicomElement sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		DicomObject sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		// Sets 2–4 repeat the pattern of set 1 and change only the set and image set numbers, the
		// box number and the quarter band.
		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 2);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 2);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		
		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 2);
		// The band moves down one quarter for each set, here 0.25–0.5, then 0.5–0.75 and 0.75–1.0,
		// so the four strips tile the whole area with no overlap.
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.0d, 0.25d, 1.0d, 0.5d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 6);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		
		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 3);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 3);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		
		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 3);
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.0d, 0.5d, 1.0d, 0.75d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 6);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 4);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 4);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		
		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 4);
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.0d, 0.75d, 1.0d, 1.0d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 6);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		// Sets 5–8 make the second presentation group and point again at image sets 1–4, so the
		// same images show in a different layout.
		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 5);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 1);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		// The "Cine" label is set only on the display sets of group 2.
		displaySet.putString(Tag.DisplaySetLabel, VR.LO, "Cine");

		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 1);
		// Each quadrant is a half-by-half square: set 5 covers 0–0.5 on both axes, set 6 covers
		// 0.5–1.0 then 0–0.5, set 7 covers 0–0.5 then 0.5–1.0, and set 8 covers 0.5–1.0 on both.
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.0d, 0.0d, 0.5d, 0.5d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		// A one-by-one tiling shows a single image per box, unlike the six tiles of group 1.
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 6);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 2);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		displaySet.putString(Tag.DisplaySetLabel, VR.LO, "Cine");

		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 1);
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.5d, 0.0d, 1.0d, 0.5d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 7);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 3);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		displaySet.putString(Tag.DisplaySetLabel, VR.LO, "Cine");

		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 1);
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.0d, 0.5d, 0.5d, 1.0d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		displaySet = displaySets.addDicomObject(new BasicDicomObject());
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 8);
		displaySet.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		displaySet.putInt(Tag.ImageSetNumber, VR.US, 4);
		displaySet.putString(Tag.VOIType, VR.CS, "Hot.Iron");
		displaySet.putString(Tag.DisplaySetLabel, VR.LO, "Cine");

		imageBoxes = displaySet.putSequence(Tag.ImageBoxesSequence);
		
		imageBox = imageBoxes.addDicomObject(new BasicDicomObject());
		imageBox.putInt(Tag.ImageBoxNumber, VR.US, 4);
		imageBox.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.5d, 0.5d, 1.0d, 1.0d});
		imageBox.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
		imageBox.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
		imageBox.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

		sortings = displaySet.putSequence(Tag.SortingOperationsSequence);
		
		sorting = sortings.addDicomObject(new BasicDicomObject());
		sorting.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sorting.putString(Tag.SortingDirection, VR.CS, "INCREASING");

		// The two scrolling groups match the two presentation groups, so sets that scroll together
		// always sit in the same layout.
		DicomElement scrollingSequence = hp.putSequence(Tag.SynchronizedScrollingSequence);
		
		DicomObject scrollingGroup = scrollingSequence.addDicomObject(new BasicDicomObject());
		// These numbers refer to the DisplaySetNumber values set above, not to positions in the
		// sequence.
		scrollingGroup.putInts(Tag.DisplaySetScrollingGroup, VR.US, new int[] {1, 2, 3, 4});
		
		scrollingGroup = scrollingSequence.addDicomObject(new BasicDicomObject());
		scrollingGroup.putInts(Tag.DisplaySetScrollingGroup, VR.US, new int[] {5, 6, 7, 8});
		
		// Each item in this sequence binds one list of tool names to the display sets it names,
		// and there is one item for each presentation group.
		DicomElement toolbars = hp.putSequence(Tag.NavigationIndicatorSequence);
		
		// private tags (0095,xx21), (0095,xx11), (0095,xx12) of the DALVELIA-HANGING creator
		DicomObject toolbar = toolbars.addDicomObject(new BasicDicomObject());
		toolbar.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] {1, 2, 3, 4});
		// With the reserve flag set to true, resolveTag reserves a block for the private creator
		// in this item when none exists yet and puts that block number into the tag before the
		// value is stored.
		toolbar.putStrings(toolbar.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] {"ZOOM", "PAN", "ROTATION_O", "RESET", "CINE"});

		toolbar = toolbars.addDicomObject(new BasicDicomObject());
		// This toolbar covers the grid sets 5–8 and offers the same five tools as the first
		// toolbar.
		toolbar.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] {5, 6, 7, 8});
		toolbar.putStrings(toolbar.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] {"ZOOM", "PAN", "ROTATION_O", "RESET", "CINE"});

		// These two private values go on the root object, so resolveTag reserves the creator block
		// there, apart from the blocks reserved inside the toolbar items.
		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] {"maskeditor"});
		hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] {"compare"});
		
		
		// The creator is written last, but element order in the object depends on the tag, so
		// placing it earlier would not change the result.
		hp.putString(Tag.HangingProtocolCreator, VR.LO, "Patientservice");
		// The caller receives the only reference to this new object and may change it without
		// affecting later calls.
		return hp;
	}
}
