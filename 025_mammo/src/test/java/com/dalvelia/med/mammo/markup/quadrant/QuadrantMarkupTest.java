package com.dalvelia.med.mammo.markup.quadrant;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static com.dalvelia.markup.basic.MarkupTestRenderer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.img.internal.Linker;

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
 * The quadrant overview of a mammogram larger than its tile: the image goes to pixel zoom, the
 * overlay shows where the tile lies in the image, and each step of the client moves on by a tile.
 */
class QuadrantMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("quadrant-markup-test");
	}

	@Test
	void quadrantsStepThroughTheImageAtPixelZoom() throws Exception {
		DicomObject dcm = MarkupTestRenderer.image("1.2.3.25.1", new double[] { 0.1, 0.1 });
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.2");
		dcm.putString(Tag.Modality, VR.CS, "MG");
		dcm.putInt(Tag.Rows, VR.US, 384);
		dcm.putInt(Tag.Columns, VR.US, 512);
		IInstance inst = MarkupTestRenderer.instance(man, dcm);
		FrontRenderer front = MarkupTestRenderer.open(man, "q1", inst);

		// what the hanging protocol's links and the display set's user interface do for the renderer
		MarkupTestRenderer.call(man, () -> {
			new Linker(new String[] { "img.trans", "img.zoom" }).link(MarkupTestRenderer.tail(front).getTrafoStack(), 1);
			man.register(EventManager.createEventHandlerProvider(new IEventHandler() {
				public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
					IEvent e = man.createEvent(event.getEventId());
					e.setPayload(event.getPayload());
					e.setDestination(null, front.getRendererId() + ".front");
					e.sendSync();
				}

				public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				}

				public IDiscardControl provideAccessControl() {
					return null;
				}
			}), "ch.q1.ui.ds.1.front");
			DicomObject ds = new BasicDicomObject();
			ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("chan", "q1");
			params.put("ds", ds);
			IEvent create = man.createEvent(EventManager.getEventId("createMarkup"));
			create.setPayload(new Object[] { "Markup.Orientation", "1", params });
			create.setDestination(null, "markup.handler");
			create.sendSync();
			return null;
		});

		send(man, front, "quadrant", EventDiscardInfo.Single, null, null);

		// the 256 pixel tile shows 256 pixels of the 512 x 384 image (pixel zoom), its first row
		JSONObject quad = overlay(man, front, "markup.quadrant", "tl");
		assertEquals(512, quad.getInt("dw"));
		assertEquals(384, quad.getInt("dh"));
		assertEquals("[128,-25]", quad.getJSONArray("tl").toString());
		assertEquals("[384,231]", quad.getJSONArray("br").toString());

		// the client's step: no pixels detected further right, so the next and last row (3 columns,
		// 2 rows of tiles), a tile less the 50 pixels overlap further down
		JSONObject step = new JSONObject().put("payload", new JSONObject().put("id", quad.getString("id")));
		IEvent action = man.createEvent(EventManager.getEventId("actionMarkup"));
		action.setPayload(step);
		action.setDestination(null, "markup.handler");
		action.sendSync();
		assertEquals(6, step.getJSONObject("payload").getInt("cnt"));
		assertEquals("[128,181]", overlay(man, front, "markup.quadrant", "tl").getJSONArray("tl").toString());
	}
}
