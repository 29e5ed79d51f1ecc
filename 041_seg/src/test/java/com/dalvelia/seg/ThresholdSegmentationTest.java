package com.dalvelia.seg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.tail.vol.mpr.MPRTestSupport;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolTestData;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.MaskAccess;
import com.dalvelia.seg.tasks.mask.StoreBitMask;
import com.dalvelia.seg.tasks.threshold.Threshold;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The threshold segmentation a button of an MPR view asks the channel's segmentation handler for
 * (above 1200 HU: the sphere, not the rod), its volume, and the masks saved by the mask handler as
 * a DICOM segmentation.
 */
public class ThresholdSegmentationTest {

	@TempDir
	Path dir;

	@Test
	void sphereIsSegmentedAndSavedAsDicomSeg() throws Exception {
		String session = "seg-threshold";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		FrontRenderer ren = VolTestData.inSession(session, () -> MPRTestSupport.views(insts, new String[] { "L", "P" })[0]);
		MPRTestSupport.paint(session, ren);

		DicomObject seg = VolTestData.inSession(session, () -> {
			IEvent thr = EventManager.getInstance().createEvent(EventManager.getEventId("action.seg.threshold"));
			thr.setPayload(new JSONObject().put("payload", ren.getRendererId() + ".back"));
			thr.setDestination(null, "ch.0.seg.handler");
			thr.sendSync();
			// the mask handler learns the volume from its (kept) metadata event
			for (int i = 0; i < 50; i++) {
				IEvent save = EventManager.getInstance().createEvent(EventManager.getEventId("mask.save"));
				save.setDestination(null, "ch.0.msk.handler");
				save.setDiscardInfo(EventDiscardInfo.Single);
				Object dcm = save.sendSync().get("bitmasks");
				if (dcm != null)
					return (DicomObject) dcm;
				Thread.sleep(100);
			}
			return null;
		});
		assertNotNull(seg, "no DICOM SEG");

		IVolume vol = VolTestData.inSession(session, () -> VolTestData.volume(insts));
		IBitMask mask = (IBitMask) ((List<?>) vol.getAddOn(IBitMask.identifier)).get(0);
		long voxels = 0;
		for (int z = 0; z < VolTestData.Slices; z++)
			for (int y = 0; y < VolTestData.Size; y++)
				for (int x = 0; x < VolTestData.Size; x++)
					if (Math.pow(x - 32, 2) + Math.pow(y - 32, 2) + Math.pow(z * 2 - 24, 2) <= 100)
						voxels++;
		assertEquals(voxels, mask.size());
		double ml = mask.size() * vol.getXSpacing() * vol.getYSpacing() * vol.getZSpacing() / 1000;
		System.out.println("sphere: " + mask.size() + " voxels, " + ml + " ml");

		File f = new File(dir.toFile(), "seg.dcm");
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDicomFile(seg);
		}
		DicomObject read;
		try (DicomInputStream in = new DicomInputStream(f)) {
			read = in.readDicomObject();
		}
		assertEquals("1.2.840.10008.5.1.4.1.1.66.4", read.getString(Tag.SOPClassUID));
		assertEquals("SEG", read.getString(Tag.Modality));
		assertEquals("mask1", read.getNestedDicomObject(Tag.SegmentSequence).getString(Tag.SegmentLabel));
		byte[] bits = read.getBytes(Tag.PixelData);
		int set = 0;
		for (byte b : bits)
			set += Integer.bitCount(b & 0xFF);
		System.out.println("SEG " + read.getInt(Tag.Columns) + "x" + read.getInt(Tag.Rows) + "x" + read.getInt(Tag.NumberOfFrames) + " bits " + set);
		assertEquals(voxels, set);
	}

	/**
	 * Two masks saved as one DICOM SEG (the sphere, then sphere and rod) come back as two masks
	 * when the SEG is loaded for the volume: the second segment's bits follow the first one's.
	 */
	@Test
	void twoMasksAreLoadedBackFromTheirDicomSeg() throws Exception {
		String session = "seg-reload";
		List<IInstance> insts = VolTestData.sphere(session, dir.toFile());
		IVolume vol = VolTestData.inSession(session, () -> VolTestData.volume(insts));
		long[] sizes = new long[2];
		DicomObject seg = VolTestData.inSession(session, () -> {
			Map<String, Object> res = new HashMap<String, Object>();
			for (int i = 0; i < 2; i++) {
				IBitMask mask = new CreateBitMask().perform(vol, "mask" + i);
				new Threshold((int) vol.getValueTrafo().lo2da(i == 0 ? 1200 : 300), true).perform(vol, mask);
				mask.setProperties(new MaskVisualProperties(1, 0, 255, 255));
				new StoreBitMask().perform(vol, mask);
				sizes[i] = mask.size();
			}
			MaskAccess.saveBitMask(vol, new IResultInfo() {
				public Object put(String key, Object value) { return res.put(key, value); }
				public Object get(String key) { return res.get(key); }
				public Set<Map.Entry<String, Object>> entrySet() { return res.entrySet(); }
			});
			return (DicomObject) res.get("bitmasks");
		});
		File segDir = dir.resolve("seg").toFile();
		segDir.mkdirs();
		DcmConstr.putFileMetaInformation(seg, seg.getString(Tag.SOPClassUID), seg.getString(Tag.SOPInstanceUID), UID.ExplicitVRLittleEndian);
		DataTestSupport.write(new File(segDir, "seg.dcm"), seg);
		List<IInstance> segInsts = DataTestSupport.instances(DataTestSupport.load(session, "folder://" + segDir));
		VolTestData.inSession(session, () -> {
			IEvent load = EventManager.getInstance().createEvent(EventManager.getEventId("action.seg.roi"));
			load.setPayload(new Object[] { vol, segInsts, 0 });
			load.setDestination(null, "ch.0.seg.handler");
			return load.sendSync();
		});
		String uid = seg.getString(Tag.SOPInstanceUID);
		assertEquals(sizes[0], MaskAccess.getBitMask(vol, uid + "_0").size());
		assertEquals(sizes[1], MaskAccess.getBitMask(vol, uid + "_1").size());
	}
}
