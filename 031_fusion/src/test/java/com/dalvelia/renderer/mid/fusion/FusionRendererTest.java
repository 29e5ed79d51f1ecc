package com.dalvelia.renderer.mid.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererDescr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CT and a PT image of the same place (value x*16 + y at column x, row y) fused as the user
 * interface fuses a display set that blends: "fuse[image,image]", the CT underlaying, the PT
 * superimposed.
 */
public class FusionRendererTest {

	static final String Pt = "1.2.840.10008.5.1.4.1.1.128";

	static String tf(String c0, String c1, double alpha) {
		return "{\"params\":{\"TF\":{\"Alpha\":[[0," + alpha + "],[1," + alpha + "]],\"Color\":[[0," + c0 + "],[1," + c1 + "]]},\"RenderingMode\":\"2D\"}}";
	}

	static final String Gray = tf("[0,0,0]", "[255,255,255]", 1), Inverted = tf("[255,255,255]", "[0,0,0]", 1);
	static final String Red = tf("[255,0,0]", "[255,0,0]", 0.5), Blue = tf("[0,0,255]", "[0,0,255]", 0.5);

	@TempDir
	Path dir;

	/**
	 * The presets of a fused display set reach each layer by its own path (".fuse0", ".fuse1");
	 * other transfer functions and window levels go to the layer of the scope: the superimposed
	 * one, the underlaying one once its button is pressed.
	 */
	@Test
	public void fusesBothImagesAndTheScopeSelectsTheLayer() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "ct.dcm"), RendererTestSupport.image("1.2.826.0.1.3680043.9.7.4.1", 1, 1));
		DicomObject pt = RendererTestSupport.image("1.2.826.0.1.3680043.9.7.4.2", 1, 1);
		DcmConstr.putFileMetaInformation(pt, Pt, "1.2.826.0.1.3680043.9.7.4.2", UID.ExplicitVRLittleEndian);
		pt.putString(Tag.SOPClassUID, VR.UI, Pt);
		pt.putString(Tag.Modality, VR.CS, "PT");
		pt.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.826.0.1.3680043.9.7.4.3");
		DataTestSupport.write(new File(dir.toFile(), "pt.dcm"), pt);

		RendererTestSupport t = new RendererTestSupport("fusion");
		List<IInstance> insts = DataTestSupport.instances(DataTestSupport.load("fusion", "folder://" + dir));
		// a display set of both series that blends
		t.ds = new BasicDicomObject();
		t.ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
		t.ds.putInt(Tag.ImageSetNumber, VR.US, 1);
		t.ds.putString(Tag.BlendingOperationType, VR.CS, "COLOR"); // Blending Operation Type
		t.imgSet = new ImageSet("fusion", Map.of("ct", List.of(insts.get(0)), "pt", List.of(insts.get(1))), 1).getFilteredImageSet(t.ds);
		IRenderer[] ren = new IRenderer[1];
		t.inSession(() -> {
			IRendererDescr descr = RendererFactory.getInstance().createDescription("gwtk", "fuse[image,image]", "img");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ds", t.ds);
			params.put("ImageSet", t.imgSet);
			params.put("chan", "0");
			params.put("idx", 0);
			params.put("represent", true);
			List<IInstance> ct = ImageSet.getSortedInstances(t.ds, t.imgSet.getRenderableInstances().getAllImg());
			List<IInstance> sup = t.imgSet.getRenderableInstances().getAllSup();
			ren[0] = descr.createRenderer(null, params, new Object[] { List.of(ct.get(0), sup.get(0)) });
			((IUpstream) ren[0]).setUpdatePath("ch.0.gui.handler");
		});
		ren[0].setVisible(true);
		ren[0].setSize(128, 128, null);
		String front = "ch.0.ds.1.front";
		t.send("tfParams", front + ".fuse0", Gray, null);
		t.send("tfParams", front + ".fuse1", Red, null);
		// as from the start: the presets come before the pixels, the layers apply them when painted
		DataTestSupport.send("fusion", "loadPixels", insts);

		BufferedImage a = t.paint(ren[0], 128, 128);
		// the gray of the CT under half red: red over the green and blue of the gray
		assertTrue(g(a, 16) + 50 < g(a, 112), g(a, 16) + " " + g(a, 112));
		assertTrue(r(a, 88) > g(a, 88) + 50 && b(a, 88) == g(a, 88), Integer.toHexString(a.getRGB(88, 64)));

		// the superimposed layer by default: blue instead of red, the CT stays
		t.send("tfParams", front, Blue, null);
		BufferedImage s = t.paint(ren[0], 128, 128);
		assertTrue(b(s, 88) > g(s, 88) + 50 && r(s, 88) == g(s, 88), Integer.toHexString(s.getRGB(88, 64)));
		assertEquals(g(a, 88), g(s, 88), 3);
		// the CT that did not change keeps its matrices in the fused rendition
		t.send("tfParams", front, Blue, null);
		Thread.sleep(100);
		RenderingContent rc = new RenderingContent(true, true);
		rc.gc = s.createGraphics();
		t.inSession(() -> ren[0].paint(rc));
		assertTrue(rc.json.has("da2di"), rc.json.toString());

		// the button of the underlaying layer, then the CT inverts under the blue
		t.send("action.fuse.scope.underlaying", "ch.0.tf.handler", "{}", null);
		Thread.sleep(300);
		t.send("tfParams", front, Inverted, null);
		BufferedImage u = t.paint(ren[0], 128, 128);
		assertTrue(g(u, 16) > g(u, 112) + 50, g(u, 16) + " " + g(u, 112));
		assertTrue(b(u, 88) > g(u, 88) + 50 && r(u, 88) == g(u, 88), Integer.toHexString(u.getRGB(88, 64)));
	}

	static int r(BufferedImage img, int x) {
		return img.getRGB(x, 64) >> 16 & 0xFF;
	}

	static int g(BufferedImage img, int x) {
		return img.getRGB(x, 64) >> 8 & 0xFF;
	}

	static int b(BufferedImage img, int x) {
		return img.getRGB(x, 64) & 0xFF;
	}
}
