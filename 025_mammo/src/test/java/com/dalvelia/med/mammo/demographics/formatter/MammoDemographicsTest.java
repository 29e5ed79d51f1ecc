package com.dalvelia.med.mammo.demographics.formatter;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.renderer.base.FrontRenderer;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The demographics of a mammogram: laterality and view in the patient lines, and the technique
 * lines with their names and units once the user switches to the technique demographics, taken
 * from the tomosynthesis acquisition sequence where the image keeps them there.
 */
class MammoDemographicsTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("mammo-demographics-test");
	}

	@Test
	void mammogramShowsViewAndTechniqueLines() throws Exception {
		DicomObject dcm = MarkupTestRenderer.image("1.2.3.25.2", new double[] { 0.1, 0.1 });
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.2");
		dcm.putString(Tag.Modality, VR.CS, "MG");
		dcm.putString(Tag.ImageLaterality, VR.CS, "L");
		DicomObject view = new BasicDicomObject();
		view.putString(Tag.CodeValue, VR.SH, "R-10242");
		dcm.putSequence(Tag.ViewCodeSequence).addDicomObject(view);
		DicomObject acq = new BasicDicomObject();
		acq.putString(0x00180060, VR.DS, "28.456");
		dcm.putSequence(0x00189507).addDicomObject(acq);
		dcm.putInt(Tag.EntranceDose, VR.US, 3);
		dcm.putString(Tag.OrganDose, VR.DS, "0.0125");
		FrontRenderer front = MarkupTestRenderer.openWithDemographics(man, dcm, "m1");

		// patient lines: the left craniocaudal view last; no technique lines yet
		JSONObject demogr = overlay(man, front, "markup.demogr", "cont").getJSONObject("cont");
		assertEquals("[\"Doe, Jane\",\"P1.2.3.25.2\",\"Mag 100%  1:1.0 px (Pix 1:1)\",\"LCC\"]", demogr.getJSONArray("tl").toString());
		assertEquals(0, demogr.getJSONArray("bl").length());

		// the technique demographics: doses from dGy to mGy
		send("action.toggleDemogr", new JSONObject().put("visibility", "tec"));
		demogr = overlay(man, front, "markup.demogr", "cont").getJSONObject("cont");
		for (int i = 0; i < 100 && demogr.getJSONArray("bl").length() == 0; i++) {
			Thread.sleep(50);
			demogr = overlay(man, front, "markup.demogr", "cont").getJSONObject("cont");
		}
		assertEquals("[\"kVp: 28.46 kV\",\"Entrance Dose: 300.0 mGy\",\"Organ Dose: 1.25 mGy\"]", demogr.getJSONArray("bl").toString());
	}

	/**
	 * A view modifier given by its meaning and coding scheme without a Code Value (as with a Long
	 * or URN Code Value): the view label still shows.
	 */
	@Test
	void viewModifierWithoutCodeValueKeepsTheViewLabel() throws Exception {
		DicomObject dcm = MarkupTestRenderer.image("1.2.3.25.3", new double[] { 0.1, 0.1 });
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.2");
		dcm.putString(Tag.Modality, VR.CS, "MG");
		dcm.putString(Tag.ImageLaterality, VR.CS, "L");
		DicomObject view = new BasicDicomObject();
		view.putString(Tag.CodeValue, VR.SH, "R-10242");
		DicomObject modifier = new BasicDicomObject();
		modifier.putString(Tag.CodingSchemeDesignator, VR.SH, "SCT");
		modifier.putString(Tag.CodeMeaning, VR.LO, "Magnified");
		view.putSequence(Tag.ViewModifierCodeSequence).addDicomObject(modifier);
		dcm.putSequence(Tag.ViewCodeSequence).addDicomObject(view);
		FrontRenderer front = MarkupTestRenderer.openWithDemographics(man, dcm, "m2");

		JSONObject demogr = overlay(man, front, "markup.demogr", "cont").getJSONObject("cont");
		JSONArray tl = demogr.getJSONArray("tl");
		assertEquals("LCC", tl.getString(tl.length() - 1));
	}

	static void send(String event, Object payload) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, "markup.handler");
		e.sendSync();
	}
}
