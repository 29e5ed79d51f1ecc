package com.dalvelia.renderer.img;

import static com.dalvelia.renderer.img.RendererTestSupport.gray;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IRenderer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PixelRendererTest {

	@TempDir
	Path dir;

	/** gray over the 16 bit values 0..65535 */
	static final String Ramp = "{\"params\":{\"TF\":{\"Alpha\":[[0,1],[1,1]],\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]},\"RenderingMode\":\"2D\",\"Scope\":{\"Range\":65536,\"Intercept\":0,\"Slope\":1}}}";

	/**
	 * A multi-frame image gets a renderer per frame, each showing its frame; as there are more
	 * frames than tiles, the context menu offers cine (handled by the channel's cine handler) and
	 * navigation to the next and previous image, the mouse the interactions of the settings'
	 * defaults.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void multiFrameImageGetsRendererPerFrameAndCine() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "a.dcm"), RendererTestSupport.image("1.2.826.0.1.3680043.9.7.1.1.9", 1, 3));
		RendererTestSupport t = new RendererTestSupport("image-cine");
		t.load(dir.toFile());
		List<IRenderer> rens = t.create(64, 64);
		assertEquals(3, rens.size());
		int last = -10;
		for (IRenderer ren : rens) {
			t.send("tfParams", ren.getRendererId() + ".front", Ramp, null);
			// frame f adds 2000 (about 8 gray values)
			int g = gray(t.paint(ren, 64, 64), 32, 32);
			assertTrue(g > last + 5, g + " after " + last);
			last = g;
		}

		IResultInfo res = t.send("contextMenu", rens.get(0).getRendererId() + ".front",
				new ContextMenuInfo(rens, t.cont, List.of(t.imgSet.getRenderableInstances().getAllImg()), t.ds), null);
		JSONObject cine = button((JSONObject) res.get("Basic"), "action.img.cine");
		assertEquals("ch.0.cine.handler", cine.getJSONObject("event").getString("destination"));
		assertEquals("1", cine.getJSONObject("event").getString("payload"));
		assertEquals("popup.cine", button((JSONObject) res.get("Basic"), "action.img.cine.fps").getString("type"));
		JSONObject next = button((JSONObject) res.get("Navigation"), "action.img.navi.next");
		assertEquals("ch.0.naviui.ds1", next.getJSONObject("event").getString("destination"));
		assertEquals("next", next.getJSONObject("event").getString("payload"));

		JSONObject mouse = ((Map<String, JSONObject>) res.get("Mouse")).get("expert");
		assertEquals("action.windowlevel", mouse.getJSONObject("left").getJSONObject("event").getString("name"));
		assertEquals("action.img.navi", mouse.getJSONObject("scroll").getJSONObject("event").getString("name"));
		assertEquals("ch.0.represent.ds.1.front", mouse.getJSONObject("middle").getJSONObject("event").getString("destination"));
	}

	/** @return the action of the section's button for the event */
	static JSONObject button(JSONObject section, String event) {
		JSONArray btns = section.getJSONArray("btns");
		for (int i = 0; i < btns.length(); i++) {
			JSONObject action = btns.getJSONObject(i).getJSONObject("action");
			if (event.equals(action.getJSONObject("event").getString("name")))
				return action;
		}
		throw new AssertionError(event + " not in " + section);
	}
}
