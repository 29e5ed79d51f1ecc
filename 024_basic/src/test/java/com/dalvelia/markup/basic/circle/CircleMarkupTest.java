package com.dalvelia.markup.basic.circle;

import static com.dalvelia.markup.basic.MarkupTestRenderer.drag;
import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static com.dalvelia.markup.basic.MarkupTestRenderer.send;
import static com.dalvelia.markup.basic.MarkupTestRenderer.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.base.FrontRenderer;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A circle the client drags from its centre: radius, circumference and area in patient space and
 * the statistics of the pixels inside.
 */
class CircleMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("circle-markup-test");
	}

	@Test
	void circleIsMeasuredInMillimetresWithItsPixelValues() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.3", new double[] { 0.5, 0.5 }));
		FrontRenderer front = MarkupTestRenderer.open(man, "c1", inst);

		send(man, front, "markup.basic.circle", EventDiscardInfo.Single, null, null);
		String id = overlay(man, front, "markup.circle", "id").getString("id");
		drag(man, front, "markup.basic.circle", id, new Point3d(128, 128, 0), new Point3d(148, 128, 0));

		// 20 pixels of 0.5 mm
		List<String> texts = texts(overlay(man, front, "markup.circle", "gcs"));
		assertEquals("r= 10.0mm", texts.get(0));
		assertEquals("U= 62.8mm", texts.get(1));
		assertEquals("A= 314.2mm\u00b2", texts.get(2));
		assertEquals("100.0 < 100.0 < 100.0 HU", texts.get(3));
		// every row out to the circle's top and bottom edge is counted, so the area comes close to the exact one
		assertEquals("\u03c3=0.0 err=0.5%", texts.get(4));
	}
}
