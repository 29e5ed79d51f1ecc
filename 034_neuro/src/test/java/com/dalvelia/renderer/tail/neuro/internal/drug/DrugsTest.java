package com.dalvelia.renderer.tail.neuro.internal.drug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvelia.sr.tree.Root;

import org.dcm4che2.data.BasicDicomObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class DrugsTest {

	/**
	 * The drugs given as the client's editor sends them back ("e", "drugs"; a drug without unit
	 * has no dosage) go into the neuro report and come out of it unchanged; the client sees them
	 * with the display ticket.
	 */
	@Test
	public void drugsGivenGoThroughTheReport() {
		Drugs edited = new Drugs();
		edited.fromJson(new JSONObject("{\"e\":true,\"drugs\":[{\"dc\":\"RX^11^Levetiracetam\",\"uc\":\"UCUM^mg^milligram\",\"d\":500},"
				+ "{\"dc\":\"RX^12^Diazepam\"}]}"));
		Root root = new Root(new BasicDicomObject(), true);
		edited.toSrAsDrugsGiven(root);

		Drugs read = new Drugs();
		read.fromSrAsDrugsGiven(root);
		read.triggerDisplay();
		JSONObject json = read.toJson();
		assertEquals(0, json.getInt("dt"));
		JSONArray drugs = json.getJSONArray("drugs");
		assertEquals(2, drugs.length());
		assertEquals("RX^11^Levetiracetam", drugs.getJSONObject(0).getString("dc"));
		assertEquals("UCUM^mg^milligram", drugs.getJSONObject(0).getString("uc"));
		assertEquals(500.0, drugs.getJSONObject(0).getDouble("d"));
		assertFalse(drugs.getJSONObject(1).has("d"));
	}
}
