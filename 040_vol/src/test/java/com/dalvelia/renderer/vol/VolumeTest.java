package com.dalvelia.renderer.vol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The volume of a loaded CT series as the renderers get it from the session's volume handler
 * (vol.handler).
 */
public class VolumeTest {

	@TempDir
	Path dir;

	@Test
	void volumeOfTheSeriesWithItsHistogram() throws Exception {
		List<IInstance> insts = VolTestData.sphere("vol-build", dir.toFile());
		IVolume vol = VolTestData.inSession("vol-build", () -> VolTestData.volume(insts));
		assertEquals(64, vol.getXSize());
		assertEquals(64, vol.getYSize());
		assertEquals(24, vol.getZSize());
		assertEquals(2.0, vol.getZSpacing(), 1e-9);
		assertEquals(2.0, vol.getZScale(), 1e-9);
		// stored values: HU + 1024
		assertEquals(3024, vol.getBrickIterator().getValue(32, 32, 12));
		assertEquals(1524, vol.getBrickIterator().getValue(5, 32, 12));
		assertEquals(1024, vol.getBrickIterator().getValue(0, 0, 0));
		IHistogram histo = vol.getPixelContainer().getHistogram(vol);
		assertEquals(1024, histo.getMinValue());
		assertEquals(3024, histo.getMaxValue());
	}

	/**
	 * Two slices at one position are no volume; the reason is what the preparator tells.
	 */
	@Test
	void slicesAtOnePositionAreNoVolume() throws Exception {
		File twice = new File(dir.toFile(), "twice");
		twice.mkdir();
		assertEquals("false Some images share the same position. Possibly a perfusion study was selected.",
				suitable("vol-twice", VolTestData.sphere("vol-twice", twice, 0, 2, 2, 4)));
	}

	static String suitable(String session, List<IInstance> insts) throws Exception {
		return VolTestData.inSession(session, () -> {
			IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("isSuitableVolume"));
			e.setPayload(insts);
			e.setDestination(null, "vol.handler");
			IResultInfo res = e.sendSync();
			return res.get("vol-suitable") + " " + res.get("vol-failed-reason");
		});
	}
}
