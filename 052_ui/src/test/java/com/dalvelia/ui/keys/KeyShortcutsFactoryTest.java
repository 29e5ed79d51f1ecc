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
		ConfigNode root = new ConfigNode(null, "cfg", null);
		ConfigNode accs = new ConfigNode(root, "accelerators", "accelerators");
		ConfigNode acc = new ConfigNode(accs, "viewer", "viewer");
		ConfigNode keys = new ConfigNode(acc, "keys", "keys");
		keys.putString("n", "action.img.navi.next");
		keys.putString("@33", "action.pg.next");
		root.put("accelerators", accs);
		accs.put("viewer", acc);
		acc.put("keys", keys);

		JSONObject table = new KeyShortcutsFactory(root).get(null, 1);
		assertEquals(2, table.length());
		JSONObject next = table.getJSONObject("78");
		assertEquals("action.img.navi.next", next.getString("e"));
		assertEquals("ch.[var:chan].naviui.ds[var:dsNr]", next.getString("d"));
		assertEquals("next", next.getString("p"));
		assertEquals("ch.[var:chan].pg.handler", table.getJSONObject("33").getString("d"));
	}
}
