package com.dalvelia.dicom.sorting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomTestData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.imgset.ImageStack;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SortingFactoryTest {

	@BeforeAll
	static void init() throws Exception {
		DicomTestData.init();
	}

	static DicomObject object(String sopClass, String uid) {
		DicomObject d = new BasicDicomObject();
		d.putString(Tag.SOPClassUID, VR.UI, sopClass);
		d.putString(Tag.SOPInstanceUID, VR.UI, uid);
		d.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.6");
		d.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.6.1");
		return d;
	}

	/**
	 * The z of CT slices at (x, y, z) for z 10, 30, 20, of the orientation if not null, as the
	 * sorting operation ALONG_AXIS in the direction orders them.
	 */
	static double[] sortAlongAxis(String direction, double[] orientation, double x, double y) {
		List<IInstance> insts = new ArrayList<IInstance>();
		for (double z : new double[] {10, 30, 20}) {
			DicomObject d = object("1.2.840.10008.5.1.4.1.1.2", "1.2.3.6.1." + (int) z);
			if (orientation != null)
				d.putDoubles(Tag.ImageOrientationPatient, VR.DS, orientation);
			d.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {x, y, z});
			insts.addAll(DataBuilder.createIInstance(d));
		}
		DicomObject hp = new BasicDicomObject();
		DicomObject op = new BasicDicomObject();
		op.putString(Tag.SortByCategory, VR.CS, "ALONG_AXIS");
		op.putString(Tag.SortingDirection, VR.CS, direction);
		hp.putSequence(Tag.SortingOperationsSequence).addDicomObject(op);

		List<IInstance> sorted = SortingFactory.getInstance().sortInstances(hp, insts);
		return sorted.stream().mapToDouble(i -> i.getDicomObject().getDoubles(Tag.ImagePositionPatient)[2]).toArray();
	}

	@Test
	void sortsAlongTheSliceAxisAsTheSortingOperationAsks() {
		assertArrayEquals(new double[] {30, 20, 10}, sortAlongAxis("DECREASING", new double[] {1, 0, 0, 0, 1, 0}, 0, 0));
	}

	@Test
	void sortsAlongTheAxisThePositionsMoveOnWithoutAnOrientation() {
		// an axial series whose slices differ only in z, without Image Orientation (Patient)
		assertArrayEquals(new double[] {10, 20, 30}, sortAlongAxis("INCREASING", null, -100, -120));
	}

	@Test
	void framesWithoutSharedFunctionalGroupsGetTheirOwnPositions() {
		// Enhanced CT of 2 frames whose plane positions are only in the per-frame groups
		DicomObject d = object("1.2.840.10008.5.1.4.1.1.2.1", "1.2.3.6.3");
		d.putInt(Tag.NumberOfFrames, VR.IS, 2);
		DicomElement perFrame = d.putSequence(Tag.PerFrameFunctionalGroupsSequence);
		for (double z : new double[] {5, 7.5}) {
			DicomObject pos = new BasicDicomObject();
			pos.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {0, 0, z});
			DicomObject frame = new BasicDicomObject();
			frame.putSequence(Tag.PlanePositionSequence).addDicomObject(pos); // Plane Position Sequence
			perFrame.addDicomObject(frame);
		}

		List<IInstance> frames = DataBuilder.createIInstance(d);
		assertEquals(2, frames.size());
		assertArrayEquals(new double[] {0, 0, 5}, frames.get(0).getDicomObject().getDoubles(Tag.ImagePositionPatient));
		assertArrayEquals(new double[] {0, 0, 7.5}, frames.get(1).getDicomObject().getDoubles(Tag.ImagePositionPatient));
	}

	@Test
	void splitsEnhancedUSVolumeByItsDimensionsButThePositionInTheVolume() {
		// 4 frames of one data type (0018,9808): position in the volume (0020,9301) 1 and 2, each at
		// the times 1 and 2
		DicomObject d = object("1.2.840.10008.5.1.4.1.1.6.2", "1.2.3.6.2");
		d.putInt(Tag.NumberOfFrames, VR.IS, 4);
		DicomElement dims = d.putSequence(Tag.DimensionIndexSequence);
		for (int ptr : new int[] {0x00189808, 0x00209301, 0x00209128}) {
			DicomObject dim = new BasicDicomObject();
			dim.putInt(Tag.DimensionIndexPointer, VR.AT, ptr);
			dims.addDicomObject(dim);
		}
		d.putSequence(Tag.SharedFunctionalGroupsSequence).addDicomObject(new BasicDicomObject());
		DicomElement perFrame = d.putSequence(Tag.PerFrameFunctionalGroupsSequence);
		for (int[] idx : new int[][] {{1, 1, 2}, {1, 2, 2}, {1, 1, 1}, {1, 2, 1}}) {
			DicomObject content = new BasicDicomObject();
			content.putInts(Tag.DimensionIndexValues, VR.UL, idx);
			DicomObject frame = new BasicDicomObject();
			frame.putSequence(0x00209111).addDicomObject(content);
			perFrame.addDicomObject(frame);
		}

		List<ImageStack> stacks = SortingFactory.getInstance().split4DStacks(new ImageStack(DataBuilder.createIInstance(d)));
		assertEquals(2, stacks.size());
		for (int t = 0; t < 2; t++) {
			assertEquals(2, stacks.get(t).size());
			for (IInstance frame : stacks.get(t))
				assertEquals(t + 1, frame.getDicomObject().getInts(Tag.DimensionIndexValues)[2]);
		}
	}
}
