package com.dalvelia.ui.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.config.internal.ConfigNode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class KeyShortcutsFactoryTest {

	/**
	 * accelerators.*.keys: a letter stands for the key code of its upper case, "@" for a raw key
	 * code; the action says which event goes where.
	 */
	@Test
	public void keysMapToTheirActions() {
		ConfigNode root = config(new String[] { "viewer", "n", "action.img.navi.next", "@33", "action.pg.next" });
		JSONObject table = new KeyShortcutsFactory(root).get(null, 1);
		assertEquals(2, table.length());
		JSONObject next = table.getJSONObject("78");
		assertEquals("action.img.navi.next", next.getString("e"));
		assertEquals("ch.[var:chan].naviui.ds[var:dsNr]", next.getString("d"));
		assertEquals("next", next.getString("p"));
		assertEquals("ch.[var:chan].pg.handler", table.getJSONObject("33").getString("d"));
	}

	/**
	 * Every accelerator group binds into the one global table; a later group does not drop the
	 * keys of an earlier one.
	 */
	@Test
	public void keysOfEveryGroupAreKept() {
		ConfigNode root = config(new String[] { "viewer", "n", "action.img.navi.next" }, new String[] { "series", "s", "action.series.next" });
		JSONObject table = new KeyShortcutsFactory(root).get(null, 1);
		assertEquals(2, table.length());
		assertEquals("action.img.navi.next", table.getJSONObject("78").getString("e"));
		assertEquals("action.series.next", table.getJSONObject("83").getString("e"));
	}

	/** The config of the accelerator groups: each the group's name, then its keys and their actions. */
	static ConfigNode config(String[]... groups) {
		ConfigNode root = new ConfigNode(null, "cfg", null);
		ConfigNode accs = new ConfigNode(root, "accelerators", "accelerators");
		root.put("accelerators", accs);
		for (String[] g : groups) {
			ConfigNode acc = new ConfigNode(accs, g[0], g[0]);
			ConfigNode keys = new ConfigNode(acc, "keys", "keys");
			for (int i = 1; i < g.length; i += 2)
				keys.putString(g[i], g[i + 1]);
			accs.put(g[0], acc);
			acc.put("keys", keys);
		}
		return root;
	}
}
