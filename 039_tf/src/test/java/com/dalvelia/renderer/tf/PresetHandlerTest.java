package com.dalvelia.renderer.tf;

import static com.dalvelia.renderer.img.RendererTestSupport.gray;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.nodes.ICfgValue;
import com.dalvelia.data.DataTestSupport;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transfer function presets of a channel, read from the preset folder of the config
 * (plugins.tf.loc): a CT preset "Bone" of the first file format (an inverted gray ramp) and an MR
 * preset "Brain".
 */
public class PresetHandlerTest {

	static final String Bone = "{\"ContentLabel\":\"Bone\",\"ContentDescription\":\"Inverted\",\"Filter\":[[\"Modality\",\"CT\"]],"
			+ "\"params\":[[\"Alpha\",[[[0,1],[1,1]]]],[\"Color\",[[[0,[255,255,255]],[1,[0,0,0]]]]]],\"Policy\":\"fixed\",\"RenderingMode\":\"2D\"}";
	static final String Brain = "{\"ver\":2,\"Filter\":[[\"Dcm.Modality\",\"MR\"]],\"descr\":{\"ContentLabel\":\"Brain\",\"ContentDescription\":\"MR\"},"
			+ "\"params\":{\"TF\":{\"Alpha\":[[0,1],[1,1]],\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]},\"RenderingMode\":\"2D\",\"Scope\":{\"Policy\":\"fixed\"}}}";

	@TempDir
	static Path dir;

	static File presets() throws Exception {
		File presets = dir.resolve("tf").toFile();
		if (presets.mkdir()) {
			Files.writeString(new File(presets, "Bone.tf").toPath(), Bone);
			Files.writeString(new File(presets, "Brain.tf").toPath(), Brain);
		}
		return presets;
	}

	static RendererTestSupport session(String session) throws Exception {
		File presets = presets();
		RendererTestSupport t = new RendererTestSupport(session);
		// the preset folder of the settings' transfer function plugin
		t.inSession(() -> {
			List<ICfgValue> loc = ConfigAccess.getConfig().node("plugins/tf").get("loc");
			loc.set(0, loc.get(0).clone(presets.getPath()));
		});
		return t;
	}

	/**
	 * The hanging protocol brings the presets that fit the CT and its DICOM default to the display
	 * set; selecting "Bone" applies it.
	 */
	@Test
	public void selectedPresetIsApplied() throws Exception {
		RendererTestSupport t = session("tf-select");
		File data = dir.resolve("data").toFile();
		data.mkdir();
		DataTestSupport.write(new File(data, "image.dcm"), RendererTestSupport.image("1.2.826.0.1.3680043.9.7.7.1", 1, 1));
		t.load(data);
		IRenderer ren = t.create(128, 128).get(0);
		List<IEvent> shown = shown(t);

		Thread.sleep(300);
		String available = last(shown, "presets.available").toString();
		assertTrue(available.contains("\"id\":\"Bone\"") && available.contains("\"id\":\"DICOM\"") && !available.contains("Brain"), available);
		BufferedImage before = t.paint(ren, 128, 128);
		assertTrue(gray(before, 40, 64) + 50 < gray(before, 88, 64), gray(before, 40, 64) + " " + gray(before, 88, 64));

		t.send("preset.selected", "ch.0.tf.handler", "{\"ds\":1,\"preset\":\"Bone\"}", null);
		BufferedImage after = t.paint(ren, 128, 128);
		assertTrue(gray(after, 40, 64) > gray(after, 88, 64) + 50, gray(after, 40, 64) + " " + gray(after, 88, 64));
		Thread.sleep(300);
		assertEquals("Bone", last(shown, "preset.applied").getString("id"));
	}

	/**
	 * A preset the user stores (a label in quotes) is written to the preset folder and offered to
	 * the display set at once.
	 */
	@Test
	public void storedPresetIsOffered() throws Exception {
		RendererTestSupport t = session("tf-store");
		File data = dir.resolve("data-store").toFile();
		data.mkdir();
		DataTestSupport.write(new File(data, "image.dcm"), RendererTestSupport.image("1.2.826.0.1.3680043.9.7.7.2", 1, 1));
		t.load(data);
		t.create(128, 128);
		List<IEvent> shown = shown(t);

		String lung = "{\"ver\":2,\"descr\":{\"ContentLabel\":\"Lung \\\"wide\\\"\",\"ContentDescription\":\"CT\"},"
				+ "\"params\":{\"TF\":{\"Alpha\":[[0,1],[1,1]],\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]},\"RenderingMode\":\"2D\",\"Scope\":{\"Policy\":\"fixed\"}}}";
		t.send("preset.store", "ch.0.tf.handler", "{\"ds\":1,\"info\":" + lung + "}", null);
		Thread.sleep(300);
		JSONObject update = last(shown, "presets.update");
		String id = update.getString("selected");
		assertEquals("Lung \"wide\"", TF.getContentLabel(new JSONObject(Files.readString(new File(presets(), id + ".tf").toPath()))));
		assertTrue(update.getJSONArray("presetsImg").toString().contains("\"id\":\"" + id + "\""), update.toString());
	}

	/** The events the channel sends to the display's preset list. */
	static List<IEvent> shown(RendererTestSupport t) {
		List<IEvent> shown = new ArrayList<IEvent>();
		t.man.register(EventManager.createEventHandlerProvider(new DataTestSupport.Handler(event -> {
			synchronized (PresetHandlerTest.class) {
				shown.add(event);
			}
		})), "ch.0.tf.display.presets");
		return shown;
	}

	static synchronized JSONObject last(List<IEvent> events, String name) {
		JSONObject last = null;
		for (IEvent e : events)
			if (name.equals(EventManager.getEventName(e.getEventId())))
				last = (JSONObject) e.getPayload();
		return last;
	}

	/**
	 * The maintenance rewrites preset files of the first format in the current one, keeping the
	 * old file; presets of the current format stay.
	 */
	@Test
	public void convertsOldPresetFiles() throws Exception {
		RendererTestSupport t = session("tf-convert");
		File presets = presets();
		String brain = Files.readString(new File(presets, "Brain.tf").toPath());
		String report = (String) t.send("presets.convert", "presets.handler", null, null).get("presethandler");
		assertTrue(report.contains("Bone.tf (1)") && report.contains("Brain.tf (2)"), report);

		assertEquals(Bone, Files.readString(new File(presets, "Bone.tf_v1").toPath()));
		assertFalse(new File(presets, "Brain.tf_v1").exists());
		assertEquals(brain, Files.readString(new File(presets, "Brain.tf").toPath()));
		String bone = Files.readString(new File(presets, "Bone.tf").toPath());
		assertTrue(bone.startsWith("{\n  \"ver\": 2,\n"), bone);
		JSONObject conv = new JSONObject(bone);
		assertEquals("Bone", TF.getContentLabel(conv));
		assertEquals("Dcm.Modality", TF.getFilter(conv).getJSONArray(0).getString(0));
		assertEquals("[[0,[255,255,255]],[1,[0,0,0]]]", TF.getColors(TF.getParams(conv)).toString());
		assertEquals("fixed", TF.getPolicy(TF.getParams(conv)));
	}
}
