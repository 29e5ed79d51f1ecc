/*
 * Keeps one list of bit masks and one list of smooth masks per volume, stored as volume add-ons
 * under "bitmasks" and "smoothmasks" and created on first access. Masks are matched by id with
 * equals, so a looked-up id must not be null. Lookups scan the list while holding its lock, and
 * put and delete replace, append or remove entries by id. storeMasks turns all bit masks of a
 * volume into one DICOM segmentation object and hands it to a result.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.BoundingBox;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.smoothmask.SmoothMaskFactory;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Point4d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class MaskAccess {

    /**
     * Returns the first smooth mask whose id equals id. If none matches, it returns a new one from
     * SmoothMaskFactory, and this method itself does not add that mask to the list.
     */
    public static ISmoothMask getOrCreateSmoothMask(IVolume vol, String id, String label) {
        List<ISmoothMask> bitMasks = getSmoothMaskList(vol);
        synchronized (bitMasks) {
            ISmoothMask bitMask;
            for (int i = 0; i < bitMasks.size(); i++) {
                bitMask = bitMasks.get(i);
                if (id.equals(bitMask.getId())) {
                    return bitMask;
                }
            }
            bitMask = SmoothMaskFactory.getInstance().createSmoothMask(id, label, vol);
            return bitMask;
        }

    }

    /**
     * Same search as getOrCreateSmoothMask over the bit mask list, falling back to BitMaskFactory
     * with the volume; the list is left unchanged here.
     */
    public static IBitMask getOrCreateBitMask(IVolume vol, String id, String label) {
        List<IBitMask> bitMasks = getBitMaskList(vol);
        synchronized (bitMasks) {
            IBitMask bitMask;
            for (int i = 0; i < bitMasks.size(); i++) {
                bitMask = bitMasks.get(i);
                if (id.equals(bitMask.getId())) {
                    return bitMask;
                }
            }
            bitMask = BitMaskFactory.getInstance().createBitMask(id, label, vol);
            return bitMask;
        }
    }

    /**
     * Linear search under the list lock; returns null when no mask has this id.
     */
    public static ISmoothMask getSmoothMask(IVolume vol, String id) {
        List<ISmoothMask> bitMasks = getSmoothMaskList(vol);
        synchronized (bitMasks) {
            ISmoothMask bitMask;
            for (int i = 0; i < bitMasks.size(); i++) {
                bitMask = bitMasks.get(i);
                if (id.equals(bitMask.getId())) {
                    return bitMask;
                }
            }
            return null;
        }
    }

    public static IBitMask getBitMask(IVolume vol, String id) {
        List<IBitMask> bitMasks = getBitMaskList(vol);
        synchronized (bitMasks) {
            IBitMask bitMask;
            for (int i = 0; i < bitMasks.size(); i++) {
                bitMask = bitMasks.get(i);
                if (id.equals(bitMask.getId())) {
                    return bitMask;
                }
            }
            return null;
        }
    }

    /**
     * Replaces the first entry with an equal id at its position and returns the old entry, as
     * List.set does. Otherwise it appends the mask and returns null, so a null result means the
     * mask was new.
     */
    public static ISmoothMask putSmoothMask(IVolume vol, ISmoothMask bitMask) {
        String id = bitMask.getId();
        List<ISmoothMask> bitMasks = getSmoothMaskList(vol);
        ISmoothMask mask;
        for (int i = 0; i < bitMasks.size(); i++) {
            mask = bitMasks.get(i);
            if (id.equals(mask.getId())) {
                return bitMasks.set(i, bitMask);
            }
        }
        bitMasks.add(bitMask);
        return null;
    }

    /**
     * Same insert-or-replace as putSmoothMask, for bit masks; the mask's own id is the key, so it
     * must be non-null.
     */
    public static IBitMask putBitMask(IVolume vol, IBitMask bitMask) {
        String id = bitMask.getId();
        List<IBitMask> bitMasks = getBitMaskList(vol);
        IBitMask mask;
        for (int i = 0; i < bitMasks.size(); i++) {
            mask = bitMasks.get(i);
            if (id.equals(mask.getId())) {
                return bitMasks.set(i, bitMask);
            }
        }
        bitMasks.add(bitMask);
        return null;
    }

    /**
     * Matches by id, not by object, so a different mask object with the same id is removed. Only
     * the first match is removed, and false means none had that id.
     */
    public static boolean delBitMask(IVolume vol, IBitMask bitMask) {
        String id = bitMask.getId();
        List<IBitMask> bitMasks = getBitMaskList(vol);
        IBitMask mask;
        for (int i = 0; i < bitMasks.size(); i++) {
            mask = bitMasks.get(i);
            if (id.equals(mask.getId())) {
                bitMasks.remove(i);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static List<ISmoothMask> getSmoothMaskList(IVolume vol) {
        // Checks once without a lock, then again while holding the volume's lock. Threads that
        // race on first access therefore all get the one list that was stored, instead of each
        // making its own.
        List<ISmoothMask> bitMasks = (List<ISmoothMask>) vol.getAddOn("smoothmasks");
        if (bitMasks == null) {
            synchronized (vol) {
                bitMasks = (List<ISmoothMask>) vol.getAddOn("smoothmasks");
                if (bitMasks == null) {
                    vol.putAddOn("smoothmasks", bitMasks = new ArrayList<ISmoothMask>());
                }
            }
        }
        return bitMasks;
    }

    @SuppressWarnings("unchecked")
    protected static List<IBitMask> getBitMaskList(IVolume vol) {
        List<IBitMask> bitMasks = (List<IBitMask>) vol.getAddOn("bitmasks");
        if (bitMasks == null) {
            synchronized (vol) {
                bitMasks = (List<IBitMask>) vol.getAddOn("bitmasks");
                if (bitMasks == null) {
                    vol.putAddOn("bitmasks", bitMasks = new ArrayList<IBitMask>());
                }
            }
        }
        return bitMasks;
    }

    /**
     * Exports every bit mask of the volume, in list order, into result.
     */
    public static void saveBitMask(IVolume vol, IResultInfo result) {
        List<IBitMask> bitMasks = getBitMaskList(vol);
        storeMasks(vol, bitMasks, result);
    }

    /**
     * Builds the segmentation object in three passes over the same list: segment descriptions,
     * then one joint bounding box, then per-frame entries and packed bits. Any Throwable is caught
     * and printed, so on failure result gets no entry and the caller is not told.
     */
    protected static void storeMasks(IVolume vol, List<IBitMask> bitMaskList, IResultInfo result) {
        try {
            IInstance inst = vol.getInstances().get(0);
            DicomObject ido = inst.getDicomObject();
            BasicDicomObject bdo = new BasicDicomObject();

            // Patient and study identity and the transfer syntax come from the volume's first
            // instance; each call gets fresh series and SOP instance UIDs.
            bdo.putString(Tag.TransferSyntaxUID, VR.UI, ido.getString(Tag.TransferSyntaxUID));
            bdo.putString(Tag.PatientName, VR.PN, ido.getString(Tag.PatientName));
            bdo.putString(Tag.PatientID, VR.LO, ido.getString(Tag.PatientID));
            bdo.putString(Tag.StudyInstanceUID, VR.UI, ido.getString(Tag.StudyInstanceUID));
            bdo.putString(Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID());
            bdo.putString(Tag.SOPInstanceUID, VR.UI, VaUIDUtils.createUID());
            // 1.4 Segmentation Series
            bdo.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.66.4");
            bdo.putString(Tag.Modality, VR.CS, "SEG");
            bdo.putStrings(Tag.ImageType, VR.CS, new String[]{"DERIVED", "PRIMARY"});
            // 2 Image Pixel
            bdo.putInt(Tag.SamplesPerPixel, VR.US, 1);
            bdo.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
            bdo.putInt(Tag.PixelRepresentation, VR.US, 0);
            bdo.putInt(Tag.BitsAllocated, VR.US, 1);
            bdo.putInt(Tag.BitsStored, VR.US, 1);
            bdo.putInt(Tag.HighBit, VR.US, 0);
            bdo.putString(Tag.LossyImageCompression, VR.CS, "00");
            // 3 Segmentation Image Module
            bdo.putString(Tag.SegmentationType, VR.CS, "BINARY");
            DicomElement ss = bdo.putSequence(Tag.SegmentSequence);
            int nrOfMasks = bitMaskList.size();
            Iterator<IBitMask> ibm = bitMaskList.iterator();
            // Segment numbers start at 1 and follow list order. The later passes use the same
            // order for ReferencedSegmentNumber and for each mask's block in the pixel data.
            int counter = 0;
            while (ibm.hasNext()) {
                IBitMask bm = ibm.next();
                DicomObject ssdo = ss.addDicomObject(new BasicDicomObject());
                ssdo.putInt(Tag.SegmentNumber, VR.US, counter + 1);
                ssdo.putString(Tag.SegmentLabel, VR.LO, bm.getLabel());
                ssdo.putString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
                ssdo.putString(Tag.SegmentAlgorithmName, VR.LO, "SEGMENTATION " + bm.getLabel());
                MaskVisualProperties mvp = bm.getProperties();
                ssdo.putShorts(Tag.RecommendedDisplayCIELabValue, VR.US, new short[]{(short) mvp.getRed(), (short) mvp.getGreen(), (short) mvp.getBlue()});
                // opacity is kept in a private tag
                ssdo.putDouble(ssdo.resolveTag(0x00930060, "DALVELIA", true), VR.FD, mvp.getAlpha() + 1.0f);
                counter++;
            }
            // determine total bounding box
            ibm = bitMaskList.iterator();
            // Min starts at the volume size and max at zero, so each mask's box can only lower min
            // and raise max. For example, boxes (10,20,5)-(50,60,30) and (30,10,8)-(70,40,20) give
            // (10,10,5)-(70,60,30).
            Point3i bbMin = new Point3i(vol.getXSize(), vol.getYSize(), vol.getZSize());
            Point3i bbMax = new Point3i(0, 0, 0);
            while (ibm.hasNext()) {
                BoundingBox bb = ibm.next().getBoundingBox();
                Point3i pt = bb.getMinInData();
                if (pt.x < bbMin.x) {
                    bbMin.x = pt.x;
                }
                if (pt.y < bbMin.y) {
                    bbMin.y = pt.y;
                }
                if (pt.z < bbMin.z) {
                    bbMin.z = pt.z;
                }
                pt = bb.getMaxInData();
                if (pt.x > bbMax.x) {
                    bbMax.x = pt.x;
                }
                if (pt.y > bbMax.y) {
                    bbMax.y = pt.y;
                }
                if (pt.z > bbMax.z) {
                    bbMax.z = pt.z;
                }
            }
            Point3i bb = new Point3i(vol.getXSize(), vol.getYSize(), vol.getZSize());
            // 4 Multi-frame Functional Groups Module
            bdo.putString(Tag.FrameOfReferenceUID, VR.UI, ido.getString(Tag.FrameOfReferenceUID));
            DicomElement sfgs = bdo.putSequence(Tag.SharedFunctionalGroupsSequence);
            // 4.1 plane orientation
            DicomElement pos = sfgs.addDicomObject(new BasicDicomObject()).putSequence(Tag.PlaneOrientationSequence);
            pos.addDicomObject(new BasicDicomObject()).putDoubles(Tag.ImageOrientationPatient, VR.DS, ido.getDoubles(Tag.ImageOrientationPatient));
            // 4.2 pixel measures
            DicomElement pms = sfgs.getDicomObject().putSequence(Tag.PixelMeasuresSequence);
            pms.addDicomObject(new BasicDicomObject()).putDoubles(Tag.PixelSpacing, VR.DS, ido.getDoubles(Tag.PixelSpacing));
            pms.addDicomObject(new BasicDicomObject()).putDouble(Tag.SliceThickness, VR.DS, ido.getDouble(Tag.SliceThickness));
            DicomElement pfgs = bdo.putSequence(Tag.PerFrameFunctionalGroupsSequence);
            // Extent of the joint box as max minus min; for the example above this is (60,50,25).
            bb = new Point3i(bbMax);
            bb.sub(bbMin);
            Matrix4d dtp = vol.getPatientSpaceTrafo().getDataToPatient();
            // store per-frame settings
            ibm = bitMaskList.iterator();
            int maskCounter = 1;
            while (ibm.hasNext()) {

                // One frame per slice from bbMin.z up to but not including bbMax.z, repeated for
                // every mask. With two masks and the example box that is 2 × 25 = 50 frames.
                for (int i = bbMin.z; i < bbMax.z; i++) {
                    // w is 1 so the matrix translation applies to the slice corner (bbMin.x,
                    // bbMin.y, i).
                    Point4d p = new Point4d(bbMin.x, bbMin.y, i, 1.0);
                    dtp.transform(p);
                    double val[] = new double[]{p.x, p.y, p.z};
                    DicomObject frame = pfgs.addDicomObject(new BasicDicomObject());
                    DicomElement pps = frame.putSequence(Tag.PlanePositionSequence);
                    pps.addDicomObject(new BasicDicomObject()).putDoubles(Tag.ImagePositionPatient, VR.DS, val);
                    DicomElement sis = frame.putSequence(Tag.SegmentIdentificationSequence);
                    sis.addDicomObject(new BasicDicomObject()).putInt(Tag.ReferencedSegmentNumber, VR.US, maskCounter);
                }
                maskCounter++;
                // The mask is not read here; next() only advances the loop, and maskCounter ties
                // these frames to the segment numbers from the first pass.
                ibm.next();
            }
            // image dimensions
            int bitMaskSize = bb.x * bb.y * bb.z;
            bdo.putInt(Tag.Columns, VR.US, bb.x);
            bdo.putInt(Tag.Rows, VR.US, bb.y);
            bdo.putInt(Tag.NumberOfFrames, VR.IS, bb.z);
            // One bit per voxel for every mask, eight to a byte: two masks of 75000 voxels take
            // 18750 bytes.
            byte[] pixelData = new byte[bitMaskSize * nrOfMasks / 8];
            // transfer all data to pixel array
            counter = 0;
            ibm = bitMaskList.iterator();
            while (ibm.hasNext()) {

                IBitMask bitMask = ibm.next();
                IBitMaskBrickIterator bmbi = bitMask.getBrickIterator();
                // Bit offset where this mask's block starts, e.g. 75000 for the second mask.
                int bitmaskOffsetInPixelData = counter * bitMaskSize;
                while (bmbi.hasNextVisibleBrick()) {
                    int bi = bmbi.nextVisibleBrickIdx();
                    // The brick origin in volume voxels, rounded to nearest by adding 0.5 before
                    // truncation (for non-negative values), then made relative to bbMin.
                    Point3d volumePoint = BitMaskUtils.toVolumePoint(bitMask, bi, 0, vol);
                    Point3i volumePointi = new Point3i((int) (volumePoint.x + 0.5), (int) (volumePoint.y + 0.5), (int) (volumePoint.z + 0.5));
                    volumePointi.x -= bbMin.x;
                    volumePointi.y -= bbMin.y;
                    volumePointi.z -= bbMin.z;
                    int[] masks = bmbi.getBrick(bi).getMask();
                    // Linear bit index of the brick origin inside the joint box, with x fastest,
                    // then y, then z, plus the start of this mask's block.
                    int brickOff = volumePointi.x + volumePointi.y * bb.x + volumePointi.z * bb.x * bb.y + bitmaskOffsetInPixelData;
                    for (int i = 0; i < masks.length; i++) {
                        int mask = masks[i];
                        if (mask != 0) {
                            // Each int is one row: i / BrickSize steps whole slices and i %
                            // BrickSize steps rows, and dividing by 8 turns the bit index into a
                            // byte. For example, with width 60, height 50, brickOff 0 and
                            // BrickSize above 1, i = 1 gives bit 60, which is byte 7.
                            int maskOff = (brickOff + (i / IBitMaskBrick.BrickSize) * bb.x * bb.y + (i % IBitMaskBrick.BrickSize) * bb.x) / 8;
                            // Bytes are written low byte first and ORed in, so bits that other
                            // bricks or masks already set in the same bytes are kept.
                            pixelData[maskOff] |= (byte) ((mask >> 0) & 0xFF);
                            pixelData[maskOff + 1] |= (byte) ((mask >> 8) & 0xFF);
                            pixelData[maskOff + 2] |= (byte) ((mask >> 16) & 0xFF);
                            pixelData[maskOff + 3] |= (byte) ((mask >> 24) & 0xFF);
                        }
                    }
                }
                counter++;
            }
            bdo.putBytes(Tag.PixelData, VR.OW, pixelData);

            // With a null result the object is built and then dropped.
            if (result != null) {
                result.put("bitmasks", bdo);
            }
        } catch (Throwable th) {
            System.out.println("Mask storage failed");
            th.printStackTrace();
        }
    }
}
