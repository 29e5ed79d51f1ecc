package com.dalvelia.renderer.tail.vol.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport.Wi;
import static com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport.paint;
import static com.dalvelia.renderer.vol.VolTestData.send;
import static com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport.views;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.vol.VolTestData;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Axial, coronal and sagittal planes of the sphere series as the renderer factory builds them for
 * an MPR display set (method "mpr", input pin "vol", the three trafo stacks linked as a
 * presentation group links them), drawn into images of 128x128 pixels.
 */
public class MPRRendererTest {

	@TempDir
	Path dir;

	@Test
	void planesAreRenderedAndRotated() throws Exception {
		String session = "mpr-planes";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer[] rens = VolTestData.inSession(session,
				() -> views(insts, new String[] { "L", "P" }, new String[] { "L", "F" }, new String[] { "P", "F" }));
		BufferedImage axial = paint(session, rens[0]);
		BufferedImage coronal = paint(session, rens[1]);
		BufferedImage sagittal = paint(session, rens[2]);
		// the sphere (20 mm) is a centred disc of the same size in the three planes, the rod along x
		// crosses the axial and the coronal plane
		for (BufferedImage img : new BufferedImage[] { axial, coronal, sagittal }) {
			int[] row = run(img, true, Wi / 2, 128), col = run(img, false, Wi / 2, 128);
			assertEquals(42, row[1] - row[0], 4);
			assertEquals(42, col[1] - col[0], 4);
			assertEquals(Wi / 2, (row[0] + row[1]) / 2, 2);
			assertEquals(Wi / 2, (col[0] + col[1]) / 2, 2);
		}
		assertTrue(rod(axial) > 60, "rod in the axial plane");
		assertTrue(rod(coronal) > 60, "rod in the coronal plane");
		assertTrue(rod(sagittal) < 10, "rod across the sagittal plane: " + rod(sagittal));

		// three wheel steps move the axial plane 6 mm along its normal: a smaller disc
		VolTestData.inSession(session, () -> {
			for (int i = 0; i < 3; i++)
				send(rens[0], "action.vol.mpr.navi", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("yTicks", 1), EventDiscardInfo.Single);
			return null;
		});
		BufferedImage moved = paint(session, rens[0]);
		int[] axialRow = run(axial, true, Wi / 2, 128), movedRow = run(moved, true, Wi / 2, 128);
		assertTrue(movedRow[1] - movedRow[0] < axialRow[1] - axialRow[0] - 2, "disc of " + (movedRow[1] - movedRow[0]));

		// a drag from the centre to the right border turns the axial plane about the vertical
		// axis: the rod leaves the plane
		VolTestData.inSession(session, () -> {
			send(rens[0], "action.vol.mpr.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2), EventDiscardInfo.Start);
			send(rens[0], "action.vol.mpr.rot", new JSONObject().put("xPos", Wi / 2).put("yPos", Wi / 2).put("xDrag", Wi / 2), EventDiscardInfo.Progress);
			send(rens[0], "action.vol.mpr.rot", new JSONObject(), EventDiscardInfo.End);
			return null;
		});
		BufferedImage rotated = paint(session, rens[0]);
		assertTrue(rod(rotated) < 10, "rod after rotation: " + rod(rotated));
	}

	/**
	 * First and last pixel brighter than min along the middle row (or column) at pos.
	 */
	static int[] run(BufferedImage img, boolean row, int pos, int min) {
		int first = -1, last = -1;
		for (int i = 0; i < Wi; i++) {
			int v = (row ? img.getRGB(i, pos) : img.getRGB(pos, i)) & 0xFF;
			if (v > min) {
				if (first < 0)
					first = i;
				last = i;
			}
		}
		return new int[] { first, last + 1 };
	}

	/**
	 * Gray pixels (the rod, 500 HU) in the middle row.
	 */
	static int rod(BufferedImage img) {
		int n = 0;
		for (int i = 0; i < Wi; i++) {
			int v = img.getRGB(i, Wi / 2) & 0xFF;
			if (v > 30 && v < 100)
				n++;
		}
		return n;
	}

}
