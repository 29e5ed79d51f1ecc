package com.dalvelia.markup.basic.orientation;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.img.trafo.rot.ImageSpaceRotation;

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
 * The orientation labels of a display set name the patient directions at the top and the side of
 * the tile, and follow the image when it is rotated.
 */
class OrientationMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("orientation-markup-test");
	}

	@Test
	void labelsFollowARotation() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.6", new double[] { 0.5, 0.5 }));
		FrontRenderer front = MarkupTestRenderer.open(man, "o1", inst);

		DicomObject ds = new BasicDicomObject();
		ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chan", "o1");
		params.put("ds", ds);
		IEvent create = man.createEvent(EventManager.getEventId("createMarkup"));
		create.setPayload(new Object[] { "Markup.Orientation", "1", params });
		create.setDestination(null, "markup.handler");
		create.sendSync();

		// an axial image: anterior at the top, the patient's left on the right side
		JSONObject ori = overlay(man, front, "markup.ori", "cont").getJSONObject("cont");
		assertEquals("A", ori.getString("up"));
		assertEquals("L", ori.getString("ri"));

		// turned clockwise by a quarter as the rotation interaction sets it: the right comes up, the
		// anterior goes to the right side
		MarkupTestRenderer.call(man, () -> {
			ImageSpaceRotation rot = (ImageSpaceRotation) MarkupTestRenderer.tail(front).getTrafoStack().createTrafoView("img.rot");
			rot.setRotationCenterDisp(MarkupTestRenderer.Size / 2, MarkupTestRenderer.Size / 2);
			rot.setRotation(Math.PI / 2);
			return null;
		});
		ori = overlay(man, front, "markup.ori", "cont").getJSONObject("cont");
		assertEquals("R", ori.getString("up"));
		assertEquals("A", ori.getString("ri"));
	}
}
