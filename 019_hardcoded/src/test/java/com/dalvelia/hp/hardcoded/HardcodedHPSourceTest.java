package com.dalvelia.hp.hardcoded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.common.icons.IconProvider;
import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * By method name: the icons are looked for before the volume renderer setting is cleared.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class HardcodedHPSourceTest {

	/**
	 * Without a volume renderer (renderer.volshop.url cleared), the source made in a session drops
	 * the protocols that only render volumes and turns the volume renderings of the others into tiled
	 * views; MPR views stay.
	 */
	@Test
	void withoutVolumeRendererVolumeOnlyProtocolsAreDroppedAndRenderingsTiled() throws Exception {
		Map<String, DicomObject> hps = new HashMap<String, DicomObject>();
		for (DicomObject hp : hps(true))
			hps.put(hp.getString(Tag.SOPInstanceUID), hp);

		assertTrue(hps.containsKey("1.3.6.1.4.1.40771.1051"), "NM-Static");
		assertTrue(hps.containsKey("1.3.6.1.4.1.40771.1057"), "NM-R.Tomo");
		assertFalse(hps.containsKey("1.3.6.1.4.1.40771.1010"), "DVR of CT");
		DicomElement dss = hps.get("1.3.6.1.4.1.40771.1020").get(Tag.DisplaySetsSequence);
		for (int i = 0; i < dss.countItems(); i++) {
			DicomObject ds = dss.getDicomObject(i);
			String layout = ds.get(Tag.ImageBoxesSequence).getDicomObject().getString(Tag.ImageBoxLayoutType);
			assertEquals("MPR".equals(ds.getString(Tag.ReformattingOperationType)) ? "PROCESSED" : "TILED", layout);
		}
	}

	/**
	 * The series list shows each protocol by its icon (icon?nm=hp.<name>): every protocol of the
	 * source (volume rendering on, as shipped) has one.
	 */
	@Test
	void everyProtocolHasItsIcon() throws Exception {
		List<String> missing = new ArrayList<String>();
		for (DicomObject hp : hps(false))
			if (IconProvider.getInstance().getIcon("hp." + hp.getString(Tag.HangingProtocolName), null, -1, -1, null) == null)
				missing.add(hp.getString(Tag.HangingProtocolName));
		assertEquals(new ArrayList<String>(), missing);
	}

	/**
	 * The protocols of a source made in a session; noVolumes clears renderer.volshop.url first.
	 */
	static List<DicomObject> hps(boolean noVolumes) throws Exception {
		Launcher.fillRegistry();
		List<List<DicomObject>> res = new ArrayList<List<DicomObject>>();
		IEvent e = EventManager.getInstance("hp-test").createEvent(EventManager.getEventId("hpTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				if (noVolumes)
					((IConfig) ConfigAccess.getConfig().node("renderer/volshop")).get("url").clear();
				res.add(new HardcodedHPSource().getHPs());
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		e.sendSync();
		return res.get(0);
	}
}
