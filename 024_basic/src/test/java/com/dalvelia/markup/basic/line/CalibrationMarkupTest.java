package com.dalvelia.markup.basic.line;

import static com.dalvelia.markup.basic.MarkupTestRenderer.drag;
import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static com.dalvelia.markup.basic.MarkupTestRenderer.overlays;
import static com.dalvelia.markup.basic.MarkupTestRenderer.send;
import static com.dalvelia.markup.basic.MarkupTestRenderer.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.base.FrontRenderer;

import java.util.Arrays;

import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A line on an image without Pixel Spacing: the line tool first puts up the calibration ruler (10
 * cm over the middle half of the image), the line is measured by it and follows when the ruler is
 * dragged.
 */
class CalibrationMarkupTest {

	static EventManager man;
	static FrontRenderer front;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("calibration-markup-test");
	}

	@Test
	void lineOnUncalibratedImageIsMeasuredByTheRuler() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.4", null));
		front = MarkupTestRenderer.open(man, "k1", inst);

		send(man, front, "markup.basic.line", EventDiscardInfo.Single, null, null);
		JSONObject ruler = overlay(man, front, "markup.line", "gcs");
		assertEquals(Arrays.asList("0cm", "5cm", "10cm"), texts(ruler));
		String rulerId = ruler.getString("id");
		String id = null;
		JSONArray ovls = overlays(man, front);
		for (int i = 0; i < ovls.length(); i++) {
			if (!ovls.getJSONObject(i).has("p0")) {
				id = ovls.getJSONObject(i).getString("id");
			}
		}

		// the ruler spans 128 of the 256 pixels: 100 mm
		drag(man, front, "markup.basic.line", id, new Point3d(64, 100, 0), new Point3d(192, 100, 0));
		assertEquals("100.0mm", texts(lineOf(id)).get(0));

		// the ruler's end dragged to half its length: a pixel is twice as long
		send(man, front, "markup.basic.line", EventDiscardInfo.Start, new Point3d(192, 192, 0), rulerId + "_1");
		send(man, front, "markup.basic.line", EventDiscardInfo.Progress, new Point3d(128, 192, 0), rulerId + "_1");
		send(man, front, "markup.basic.line", EventDiscardInfo.End, null, rulerId + "_1");
		for (int i = 0; i < 100 && !"200.0mm".equals(texts(lineOf(id)).get(0)); i++) {
			Thread.sleep(50);
		}
		assertEquals("200.0mm", texts(lineOf(id)).get(0));
	}

	/**
	 * An image placed in the patient (position, orientation) without Pixel Spacing: the ruler lies
	 * over the middle half of the image at three quarters of its height.
	 */
	@Test
	void rulerLiesOnAPlacedImage() throws Exception {
		DicomObject dcm = MarkupTestRenderer.image("1.2.3.24.5", null);
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { -64, -64, 0 });
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
		FrontRenderer placed = MarkupTestRenderer.open(man, "k2", MarkupTestRenderer.instance(man, dcm));

		send(man, placed, "markup.basic.line", EventDiscardInfo.Single, null, null);
		JSONObject ruler = overlay(man, placed, "markup.line", "gcs");
		assertEquals("[64,192]", ruler.getJSONArray("p0").toString());
		assertEquals("[192,192]", ruler.getJSONArray("p1").toString());
	}

	static JSONObject lineOf(String id) throws InterruptedException {
		for (int t = 0; t < 100; t++) {
			JSONArray ovls = overlays(man, front);
			for (int i = 0; i < ovls.length(); i++) {
				if (id.equals(ovls.getJSONObject(i).getString("id")) && ovls.getJSONObject(i).has("gcs")) {
					return ovls.getJSONObject(i);
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
