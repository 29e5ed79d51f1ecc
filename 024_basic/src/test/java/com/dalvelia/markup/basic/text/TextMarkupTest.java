package com.dalvelia.markup.basic.text;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.base.FrontRenderer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A text annotation of a presentation state: its layer and text object restored as the
 * presentation state reader hands them to the markup handler, its box shown in the overlay and
 * its text burnt into a capture in the layer's colour.
 */
class TextMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("text-markup-test");
	}

	@Test
	void textObjectIsShownInItsBoxInTheLayerColour() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.7", new double[] { 0.5, 0.5 }));
		FrontRenderer front = MarkupTestRenderer.open(man, "t1", inst);
		String scope = MarkupUtils.toForKey(inst.getDicomObject().getString(Tag.FrameOfReferenceUID));

		// the layer in red: CIELab of the profile connection space, L 54.3, a 80.8, b 69.9
		DicomObject layer = new BasicDicomObject();
		layer.putString(Tag.GraphicLayer, VR.CS, "ANNO");
		layer.putInts(0x00700401, VR.US, new int[] { 35585, 53662, 50860 });
		send("setLayer", new Object[] { Collections.singletonList(layer), scope, "usr" });

		DicomObject text = new BasicDicomObject();
		text.putString(Tag.UnformattedTextValue, VR.ST, "Lesion");
		text.putString(Tag.BoundingBoxAnnotationUnits, VR.CS, "PIXEL");
		text.putFloats(Tag.BoundingBoxTopLeftHandCorner, VR.FL, new float[] { 41, 41 });
		text.putFloats(Tag.BoundingBoxBottomRightHandCorner, VR.FL, new float[] { 161, 81 });
		send("restoreMarkup", new Object[] { scope, text,
				MarkupTestRenderer.tail(front).getTrafoStack().getPatientSpaceTrafo(), "ANNO", "TEXT" });
		send("restoreUpdate", scope);

		JSONObject box = overlay(man, front, "markup.line", "p1");
		assertEquals("[40,40]", box.getJSONArray("p0").toString());
		assertEquals("[160,80]", box.getJSONArray("p1").toString());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("overlays", "markups");
		IEvent capture = man.createEvent(EventManager.getEventId("secondaryCapture"));
		capture.setPayload(params);
		capture.setDestination(null, front.getRendererId() + ".front");
		@SuppressWarnings("unchecked")
		BufferedImage img = (BufferedImage) ((Map<String, Object>) capture.sendSync().get("ren0")).get("img");
		int red = 0;
		for (int y = 40; y < 80; y++) {
			for (int x = 40; x < 160; x++) {
				Color c = new Color(img.getRGB(x, y));
				if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80) {
					red++;
				}
			}
		}
		assertTrue(red > 20, "red pixels of the text: " + red);
	}

	static void send(String event, Object payload) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, "markup.handler");
		e.sendSync();
	}
}
