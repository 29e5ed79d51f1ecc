package com.dalvelia.markup.basic.warnings;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.img.trafo.scaletofit.ScaleToFit;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An image without Pixel Spacing shown in true size: the warning the zoom mode raises appears in
 * the warnings overlay of its display set, once however often it is raised.
 */
class WarningsMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("warnings-markup-test");
	}

	@Test
	void trueSizeOfUncalibratedImageShowsItsWarning() throws Exception {
		IInstance inst = MarkupTestRenderer.instance(man, MarkupTestRenderer.image("1.2.3.24.8", null));
		FrontRenderer front = MarkupTestRenderer.open(man, "w1", inst);

		for (int i = 0; i < 2; i++) {
			MarkupTestRenderer.call(man, () -> ((ScaleToFit) MarkupTestRenderer.tail(front).getTrafoStack()
					.createTrafoView("img.scaletofit")).setFitMode(ScaleToFit.ModeTru, "w1", 1));
		}

		JSONArray warns = overlay(man, front, "markup.warnings", "warns").getJSONArray("warns");
		for (int i = 0; i < 100 && warns.length() == 0; i++) {
			Thread.sleep(50);
			warns = overlay(man, front, "markup.warnings", "warns").getJSONArray("warns");
		}
		assertEquals(1, warns.length());
		assertEquals("DataNotCalib", warns.getJSONObject(0).getString("id"));
		assertEquals("@DatNotCalib", warns.getJSONObject(0).getString("if"));
	}
}
