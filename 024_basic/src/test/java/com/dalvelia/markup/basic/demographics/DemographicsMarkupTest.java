package com.dalvelia.markup.basic.demographics;

import static com.dalvelia.markup.basic.MarkupTestRenderer.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.markup.basic.MarkupTestRenderer;
import com.dalvelia.markup.basic.demographics.formater.SpacingDyn;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.img.patientspace.ImagePatientSpaceInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The demographics overlay of a display set as the user interface asks for it: the image's
 * attributes through the formatters, in the order the selector gives for the modality.
 */
class DemographicsMarkupTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("demographics-markup-test");
	}

	@Test
	void overlayShowsTheFormattedAttributesInTheirOrder() throws Exception {
		DicomObject dcm = MarkupTestRenderer.image("1.2.3.24.5", new double[] { 0.5, 0.5 });
		dcm.putString(Tag.PatientName, VR.PN, "Doe^Jane^Ann");
		dcm.putString(Tag.PatientSex, VR.CS, "F");
		dcm.putString(Tag.PatientBirthDate, VR.DA, "19700201");
		dcm.putString(Tag.PatientAge, VR.AS, "054Y");
		dcm.putString(Tag.SeriesDescription, VR.LO, "Thorax");
		dcm.putString(Tag.AcquisitionDateTime, VR.DT, "20240305101500");
		FrontRenderer front = MarkupTestRenderer.openWithDemographics(man, dcm, "d1");

		JSONObject demogr = overlay(man, front, "markup.demogr", "cont").getJSONObject("cont");
		assertEquals("[\"Doe, Jane (F)\",\"1.2.1970 (54Y)\",\"Thorax\",\"5.3.2024 10:15:00\",\"@280030 0.5/0.5 mm\","
				+ "\"Mag 100%  1:1.0 px (Pix 1:1)\"]", demogr.getJSONArray("tl").toString());
	}

	/**
	 * A lateral projection image without Pixel Spacing (Patient Orientation P\F) that the user
	 * calibrated to 0.5 mm: the spacing shown is that of its columns and rows.
	 */
	@Test
	void calibratedLateralImageShowsItsSpacing() throws Exception {
		DicomObject dcm = MarkupTestRenderer.image("1.2.3.24.11", null);
		// (0020,0020) Patient Orientation
		dcm.putStrings(0x00200020, VR.CS, new String[] { "P", "F" });
		IInstance inst = MarkupTestRenderer.instance(man, dcm);
		PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new ImagePatientSpaceInfo(inst));
		pTrafo.getCalibration().setSpacing(0.5, 0.5, 1.0);

		assertEquals("@280030 0.5/0.5 mm", new SpacingDyn(pTrafo).toString());
	}
}
