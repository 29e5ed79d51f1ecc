/*
 * Reads a hanging protocol's display sets, image boxes and image sets to count tiles, display sets
 * and presentation groups, and to pick an orientation or rendering mode for a display set. Most
 * methods walk the Display Sets Sequence in order, either directly or through getDisplaySets,
 * which filters by presentation group. The counting methods then walk each display set's Image
 * Boxes Sequence via getImageBoxes. Only countFilledTiles also consults the container's loaded
 * image sets, capping tiles at the images each display set actually has. No state is kept between
 * calls.
 */
package com.dalvelia.dicom.util;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class HPUtils {
    /**
     * Hanging protocol name that isStartupHP must match exactly, case included.
     */
    public static final String Startup = "Startup";

    /** (0072,0520) 3D Rendering Type */
    private static final int THREE_D_RENDERING_TYPE = 0x00720520;

    /**
     * Counts the tiles of presentation group pgNr that would hold an image. A display set's Image
     * Set Number is 1-based, so it is shifted down by one to index the container, and display sets
     * whose image set is absent add nothing. Each image box adds its tile grid size capped by the
     * instances of the display set's filtered image set: a 2x2 box over 3 instances adds 3, and a
     * box with no instance list adds 0.
     */
    public static int countFilledTiles(ImageSetContainer cont, int pgNr) {
        int count = 0;
        final DicomObject hp = cont.getHangingProtocol();
        final List<DicomObject> dss = getDisplaySets(hp, pgNr);
        for (int d = 0; d < dss.size(); d++) {
            final DicomObject ds = dss.get(d);
            final ImageSet imgSet = cont.getImageSet(ds.getInt(Tag.ImageSetNumber) - 1);
            if (imgSet != null) {
                final FilteredImageSet filSet = imgSet.getFilteredImageSet(ds);
                final List<DicomObject> ibs = getImageBoxes(ds);
                for (int i = 0; i < ibs.size(); i++) {
                    final DicomObject ib = ibs.get(i);
                    int tiles = ib.getInt(Tag.ImageBoxTileHorizontalDimension) * ib.getInt(Tag.ImageBoxTileVerticalDimension);
                    // A box with a zero dimension counts as one tile, so a 0x0 grid still adds 1.
                    if (tiles == 0) {
                        tiles = 1;
                    }
                    final List<IInstance> insts = filSet.getInstances();
                    tiles = Math.min(tiles, insts != null ? insts.size() : 0);
                    count += tiles;
                }
            }
        }
        return count;
    }

    public static int countTiles(DicomObject hp, int pgNr) {
        return countTiles(hp, pgNr, -1);
    }

    /**
     * A dsNr of zero or less counts every display set of the group, while a positive value counts
     * only the display set with that number. A pgNr below zero takes display sets from all groups.
     */
    public static int countTiles(DicomObject hp, int pgNr, int dsNr) {
        int count = 0;
        final List<DicomObject> dss = getDisplaySets(hp, pgNr);
        for (int d = 0; d < dss.size(); d++) {
            final DicomObject ds = dss.get(d);
            if (dsNr <= 0 || dsNr == ds.getInt(Tag.DisplaySetNumber)) {
                count += countTilesDs(ds);
            }
        }
        return count;
    }

    /**
     * Sums the tile grid sizes of all image boxes: a box 3 wide and 2 high adds 6, and one with a
     * zero dimension adds 1. Unlike countFilledTiles, the number of available images is not
     * considered.
     */
    public static int countTilesDs(DicomObject ds) {
        int count = 0;
        final List<DicomObject> ibs = getImageBoxes(ds);
        for (int i = 0; i < ibs.size(); i++) {
            final DicomObject ib = ibs.get(i);
            int tiles = ib.getInt(Tag.ImageBoxTileHorizontalDimension) * ib.getInt(Tag.ImageBoxTileVerticalDimension);
            if (tiles == 0) {
                tiles = 1;
            }
            count += tiles;
        }
        return count;
    }

    public static int countDisplaySets(DicomObject hp) {
        return countDisplaySets(hp, -1);
    }

    public static int countDisplaySets(DicomObject hp, int pgNr) {
        int count = 0;
        final List<DicomObject> dss = getDisplaySets(hp, pgNr);
        for (int d = 0; d < dss.size(); d++) {
            final DicomObject ds = dss.get(d);
            // getDisplaySets has already filtered by group, so this check never removes anything
            // further; a negative pgNr counts all display sets.
            if (pgNr <= 0 || pgNr == ds.getInt(Tag.DisplaySetPresentationGroup)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps sequence order: a negative pgNr returns every display set, otherwise only those whose
     * Display Set Presentation Group equals pgNr.
     */
    public static List<DicomObject> getDisplaySets(DicomObject hp, int pgNr) {
        final List<DicomObject> displaySets = new ArrayList<>();
        final DicomElement dss = hp.get(Tag.DisplaySetsSequence);
        for (int i = 0; i < dss.countItems(); i++) {
            final DicomObject ds = dss.getDicomObject(i);
            if (pgNr < 0 || ds.getInt(Tag.DisplaySetPresentationGroup) == pgNr) {
                displaySets.add(ds);
            }
        }
        return displaySets;
    }

    /**
     * Groups every display set by its presentation group number, creating a group's list when the
     * group is first seen, so each list keeps the sequence order.
     */
    public static IntHashtable<List<DicomObject>> getDisplaySets(DicomObject hp) {
        final IntHashtable<List<DicomObject>> groupedDs = new IntHashtable<>();
        final DicomElement dss = hp.get(Tag.DisplaySetsSequence);
        for (int i = 0; i < dss.countItems(); i++) {
            final DicomObject ds = dss.getDicomObject(i);
            final int pgNr = ds.getInt(Tag.DisplaySetPresentationGroup);
            List<DicomObject> displaySets = groupedDs.get(pgNr);
            if (displaySets == null) {
                groupedDs.put(pgNr, (displaySets = new ArrayList<>()));
            }
            displaySets.add(ds);
        }
        return groupedDs;
    }

    /**
     * Returns the first display set with the given Display Set Number, or null when none matches.
     */
    public static DicomObject getDisplaySet(DicomObject hp, int dsNr) {
        final DicomElement dss = hp.get(Tag.DisplaySetsSequence);
        for (int i = 0; i < dss.countItems(); i++) {
            final DicomObject ds = dss.getDicomObject(i);
            if (ds.getInt(Tag.DisplaySetNumber) == dsNr) {
                return ds;
            }
        }
        return null;
    }

    /**
     * isNr is 1-based and becomes an item index. With 3 image sets, isNr 2 yields the second item
     * and isNr 5 is capped to the third. Returns null when the sequence has no items.
     */
    public static DicomObject getImageSet(DicomObject hp, int isNr) {
        final DicomElement iss = hp.get(Tag.ImageSetsSequence);
        if (iss.isEmpty()) {
            return null;
        }
        // clamp to the last available image set
        final int dynIsNr = Math.min(isNr - 1, iss.countItems() - 1);
        return iss.getDicomObject(dynIsNr);
    }

    protected static List<DicomObject> getImageBoxes(DicomObject ds) {
        final List<DicomObject> ibxs = new ArrayList<>();
        final DicomElement ibs = ds.get(Tag.ImageBoxesSequence);
        for (int i = 0; i < ibs.countItems(); i++) {
            ibxs.add(ibs.getDicomObject(i));
        }
        return ibxs;
    }

    /**
     * Derives a plane name from the two Display Set Patient Orientation values of a display set
     * numbered dsNr, by checking which axis letters are absent from both values. No H or F gives
     * AXIAL, no A or P gives CORONAL, and no L or R gives SAGITTAL, checked in that order. So L
     * and P give AXIAL, L and F give CORONAL, and A and F give SAGITTAL. LP and F match none, and
     * the search moves on; an empty string means no match or fewer than two values.
     */
    public static String getOrientation(DicomObject hp, int dsNr) {
        final DicomElement dss = hp.get(Tag.DisplaySetsSequence);
        for (int i = 0; i < dss.countItems(); i++) {
            final DicomObject ds = dss.getDicomObject(i);
            if (ds.getInt(Tag.DisplaySetNumber) == dsNr) {
                final String[] dspo = ds.getStrings(Tag.DisplaySetPatientOrientation);

                if (dspo == null || dspo.length < 2) {
                    return "";
                }
                if (dspo[0].indexOf('H') < 0 && dspo[0].indexOf('F') < 0 && dspo[1].indexOf('H') < 0
                                && dspo[1].indexOf('F') < 0) {
                    return "AXIAL";
                }
                if (dspo[0].indexOf('A') < 0 && dspo[0].indexOf('P') < 0 && dspo[1].indexOf('A') < 0
                                && dspo[1].indexOf('P') < 0) {
                    return "CORONAL";
                }
                if (dspo[0].indexOf('L') < 0 && dspo[0].indexOf('R') < 0 && dspo[1].indexOf('L') < 0
                                && dspo[1].indexOf('R') < 0) {
                    return "SAGITTAL";
                }
            }
        }
        return "";
    }

    /**
     * Returns the highest presentation group number, not a count of distinct groups: groups 1 and
     * 3 give 3, and an empty sequence gives 0.
     */
    public static int countPGs(DicomObject hp) {
        int pgNr = 0;
        final DicomElement dss = hp.get(Tag.DisplaySetsSequence);
        for (int i = 0; i < dss.countItems(); i++) {
            final DicomObject ds = dss.getDicomObject(i);
            pgNr = Math.max(pgNr, ds.getInt(Tag.DisplaySetPresentationGroup));
        }
        return pgNr;
    }

    public static boolean isStartupHP(DicomObject hp) {
        return Startup.equals(hp.getString(Tag.HangingProtocolName));
    }

    /**
     * Only the first image box decides. A PROCESSED layout type together with a 3D Rendering Type
     * of VOLUME gives 3D, any other combination gives 2D, and a display set without image boxes
     * gives null.
     */
    public static String getRenderingMode(DicomObject ds) {
        final DicomElement ibxs = ds.get(Tag.ImageBoxesSequence);
        if (ibxs == null || ibxs.isEmpty()) {
            return null;
        }
        final DicomObject ibx = ibxs.getDicomObject();
        final String type = ibx.getString(Tag.ImageBoxLayoutType);

        if ("PROCESSED".equals(type)) {
            final String renType = ds.getString(THREE_D_RENDERING_TYPE);
            if ("VOLUME".equals(renType)) {
                return "3D";
            }
        }
        return "2D";
    }
}
