package com.dalvelia.seg;

import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.ImageSetProcessors;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.vol.util.RtTestData;
import com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolTestData;
import com.dalvelia.seg.tasks.mask.MaskAccess;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structure set of an image box becomes a mask of its volume (image set processor, channel's
 * segmentation and mask handlers) that the MPR view draws in the colour of the ROI.
 */
public class RTStructMaskTest {

	@TempDir
	Path dir;

	@Test
	void structureIsDrawnOverTheCT() throws Exception {
		String session = "seg-rtstruct";
		VolTestData.writeSphere(dir.toFile());
		RtTestData.writeAll(dir.toFile());
		List<IInstance> ct = new ArrayList<IInstance>(), struct = new ArrayList<IInstance>();
		loadInto(session, ct, struct);
		String[] axial = { "L", "P" };
		ImageSetContainer cont = MPRTestSupport.container(axial);
		FilteredImageSet imgSet = new FilteredImageSet(new ImageStack(ct), null, new ImageStack(struct));
		FrontRenderer ren = VolTestData.inSession(session, () -> {
			IEvent hp = EventManager.getInstance().createEvent(EventManager.getEventId("hp.selected"));
			hp.setPayload(cont);
			hp.setDestination(null, "ch.0.hp.notify");
			hp.sendSync();
			FrontRenderer r = MPRTestSupport.views(cont, imgSet, axial)[0];
			new ImageSetProcessors().processRenderers(cont, Arrays.asList(r), imgSet, MPRTestSupport.ds(1, axial), "0");
			return r;
		});
		// the mask arrives asynchronously: red (half transparent) over the sphere in the middle
		int red = 0;
		for (int i = 0; i < 50 && red < 100; i++) {
			BufferedImage img = MPRTestSupport.paint(session, ren);
			red = 0;
			for (int y = 32; y < MPRTestSupport.Wi - 32; y++)
				for (int x = 32; x < MPRTestSupport.Wi - 32; x++) {
					int c = img.getRGB(x, y);
					if (((c >> 16) & 0xff) > 150 && ((c >> 8) & 0xff) < 100)
						red++;
				}
			Thread.sleep(100);
		}
		assertTrue(red > 100, "red pixels: " + red);
	}

	/**
	 * Under a plan of 4 Gy the dose (0.1 to 3.2 Gy here) stays below the upper iso doses; the
	 * mask of its maximum (75 %, from 3 Gy) still gets the voxels at that dose.
	 */
	@Test
	void maximumDoseMaskIsFilled() throws Exception {
		VolTestData.writeSphere(dir.toFile());
		DicomObject plan = RtTestData.plan(), dose = RtTestData.dose();
		plan.getNestedDicomObject(Tag.DoseReferenceSequence).putDouble(Tag.TargetPrescriptionDose, VR.DS, 4);
		dose.putString(Tag.DoseGridScaling, VR.DS, "0.0001");
		write(new File(dir.toFile(), "rtstruct.dcm"), RtTestData.struct());
		write(new File(dir.toFile(), "rtplan.dcm"), plan);
		write(new File(dir.toFile(), "rtdose.dcm"), dose);
		IVolume vol = segment("seg-rtdose");
		assertTrue(MaskAccess.getBitMask(vol, RtTestData.Dose + "_dose.075").size() > 0);
	}

	/**
	 * A structure reaching over the top edge of the images (the sphere moved 30 mm up) is filled
	 * where it lies on them.
	 */
	@Test
	void structureOverTheImageEdgeIsFilled() throws Exception {
		VolTestData.writeSphere(dir.toFile());
		DicomObject struct = RtTestData.struct();
		DicomElement contours = struct.getNestedDicomObject(Tag.ROIContourSequence).get(Tag.ContourSequence);
		for (int i = 0; i < contours.countItems(); i++) {
			double[] pts = contours.getDicomObject(i).getDoubles(Tag.ContourData);
			for (int k = 1; k < pts.length; k += 3)
				pts[k] -= 30;
			contours.getDicomObject(i).putDoubles(Tag.ContourData, VR.DS, pts);
		}
		write(new File(dir.toFile(), "rtstruct.dcm"), struct);
		IVolume vol = segment("seg-rtstruct-edge");
		assertTrue(MaskAccess.getSmoothMask(vol, RtTestData.Struct).size() > 0);
	}

	/** Loads the folder in the session and sorts its CT images and structure sets apart. */
	void loadInto(String session, List<IInstance> ct, List<IInstance> struct) throws Exception {
		for (IInstance inst : instances(load(session, "folder://" + dir))) {
			String modality = inst.getDicomObject().getString(Tag.Modality);
			if ("CT".equals(modality))
				ct.add(inst);
			else if ("RTSTRUCT".equals(modality))
				struct.add(inst);
		}
	}

	/**
	 * Loads the folder and has the segmentation handler of the session make the masks of its
	 * structure set for the volume of its CT.
	 */
	IVolume segment(String session) throws Exception {
		List<IInstance> ct = new ArrayList<IInstance>(), struct = new ArrayList<IInstance>();
		loadInto(session, ct, struct);
		return VolTestData.inSession(session, () -> {
			IVolume vol = VolTestData.volume(ct);
			IEvent seg = EventManager.getInstance().createEvent(EventManager.getEventId("action.seg.roi"));
			seg.setPayload(new Object[] { vol, struct, 0 });
			seg.setDestination(null, "ch.0.seg.handler");
			seg.sendSync();
			return vol;
		});
	}
}
