package com.dalvelia.hp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport.Handler;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.hp.internal.split.SplitImageSetSelector;
import com.dalvelia.launcher.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loaded studies handed to the hanging protocol handler of a channel as the data handler hands
 * them ("lightweight" to ch.&lt;chan&gt;.data.lightweight), with the protocols of the registry; the
 * handler answers with "hp.selected" on ch.&lt;chan&gt;.hp.notify.
 */
public class HangingProtocolHandlerTest {

	static final String NM = "1.2.840.10008.5.1.4.1.1.20";

	static EventManager man;
	static int channels;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
		man = EventManager.getInstance("hp-test");
	}

	@Test
	void studyGetsTheProtocolOfItsModalityAndImageType() {
		assertEquals("One up", hang(null, series("CT", "1.2.840.10008.5.1.4.1.1.2", "ORIGINAL\\PRIMARY\\AXIAL", 2)).getHangingProtocol().getString(Tag.HangingProtocolName));
		assertEquals("Mammography", hang(null, series("MG", "1.2.840.10008.5.1.4.1.1.1.2", "ORIGINAL\\PRIMARY", 1)).getHangingProtocol().getString(Tag.HangingProtocolName));
		assertEquals("NM-Static", hang(null, nm("STATIC", Tag.DetectorVector, 1, 2)).getHangingProtocol().getString(Tag.HangingProtocolName));
		assertEquals("NM-Tomo", hang(null, nm("TOMO", Tag.DetectorVector, 1, 1, 2, 2)).getHangingProtocol().getString(Tag.HangingProtocolName));
		assertEquals("NM-R.Tomo", hang(null, nm("RECON TOMO", 0x00540080, 1, 2, 3)).getHangingProtocol().getString(Tag.HangingProtocolName));
	}

	@Test
	void nmStaticStudyIsSplitIntoOneImageSetPerDetectorInDetectorOrder() {
		ImageSetContainer sets = hang(null, nm("STATIC", Tag.DetectorVector, 2, 1));

		assertEquals(2, sets.getImageSetSize());
		for (int i = 0; i < 2; i++) {
			assertEquals(i + 1, sets.getImageSet(i).getImageSetNr());
			Map<String, List<IInstance>> insts = sets.getImageSet(i).accessImageInstances();
			assertEquals(1, insts.size());
			List<IInstance> frames = insts.values().iterator().next();
			assertEquals(1, frames.size());
			assertEquals(i + 1, frames.get(0).getDicomObject().getInt(Tag.DetectorVector));
		}
	}

	@Test
	void namedProtocolNotMatchingTheStudyGivesTheErrorProtocolWithTheReason() {
		ImageSetContainer sets = hang("hp=NM-Tomo", series("CT", "1.2.840.10008.5.1.4.1.1.2", "ORIGINAL\\PRIMARY\\AXIAL", 1));

		assertEquals("Error", sets.getHangingProtocol().getString(Tag.HangingProtocolName));
		Map<?, ?> error = (Map<?, ?>) sets.getMetaContainer().get("error");
		assertEquals("Requested Hanging was: NM-Tomo", error.get("extended"));
		assertTrue(((String) error.get("info")).endsWith("Unknown reason."), (String) error.get("info"));
	}

	/**
	 * The splitter of a protocol: time based image sets, over all image sets or per image set, are
	 * numbered from 1 on, each after the sets before it.
	 */
	@Test
	void timeBasedImageSetsAreNumberedFromOneAfterTheSetsBefore() {
		List<DicomObject> study = series("CT", "1.2.840.10008.5.1.4.1.1.2", "ORIGINAL\\PRIMARY\\AXIAL", 1);
		DicomObject pt = series("PT", "1.2.840.10008.5.1.4.1.1.128", "ORIGINAL\\PRIMARY\\AXIAL", 1).get(0);
		pt.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.9.2.9");
		pt.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.9.2");
		study.add(pt);
		IRoot root = DataBuilder.createRoot();
		inSession(() -> DataBuilder.mergeLWStudyDcm(root, study));

		for (boolean perSet : new boolean[] { false, true }) {
			DicomObject hp = new BasicDicomObject();
			DicomElement iss = hp.putSequence(Tag.ImageSetsSequence);
			for (String modality : new String[] { "CT", "PT" }) {
				DicomObject is = iss.addDicomObject(new BasicDicomObject());
				DicomObject sel = is.putSequence(Tag.ImageSetSelectorSequence).addDicomObject(new BasicDicomObject());
				sel.putString(Tag.ImageSetSelectorUsageFlag, VR.CS, "MATCH");
				sel.putInt(Tag.SelectorAttribute, VR.AT, Tag.Modality);
				sel.putString(Tag.SelectorAttributeVR, VR.CS, "CS");
				sel.putString(Tag.SelectorCSValue, VR.CS, modality);
				if (perSet)
					is.putSequence(Tag.TimeBasedImageSetsSequence).addDicomObject(new BasicDicomObject()).putString(Tag.ImageSetSelectorCategory, VR.CS, "RELATIVE_TIME");
			}
			if (!perSet)
				hp.putSequence(Tag.TimeBasedImageSetsSequence).addDicomObject(new BasicDicomObject()).putString(Tag.ImageSetSelectorCategory, VR.CS, "RELATIVE_TIME");

			ImageSetContainer[] sets = new ImageSetContainer[1];
			inSession(() -> sets[0] = new SplitImageSetSelector().splitSort(hp, root));
			assertEquals("[1, 2]", Arrays.toString(sets[0].getSortedImageSetNrs()), perSet ? "time based per image set" : "time based over all image sets");
			assertEquals("[1.2.3.9.1]", sets[0].getImageSet(0).accessImageInstances().keySet().toString());
			assertEquals("[1.2.3.9.2]", sets[0].getImageSet(1).accessImageInstances().keySet().toString());
		}
	}

	/**
	 * Sends the wanted hanging (if any) and the loaded data to a new channel, returns the container
	 * the handler selected.
	 */
	static ImageSetContainer hang(String hanging, List<DicomObject> study) {
		String chan = "t" + (++channels);
		IRoot root = DataBuilder.createRoot();
		inSession(() -> DataBuilder.mergeLWStudyDcm(root, study));

		ImageSetContainer[] selected = new ImageSetContainer[1];
		man.register(EventManager.createEventHandlerProvider(new Handler(e -> {
			if (e.getEventId() == EventManager.getEventId("hp.selected"))
				selected[0] = (ImageSetContainer) e.getPayload();
		})), "ch." + chan + ".hp.notify");

		if (hanging != null) {
			IEvent h = man.createEvent(EventManager.getEventId("hanging"));
			h.setPayload(hanging);
			h.setDestination(null, "ch." + chan + ".data.query");
			h.sendSync();
		}
		IEvent lw = man.createEvent(EventManager.getEventId("lightweight"));
		lw.setPayload(new Object[] { root, "jpeg", "display", null, null, false, 0 });
		lw.setDestination(null, "ch." + chan + ".data.lightweight");
		lw.sendSync();
		return selected[0];
	}

	/** The model is built inside the session, as the data handlers build it. */
	static void inSession(Runnable job) {
		IEvent e = man.createEvent(EventManager.getEventId("hpTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new Handler(ev -> job.run())), null);
		e.sendSync();
	}

	static List<DicomObject> series(String modality, String sopClass, String imageType, int count) {
		List<DicomObject> series = new ArrayList<DicomObject>();
		for (int i = 1; i <= count; i++) {
			DicomObject dcm = new BasicDicomObject();
			dcm.putString(Tag.SOPClassUID, VR.UI, sopClass);
			dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.9." + modality.length() + "." + i);
			dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.9");
			dcm.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.9.1");
			dcm.putString(Tag.PatientID, VR.LO, "P1");
			dcm.putString(Tag.Modality, VR.CS, modality);
			dcm.putString(Tag.ImageType, VR.CS, imageType);
			dcm.putInt(Tag.InstanceNumber, VR.IS, i);
			// a window, so the presets of the display sets need no pixels (these headers have none)
			dcm.putDouble(Tag.WindowCenter, VR.DS, 40);
			dcm.putDouble(Tag.WindowWidth, VR.DS, 400);
			series.add(dcm);
		}
		return series;
	}

	/** One NM instance with a frame per value of the vector (e.g. Slice Vector 0054,0080). */
	static List<DicomObject> nm(String type, int vector, int... values) {
		List<DicomObject> series = series("NM", NM, "ORIGINAL\\PRIMARY\\" + type + "\\EMISSION", 1);
		DicomObject dcm = series.get(0);
		dcm.putInt(Tag.NumberOfFrames, VR.IS, values.length);
		dcm.putInts(vector, VR.US, values);
		int[] window = new int[values.length];
		Arrays.fill(window, 1);
		dcm.putInts(Tag.EnergyWindowVector, VR.US, window);
		return series;
	}
}
