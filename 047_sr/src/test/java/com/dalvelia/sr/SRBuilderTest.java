package com.dalvelia.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.sr.builder.template.TemplateFactory;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports built from the templates of templates.xml and tids.xml with the values a markup gives
 * (cid, uid, concept, value, unit), as the SR handler builds them.
 */
public class SRBuilderTest {

	static EventManager man;
	static IStudy study;

	@TempDir
	File dir;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("sr-builder-test");
		DicomObject ct = new BasicDicomObject();
		ct.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		ct.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.47.1.1");
		ct.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.47");
		ct.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.47.1");
		ct.putString(Tag.PatientID, VR.LO, "P47");
		ct.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		ct.putString(Tag.StudyDate, VR.DA, "20240102");
		ct.putString(Tag.Modality, VR.CS, "CT");
		IRoot root = DataBuilder.createRoot();
		inSession(() -> DataBuilder.mergeLWStudyDcm(root, Collections.singletonList(ct)));
		study = root.getStudy("1.2.3.47");
	}

	@Test
	void measurementsGoIntoTheFindingsOfTheTemplateAndAreWrittenAsDicom() throws Exception {
		SRBuilder builder = inSession(() -> new SRBuilder(study, "TID 2000"));
		builder.setValueSources(new ValueSource[] {
				new ValueSource("CID 7470", "1", null, 12.5, "UCUM^mm"),
				new ValueSource("CID 666", "2", null, 30.0, "UCUM^deg") });

		File f = new File(dir, "sr.dcm");
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDicomFile(builder.getReport().getDicomObject());
		}
		DicomObject dcm;
		try (DicomInputStream in = new DicomInputStream(f)) {
			dcm = in.readDicomObject();
		}

		Root root = new Root(dcm);
		assertEquals("Doe^Jane", dcm.getString(Tag.PatientName));
		assertEquals("Diagnostic Imaging Report", root.getConceptName().getMeaning());
		Container findings = root.getChild("DCM", "121070");
		assertEquals("Findings", findings.getConceptName().getMeaning());
		assertEquals(2, findings.getChildrenSize());
		Num length = (Num) findings.getChild(0);
		assertEquals("Length", length.getConceptName().getMeaning());
		assertEquals("G-D7FE", length.getConceptName().getCode());
		assertEquals(12.5, length.getValue(), 1e-9);
		assertEquals("mm", length.getUnitAbbr());
		assertEquals("Angle", findings.getChild(1).getConceptName().getMeaning());
	}

	@Test
	void valueOfTheSameMarkupReplacesItsItemAndDeletingTheLastRemovesTheFindings() throws Exception {
		SRBuilder builder = inSession(() -> new SRBuilder(study, "TID 2000"));
		builder.setValueSource(new ValueSource("CID 7471", "7", null, 40.0, "UCUM^mm2"));
		builder.setValueSource(new ValueSource("CID 7471", "7", null, 41.0, "UCUM^mm2"));

		Root root = new Root(builder.getReport().getDicomObject());
		Container findings = root.getChild("DCM", "121070");
		assertEquals(1, findings.getChildrenSize());
		assertEquals(41.0, ((Num) findings.getChild(0)).getValue(), 1e-9);

		builder.delValueSource("CID 7471", "7");
		assertNull(new Root(builder.getReport().getDicomObject()).getChild("DCM", "121070"));
	}

	/** A circle markup gives its area and two lengths (radius, circumference) under one uid. */
	@Test
	void deletingAMarkupWithTwoValuesOfOneCidRemovesTheFindings() throws Exception {
		SRBuilder builder = inSession(() -> new SRBuilder(study, "TID 2000"));
		builder.setValueSources(new ValueSource[] {
				new ValueSource("CID 7471", "3", null, 12.0, "UCUM^mm2"),
				new ValueSource("CID 7470", "3", "SRT^G-A196", 2.0, "UCUM^mm"),
				new ValueSource("CID 7470", "3", "SRT^M-02560", 12.6, "UCUM^mm") });

		builder.delValueSource("CID 7471", "3");
		builder.delValueSource("CID 7470", "3");
		assertNull(new Root(builder.getReport().getDicomObject()).getChild("DCM", "121070"));
	}

	@Test
	void deletingAMarkupKeepsTheValueOfAMarkupWhoseUidStartsTheSame() throws Exception {
		SRBuilder builder = inSession(() -> new SRBuilder(study, "TID 2000"));
		builder.setValueSources(new ValueSource[] {
				new ValueSource("CID 7470", "1", null, 5.0, "UCUM^mm"),
				new ValueSource("CID 7470", "10", null, 7.0, "UCUM^mm") });

		builder.delValueSource("CID 7470", "1");
		Container findings = new Root(builder.getReport().getDicomObject()).getChild("DCM", "121070");
		assertEquals(1, findings.getChildrenSize());
		assertEquals(7.0, ((Num) findings.getChild(0)).getValue(), 1e-9);
	}

	@Test
	void unknownTemplateIdHasNoTemplateAndTheBuilderFails() {
		assertNull(TemplateFactory.getInstance().getTemplate("TID 9999"));
		assertThrows(NullPointerException.class, () -> inSession(() -> new SRBuilder(study, "TID 9999")));
	}

	/** The model is built inside a session, as the data handlers build it. */
	static <T> T inSession(Callable<T> job) throws Exception {
		Object[] res = new Object[2];
		IEvent e = man.createEvent(EventManager.getEventId("srBuilderTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				try {
					res[0] = job.call();
				}
				catch (Exception ex) {
					res[1] = ex;
				}
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		e.sendSync();
		if (res[1] != null)
			throw (Exception) res[1];
		@SuppressWarnings("unchecked")
		T t = (T) res[0];
		return t;
	}
}
