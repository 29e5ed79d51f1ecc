/*
 * Builds a new DICOM hanging protocol dataset on each getHP call, for a layout that combines a
 * localizer view, a 3D volume rendering, a tiled stack and three MPR views. Two image sets are
 * chosen by ImageType: image set 1 matches localizer images and image set 2 matches axial ones.
 * Six display sets, numbered 1 to 6, each pick an image set by ImageSetNumber and own one image
 * box. The single navigation item refers back to display sets 4 to 6 by number, so those numbers
 * must stay in step if sets are added or reordered.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class LiveSyncDev implements IHangingProtocolProvider {
  @Override
  public DicomObject getHP() {
    DicomObject hp = new BasicDicomObject();
    // Each provider carries its own fixed UID; this one differs from LayoutTest1 and
    // MultiDisplayDev.
    hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6006");
    // This is the only private element in this dataset, so passing true is what lets resolveTag
    // reserve the DALVELIA-HANGING creator block here.
    hp.putString(hp.resolveTag(0x00950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");
    hp.putString(Tag.HangingProtocolName, VR.SH, "LiveSync/Dev");
    hp.putString(Tag.HangingProtocolDescription, VR.LO, "LiveSync Development HP");
    hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");
    // HangingProtocolCreator: not documented
    // HangingProtocolCreationDateTime: not documented
    // HangingProtocolDefinitionSequence
    DicomElement defSeq = hp.putSequence(Tag.HangingProtocolDefinitionSequence);
    // The single definition item has only a procedure code as its criterion; unlike LayoutTest1,
    // no modality is given.
    DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
    // ProcedureCodeSequence:
    DicomElement ppcSeq = defEntry.putSequence(Tag.ProcedureCodeSequence);
    DicomObject ppcImg = ppcSeq.addDicomObject(new BasicDicomObject());
    // Backslash is the DICOM value delimiter, so CodeValue holds three values, IMAGE, IMAGES and
    // VOLUME, that pair by position with the three CodeMeaning values on the next line; change
    // both lists together.
    ppcImg.putString(Tag.CodeValue, VR.SH, "IMAGE\\IMAGES\\VOLUME");
    ppcImg.putString(Tag.CodeMeaning, VR.LO, "Single image\\Single images\\Volumetric");
    ppcImg.putString(Tag.CodingSchemeDesignator, VR.SH, "DALVELIA");
    // HangingProtocolUserIdentificationCodeSequence: not documented
    // NumberOfPriorsReferenced: not documented
    // ImageSetsSequence
    DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);

    DicomObject is1 = iss.addDicomObject(new BasicDicomObject());
    // ImageSetSelectorSequence
    DicomElement isss1 = is1.putSequence(Tag.ImageSetSelectorSequence);

    DicomObject sel11 = isss1.addDicomObject(new BasicDicomObject());
    sel11.putString(Tag.ImageSetSelectorUsage, VR.CS, "MATCH");
    sel11.putInt(Tag.SelectorAttribute, VR.AT, Tag.ImageType);
    // SelectorValueNumber: not documented
    sel11.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
    // Split on the backslash this gives three ImageType values, ORIGINAL, PRIMARY and LOCALIZER,
    // so image set 1 is the localizer set.
    sel11.putString(Tag.SelectorCSValue, VR.CS, "ORIGINAL\\PRIMARY\\LOCALIZER");

    DicomObject is2 = iss.addDicomObject(new BasicDicomObject());
    DicomElement isss2 = is2.putSequence(Tag.ImageSetSelectorSequence);

    DicomObject sel21 = isss2.addDicomObject(new BasicDicomObject());
    sel21.putString(Tag.ImageSetSelectorUsage, VR.CS, "MATCH");
    sel21.putInt(Tag.SelectorAttribute, VR.AT, Tag.ImageType);
    // SelectorValueNumber: not documented
    sel21.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
    // Same selector with AXIAL as the third value; image set 2 supplies display sets 2 to 6.
    sel21.putString(Tag.SelectorCSValue, VR.CS, "ORIGINAL\\PRIMARY\\AXIAL");

    DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);

    // Display set 1 shows image set 1 in a single-tile box at x 0 to 0.3 and y 0 to 0.5, sorted
    // along the axis.
    DicomObject ds = dss.addDicomObject(new BasicDicomObject());
    ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
    ds.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds.putInt(Tag.ImageSetNumber, VR.US, 1);

    DicomElement ibxs = ds.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
    ibx.putInt(Tag.ImageBoxNumber, VR.US, 1);
    ibx.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0, 0, 0.3, 0.5});
    ibx.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

    DicomElement sorts = ds.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
    sort.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort.putString(Tag.SortingDirection, VR.CS, "INCREASING");

    DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
    ds1.putInt(Tag.DisplaySetNumber, VR.US, 2);
    ds1.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds1.putInt(Tag.ImageSetNumber, VR.US, 2);

    DicomElement ibxs1 = ds1.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
    // Boxes in this file are numbered 1 to 6, one per display set, unlike LayoutTest1, where every
    // box is 1.
    ibx1.putInt(Tag.ImageBoxNumber, VR.US, 2);
    ibx1.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0, 0.5, 0.3, 1});
    // PROCESSED boxes get no tile dimensions; their content comes from the
    // ReformattingOperationType set on the display set, 3D_RENDERING here.
    ibx1.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");

    ds1.putString(Tag.ReformattingOperationType, VR.CS, "3D_RENDERING");

    // VOI Type
    ds1.putString(Tag.VOIType, VR.CS, "Default.DVR");
    // Two orientation values: the first for the row direction, the second for the column
    // direction.
    ds1.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[] {"L", "F"});
    // 3D Rendering Type
    ds1.putString(Tag.ThreeDRenderingType, VR.CS, "VOLUME");

    DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
    ds2.putInt(Tag.DisplaySetNumber, VR.US, 3);
    ds2.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds2.putInt(Tag.ImageSetNumber, VR.US, 2);

    DicomElement ibxs2 = ds2.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
    ibx2.putInt(Tag.ImageBoxNumber, VR.US, 3);
    // Centre column, x 0.3 to 0.7 and y 0 to 1, so the box is 0.4 wide at full height; split 2 by
    // 2, each tile is 0.2 by 0.5.
    ibx2.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.3, 0, 0.7, 1});
    ibx2.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx2.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 2);
    ibx2.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 2);

    DicomElement sorts1 = ds2.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
    sort1.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort1.putString(Tag.SortingDirection, VR.CS, "INCREASING");

    DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
    dsAxial.putInt(Tag.DisplaySetNumber, VR.US, 4);
    dsAxial.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    dsAxial.putInt(Tag.ImageSetNumber, VR.US, 2);

    DicomElement ibxsAxial = dsAxial.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
    ibxAxial.putInt(Tag.ImageBoxNumber, VR.US, 4);
    // The right column, x 0.700 to 1.0, is cut into thirds by y bounds 0, 0.333, 0.667 and 1.0 for
    // display sets 4, 5 and 6 in that order.
    ibxAxial.putDoubles(Tag.DisplayEnvironmentSpatialPosition,
                        VR.FD,
                        new double[] {0.700, 0, 1.0, 0.333});
    ibxAxial.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");

    // The three MPR display sets have no sorting sequence and differ only in box position and
    // orientation pair: L/P, P/F and L/F.
    dsAxial.putString(Tag.ReformattingOperationType, VR.CS, "MPR");
    dsAxial.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[] {"L", "P"});

    DicomObject dsSaggital = dss.addDicomObject(new BasicDicomObject());
    dsSaggital.putInt(Tag.DisplaySetNumber, VR.US, 5);
    dsSaggital.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    dsSaggital.putInt(Tag.ImageSetNumber, VR.US, 2);

    DicomElement ibxsSaggital = dsSaggital.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibxSaggital = ibxsSaggital.addDicomObject(new BasicDicomObject());
    ibxSaggital.putInt(Tag.ImageBoxNumber, VR.US, 5);
    ibxSaggital.putDoubles(Tag.DisplayEnvironmentSpatialPosition,
                        VR.FD,
                        new double[] {0.700, 0.333, 1.000, 0.667});
    ibxSaggital.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");

    dsSaggital.putString(Tag.ReformattingOperationType, VR.CS, "MPR");
    dsSaggital.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[] {"P", "F"});

    DicomObject dsCoronal = dss.addDicomObject(new BasicDicomObject());
    dsCoronal.putInt(Tag.DisplaySetNumber, VR.US, 6);
    dsCoronal.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    dsCoronal.putInt(Tag.ImageSetNumber, VR.US, 2);

    DicomElement ibxsCoronal = dsCoronal.putSequence(Tag.ImageBoxesSequence);
    DicomObject ibxCoronal = ibxsCoronal.addDicomObject(new BasicDicomObject());
    ibxCoronal.putInt(Tag.ImageBoxNumber, VR.US, 6);
    ibxCoronal.putDoubles(Tag.DisplayEnvironmentSpatialPosition,
                        VR.FD,
                        new double[] {0.700, 0.667, 1.000, 1.000});
    ibxCoronal.putString(Tag.ImageBoxLayoutType, VR.CS, "PROCESSED");

    dsCoronal.putString(Tag.ReformattingOperationType, VR.CS, "MPR");
    // Display set 6 uses the same L, F orientation as the 3D display set 2.
    dsCoronal.putStrings(Tag.DisplaySetPatientOrientation, VR.CS, new String[] {"L", "F"});

    // TimeBasedImageSetsSequence: not documented (Triggers) (dynamic)
    // OtherTimeBasedImageSetsSequence: not documented (CINE, CT/MR slice)

    // HangingProtocolCategorySequence: not documented
    // NumberOfScreens: not documented
    // NominalScreenDefinitionSequence: ...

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
    DicomObject n = navi.addDicomObject(new BasicDicomObject());
    // The one navigation item references the three MPR display sets 4, 5 and 6.
    n.putInts(Tag.ReferenceDisplaySets, VR.US, new int[] {4, 5, 6});

    hp.putString(Tag.HangingProtocolUserGroupName, VR.LO, "Development");
    return hp;
  }

}
