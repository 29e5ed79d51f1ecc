package com.dalvelia.renderer.tail.rt;

import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.tail.rt.internal.dvh.DVHData;
import com.dalvelia.renderer.vol.VolTestData;
import com.dalvelia.renderer.vol.util.RtTestData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dose-volume histogram of the sphere (structure set) under a dose rising along x, as the
 * renderer of a single image box showing the RT dose computes and draws it.
 */
public class DVHRendererTest {

	@TempDir
	Path dir;

	@Test
	void dvhOfTheStructureIsComputedAndDrawn() throws Exception {
		VolTestData.writeSphere(dir.toFile());
		RtTestData.writeAll(dir.toFile());
		DVHRenderer[] dvh = new DVHRenderer[1];
		BufferedImage img = render("rt-dvh", dvh);
		// computed from structure set and dose, the prescription of the plan: 20 Gy; the sphere
		// (x from 22 to 42 mm) gets 11 to 21 Gy, 16 Gy on average
		DVHData data = dvh[0].dvhData;
		assertEquals("Calculated", data.getMethod());
		assertEquals("2000.0 cGy", data.getPrescrDose());
		assertEquals(1, data.getObjects().size());
		DVHData.DVHObj sphere = data.getObjects().get(0);
		assertEquals("Sphere - MANUAL", sphere.getName());
		String[] pct = sphere.getDesc().replace("%", "").trim().split("\\s+");
		assertEquals(55, Double.parseDouble(pct[0]), 3);
		assertEquals(80, Double.parseDouble(pct[1]), 2);
		assertEquals(105, Double.parseDouble(pct[2]), 3);
		Point2d[] bins = sphere.getBins();
		assertEquals(1.0, bins[0].y, 1e-9);
		assertTrue(bins[bins.length - 1].y < 0.05);
		// the curve in the structure's colour is drawn into the diagram
		assertTrue(red(img) > 100);
	}

	/**
	 * A DVH stored in the dose is taken as it is; its minimum, mean and maximum given in percent
	 * of the prescription (not in Gy as the standard says) are recognised by the bins and turned
	 * into Gy.
	 */
	@Test
	void storedDvhWithMetricsInPercentIsTaken() throws Exception {
		DicomObject dose = RtTestData.dose();
		// bins of 10 Gy: all of 4 cm3 up to 10 Gy, half up to 20 Gy, nothing above 30 Gy
		DicomObject item = storedDvh(dose, "CUMULATIVE", 10, 4, 10, 4, 10, 2, 10, 0);
		item.putString(Tag.DoseUnits, VR.CS, "GY");
		item.putDouble(Tag.DVHMinimumDose, VR.DS, 50);
		item.putDouble(Tag.DVHMeanDose, VR.DS, 100);
		item.putDouble(Tag.DVHMaximumDose, VR.DS, 150);
		DVHData data = renderStored("rt-dvh-stored", dose);
		assertEquals("Stored", data.getMethod());
		DVHData.DVHObj sphere = data.getObjects().get(0);
		assertEquals("Sphere", sphere.getName());
		assertEquals("50%  100%  150%", sphere.getDesc());
		assertEquals(30, sphere.getBins()[3].x, 1e-9);
		assertEquals(0.5, sphere.getBins()[2].y, 1e-9);
	}

	/**
	 * A differential DVH stored in the dose is accumulated from the whole volume down; a DVH of a
	 * type not drawn (NATURAL) beside it is left out.
	 */
	@Test
	void storedDifferentialDvhStartsWithTheWholeVolume() throws Exception {
		DicomObject dose = RtTestData.dose();
		// bins of 10 Gy holding 4, 2 and 2 cm3
		DicomObject item = storedDvh(dose, "DIFFERENTIAL", 10, 4, 10, 2, 10, 2);
		item.putDouble(Tag.DVHMinimumDose, VR.DS, 0);
		item.putDouble(Tag.DVHMeanDose, VR.DS, 10);
		item.putDouble(Tag.DVHMaximumDose, VR.DS, 20);
		storedDvh(dose, "NATURAL", 10, 4, 10, 2);
		DVHData data = renderStored("rt-dvh-diff", dose);
		assertEquals("Stored", data.getMethod());
		assertEquals(1, data.getObjects().size());
		Point2d[] bins = data.getObjects().get(0).getBins();
		assertEquals(1.0, bins[0].y, 1e-9);
		assertEquals(0.5, bins[1].y, 1e-9);
		assertEquals(0.25, bins[2].y, 1e-9);
	}

	/** A DVH of the sphere (ROI 1) of the type and data given (dose scaling 1), added to the dose's DVHs. */
	static DicomObject storedDvh(DicomObject dose, String type, double... data) {
		DicomObject item = (dose.contains(Tag.DVHSequence) ? dose.get(Tag.DVHSequence) : dose.putSequence(Tag.DVHSequence))
				.addDicomObject(new BasicDicomObject());
		item.putSequence(Tag.DVHReferencedROISequence).addDicomObject(new BasicDicomObject()).putInt(Tag.ReferencedROINumber, VR.IS, 1);
		item.putString(Tag.DVHType, VR.CS, type);
		item.putString(Tag.DVHDoseScaling, VR.DS, "1");
		item.putDoubles(Tag.DVHData, VR.DS, data);
		return item;
	}

	/** The DVH data the renderer takes from the dose given, written with the structure set and plan. */
	DVHData renderStored(String session, DicomObject dose) throws Exception {
		RtTestData.writeAll(dir.toFile());
		com.dalvelia.data.DataTestSupport.write(new File(dir.toFile(), "rtdose.dcm"), dose);
		DVHRenderer[] dvh = new DVHRenderer[1];
		render(session, dvh);
		return dvh[0].dvhData;
	}

	/**
	 * The DVH of the RT dose loaded from the folder, drawn by the renderer of a single image box.
	 */
	BufferedImage render(String session, DVHRenderer[] dvh) throws Exception {
		List<IInstance> all = instances(load(session, "folder://" + dir));
		List<IInstance> dose = new ArrayList<IInstance>();
		for (IInstance inst : all)
			if ("RTDOSE".equals(inst.getDicomObject().getString(Tag.Modality)))
				dose.add(inst);
		assertEquals(VolTestData.Slices, dose.size());
		return VolTestData.inSession(session, () -> {
			DicomObject ds = new BasicDicomObject();
			ds.putInt(Tag.DisplaySetNumber, VR.US, 2);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ds", ds);
			params.put("chan", "0");
			params.put("ImageSetContainer", new ImageSetContainer());
			params.put("ImageSet", new FilteredImageSet(new ImageStack(dose), null, null));
			params.put("idx", 0);
			FrontRenderer front = (FrontRenderer) RendererFactory.getInstance()
					.createDescription("swing", "single", "1_2_840_10008_5_1_4_1_1_481_2")
					.createRenderer(null, params, new Object[] { Collections.singletonList(dose) });
			front.setSize(480, 360, null);
			BufferedImage out = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
			RenderingContent rc = new RenderingContent(true, true);
			rc.gc = out.createGraphics();
			front.paint(rc);
			rc.gc.dispose();
			dvh[0] = (DVHRenderer) front.getTrafoStackProvider();
			return out;
		});
	}

	static int red(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int c = img.getRGB(x, y);
				if (((c >> 16) & 0xff) > 150 && ((c >> 8) & 0xff) < 60 && (c & 0xff) < 60)
					n++;
			}
		return n;
	}
}
