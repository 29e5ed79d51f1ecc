package com.dalvelia.markup.basic.line;

import static com.dalvelia.markup.basic.MarkupTestRenderer.drag;
import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static com.dalvelia.markup.basic.MarkupTestRenderer.send;
import static com.dalvelia.markup.basic.MarkupTestRenderer.texts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.base.FrontRenderer;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A line the client draws on an image: measured in patient space, reported to the structured
 * report of the channel, burnt into a secondary capture and written into its header, from where it
 * is restored.
 */
class LineMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		MarkupTestRenderer.config("<markups><sr><generate>true</generate></sr></markups>");
		Launcher.fillRegistry();
		man = EventManager.getInstance("line-markup-test");
	}

	@Test
	void lineIsMeasuredInMillimetresReportedAndCaptured() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.1", new double[] { 0.5, 0.5 }));
		FrontRenderer front = MarkupTestRenderer.open(man, "0", inst);

		// the tool's button, then the drag of the new line
		send(man, front, "markup.basic.line", EventDiscardInfo.Single, null, null);
		String id = overlay(man, front, "markup.line", "id").getString("id");
		drag(man, front, "markup.basic.line", id, new Point3d(50, 100, 0), new Point3d(150, 100, 0));

		// 100 pixels of 0.5 mm
		JSONObject line = overlay(man, front, "markup.line", "gcs");
		assertEquals("50.0mm", texts(line).get(0));

		// the length in the channel's report, its unit UCUM mm
		String html = "";
		for (int i = 0; i < 100 && !html.contains("Length"); i++) {
			Thread.sleep(50);
			IEvent access = man.createEvent(EventManager.getEventId("accessSR"));
			access.setPayload("text/html");
			access.setDestination(null, "ch.0.sr.handler");
			Object res = access.sendSync().get("srhandler.res");
			html = res != null ? (String) res : "";
		}
		assertTrue(html.contains(">Length</th><td id='0.0.0' class='r-td-ver' align='RIGHT'>50.0 mm</td>"), html);

		// the capture of the markups: the line burnt in on row 100, and as compound graphic of
		// 1-based pixels
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("overlays", "markups");
		IEvent capture = man.createEvent(EventManager.getEventId("secondaryCapture"));
		capture.setPayload(params);
		capture.setDestination(null, front.getRendererId() + ".front");
		@SuppressWarnings("unchecked")
		Map<String, Object> sc = (Map<String, Object>) capture.sendSync().get("ren0");
		BufferedImage img = (BufferedImage) sc.get("img");
		assertNotEquals(0, img.getRGB(100, 100) & 0xFFFFFF);
		assertEquals(0, img.getRGB(100, 120) & 0xFFFFFF);
		DicomObject go = ((DicomObject) sc.get("dcm")).get(Tag.GraphicAnnotationSequence).getDicomObject()
				.get(0x00700209).getDicomObject();
		assertEquals("RANGELINE", go.getString(0x00700294));
		assertArrayEquals(new float[] { 51, 101, 151, 101 }, go.getFloats(Tag.GraphicData), 0.01f);

		// a capture loaded again brings the line back in the same place
		IEvent restore = man.createEvent(EventManager.getEventId("restoreMarkup"));
		String scope = MarkupUtils.toForKey(inst.getDicomObject().getString(Tag.FrameOfReferenceUID));
		restore.setPayload(new Object[] { scope, go, MarkupTestRenderer.tail(front).getTrafoStack().getPatientSpaceTrafo(), "usr" });
		restore.setDestination(null, "markup.handler");
		LineMarkup restored = (LineMarkup) restore.sendSync().get("markuphandler");
		assertEquals(-39, restored.getPoints()[0].x, 1e-6);
		assertEquals(11, restored.getPoints()[1].x, 1e-6);
		assertEquals(-14, restored.getPoints()[1].y, 1e-6);
	}
}
