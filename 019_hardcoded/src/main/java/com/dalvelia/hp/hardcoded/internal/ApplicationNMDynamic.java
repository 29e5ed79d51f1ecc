/*
 * Builds a fixed hanging protocol as a DICOM dataset with the dcm4che2 API. A single method fills
 * a new dataset with identification attributes, match criteria for NM dynamic images, image set
 * selectors, eight display sets in two presentation groups, scrolling and navigation links, and
 * private tool entries, then returns it. The pieces are tied together only by number: the
 * scrolling and navigation items list display set numbers 1–4 and 5–8, and each display set names
 * an image set number, so renumbering in one place means renumbering the others. Nothing is cached
 * or shared between calls.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Provider whose protocol is built entirely from constants. It holds no fields, so one instance
 * can be called repeatedly, and each call yields an equal but separate object.
 */
public class ApplicationNMDynamic implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		// A fresh dataset per call means a caller that edits the returned protocol cannot alter
		// what later callers receive.
		DicomObject hp = new BasicDicomObject();

		// The instance UID is a constant, so every protocol returned carries the same identity,
		// and anything that keys protocols by this UID treats all results of this method as one
		// protocol.
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1053");
		hp.putString(Tag.HangingProtocolName, VR.SH, "NM-Dynamic");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, "Display Dynamic NM Images");
		hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");
		// The definition sequence gets two items, one requiring modality NM and one requiring
		// image type DYNAMIC. Items sit in the sequence in the order they are added.
		DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
		DicomObject otEntry = defSeq.addDicomObject(new BasicDicomObject());
		otEntry.putString(Tag.Modality, VR.CS, "NM");
		DicomObject imEntry = defSeq.addDicomObject(new BasicDicomObject());
		imEntry.putString(Tag.ImageType, VR.CS, "DYNAMIC");
		// Only one image set item is added here. Its selectors below all carry MATCH, so each of
		// the four listed attributes acts as a match criterion for that set.
		DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);
		// Image set 1
		DicomObject is1 = iss.addDicomObject(new BasicDicomObject());
		// The selector sequence belongs to this image set alone, and each added item adds one more
		// criterion.
		DicomElement isss1=is1.putSequence(Tag.ImageSetSelectorSequence);
		DicomObject sel11 = isss1.addDicomObject(new BasicDicomObject());
		sel11.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		// SelectorAttribute holds a tag number rather than a value, hence putInt with VR AT: the
		// tag constant of SOPInstanceUID is stored as the attribute to test.
		sel11.putInt(Tag.SelectorAttribute, VR.AT, Tag.SOPInstanceUID);
		DicomObject sel12 = isss1.addDicomObject(new BasicDicomObject());
		sel12.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel12.putInt(Tag.SelectorAttribute, VR.AT, Tag.EnergyWindowVector);
		DicomObject sel13 = isss1.addDicomObject(new BasicDicomObject());
		sel13.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel13.putInt(Tag.SelectorAttribute, VR.AT, Tag.DetectorVector);
		DicomObject sel14 = isss1.addDicomObject(new BasicDicomObject());
		sel14.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
		sel14.putInt(Tag.SelectorAttribute, VR.AT, Tag.PhaseVector);
		
		// Display sets 1 to 4 form presentation group 1, labelled Comparison, and 5 to 8 form
		// group 2, labelled Cine. Within each group the image set numbers run 1 to 4 in the same
		// order as the display set numbers.
		DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
		DicomObject ds11=dss.addDicomObject(new BasicDicomObject());
		ds11.putInt(Tag.DisplaySetNumber, VR.US,  1);
		ds11.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		ds11.putInt(Tag.ImageSetNumber, VR.US, 1);
		ds11.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds11.putString(Tag.DisplaySetLabel, VR.LO, "Comparison");
		DicomElement ibxs11 = ds11.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx11 = ibxs11.addDicomObject(new BasicDicomObject());
		ibx11.putInt(Tag.ImageBoxNumber, VR.US,  1);
		// Position values are four fractions of the display. Across display sets 1 to 4 the second
		// and fourth values step by 0.25 (0–0.25, 0.25–0.5, 0.5–0.75, 0.75–1.0), while the first
		// and third stay at 0.0 and 1.0. The four boxes are therefore full-width bands that adjoin
		// without overlap.
		ibx11.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.0, 0.0, 1.0, 0.25});
		ibx11.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		// Tiled 6 by 1 gives one row of six tiles, so each band shows up to six images at a time
		// in the order set by the sort operation below.
		ibx11.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  6);
		ibx11.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		// Each display set gets its own sorting sequence item, and ALONG_AXIS with INCREASING is
		// repeated identically for all eight display sets.
		DicomElement sorts11 = ds11.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort11 = sorts11.addDicomObject(new BasicDicomObject());
		sort11.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort11.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		// Display sets 2 to 4 repeat the block above, changing only the display set number, the
		// image set number and the vertical position. Keeping these three in step is what links
		// each band to its image set and its scrolling slot.
		DicomObject ds12=dss.addDicomObject(new BasicDicomObject());
		ds12.putInt(Tag.DisplaySetNumber, VR.US,  2);
		ds12.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		ds12.putInt(Tag.ImageSetNumber, VR.US, 2);
		ds12.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds12.putString(Tag.DisplaySetLabel, VR.LO, "Comparison");
		DicomElement ibxs12 = ds12.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx12 = ibxs12.addDicomObject(new BasicDicomObject());
		ibx12.putInt(Tag.ImageBoxNumber, VR.US,  1);
		ibx12.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.0, 0.25, 1.0, 0.5});
		ibx12.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx12.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  6);
		ibx12.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts12 = ds12.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort12 = sorts12.addDicomObject(new BasicDicomObject());
		sort12.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort12.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		DicomObject ds13=dss.addDicomObject(new BasicDicomObject());
		ds13.putInt(Tag.DisplaySetNumber, VR.US,  3);
		ds13.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		ds13.putInt(Tag.ImageSetNumber, VR.US, 3);
		ds13.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds13.putString(Tag.DisplaySetLabel, VR.LO, "Comparison");
		DicomElement ibxs13 = ds13.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx13 = ibxs13.addDicomObject(new BasicDicomObject());
		ibx13.putInt(Tag.ImageBoxNumber, VR.US,  1);
		ibx13.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.0, 0.5, 1.0, 0.75});
		ibx13.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx13.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  6);
		ibx13.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts13 = ds13.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort13 = sorts13.addDicomObject(new BasicDicomObject());
		sort13.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort13.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		DicomObject ds14=dss.addDicomObject(new BasicDicomObject());
		ds14.putInt(Tag.DisplaySetNumber, VR.US,  4);
		ds14.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
		ds14.putInt(Tag.ImageSetNumber, VR.US, 4);
		ds14.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds14.putString(Tag.DisplaySetLabel, VR.LO, "Comparison");
		DicomElement ibxs14 = ds14.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx14 = ibxs14.addDicomObject(new BasicDicomObject());
		ibx14.putInt(Tag.ImageBoxNumber, VR.US,  1);
		ibx14.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.0, 0.75, 1.0, 1.00});
		ibx14.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx14.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  6);
		ibx14.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts14 = ds14.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort14 = sorts14.addDicomObject(new BasicDicomObject());
		sort14.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort14.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		// Group 2 reuses image sets 1 to 4 in a different layout, so the same image set numbers
		// appear in both presentation groups.
		DicomObject ds21=dss.addDicomObject(new BasicDicomObject());
		ds21.putInt(Tag.DisplaySetNumber, VR.US,  5);
		ds21.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		ds21.putInt(Tag.ImageSetNumber, VR.US, 1);
		ds21.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds21.putString(Tag.DisplaySetLabel, VR.LO, "Cine");
		DicomElement ibxs21 = ds21.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx21 = ibxs21.addDicomObject(new BasicDicomObject());
		ibx21.putInt(Tag.ImageBoxNumber, VR.US,  1);
		// These are single-tile boxes. Display sets 5 to 8 take (0,0)–(0.5,0.5), (0.5,0)–(1,0.5),
		// (0,0.5)–(0.5,1) and (0.5,0.5)–(1,1), which together cover the whole area as a two by two
		// grid.
		ibx21.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.0, 0.0, 0.5, 0.5});
		ibx21.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx21.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  1);
		ibx21.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts21 = ds21.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort21 = sorts21.addDicomObject(new BasicDicomObject());
		sort21.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort21.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		DicomObject ds22=dss.addDicomObject(new BasicDicomObject());
		ds22.putInt(Tag.DisplaySetNumber, VR.US,  6);
		ds22.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		ds22.putInt(Tag.ImageSetNumber, VR.US, 2);
		ds22.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds22.putString(Tag.DisplaySetLabel, VR.LO, "Cine");
		DicomElement ibxs22 = ds22.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx22 = ibxs22.addDicomObject(new BasicDicomObject());
		ibx22.putInt(Tag.ImageBoxNumber, VR.US,  1);
		ibx22.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.5, 0.0, 1.0, 0.5});
		ibx22.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx22.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  1);
		ibx22.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts22 = ds22.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort22 = sorts22.addDicomObject(new BasicDicomObject());
		sort22.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort22.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		DicomObject ds23=dss.addDicomObject(new BasicDicomObject());
		ds23.putInt(Tag.DisplaySetNumber, VR.US,  7);
		ds23.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		ds23.putInt(Tag.ImageSetNumber, VR.US, 3);
		ds23.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds23.putString(Tag.DisplaySetLabel, VR.LO, "Cine");
		DicomElement ibxs23 = ds23.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx23 = ibxs23.addDicomObject(new BasicDicomObject());
		ibx23.putInt(Tag.ImageBoxNumber, VR.US,  1);
		ibx23.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.0, 0.5, 0.5, 1.0});
		ibx23.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx23.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  1);
		ibx23.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts23 = ds23.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort23 = sorts23.addDicomObject(new BasicDicomObject());
		sort23.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort23.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		DicomObject ds24=dss.addDicomObject(new BasicDicomObject());
		ds24.putInt(Tag.DisplaySetNumber, VR.US,  8);
		ds24.putInt(Tag.DisplaySetPresentationGroup, VR.US, 2);
		ds24.putInt(Tag.ImageSetNumber, VR.US, 4);
		ds24.putString(Tag.VOIType, VR.CS,  "Hot.Iron");
		ds24.putString(Tag.DisplaySetLabel, VR.LO, "Cine");
		DicomElement ibxs24 = ds24.putSequence(Tag.ImageBoxesSequence);
		DicomObject ibx24 = ibxs24.addDicomObject(new BasicDicomObject());
		ibx24.putInt(Tag.ImageBoxNumber, VR.US,  4);
		ibx24.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD,  new double[]{0.5, 0.5, 1.0, 1.0});
		ibx24.putString(Tag.ImageBoxLayoutType, VR.CS,  "TILED");
		ibx24.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US,  1);
		ibx24.putInt(Tag.ImageBoxTileVerticalDimension, VR.US,  1);
		DicomElement sorts24 = ds24.putSequence(Tag.SortingOperationsSequence);
		DicomObject sort24 = sorts24.addDicomObject(new BasicDicomObject());
		sort24.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		sort24.putString(Tag.SortingDirection, VR.CS, "INCREASING");
		// There are two scrolling groups, one per presentation group. Each number listed must
		// match a DisplaySetNumber set above, and here each display set appears in exactly one
		// group.
		DicomElement scs = hp.putSequence(Tag.SynchronizedScrollingSequence);
		DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
		// Values are display set numbers, not image set numbers; for example, 1,2,3,4 links the
		// four Comparison bands.
		scs1.putInts(Tag.DisplaySetScrollingGroup, VR.US,  new int[]{1,2,3,4});
		DicomObject scs2 = scs.addDicomObject(new BasicDicomObject());
		scs2.putInts(Tag.DisplaySetScrollingGroup, VR.US,  new int[]{5,6,7,8});
		// The navigation indicator items mirror the scrolling groups: item one references display
		// sets 1 to 4, and item two references 5 to 8.
		DicomElement navi = hp.putSequence(Tag.NavigationIndicatorSequence);
		DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
		n1.putInts(Tag.ReferenceDisplaySets, VR.US,  new int[]{1,2,3,4});
		// private navigation tools
		n1.putStrings(n1.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] {"ZOOM","PAN","ROTATION_O","RESET","CINE"});
		// resolveTag with reserve set to true places the private element in a block of group 0095
		// owned by the given private creator, adding the creator element to the item if it is
		// absent. Because n2 is a separate item, it reserves its own block, and both items carry
		// the same five tool names independently.
		DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
		n2.putInts(Tag.ReferenceDisplaySets, VR.US,  new int[]{5,6,7,8});
		n2.putStrings(n2.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] {"ZOOM","PAN","ROTATION_O","RESET","CINE"});
		// private tool and tool option entries
		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] {"maskeditor"});
		// The top-level private elements 0x00950011 and 0x00950012 use the same private creator
		// string as the navigation items, so both resolve within one block of the root dataset.
		// Each holds a single LO value.
		hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] {"compare"});
		// The creator attribute is set last, and nothing earlier in the method reads it.
		hp.putString(Tag.HangingProtocolCreator, VR.LO, "Patientservice");
		
		// Returned as built. getHP performs no checks, so the protocol is only as consistent as
		// the constants above.
		return hp;
	}

}
