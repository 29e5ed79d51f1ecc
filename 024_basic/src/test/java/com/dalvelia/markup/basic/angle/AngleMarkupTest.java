package com.dalvelia.markup.basic.angle;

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

import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An angle the client draws as two lines: the first drag makes the first line, the second (points
 * 2 and 3) the second one.
 */
class AngleMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("angle-markup-test");
	}

	@Test
	void angleBetweenTheTwoLinesIsShownInDegrees() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.2", new double[] { 0.5, 0.5 }));
		FrontRenderer front = MarkupTestRenderer.open(man, "a1", inst);

		send(man, front, "markup.basic.angle", EventDiscardInfo.Single, null, null);
		String id = overlay(man, front, "markup.angle", "id").getString("id");
		drag(man, front, "markup.basic.angle", id, new Point3d(60, 150, 0), new Point3d(160, 150, 0));
		send(man, front, "markup.basic.angle", EventDiscardInfo.Start, new Point3d(60, 150, 0), id + "_2");
		drag(man, front, "markup.basic.angle", id + "_3", new Point3d(60, 150, 0), new Point3d(160, 50, 0));

		assertEquals("45.0\u00b0", texts(overlay(man, front, "markup.angle", "gcs")).get(0));
	}
}
