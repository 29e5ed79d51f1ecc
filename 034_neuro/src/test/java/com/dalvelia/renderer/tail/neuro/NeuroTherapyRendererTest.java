package com.dalvelia.renderer.tail.neuro;

import static com.dalvelia.renderer.tail.neuro.NeuroTestData.eeg;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.inSession;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.listen;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.load;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.paint;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.params;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.renderer;
import static com.dalvelia.renderer.tail.neuro.NeuroTestData.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PPChannelServerId;
import com.dalvelia.renderer.tail.neuro.sr.GaitTherapyReportSource;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NeuroTherapyRendererTest {

	@TempDir
	Path dir;

	/**
	 * A pressure plate recording of 4 s (100 Hz, the treadmill's sync turning once a second, the
	 * patient's weight 70, walking throughout) shown in a NEURO.THERAPY display set: the force data
	 * manager feeds the view its channels and gait cycles, and the session's gait report its body
	 * weight and moving time.
	 */
	@Test
	public void therapyViewIsFedFromThePressurePlateData() throws Exception {
		PPChannelServerId[] ids = PPChannelServerId.values();
		String[] labels = new String[ids.length];
		short[][] samples = new short[ids.length][400];
		for (int c = 0; c < ids.length; c++) {
			labels[c] = ids[c].getName();
			for (int i = 0; i < 400; i++) {
				if (ids[c] == PPChannelServerId.SYNC_1)
					samples[c][i] = (short) ((i % 100) * 36 / 10);
				else if (ids[c] == PPChannelServerId.SENS_9)
					samples[c][i] = 70;
				else if (ids[c] == PPChannelServerId.MOV)
					samples[c][i] = 1;
				else if (ids[c] == PPChannelServerId.TIME_1)
					samples[c][i] = (short) (i * 10);
			}
		}
		DataTestSupport.write(new File(dir.toFile(), "plate.dcm"), eeg(labels, 100, samples));
		List<IInstance> insts = load("th1", dir.toFile());
		CountDownLatch fed = new CountDownLatch(1);
		GaitTherapyReportSource[] report = new GaitTherapyReportSource[1];
		listen("th1", "ch.0.sr.handler", e -> {
			if (e.getEventId() == EventManager.getEventId("setSRSrc")) {
				report[0] = (GaitTherapyReportSource) e.getPayload();
				fed.countDown();
			}
		});

		IRenderer ren = inSession("th1", () -> renderer("NEURO.THERAPY", params(insts)));
		assertTrue(fed.await(30, TimeUnit.SECONDS));
		send("th1", ren.getRendererId() + ".front", "renditionSize", new JSONObject().put("w", 400).put("h", 300));
		RenderingContent rc = paint("th1", ren);

		JSONObject renCnt = rc.json.getJSONObject("renCnt");
		assertTrue(renCnt.getBoolean("bulk"));
		assertEquals(60, renCnt.getInt("bins"));
		assertEquals(3, renCnt.getJSONArray("times").length());
		JSONArray chans = renCnt.getJSONArray("chans");
		assertTrue(chans.toString().contains("\"n\":\"Sync\""), chans.toString());
		assertEquals(renCnt.getLong("last"), rc.json.getJSONObject("ri").getLong("len"));

		Container group = new Root(report[0].getSR().getDicomObject()).getChild(Codes.DCM.MeasurementGroup);
		Container general = group.getChild(Codes.VA.General);
		Num weight = general.getChild(Codes.VA.BodyWeight);
		assertEquals(70.0, weight.getValue());
		// walking throughout (movement state on, time 10 ms a sample) counts as moving time
		assertEquals(0.1, ((Num) general.getChild(Codes.VA.MovingTime)).getValue());
		assertEquals(0.0, ((Num) general.getChild(Codes.VA.BreakTime)).getValue());
	}
}
