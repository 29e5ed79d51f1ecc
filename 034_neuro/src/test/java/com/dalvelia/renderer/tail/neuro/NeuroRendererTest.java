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

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.RenderingContent;

import java.io.File;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NeuroRendererTest {

	@TempDir
	Path dir;

	/**
	 * An EEG of two channels shown in a SINGLE image box: the client gets the montages and the
	 * filter choices of the native source, then the samples of the recording montage; a chosen
	 * filter and montage come back in the next rendering, an unknown montage shows all channels.
	 */
	@Test
	public void eegDisplayShowsChannelsAndFilters() throws Exception {
		short[][] samples = new short[2][500];
		for (int i = 0; i < 500; i++) {
			samples[0][i] = (short) i;
			samples[1][i] = (short) -i;
		}
		DataTestSupport.write(new File(dir.toFile(), "eeg.dcm"), eeg(new String[] { "Fp1", "Fp2" }, 100, samples));
		List<IInstance> insts = load("eeg1", dir.toFile());
		JSONObject[] ui = new JSONObject[1];
		listen("eeg1", "ch.0.neuro.ui", e -> ui[0] = (JSONObject) e.getPayload());

		IRenderer ren = inSession("eeg1", () -> renderer("single", params(insts)));
		assertEquals("ImageBoxTile.NeuroSignal", RendererFactory.getInstance().createDescription("gwtk", "single", "eeg").getUI());
		assertEquals("EegSourceNative", ui[0].getString("debugInfo"));
		assertEquals(1, ui[0].getJSONArray("filtersLo").length());
		assertEquals(-1.0, ui[0].getJSONArray("filtersLo").getDouble(0));
		assertEquals("Recording", ui[0].getJSONArray("montages").getJSONObject(0).getString("name"));

		send("eeg1", ren.getRendererId() + ".front", "renditionSize", new JSONObject().put("w", 400).put("h", 300));
		RenderingContent rc = paint("eeg1", ren);
		JSONObject json = rc.json;
		JSONArray chans = json.getJSONObject("renCnt").getJSONArray("channels");
		assertEquals(2, chans.length());
		assertEquals("Fp1", chans.getJSONObject(0).getString("name"));
		assertEquals(100.0, chans.getJSONObject(0).getDouble("sampleRate"));
		JSONObject renInf = json.getJSONObject("renInf");
		assertEquals("Recording", renInf.getString("montage"));
		assertEquals(-1.0, renInf.getDouble("filterLo"));

		send("eeg1", "ch.0.ds.1.front", "filter.lo.select", "35.0");
		send("eeg1", "ch.0.ds.1.front", "montage.select", "Fp2");
		rc = paint("eeg1", ren);
		json = rc.json;
		assertEquals(35.0, json.getJSONObject("renInf").getDouble("filterLo"));
		chans = json.getJSONObject("renCnt").getJSONArray("channels");
		assertEquals(1, chans.length());
		assertEquals("Fp2", chans.getJSONObject(0).getString("name"));
		// 16 bit little endian samples of the channel: 0, -1, -2, ...
		byte[] bin = Base64.getDecoder().decode(rc.binary);
		assertEquals(-1, (short) ((bin[2] & 0xff) | (bin[3] << 8)));

		// a montage the source does not know shows the recorded channels
		send("eeg1", "ch.0.ds.1.front", "montage.select", "no such montage");
		assertEquals(2, paint("eeg1", ren).json.getJSONObject("renCnt").getJSONArray("channels").length());
	}
}
