package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Minimal two-box protocol. The image sets sequence is left empty, yet both display sets refer to
 * ImageSetNumber 1.
 */
public class MultiDisplayDev implements IHangingProtocolProvider {
  @Override
  public DicomObject getHP() {
    DicomObject hp = new BasicDicomObject();
    hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6002");
    hp.putString(hp.resolveTag(0x00950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");
    hp.putString(Tag.HangingProtocolName, VR.SH, "MUL/DEV");
    hp.putString(Tag.HangingProtocolDescription, VR.LO, "Development HP");
    hp.putString(Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER");
    // HangingProtocolCreator: not documented
    // HangingProtocolCreationDateTime: not documented
    // HangingProtocolDefinitionSequence
    hp.putSequence(Tag.HangingProtocolDefinitionSequence);
    // ImageSetsSequence
    hp.putSequence(Tag.ImageSetsSequence);

    // DisplaySetsSequence
    DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
    DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
    ds1.putInt(Tag.DisplaySetNumber, VR.US, 1);
    ds1.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    ds1.putInt(Tag.ImageSetNumber, VR.US, 1);

    DicomElement ibxs1 = ds1.putSequence(Tag.ImageBoxesSequence);

    DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
    ibx1.putInt(Tag.ImageBoxNumber, VR.US, 1);
    // Two boxes side by side in the top half: x from 0 to 0.5, then 0.5 to 1.0, each with y from 0
    // to 0.5.
    ibx1.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.000, 0.000, 0.500, 0.500});
    ibx1.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx1.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx1.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

    DicomElement sorts1 = ds1.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
    sort1.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort1.putString(Tag.SortingDirection, VR.CS, "INCREASING");
    // ImageSetSelectorCategory: not documented

    DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
    ds2.putInt(Tag.DisplaySetNumber, VR.US, 2);
    ds2.putInt(Tag.DisplaySetPresentationGroup, VR.US, 1);
    // Both display sets draw from the same image set and are in presentation group 1.
    ds2.putInt(Tag.ImageSetNumber, VR.US, 1);

    DicomElement ibxs2 = ds2.putSequence(Tag.ImageBoxesSequence);

    DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
    ibx2.putInt(Tag.ImageBoxNumber, VR.US, 1);
    ibx2.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] {0.500, 0.000, 1.000, 0.500});
    ibx2.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
    ibx2.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, 1);
    ibx2.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, 1);

    DicomElement sorts2 = ds2.putSequence(Tag.SortingOperationsSequence);
    DicomObject sort2 = sorts2.addDicomObject(new BasicDicomObject());
    sort2.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
    sort2.putString(Tag.SortingDirection, VR.CS, "INCREASING");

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
    // PrintingSystemSelectorSequence: not documented
    // NumberOfPrintedCopies: not documented
    // PageNavigationGroupSequence: (point to page #... no real sense)
    // ImageBoxGroupSequenceDalveLia
    hp.putString(Tag.HangingProtocolUserGroupName, VR.LO, "Development");
    return hp;
  }

}
