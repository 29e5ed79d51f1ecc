package com.dalvelia.profiling.perfcomm;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.FrontRenderer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The profiling markup a profiling slave asks for: the time stamp the event servlet puts on an
 * interaction of display set 1 comes back in the overlay of the rendition it caused.
 */
class PerformanceMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("performance-markup-test");
	}

	@Test
	void timestampOfTheInteractionComesBackWithTheRendition() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.26.1", new double[] { 0.5, 0.5 }));
		FrontRenderer front = MarkupTestRenderer.open(man, "0", inst);

		IEvent create = man.createEvent(EventManager.getEventId("createMarkup"));
		create.setPayload(new JSONArray().put("perftrace"));
		create.setDestination(null, "markup.handler");
		create.sendSync();
		overlay(man, front, "markup.perf", "cont");

		IEvent pan = man.createEvent(EventManager.getEventId("action.img.trans"));
		pan.setPayload(new JSONObject().put("xPos", 10).put("yPos", 10).put("timestamp", 1234567L));
		pan.setDiscardInfo(EventDiscardInfo.Progress);
		pan.setDestination(null, "ch.0.ui.ds.1.front");
		pan.sendSync();

		JSONObject perf = MarkupTestRenderer.call(man, () -> {
			RenderingContent ren = new RenderingContent(true, true);
			ren.needRepaint = true;
			front.paint(ren);
			JSONArray ovls = ren.json.getJSONArray("ovls");
			for (int i = 0; i < ovls.length(); i++) {
				if ("markup.perf".equals(ovls.getJSONObject(i).getString("type"))) {
					return ovls.getJSONObject(i);
				}
			}
			return null;
		});
		assertEquals(1234567L, perf.getJSONObject("cont").getLong("sJ"));
	}
}
