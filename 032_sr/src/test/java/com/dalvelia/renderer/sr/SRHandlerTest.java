package com.dalvelia.renderer.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.renderer.sr.formatter.SRCreatorTest;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Scoord;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report of a channel as the SR handler (ch.&lt;chan&gt;.sr.handler) keeps it: set from a DICOM
 * object (updateSR) or made of the markups' measurements (updateSREle, deleteSREle), given as
 * HTML, PDF (flying saucer) or DICOM file (accessSR).
 */
public class SRHandlerTest {

	static EventManager man;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("sr-handler-test");
	}

	@Test
	void reportIsGivenAsHtmlPdfAndDicomFile() throws Exception {
		Root root = SRCreatorTest.report("VA", "GA0000", "Gait Report");
		Container group = SRCreatorTest.add(root, new Container(root), "DCM", "125007", "Measurement Group");
		Num speed = SRCreatorTest.add(group, new Num(root), "VA", "109005", "Speed");
		speed.setValue(3.2);
		speed.setUnit("UCUM", "km/h", "kilometer per hour");
		Container vis = SRCreatorTest.add(group, new Container(root), "VA", "109032", "Visualization");
		Container gaitogram = SRCreatorTest.add(vis, new Container(root), "VA", "109033", "Dynamic Gaitogram");
		Scoord line = SRCreatorTest.add(gaitogram, new Scoord(root), "VA", "109041", "Line Type 1");
		line.setGraphicType("POLYLINE");
		line.setData(new float[] { 50, 0, 50, 100 });
		// a recording without gait cycles gives a centre of pressure without points
		SRCreatorTest.add(gaitogram, new Scoord(root), "VA", "109034", "CoP").setData(new float[0]);

		IEvent update = man.createEvent(EventManager.getEventId("updateSR"));
		update.setPayload(new Object[] { null, root.getDcm() });
		update.setDestination(null, "ch.sr1.sr.handler");
		update.sendSync();

		String html = (String) access("text/html").get("srhandler.res");
		assertTrue(html.contains("<td id='0.0.0' class='r-td-ver' align='RIGHT'>3.2 km/h</td>") && !html.contains("Exception"), html);

		byte[] pdf = (byte[]) access("application/pdf").get("srhandler");
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF"), text.substring(0, Math.min(200, text.length())));
		// the gaitogram svg became a picture of the page
		assertTrue(text.contains("/Subtype/Image"), "no image in the PDF");

		byte[] file = (byte[]) access("application/dicom").get("srhandler");
		DicomObject dcm = new DicomInputStream(new ByteArrayInputStream(file)).readDicomObject();
		assertEquals(root.getDcm().getString(Tag.SOPInstanceUID), dcm.getString(Tag.SOPInstanceUID));
	}

	@Test
	void markupMeasurementsMakeTheReportAndDeletingOneTakesItOut() throws Exception {
		DicomObject ct = new BasicDicomObject();
		ct.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		ct.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.32.1.1");
		ct.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.32");
		ct.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.32.1");
		ct.putString(Tag.PatientName, VR.PN, "Doe^John");
		ct.putString(Tag.Modality, VR.CS, "CT");
		IRoot model = DataBuilder.createRoot();
		send("dataTest", null, EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				DataBuilder.mergeLWStudyDcm(model, Collections.singletonList(ct));
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			public IDiscardControl provideAccessControl() {
				return null;
			}
		}));
		IInstance inst = model.getStudy("1.2.3.32").getSeries("1.2.3.32.1").getInstances().next();

		send("updateSREle", new Object[][] {
				{ "CID 7470", "5", null, 12.5, "UCUM^mm", inst },
				{ "CID 7471", "6", null, 98.2, "UCUM^mm2", inst } }, null);
		String html = (String) access("ch.sr3.sr.handler", "text/html").get("srhandler.res");
		assertTrue(html.contains("<div class='r-cap0'>Diagnostic Imaging Report</div><div id='0.0' class='r-cap1'>Findings</div>"), html);
		assertTrue(html.contains(">Length</th><td id='0.0.0' class='r-td-ver' align='RIGHT'>12.5 mm</td>"), html);
		assertTrue(html.contains(">Area</th><td id='0.0.1' class='r-td-ver' align='RIGHT'>98.2 mm2</td>"), html);

		send("deleteSREle", new Object[][] { { "CID 7471", "6" } }, null);
		html = (String) access("ch.sr3.sr.handler", "text/html").get("srhandler.res");
		assertFalse(html.contains("Area"), html);
	}

	@Test
	void channelWithoutReportAnswersNothing() {
		IEvent access = man.createEvent(EventManager.getEventId("accessSR"));
		access.setPayload("text/html");
		access.setDestination(null, "ch.sr2.sr.handler");
		assertNull(access.sendSync().get("srhandler"));
	}

	static IResultInfo access(String contentType) {
		return access("ch.sr1.sr.handler", contentType);
	}

	static IResultInfo access(String path, String contentType) {
		IEvent access = man.createEvent(EventManager.getEventId("accessSR"));
		access.setPayload(contentType);
		access.setDestination(null, path);
		return access.sendSync();
	}

	static void send(String event, Object payload, IEventHandlerProvider<?> to) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(to, to == null ? "ch.sr3.sr.handler" : null);
		e.sendSync();
	}
}
