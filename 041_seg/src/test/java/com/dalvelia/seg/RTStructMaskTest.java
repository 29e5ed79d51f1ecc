package com.dalvelia.seg;

import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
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
import com.dalvelia.renderer.vol.VolTestData;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che2.data.Tag;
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
		for (IInstance inst : instances(load(session, "folder://" + dir))) {
			String modality = inst.getDicomObject().getString(Tag.Modality);
			if ("CT".equals(modality))
				ct.add(inst);
			else if ("RTSTRUCT".equals(modality))
				struct.add(inst);
		}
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
}
