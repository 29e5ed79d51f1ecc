/*
 * Builds a new DICOM hanging protocol dataset with dcm4che2 on every getHP call and returns it,
 * with nothing cached between calls. Identity and private attributes sit beside nested sequences:
 * one image set with four MATCH selectors, six display sets laid out as a three-by-two grid of
 * image boxes, one scrolling group and three navigation items. The parts are linked only by
 * numbers. Display sets name an image set through ImageSetNumber, and the scrolling and navigation
 * items name display sets through DisplaySetNumber, so renumbering any item means updating every
 * list that points to it.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class LayoutTest1 implements IHangingProtocolProvider {
  /**
   * Each call allocates a fresh BasicDicomObject, so a caller can change the returned dataset
   * without affecting later calls.
   */
  @Override
  public DicomObject getHP() {
    DicomObject hp = new BasicDicomObject();
    // The SOP Instance UID is a fixed literal, so every dataset this provider returns has the same
    // identity; the other providers here use different UIDs, and a new provider needs its own.
    hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6005");
    // Private tag in group 0095, reserved under creator "DALVELIA-HANGING". Passing true to
    // resolveTag allocates the creator block when it is absent, so this must run before the other
    // private tags that use the same creator.
    hp.putString(hp.resolveTag(0x00950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");
    hp.putString(Tag.HangingProtocolName, VR.SH, "LayoutTest1");
    hp.putString(Tag.HangingProtocolDescription, VR.LO, "Testing HP for dynamic layout selection.");
    // HangingProtocolLevel is a coded string and must keep this exact upper-case form;
    // MANUFACTURER is one of the standard levels, alongside SITE, USER_GROUP and SINGLE_USER.
    hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");
    // HangingProtocolCreator: not documented
    // HangingProtocolCreationDateTime: not documented
    // HangingProtocolDefinitionSequence
    DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
    // The two criteria go into separate definition items, Modality NM in this one and ImageType
    // DYNAMIC in the next, rather than sharing one item.
    DicomObject otEntry = defSeq.addDicomObject(new BasicDicomObject());
    otEntry.putString(Tag.Modality, VR.CS, "NM");
    DicomObject imEntry = defSeq.addDicomObject(new BasicDicomObject());
    imEntry.putString(Tag.ImageType, VR.CS, "DYNAMIC");
    // HangingProtocolUserIdentificationCodeSequence: not documented
    // NumberOfPriorsReferenced: not documented
    // ImageSetsSequence
    DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);

    // This is the only image set built here; display sets that use ImageSetNumber 1 refer to it by
    // its position in ImageSetsSequence.
    DicomObject is1 = iss.addDicomObject(new BasicDicomObject());
    // ImageSetSelectorSequence
    DicomElement isss1 = is1.putSequence(Tag.ImageSetSelectorSequence);

    // Each selector stores the tag it tests as an AT value written with putInt, so the int
    // constant from Tag becomes a group/element pair; none of the four selectors stores a
    // comparison value, only the attribute to match on.
    DicomObject sel11 = isss1.addDicomObject(new BasicDicomObject());
    sel11.putString(Tag.ImageSetSelectorUsage, VR.CS, "MATCH");
    sel11.putInt(Tag.SelectorAttribute, VR.AT, Tag.SOPInstanceUID);
    // SelectorValueNumber: not documented

    DicomObject sel12 = isss1.addDicomObject(new BasicDicomObject());
    sel12.putString(Tag.ImageSetSelectorUsage, VR.CS, "MATCH");
    sel12.putInt(Tag.SelectorAttribute, VR.AT, Tag.EnergyWindowVector);

    DicomObject sel13 = isss1.addDicomObject(new BasicDicomObject());
    sel13.putString(Tag.ImageSetSelectorUsage, VR.CS, "MATCH");
    sel13.putInt(Tag.SelectorAttribute, VR.AT, Tag.DetectorVector);

    DicomObject sel14 = isss1.addDicomObject(new BasicDicomObject());
    sel14.putString(Tag.ImageSetSelectorUsage, VR.CS, "MATCH");
    sel14.putInt(Tag.SelectorAttribute, VR.AT, Tag.PhaseVector);

    // TimeBasedImageSetsSequence: not documented (Triggers) (dynamic)
    // OtherTimeBasedImageSetsSequence: not documented (CINE, CT/MR slice)
    // DisplaySetsSequence
    DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);

    // Synchronized Layout
    DicomObject ds11 = dss.addDicomObject(new BasicDicomObject());
    // DisplaySetNumber is the key the scrolling and navigation sequences at the end use; display
    // set 1 appears in both the scrolling group and the first navigation item.
    ds11.putInt(Tag.DisplaySetNumber, VR.US, 1);
    // All six display sets share presentation group 1, so they form a single group presented
    // together.
    ds11.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds11.putInt(Tag.ImageSetNumber, VR.US, 1);
    // TimeBasedImageSetsNumber: not documented
    // OtherTimeBasedImageSetsNumber: not documented
    // VOI Type
    ds11.putString(Tag.VOIType, VR.CS, "Hot.Iron");
    ds11.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, "Comparison");
    // PartialDataDisplayHandling: not documented
    DicomElement ibxs11 = ds11.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx11 = ibxs11.addDicomObject(new BasicDicomObject());
    // Every display set in this file numbers its single box 1, whereas LiveSyncDev numbers its
    // boxes 1 to 6.
    ibx11.putInt(Tag.ImageBoxNumber, VR.US, 1);
    // Four normalized values x1, y1, x2, y2 for opposite corners. Across the six boxes the columns
    // are bounded by 0.000, 0.330, 0.660 and 1.000 and the rows by 0.000, 0.330 and 0.660, giving
    // a three-by-two grid. This box is the first column of the first row, 0.33 by 0.33.
    ibx11.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.000, 0.000, 0.330, 0.330});
    ibx11.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    // A 1 by 1 tile grid shows one image at a time in this box; display sets 2 and 5 use 2 by 2
    // instead.
    ibx11.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx11.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
    // PrescaleSpanningProportionalImageBoxes: not documented
    DicomElement sorts11 = ds11.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort11 = sorts11.addDicomObject(new BasicDicomObject());
    // ALONG_AXIS with INCREASING orders the box's images by position along their common axis,
    // lowest first.
    sort11.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort11.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    // Alternate Layout
    DicomObject ds12 = dss.addDicomObject(new BasicDicomObject());
    // Second cell of the first row, using the same image set as display set 1 but with a 2 by 2
    // tile grid.
    ds12.putInt(Tag.DisplaySetNumber, VR.US, 2);
    ds12.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds12.putInt(Tag.ImageSetNumber, VR.US, 1);
    // TimeBasedImageSetsNumber: not documented
    // OtherTimeBasedImageSetsNumber: not documented
    // VOI Type
    ds12.putString(Tag.VOIType, VR.CS, "Hot.Iron");
    ds12.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, "Comparison");
    // PartialDataDisplayHandling: not documented
    DicomElement ibxs12 = ds12.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx12 = ibxs12.addDicomObject(new BasicDicomObject());
    ibx12.putInt(Tag.ImageBoxNumber, VR.US, 1);
    // Spans x 0.330 to 0.660 and y 0.000 to 0.330; the 2 by 2 tiles below split that into four
    // tiles of 0.165 by 0.165 each.
    ibx12.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.330, 0.000, 0.660, 0.330});
    ibx12.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx12.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 2);
    ibx12.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 2);
    // PrescaleSpanningProportionalImageBoxes: not documented
    DicomElement sorts12 = ds12.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort12 = sorts12.addDicomObject(new BasicDicomObject());
    sort12.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort12.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    DicomObject ds13 = dss.addDicomObject(new BasicDicomObject());
    // Third cell of the first row, x 0.660 to 1.000, so this column is 0.340 wide where the other
    // two are 0.330.
    ds13.putInt(Tag.DisplaySetNumber, VR.US, 3);
    ds13.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds13.putInt(Tag.ImageSetNumber, VR.US, 1);
    // TimeBasedImageSetsNumber: not documented
    // OtherTimeBasedImageSetsNumber: not documented
    ds13.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, "Comparison");
    // PartialDataDisplayHandling: not documented
    DicomElement ibxs13 = ds13.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx13 = ibxs13.addDicomObject(new BasicDicomObject());
    ibx13.putInt(Tag.ImageBoxNumber, VR.US, 1);
    ibx13.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.660, 0.000, 1.000, 0.330});
    ibx13.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx13.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx13.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
    // PrescaleSpanningProportionalImageBoxes: not documented
    DicomElement sorts13 = ds13.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort13 = sorts13.addDicomObject(new BasicDicomObject());
    sort13.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort13.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    // Alternate Layout
    DicomObject ds14 = dss.addDicomObject(new BasicDicomObject());
    ds14.putInt(Tag.DisplaySetNumber, VR.US, 4);
    ds14.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    // Display sets 4, 5 and 6 give ImageSetNumber 2, where display sets 1 to 3 give 1.
    ds14.putInt(Tag.ImageSetNumber, VR.US, 2);
    // TimeBasedImageSetsNumber: not documented
    // OtherTimeBasedImageSetsNumber: not documented
    // VOI Type
    ds14.putString(Tag.VOIType, VR.CS, "Hot.Iron");
    ds14.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, "Comparison");
    // PartialDataDisplayHandling: not documented
    DicomElement ibxs14 = ds14.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx14 = ibxs14.addDicomObject(new BasicDicomObject());
    ibx14.putInt(Tag.ImageBoxNumber, VR.US, 1);
    // The second row starts here: y runs 0.330 to 0.660 for display sets 4 to 6, with the same
    // three column bounds as the first row.
    ibx14.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.000, 0.330, 0.330, 0.660});
    ibx14.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx14.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx14.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
    // PrescaleSpanningProportionalImageBoxes: not documented
    DicomElement sorts14 = ds14.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort14 = sorts14.addDicomObject(new BasicDicomObject());
    sort14.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort14.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    // Alternate Layout
    DicomObject ds15 = dss.addDicomObject(new BasicDicomObject());
    ds15.putInt(Tag.DisplaySetNumber, VR.US, 5);
    ds15.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds15.putInt(Tag.ImageSetNumber, VR.US, 2);
    // TimeBasedImageSetsNumber: not documented
    // OtherTimeBasedImageSetsNumber: not documented
    // VOI Type
    ds15.putString(Tag.VOIType, VR.CS, "Hot.Iron");
    ds15.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, "Comparison");
    // PartialDataDisplayHandling: not documented
    DicomElement ibxs15 = ds15.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx15 = ibxs15.addDicomObject(new BasicDicomObject());
    ibx15.putInt(Tag.ImageBoxNumber, VR.US, 1);
    // Middle cell of the second row, tiled 2 by 2 like display set 2 in the same column of the
    // first row.
    ibx15.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.330, 0.330, 0.660, 0.660});
    ibx15.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx15.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 2);
    ibx15.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 2);
    // PrescaleSpanningProportionalImageBoxes: not documented
    DicomElement sorts15 = ds15.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort15 = sorts15.addDicomObject(new BasicDicomObject());
    sort15.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort15.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    // Alternate Layout
    DicomObject ds16 = dss.addDicomObject(new BasicDicomObject());
    ds16.putInt(Tag.DisplaySetNumber, VR.US, 6);
    ds16.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds16.putInt(Tag.ImageSetNumber, VR.US, 2);
    // TimeBasedImageSetsNumber: not documented
    // OtherTimeBasedImageSetsNumber: not documented
    ds16.putString(Tag.DisplaySetPresentationGroupDescription, VR.LO, "Comparison");
    // PartialDataDisplayHandling: not documented
    DicomElement ibxs16 = ds16.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx16 = ibxs16.addDicomObject(new BasicDicomObject());
    ibx16.putInt(Tag.ImageBoxNumber, VR.US, 1);
    ibx16.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.660, 0.330, 1.000, 0.660});
    ibx16.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx16.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx16.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);
    // PrescaleSpanningProportionalImageBoxes: not documented
    DicomElement sorts16 = ds16.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort16 = sorts16.addDicomObject(new BasicDicomObject());
    sort16.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort16.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    // HangingProtocolCategorySequence: not documented
    // NumberOfScreens: not documented
    // SynchronizedScrollingSequence
    DicomElement scs = hp.putSequence(Tag.SynchronizedScrollingSequence);
    // One scrolling group links display sets 1 to 4, so they scroll together; display sets 5 and 6
    // are outside the group.
    DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
    // putInts writes one multi-valued US element, four values here.
    scs1.putInts(Tag.DisplaySetScrollingGroup, VR.US, new int[] {1, 2, 3, 4});

    // NumberOfInfoPages: not documented
    // InformationPageSequence: not documented
    // HangingProtocolModifierSequence: not documented
    // NumberOfPreselectedImages: not documented
    // PreselectedImagesSequence: not documented
    // NumberOfPreselectedVideoSegments: not documented
    // PreselectedVideoSegmentsSequence: not documented
    // VideoNavigationSequence: not documented (Probably a good idea!)
    // NavigationIndicatorSequence: (point to window #... no real sense)
    DicomElement navi = hp.putSequence(Tag.NavigationIndicatorSequence);
    // Three navigation items each list two display sets, {1, 2}, {4, 5} and {3, 6}, pairing each
    // cell of the first row with one of the second row; only ReferenceDisplaySets is stored in
    // them.
    DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
    n1.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] {1, 2});
    DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
    n2.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] {4, 5});
    DicomObject n3 = navi.addDicomObject(new BasicDicomObject());
    n3.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] {3, 6});
    // PrintingSystemSelectorSequence: not documented
    // NumberOfPrintedCopies: not documented
    // PageNavigationGroupSequence: (point to page #... no real sense)
    // Private DALVELIA-HANGING attributes
    hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor" });
    hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });
    hp.putString(Tag.HangingProtocolUserGroupName, VR.LO, "Development");
    return hp;
  }

}
